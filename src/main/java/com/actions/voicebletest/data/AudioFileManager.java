/*
 * Decodes a received byte message into 16-bit samples through the native decoder, writes them
 * little-endian to a .pcm file in the app's external-files "audio" folder, then converts that file
 * to a .wav beside it at 16000 Hz, one channel, 16 bits. decodeMessage drives the whole path: pick
 * an unused name, decode, write, compute the duration, convert. A failed write or conversion is
 * only printed, so the returned AudioFile can name files that were never written. The helper
 * methods are private and are reached only through decodeMessage.
 */
package com.actions.voicebletest.data;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.audio.PcmToWavUtils;
import com.actions.voicebletest.jni.DecodeJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class AudioFileManager {
    private static String TAG = "AudioFileManager";

    /**
     * Result handed back by decodeMessage; pcmFilePath is null when writing failed, and seconds is
     * whole seconds rounded down.
     */
    public static class AudioFile implements Serializable{

        public String filename;
        public String wavFilePath;
        public String pcmFilePath;
        public long seconds = 0;

        AudioFile(String fn,String wFn,String pFn,long s){
            this.filename = fn;
            this.wavFilePath = wFn;
            this.pcmFilePath = pFn;
            this.seconds = s;
        }
    }

    public static AudioFile decodeMessage(byte[] audio){
        // The name is the current time in seconds, with a suffix when a message decoded earlier in
        // the same second holds that name.
        String filename = getAudioTempName();
        // The same action value 2 goes to both the decoder's init call and every per-frame Decode
        // call.
        short[] shorts = decode(audio, (short) 2);
        String pcmFn = writeShortToFile(shorts,filename);
        String wavFn = getAudioAbsolutePath(filename);
        long seconds = calculatePcmDuration(shorts.length);
        AudioFile af = new AudioFile(filename,wavFn,pcmFn,seconds);
        try {
            // Any exception from the conversion is printed and swallowed, and the AudioFile is
            // still returned.
            PcmToWavUtils.convertPcmToWav(pcmFn,wavFn,16000, 1, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return af;
    }

    /**
     * 利用解码器解码音频数据
     *
     * @param opusData       编码数据
     * @param action         解码器参数
     * @return short解码流
     */
    private static short[] decode(byte[] opusData, short action) {
        DecodeJni decodeJni = new DecodeJni();
        // A single decoder handle from one init call serves every frame of this message.
        short opusHandle = decodeJni.decodeInit(action);
        byte[] shortByte20mls;
        short[] shortIn = new short[20];
        // Room for 80 output samples per 20-byte input frame; trailing bytes past a multiple of 20
        // are ignored, e.g. 105 bytes give 5 frames and 400 samples.
        short[] shortOut = new short[opusData.length / 20 * 80];
        short[] shortTemp;
        for (int i = 0; i < opusData.length / 20; i++) {
            // The 40-byte buffer is fresh each frame and only its first 20 bytes are filled, so
            // shortIn gets 10 samples from the frame followed by 10 zeros.
            shortByte20mls = new byte[40];
            System.arraycopy(opusData, i * 20, shortByte20mls, 0, 20);
            ByteBuffer.wrap(shortByte20mls).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortIn);
            shortTemp = decodeJni.Decode(shortIn, opusHandle, action);
            // Each frame's output is placed at shortTemp.length * i, so consecutive frames line up
            // only while every Decode call returns the same length.
            System.arraycopy(shortTemp, 0, shortOut, shortTemp.length * i, shortTemp.length);
        }
        return shortOut;

    }

    private static String writeShortToFile(short[] shortData,String filename) {
        // Two bytes per sample, stored little-endian to match the 16-bit PCM the wav conversion
        // expects.
        ByteBuffer byteBuffer = ByteBuffer.allocate(shortData.length * 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.asShortBuffer().put(shortData);
        String pcmFile = AudioFileManager.getAudioSAbsolutePath(filename);

        // The audio folder is created before the file so createNewFile has a parent to create it
        // in.
        File file = new File(AudioFileManager.getAudioPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        if(pcmFile == null){
            return null;
        }
        File pcm = new File(pcmFile);

        try {
            pcm.createNewFile();
            // Opened in append mode; getAudioTempName picked a name with no existing .pcm file, so
            // the write starts an empty file.
            FileChannel fileChannel = new FileOutputStream(pcm, true).getChannel();
            fileChannel.write(byteBuffer);
            fileChannel.close();
            return pcmFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取临时文件名称
     * @return 临时文件名称
     */
    private static String getAudioTempName() {
        // 当前时间戳(秒)
        long currentTimestamp = System.currentTimeMillis() / 1000;
        String name = String.valueOf(currentTimestamp);
        // Only .pcm files are checked; if "T.pcm" exists the loop tries "T_1", then "T_2", until
        // one is free.
        for (int i = 1; new File(getAudioSAbsolutePath(name)).exists(); i++) {
            name = currentTimestamp + "_" + i;
        }
        return name;
    }

    /**
     * 生成录音文件路径
     *
     * @return 路径字符串
     */
    private static String getAudioPath() {
        return AppApplication.getContext().getExternalFilesDir(null).getAbsolutePath() + "/audio/";
    }

    /**
     * 获取录音文件绝对路径
     *
     * @param name 文件名
     * @return 绝对路径
     */
    private static String getAudioAbsolutePath(String name) {
        return getAudioPath() + name + ".wav";
    }

    /**
     * 获取录音文件绝对路径
     *
     * @param name 文件名
     * @return 绝对路径
     */
    private static String getAudioSAbsolutePath(String name) {
        return getAudioPath() + name + ".pcm";
    }

    /**
     * 计算录音文件长度
     *
     * @param length 采样点数
     * @return 录音文件长度
     */
    private static long calculatePcmDuration(long length) {
        // Samples times 2 bytes, divided by 16000 and by 2, is just samples / 16000 rounded down,
        // e.g. 24000 samples give 1 second.
        return (long) (length * 2 / 1.0 / 16000 / 2);
    }
}

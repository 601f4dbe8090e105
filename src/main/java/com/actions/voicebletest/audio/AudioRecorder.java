package com.actions.voicebletest.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into <dir><name>.pcm on a worker thread and, on stop, writes
 * <dir><name>.wav next to it.
 */
public class AudioRecorder {

    private static AudioRecorder mInstance;
    private AudioRecord audioRecord;
    private int sampleRateInHz;
    private int channelConfig;
    private int bufferSizeInBytes;
    private String dirPath;
    private String name;
    private Thread recordThread;
    private volatile boolean isRecording = false;
    private long bytesSize = 0;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        if (mInstance == null) {
            synchronized (AudioRecorder.class) {
                if (mInstance == null) {
                    mInstance = new AudioRecorder();
                }
            }
        }
        return mInstance;
    }

    /**
     * Creates a new AudioRecord, releasing the previous one. Needs the RECORD_AUDIO permission.
     */
    public void init(int sampleRateInHz, int channelConfig, int audioFormat) {
        release();
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSizeInBytes);
    }

    /**
     * dirPath ends with '/'; name has no extension.
     */
    public void setFile(String dirPath, String name) {
        this.dirPath = dirPath;
        this.name = name;
    }

    public void startRecord() {
        new File(dirPath).mkdirs();
        bytesSize = 0;
        isRecording = true;
        final AudioRecord record = audioRecord;
        final String pcmPath = dirPath + name + ".pcm";
        record.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writePcm(record, pcmPath);
            }
        });
        recordThread.start();
    }

    private void writePcm(AudioRecord record, String pcmPath) {
        byte[] buffer = new byte[bufferSizeInBytes];
        try {
            FileOutputStream out = new FileOutputStream(pcmPath);
            while (isRecording) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    bytesSize += read;
                }
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no recording is running. Otherwise waits for the worker and writes the
     * wav file (16-bit).
     */
    public void stopRecord() {
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordThread = null;
        audioRecord.stop();
        int channels = (channelConfig == AudioFormat.CHANNEL_IN_STEREO
                || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) ? 2 : 1;
        try {
            PcmToWavUtils.convertPcmToWav(dirPath + name + ".pcm", dirPath + name + ".wav",
                    sampleRateInHz, channels, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pcm bytes written by the last recording.
     */
    public long getBytesSize() {
        return bytesSize;
    }

    /**
     * A running recording is ended first (no wav is written).
     */
    public void release() {
        isRecording = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}

/*
 * Routes incoming BLE notifications by characteristic. Control-characteristic packets are
 * hex-encoded and matched against fixed three-byte codes that pick a decode mode, reset counters
 * and buffers, or finish a download. Receive-characteristic packets carry voice data. Each voice
 * packet is appended to a per-session array through DataManager, gathered into a chunk buffer that
 * is flushed to the listener through OnReceiveVoiceData, and copied into a 240-byte staging array
 * passed to decode. One ReentrantLock covers both paths, and the instance is a lazily created
 * singleton whose listener is replaced on every getInstance call.
 */
package com.actions.voicebletest.ble;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.ble.bean.KeyMapping;
import com.actions.voicebletest.data.DataManager;
import com.actions.voicebletest.jni.DecodeJni;
import com.polidea.rxandroidble2.RxBleDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BLEReceivedManager {

    private static final String TAG = "BLEReceivedManager";

    private static BLEReceivedManager mInstance;
    public static final UUID SERVICE_UUID = UUID.fromString("001120a0-2233-4455-6677-889912345678");
    public static final String SERVICE_UUID_REVERSE = "";

    public static final UUID CONTROL_CHAR_UUID = UUID.fromString("001120a3-2233-4455-6677-889912345678");

    public static final UUID WRITE_CHAR_UUID = UUID.fromString("001120a2-2233-4455-6677-889912345678");

    public static final UUID RECEIVE_CHAR_UUID = UUID.fromString("001120a1-2233-4455-6677-889912345678");

    public static final UUID DEVICE_ID_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");


    private BLEManagerCallback.onBleDataListener onBleDataListener;

    /**
     * Held across the whole body of each control and receive branch, so a mode switch cannot
     * interleave with the buffering of a voice packet.
     */
    private Lock mLock = new ReentrantLock();
    private DecodeJni mDecodeJni = new DecodeJni();
    /**
     * Set by initDecode from the control code. Value 1 selects the two-packet pairing path in
     * onReceiveBLEData; every other value copies and decodes one packet at a time.
     */
    private short mDecodeAlgrithm = 0;
    /**
     * Used only in mode 1: false means the next voice packet fills the first 120 bytes of
     * mBytesReceived; true means it fills the second half and the pair is decoded.
     */
    private boolean mDecode40Bytes = false;
    private short mBitstreamlen = 0;
    private int num = 0;
    private long mBytesWrite = 0;
    // 两包语音数据（2 * perVoiceSize）
    private byte[] mBytesReceived = new byte[240];
    private boolean mInit = false;
    private long startRecord = 0;
    private int maxBufferSize = 4096;
    private int perVoiceSize = 120;
    /**
     * Chunk buffer for the 16KSBC session; it stays null until code 0E0200 arrives, and receiveOne
     * does nothing while it is null.
     */
    private byte[] mBytesBuffer;
    /**
     * Count of bytes already filled in mBytesBuffer; receiveOne and receiveFinished set it back to
     * 0 after each flush.
     */
    private int lastBufferLength = 0;
    private ArrayList<byte[]> mBytesReceivedArray;

    /**
     * Holds a byte count despite its name, because getCurrentBufferSize returns it directly as the
     * chunk size.
     */
    private int currentBufferInterval;
    private int STANDARD_BUFFER_INTERVAL = 10;  //发送一次间隔毫秒数，按照10来处理
    private int STANDARD_BUFFER_INTERVAL_UNIT = 100;  //一秒100次间隔
    /**
     * 120 / 6 = 20 bytes.
     */
    private int STANDARD_PER_SIMPLE_SIZE = perVoiceSize/6;
    /**
     * Rounds maxBufferSize down to a multiple of 20: 4096 / 20 = 204 in integer division, and 204
     * * 20 = 4080.
     */
    private int STANDARD_BUFFER_SIZE = (maxBufferSize/STANDARD_PER_SIMPLE_SIZE) * STANDARD_PER_SIMPLE_SIZE ;
    private int MIN_BUFFER_INTERVAL = 1 * 1;
    private int MAX_BUFFER_INTERVAL = 10 * 1;
    private int MIN_BUFFER_SIZE = 2400;
    private int MAX_BUFFER_SIZE = 2400;

    private BLEReceivedManager() {
    }

    /**
     * The listener assignment runs on every call, not only on creation, so the most recent
     * caller's listener receives all later callbacks.
     */
    public static BLEReceivedManager getInstance(BLEManagerCallback.onBleDataListener onBleDataListener) {
        if (mInstance == null) {
            synchronized (BLEReceivedManager.class) {
                if (mInstance == null) {
                    mInstance = new BLEReceivedManager();
                }
            }
        }
        mInstance.onBleDataListener = onBleDataListener;
        return mInstance;
    }

    /**
     * Clears only the static reference; the next getInstance builds a new instance with default
     * field values.
     */
    public void release() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * 得到时间字符串
     */
    private String getTimeStr() {
        return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
                .format(new Date(System.currentTimeMillis()));
    }


    /**
     * 接收到BLE数据的处理函数
     */
    public void onReceiveBLEData(UUID uuid, byte[] bytes) {
        // byteToHexString gives two uppercase digits per byte, so a three-byte notification is
        // compared with six-character codes such as 0C0200.
        if (CONTROL_CHAR_UUID.equals(uuid)) {
            mLock.lock();
            KeyMapping keyMapping = new KeyMapping();
            String hex = BLEServieTool.byteToHexString(bytes);
            // Looked up before the code branches, so one packet can both change the mode and be
            // reported as a key action at the end.
            String keyName = keyMapping.getKeyValue(hex);
            if (hex.equals("0C0200")) {
                //功能确认:下载格式通知，256KSBC（ByPass）
                num = 0;
                initDecode(3);
                getPath();
            } else if (hex.equals("0D0200")) {
                //功能确认:下载格式通知，Adpcm
                num = 0;
                initDecode(1);
                mDecode40Bytes = false;
                getPath();
            } else if (hex.equals("0E0200")) {
                //功能确认:下载通知，BLE 16KSBC
                num = 0;
                startRecord = System.currentTimeMillis() / 1000;
                // Resets the chunk size to MIN_BUFFER_SIZE before allocating, so each 16KSBC
                // session starts with a 2400-byte buffer.
                updateCurrentBufferInterval(true);   //设置缓冲区的初始化大小
                mBytesBuffer = new byte[getCurrentBufferSize()];
                // 开始下载语音
                initDecode(2);
                getPath();
                // Only this code creates a new packet array; the other format codes keep whatever
                // array is current.
                mBytesReceivedArray = new ArrayList<>();
            } else if (hex.equals("1E0200")) {
                //功能确认:下载通知，Ble 64KSBC
                num = 0;
                initDecode(5);
                getPath();
            } else if (hex.equals("0F0200")) {
                //功能确认:下载通知，CVSD(1.1)
                num = 0;
                initDecode(3);
                getPath();
            } else if (hex.equals("100200")) {
                //功能确认:下载通知，Android Ms-Adpcm
                num = 0;
                initDecode(4);
                getPath();
            } else if (hex.equals("CCCC00")) {
                // 语音下载完成
                long pcmLength = 1;
                mBytesWrite = pcmLength;
                if (pcmLength > 0 && onBleDataListener != null) {
                    try {
                        // Flushes the partial chunk before handing over the packet array, so the
                        // listener gets the trailing voice bytes first; the array is then dropped,
                        // so a later session needs code 0E0200 to create a new one.
                        receiveFinished();
                        onBleDataListener.OnReceiveVoiceDataArray(mBytesReceivedArray);
                        mBytesReceivedArray = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startRecord = 0;
            } else if (hex.equals("000000")) {
                // 停止下载通知
            }
            // Runs after the code handling for any control packet KeyMapping recognises, including
            // the format codes.
            if (keyName != null && onBleDataListener != null) {
                onBleDataListener.OnReceiveOpAction(keyName);
            }
            mLock.unlock();

        } else if (RECEIVE_CHAR_UUID.equals(uuid)) {
            // Counts voice packets since the last format code; the count is passed to DataManager
            // with each packet.
            num++;
            mLock.lock();
            mBytesReceivedArray = DataManager.addDataToArray(num, bytes, mBytesReceivedArray);
            receiveOne(bytes);
            // At most 120 bytes per packet go into staging, so a shorter packet leaves bytes from
            // an earlier packet in the rest of mBytesReceived.
            int copyLength = Math.min(bytes.length, 120);
            switch (mDecodeAlgrithm) {
                case 1:
                    // Adpcm解码
                    if (mDecode40Bytes) {
                        for (int i = 0; i < copyLength; i++) {
                            // Writes at offset 120, the second half of the 240-byte array, so the
                            // decoded pair is both packets back to back.
                            mBytesReceived[i + 120] = bytes[i];
                        }
                        decode(mBytesReceived);
                        mDecode40Bytes = false;
                    } else {
                        for (int i = 0; i < copyLength; i++) {
                            mBytesReceived[i] = bytes[i];
                        }
                        mDecode40Bytes = true;
                    }
                    break;
                case 2:
                    // Modes other than 1 fill only the first half and still pass all 240 bytes to
                    // decode.
                    for (int i = 0; i < copyLength; i++) {
                        mBytesReceived[i] = bytes[i];
                    }
                    decode(mBytesReceived);
                    break;
                case 3:
                    for (int i = 0; i < copyLength; i++) {
                        mBytesReceived[i] = bytes[i];
                    }
                    decode(mBytesReceived);
                    break;
                case 4:
                    // Adpcm
                    for (int i = 0; i < copyLength; i++) {
                        mBytesReceived[i] = bytes[i];
                    }
                    decode(mBytesReceived);
                    break;
                case 5:
                    for (int i = 0; i < copyLength; i++) {
                        mBytesReceived[i] = bytes[i];
                    }
                    decode(mBytesReceived);
                    break;
                default:
                    for (int i = 0; i < copyLength; i++) {
                        mBytesReceived[i] = bytes[i];
                    }
                    decode(mBytesReceived);
                    break;
            }
            mLock.unlock();
        }
    }

    /**
     * 搜索到BLE设备回调
     */
    public static BLEDevice onReceiveBLEDevice(RxBleDevice device, String deviceId, int rssi, byte[] bytes) {
        // Returns null for a device with no name; otherwise it returns a BLEDevice filled with
        // name, MAC address, rssi and id, marked as not connected.
        String Hex = BLEServieTool.byteToHexString(bytes);
        Hex = Hex.toLowerCase();
        BLEDevice bleDevice = new BLEDevice();
        if (null == device.getName())
            return null;
        if (Hex.contains("")) {
            bleDevice.setBleName(device.getName());
            bleDevice.setBleMacAddr(device.getMacAddress());
            bleDevice.setRssi(rssi);
            bleDevice.setId(deviceId);
            bleDevice.setConnected(false);
        }
        return bleDevice;
    }

    /**
     * Copies the packet in pieces limited by the room left in mBytesBuffer. When the buffer
     * reaches the chunk size, it emits the whole buffer, allocates a new one and carries on with
     * the remaining bytes. Example: with 2350 bytes pending, a 120-byte packet puts 50 bytes in to
     * reach 2400, the chunk is sent, and the other 70 bytes start the next buffer.
     */
    private void receiveOne(byte[] bytes) {
        if (mBytesBuffer == null) {
            return;
        }
        int offset = 0;
        while (offset < bytes.length) {
            int count = Math.min(bytes.length - offset, mBytesBuffer.length - lastBufferLength);
            if (count > 0) {
                System.arraycopy(bytes, offset, mBytesBuffer, lastBufferLength, count);
                lastBufferLength += count;
                offset += count;
            }

            if (lastBufferLength >= getCurrentBufferSize() || lastBufferLength >= mBytesBuffer.length) {
                // While no listener is set, a full buffer stays full and later bytes are dropped,
                // because count stays 0 on each following call.
                if (onBleDataListener == null) {
                    return;
                } else {
                    updateCurrentBufferInterval(false);  //更新当前缓冲区的大小
                    // The emitted array is replaced rather than reused, so the listener keeps an
                    // array that later packets do not overwrite.
                    onBleDataListener.OnReceiveVoiceData(mBytesBuffer);
                    mBytesBuffer = new byte[getCurrentBufferSize()];
                    lastBufferLength = 0;
                }
            } else if (count <= 0) {
                return;
            }
        }
    }

    /**
     * Emits only a partly filled chunk, copied to an exact-length array so no unused tail is sent;
     * for example, 700 pending bytes give a 700-byte array. It does nothing when the buffer is
     * empty or already full.
     */
    public void receiveFinished() {

        if (lastBufferLength == 0 || lastBufferLength >= getCurrentBufferSize()) {
            return;
        }
        byte[] bytes = new byte[lastBufferLength];
        System.arraycopy(mBytesBuffer, 0, bytes, 0, lastBufferLength);
        if (onBleDataListener == null) {
            return;
        } else {
            updateCurrentBufferInterval(false);  //更新当前缓冲区的大小
            onBleDataListener.OnReceiveVoiceData(bytes);
            mBytesBuffer = new byte[getCurrentBufferSize()];
            lastBufferLength = 0;
        }
    }

    /**
     * Reset sets the size to MIN_BUFFER_SIZE. Otherwise it doubles and caps at MAX_BUFFER_SIZE;
     * with both at 2400, 2400 * 2 = 4800 is capped back to 2400.
     */
    private void updateCurrentBufferInterval(boolean reset) {
        if (reset) {
            this.currentBufferInterval = MIN_BUFFER_SIZE;
        } else {
            this.currentBufferInterval *= 2;
            this.currentBufferInterval = Math.min(this.currentBufferInterval, MAX_BUFFER_SIZE);
        }
    }

    private int getCurrentBufferSize() {
        return this.currentBufferInterval;
    }

    /**
     * Stores the mode as a short for the receive switch and clears mInit.
     */
    private void initDecode(int algorithm) {
        mDecodeAlgrithm = (short) algorithm;
        mInit = false;
    }

    /**
     * True only for modes 1 through 5.
     */
    private boolean verifyDecodeAlgrithm() {
        return mDecodeAlgrithm == 3 || mDecodeAlgrithm == 2 || mDecodeAlgrithm == 4 || mDecodeAlgrithm == 1 || mDecodeAlgrithm == 5;
    }

    /**
     * Only resets the written-byte counter at the start of each format session.
     */
    private void getPath() {
        mBytesWrite = 0;
    }

    private void decode(byte[] data) {

    }

    /**
     * Serialises samples as 16-bit little-endian values and appends them to startRecord.pcm in the
     * audio directory, creating the directory first; append mode lets repeated calls in one
     * session extend the same file.
     */
    private void writeShortToFile(short[] data) {
        ByteBuffer buf = ByteBuffer.allocate(data.length * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The short view has its own position, so buf stays at position 0 and channel.write sends
        // all data.length * 2 bytes.
        buf.asShortBuffer().put(data);
        String absPath = getAudioSAbsolutePath();
        File file = new File(getAudioPath());
        if (!file.exists()) {
            file.mkdirs();//新建目录
        }
        if (absPath == null) {
            return;
        }
        File f = new File(absPath);
        try {
            f.createNewFile();
            FileChannel channel = new FileOutputStream(f, true).getChannel();
            channel.write(buf);
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 1024-byte blocks; if reading fails before toByteArray, an empty
     * array is returned instead of null.
     */
    public static byte[] getFileBytes(String filePath) {
        byte[] buffer = new byte[0];
        try {
            FileInputStream bis = new FileInputStream(filePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            System.out.println("bytes available:" + bis.available());
            byte[] buf = new byte[1024];
            int len = -1;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bis.close();

            buffer = bos.toByteArray();
            System.out.println("bytes size got is:" + buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }


    private String getAudioTempName() {
        return String.valueOf(startRecord);
    }

    private String getAudioPath() {
        File dir = AppApplication.getContext().getExternalFilesDir(null);
        return dir.getAbsolutePath() + "/audio/";
    }

    private String getAudioAbsolutePath() {
        // Shares the startRecord-based name with the .pcm path and differs only in extension.
        return getAudioPath() + getAudioTempName() + ".wav";
    }

    private String getAudioSAbsolutePath() {
        return getAudioPath() + getAudioTempName() + ".pcm";
    }

    private static long calculatePcmDuration(long pcmLength) {
        // Example: pcmLength 32000 gives 2 * 32000 / 16000 / 2 = 2, truncated to a long.
        return (long) (2 * pcmLength / 1.0 / 16000 / 2);
    }


}

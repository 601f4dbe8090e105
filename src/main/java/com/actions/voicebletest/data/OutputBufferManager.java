/*
 * Drains buffered queues toward their destination: the BLE queue is published over MQTT, while the
 * MQTT and BLE_TEMP queues are written to BLE. Each start method holds the one shared lock for its
 * whole drain, so only one drain runs at a time and the others wait. A drain loops until its queue
 * is empty, spinning without pause or pop while the destination is not ready (MQTT not connected,
 * BLE still writing). Group and delay settings are static and shared through the setters.
 */
package com.actions.voicebletest.data;

import android.content.Context;

import com.actions.voicebletest.ble.BLEManager;
import com.actions.voicebletest.mqtt.MQTTRecordManager;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OutputBufferManager {
    private static final String TAG = "OutputBufferManager";

    private static BufferManager bufferManager = BufferManager.init();

    public boolean interruptBLEOutput = false;
    public boolean interruptMQTTOutput = false;

    /**
     * Static, written by the setters; start method parameters with the same names hide these
     * inside those methods.
     */
    private static String mqttParamGroup = "";
    private static long bleParamDelay = 0;

    private static volatile OutputBufferManager mInstance;

    private Context mContext;

    Lock mLock = new ReentrantLock();

    public static OutputBufferManager init(Context context) {
        if (mInstance == null) {
            synchronized (OutputBufferManager.class) {
                if (mInstance == null) {
                    // Context is set on a local before publishing through the volatile field, so a
                    // thread that sees mInstance also sees mContext; a later init ignores its
                    // argument.
                    OutputBufferManager instance = new OutputBufferManager();
                    instance.mContext = context;
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }


    /**
     * The group used for publishing is the mqttParamGroup parameter, not the static field set by
     * setMqttParamGroup.
     */
    public void startOutputBLEData(String mqttParamGroup, long bleParamDelay) {
        try {
            mLock.lock();
            log("queue size : " + bufferManager.getQueue(BufferConst.BLE).size());
            // The size is re-read each pass, so after replaceQueue the loop continues on the newly
            // installed list.
            while (bufferManager.getQueue(BufferConst.BLE).size() > 0) {

                if (MQTTRecordManager.getInstance().connectStatus == MQTTRecordManager.MQTTStatus.connected) {
                    log("ble data output");
                    byte[] data = bufferManager.popFromQueue(BufferConst.BLE);
                    // A null pop makes the oldest pool from BLE_REF, if one exists, the new BLE
                    // queue.
                    if (data == null) {
                        ArrayList<byte[]> pools = (ArrayList<byte[]>) bufferManager.popFromQueueRef(BufferConst.BLE_REF);

                        if (pools != null) {
                            log("ble data pool remain : " + pools.size());
                            bufferManager.replaceQueue(BufferConst.BLE, pools);
                        }
                    } else {
                        log("ble data output -- send to mqtt -- data:" + data.length);
                        MQTTRecordManager.getInstance().publishVoice(mqttParamGroup, data);
                    }
                }
            }
            log("ble data output finished");

        } catch (Exception e) {
            log("ble data output exception" + e);
        } finally {
            try {
                // Unlock is in its own try so a failure there is logged instead of escaping the
                // method.
                mLock.unlock();
            } catch (Exception e) {
                log("ble data output exception" + e);
            }
        }
    }

    public void startOutputMQTTData(long bleParamDelay) {

        try {
            mLock.lock();
            log("queue size : " + bufferManager.getQueue(BufferConst.MQTT).size());
            while (bufferManager.getQueue(BufferConst.MQTT).size() > 0) {
                // Data is taken only when BLE is not mid-write, so a busy device keeps this loop
                // spinning with the lock held.
                if (!BLEManager.getInstance(mContext).isWriting()) {
                    log("mqtt data output");
                    byte[] data = bufferManager.popFromQueue(BufferConst.MQTT);
                    if (data == null) {
                        // Same fallback as the BLE drain: the oldest pool from MQTT_REF replaces
                        // the MQTT queue.
                        ArrayList<byte[]> pools = (ArrayList<byte[]>) bufferManager.popFromQueueRef(BufferConst.MQTT_REF);
                        if (pools != null) {
                            log("mqtt data pool remain : " + pools.size());
                            bufferManager.replaceQueue(BufferConst.MQTT, pools);
                        }
                    } else {
                        log("mqtt data output -- send to ble -- data:" + data.length);
                        // the delay set through setBleParamDelay is used, not the parameter
                        BLEManager.getInstance(mContext).writeAudio(data, OutputBufferManager.bleParamDelay);
                    }
                }
            }
        } catch (Exception e) {
            log("mqtt data output exception" + e);
        } finally {
            log("mqtt data output finished");
            try {
                mLock.unlock();
            } catch (Exception e) {
                log("mqtt data output exception" + e);
            }
        }
    }

    public void startOutputBleTemData(long bleParamDelay) {

        try {
            mLock.lock();
            log("queue size : " + bufferManager.getQueue(BufferConst.BLE_TEMP).size());
            while (bufferManager.getQueue(BufferConst.BLE_TEMP).size() > 0) {
                if (!BLEManager.getInstance(mContext).isWriting()) {
                    log("BLE_TEMP data output");
                    byte[] data = bufferManager.popFromQueue(BufferConst.BLE_TEMP);
                    // Unlike the other drains, a null entry is skipped with no REF fallback.
                    if (data == null) {
                        continue;
                    } else {
                        log("BLE_TEMP data output -- send to ble -- data:" + data.length);
                        // the delay set through setBleParamDelay is used, not the parameter
                        BLEManager.getInstance(mContext).writeAudio(data, OutputBufferManager.bleParamDelay);
                    }
                }
            }
        } catch (Exception e) {
            log("BLE_TEMP data output exception" + e);
        } finally {
            log("BLE_TEMP data output finished");
            try {
                mLock.unlock();
            } catch (Exception e) {
                log("BLE_TEMP data output exception" + e);
            }
        }
    }

    /**
     * Static, so the value is shared by every caller of init.
     */
    public void setMqttParamGroup(String mqttParamGroup) {
        OutputBufferManager.mqttParamGroup = mqttParamGroup;
    }

    public void setBleParamDelay(long bleParamDelay) {
        OutputBufferManager.bleParamDelay = bleParamDelay;
    }

    private void log(String message) {

    }
}

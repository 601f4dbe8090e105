/*
 * Singleton that creates the six BufferConst queues in the shared BufferManager and appends
 * incoming BLE, BLE temp and MQTT payloads to their queues only while the matching flag is set.
 * All three flags start false, so nothing is stored until a setter enables buffering. The queues
 * filled here are the ones OutputBufferManager drains.
 */
package com.actions.voicebletest.data;

public class InputBufferManager {
    private static final String TAG = "InputBufferManager";

    /**
     * Initialising this static calls BufferManager.init, so the shared map exists before the
     * constructor creates queues in it.
     */
    private static BufferManager bufferManager = BufferManager.init();

    private boolean bufferBleData = false;
    private boolean bufferBleTempData = false;
    private boolean bufferMqttData = false;

    private static volatile InputBufferManager mInstance;

    /**
     * Creating the queues replaces any of the same name already in BufferManager, so they always
     * start empty.
     */
    InputBufferManager() {
        bufferManager.createQueue(BufferConst.BLE);
        bufferManager.createQueue(BufferConst.MQTT);
        bufferManager.createQueue(BufferConst.BLE_TEMP);
        bufferManager.createQueue(BufferConst.MQTT_TEMP);
        bufferManager.createQueueRef(BufferConst.BLE_REF);
        bufferManager.createQueueRef(BufferConst.MQTT_REF);
    }

    public static InputBufferManager init() {
        if (mInstance == null) {
            synchronized (InputBufferManager.class) {
                if (mInstance == null) {
                    mInstance = new InputBufferManager();
                }
            }
        }
        return mInstance;
    }

    public void setBufferBleData(boolean bufferBleData) {
        this.bufferBleData = bufferBleData;
    }

    public void setBufferMqttData(boolean bufferMqttData) {
        this.bufferMqttData = bufferMqttData;
    }

    public void setBufferBleTempData(boolean bufferBleTempData) {
        this.bufferBleTempData = bufferBleTempData;
    }

    /**
     * With the flag off the payload is dropped, not held for later.
     */
    public void bufferBleData(byte[] data) {
        if (!bufferBleData) {
            return;
        }
        bufferManager.pushToQueue(BufferConst.BLE, data);
    }

    public void bufferBleTempData(byte[] data) {
        if (!bufferBleTempData) {
            return;
        }
        bufferManager.pushToQueue(BufferConst.BLE_TEMP, data);
    }


    public void bufferMqttData(byte[] data) {
        if (!bufferMqttData) {
            return;
        }
        bufferManager.pushToQueue(BufferConst.MQTT, data);
    }


    private void log(String message) {

    }
}

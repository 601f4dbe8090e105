/*
 * Keys for the named queues kept in BufferManager; InputBufferManager creates all six, the two REF
 * names as object queues.
 */
package com.actions.voicebletest.data;

public class BufferConst {
    public static final String BLE = "BufferBLE";
    public static final String MQTT = "BufferMQTT";       // mqtt --> ble
    public static final String BLE_TEMP = "BufferBLETemp";
    public static final String MQTT_TEMP = "BufferMQTTTemp";


    public static final String BLE_REF = "BufferBLERef";
    public static final String MQTT_REF = "BufferMQTTRef";
}

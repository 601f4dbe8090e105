/*
 * Drives MQTTRecordManager's keep-alive check through the log lines of its MQTT callback, the same
 * lines the client emits around each ping.
 */
package com.actions.voicebletest.mqtt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import moe.key.yao.mqtt.library.MqttClient;

import org.junit.Test;

/** The keep-alive check passes once per PINGREQ sent and PINGRESP received, as the client logs them. */
public class KeepAliveTest {

    @Test
    public void passesOncePerPingAndAnswer() {
        MQTTRecordManager mqtt = new MQTTRecordManager();
        MqttClient.MqttCallback callback = mqtt.mqttCallback;
        // A fresh manager has seen no ping, so the check fails. A PINGRESP with no PINGREQ before
        // it also fails.
        assertFalse(mqtt.checkKeepAlive());

        callback.onLog("sending PINGREQ");
        assertFalse("no answer yet", mqtt.checkKeepAlive());
        callback.onLog("received PINGRESP");
        assertTrue(mqtt.checkKeepAlive());
        assertFalse("the pair is used up", mqtt.checkKeepAlive());

        callback.onLog("received PINGRESP");
        assertFalse("an answer without a ping", mqtt.checkKeepAlive());
    }
}

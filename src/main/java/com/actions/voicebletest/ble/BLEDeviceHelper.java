package com.actions.voicebletest.ble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Turns a BLEDevice into a string for the preferences and back, the same way MQTTModel does.
 */
public class BLEDeviceHelper {

    public static String serialize(BLEDevice device) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteArrayOutputStream);
            objOut.writeObject(device);
            String deviceStringBuffer = byteArrayOutputStream.toString("ISO-8859-1");
            String deviceString = URLEncoder.encode(deviceStringBuffer, "UTF-8");
            objOut.close();
            byteArrayOutputStream.close();
            return deviceString;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * An empty string (nothing stored) gives null.
     */
    public static BLEDevice deSerialization(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            String redStr = URLDecoder.decode(str, "UTF-8");
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
            ObjectInputStream objIn = new ObjectInputStream(byteArrayInputStream);
            BLEDevice device = (BLEDevice) objIn.readObject();
            objIn.close();
            byteArrayInputStream.close();
            return device;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

/*
 * Carries the broker address, port, account, password and group name needed to open an MQTT
 * connection, and turns a model into a text string and back. serialize writes the object with Java
 * serialization, maps each byte to one character through ISO-8859-1, and URL-encodes the result.
 * deSerialization undoes the same steps in reverse order. Both methods return null when any step
 * throws.
 */
package com.actions.voicebletest.mqtt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class MQTTModel implements Serializable {

    private String ip;
    private int port;
    private String acc;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    private String pwd;
    private String groupName;

    /**
     * Sets all five fields at once, and the setters can change any of them later.
     */
    public MQTTModel(String ip, int port, String acc, String pwd, String groupName) {
        this.ip = ip;
        this.port = port;
        this.acc = acc;
        this.pwd = pwd;
        this.groupName = groupName;
    }

    public static String serialize(MQTTModel model) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteArrayOutputStream);
            objOut.writeObject(model);
            // ISO-8859-1 maps each of the 256 byte values to exactly one character, so the
            // serialized bytes survive the trip to a String and back unchanged.
            String modelStringBuffer = byteArrayOutputStream.toString("ISO-8859-1");
            // URL-encoding turns the control and high characters of the serialized stream into
            // printable escapes, so the result can be stored or passed as plain text.
            String modelString = URLEncoder.encode(modelStringBuffer, "UTF-8");
            objOut.close();
            byteArrayOutputStream.close();
            return modelString;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static MQTTModel deSerialization(String str) {
        try {
            long time1 = System.currentTimeMillis();
            String redStr = URLDecoder.decode(str, "UTF-8");
            // This must use the same charset as serialize, so that each character turns back into
            // its original byte.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
            ObjectInputStream objIn = new ObjectInputStream(byteArrayInputStream);
            // The cast throws if the stream holds some other type. That case, like a malformed
            // string, ends in the catch block and gives a null result.
            MQTTModel model = (MQTTModel) objIn.readObject();
            objIn.close();
            byteArrayInputStream.close();
            long time2 = System.currentTimeMillis();
            return model;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}

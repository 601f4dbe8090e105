package com.actions.voicebletest.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The intercom server's requests. Answers are plain text.
 */
public class APPPresenter {

    /**
     * Success data is the broker string, e.g.
     * "host:127.0.0.1;port:8883;account:user;password:pass;clean:yes".
     */
    public static void getMqttBroker(String groupName, HTTPCallback callback) {
        HTTPManager.get("broker?group=" + encode(groupName), callback);
    }

    /**
     * Success data is the group's member count as a decimal string.
     */
    public static void getMemberNumber(String groupName, HTTPCallback callback) {
        HTTPManager.get("number?group=" + encode(groupName), callback);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

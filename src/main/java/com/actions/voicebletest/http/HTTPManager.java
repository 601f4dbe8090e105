package com.actions.voicebletest.http;

import android.os.Handler;
import android.os.Looper;

import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the intercom server. Each runs on its own thread; the callback is posted to the
 * main thread.
 */
public class HTTPManager {

    /**
     * Failure code of a request that got no answer.
     */
    public static final String REQUEST_ERR = "-1";
    private static final String SHARED_SERVER_URL = "SHARED_SERVER_URL";
    private static final String DEFAULT_SERVER_URL = "https://www.intercom-host.example:39090/intercom/";
    private static final int TIMEOUT = 10000;

    /**
     * The stored "SHARED_SERVER_URL", or the default host when nothing is stored.
     */
    private static String getServerUrl() {
        String url = SharedPreferencesUtil.getSharePerferences(SHARED_SERVER_URL);
        if (url.isEmpty()) {
            return DEFAULT_SERVER_URL;
        }
        return url;
    }

    /**
     * path is appended to the server URL, e.g. "broker?group=abc".
     */
    public static void get(String path, final HTTPCallback callback) {
        final String url = getServerUrl() + path;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    final int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        final String body = readBody(connection.getInputStream()).trim();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.success(body, "ok");
                            }
                        });
                    } else {
                        final String body = readBody(connection.getErrorStream());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failure(String.valueOf(code), body);
                            }
                        });
                    }
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(REQUEST_ERR, String.valueOf(e.getMessage()));
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * A missing stream (no error body) reads as "".
     */
    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

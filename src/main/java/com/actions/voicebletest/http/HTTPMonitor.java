package com.actions.voicebletest.http;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

/**
 * Measures this app's upload speed from the bytes it has sent.
 */
public class HTTPMonitor {

    private static HTTPMonitor mInstance;
    private Context mContext;
    private long lastTxBytes;
    private long lastTime;

    private HTTPMonitor(Context context) {
        mContext = context.getApplicationContext();
        lastTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
        lastTime = System.currentTimeMillis();
    }

    public static HTTPMonitor getInstance(Context context) {
        if (mInstance == null) {
            synchronized (HTTPMonitor.class) {
                if (mInstance == null) {
                    mInstance = new HTTPMonitor(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Upload speed in KB per second since the last call (or since the instance was made).
     */
    public long getTxSpeed() {
        long nowTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
        long nowTime = System.currentTimeMillis();
        long speed = 0;
        if (nowTime > lastTime) {
            speed = (nowTxBytes - lastTxBytes) * 1000 / (nowTime - lastTime) / 1024;
        }
        lastTxBytes = nowTxBytes;
        lastTime = nowTime;
        return speed;
    }
}

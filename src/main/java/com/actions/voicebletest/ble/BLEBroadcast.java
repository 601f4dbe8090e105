package com.actions.voicebletest.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The app's own BLE broadcasts, sent only to this package. The text travels in the "message"
 * extra.
 */
public class BLEBroadcast {

    private static final String ACTION_BLE_NOT_AVAILABLE = "ACTION_BLE_NOT_AVAILABLE";
    private static final String ACTION_BLE_CONNECTED = "ACTION_BLE_CONNECTED";
    private static final String ACTION_BLE_DISCONNECTED = "ACTION_BLE_DISCONNECTED";
    private static final String EXTRA_MESSAGE = "message";

    public static void registerBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BLE_NOT_AVAILABLE);
        intentFilter.addAction(ACTION_BLE_CONNECTED);
        intentFilter.addAction(ACTION_BLE_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregisterBroadcast(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public static void broadcastMessage(Context context, String action, String message) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}

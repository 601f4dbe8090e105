/*
 * Collects app-wide constants and small static helpers: preference keys, broadcast action names
 * for BLE scan progress, recording parameters, toast display, permission checks and the installed
 * package's version. getIntentFilter adds all three scan actions, so a receiver registered with it
 * gets each broadcast named by those constants. The permission and version helpers take no context
 * and use AppApplication.getContext() instead.
 */
package com.actions.voicebletest.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.actions.voicebletest.AppApplication;

public class CommonUtil {

    public final static String SHARED_LANGUAGE = "language";
    public final static String SHARED_PRIVACY_ALLOW = "SHARED_PRIVACY_ALLOW";//记录是否允许隐私政策
    public final static String SHARED_DEVICE_ID = "SHARED_DEVICE_ID";
    public final static String SHARED_DEVICE = "SHARED_DEVICE";
    public final static String SHARED_DEVICE_ADDRESS = "SHARED_DEVICE_ADDRESS";
    public final static String SHARED_LAST_TEN_NAME = "SHARED_LAST_TEN_NAME";
    public final static String SHARED_GROUP_NAME = "SHARED_GROUP_NAME";

    public final static int ID_MAX_LENGTH = 10;

    public final static String EXTRA_DEVICE_NAME = "Extra_DEVICE_NAME";

    public final static String ACTION_BLE_SCANNING = "ACTION_BLE_SCANNING";
    public final static String ACTION_BLE_SCANNING_END = "ACTION_BLE_SCANNING_END";
    public final static String ACTION_BLE_DEVICE_LIST = "ACTION_BLE_DEVICE_LIST";

    /**
     * 录音参数
     **/
    public static final int AUDIO_CONFIG_FORMAT = 16;
    public static final int AUDIO_CONFIG_CHANNEL = 1;
    public static final int AUDIO_CONFIG_SAMPLERATE = 16000;

    /**
     * 显示较长统一提示信息
     */
    public static void showWarningMessage(Context context, String msg) {
        // Any exception from Toast, such as calling it on a thread without a Looper, is caught, so
        // a failed toast is only logged.
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * msg is a string resource id; an unknown id throws Resources.NotFoundException, which the
     * catch logs.
     */
    public static void showWarningMessage(Context context, int msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks against the application context; the result is true only for PERMISSION_GRANTED.
     */
    public static boolean checkPermission(String permission) {
        int hasPermission = ContextCompat.checkSelfPermission(AppApplication.getContext(),
                permission);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true,
     * because the loop never runs.
     */
    public static boolean checkPermission(String[] permission) {
        for (int i = 0; i < permission.length; i++) {
            String permissionItem = permission[i];
            int hasPermission = ContextCompat.checkSelfPermission(AppApplication.getContext(),
                    permissionItem);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDebugMode() {
        return false;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode() {
        int version = 0;
        try {
            Context context = AppApplication.getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Falls back to an empty name when the package lookup fails.
     */
    public static String getVerName() {
        String verName = "";
        try {
            Context context = AppApplication.getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            verName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Receivers registered with this filter get all three scan broadcasts: scanning, scan end and
     * the device list.
     */
    public static IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BLE_SCANNING);
        intentFilter.addAction(ACTION_BLE_SCANNING_END);
        intentFilter.addAction(ACTION_BLE_DEVICE_LIST);
        return intentFilter;
    }
}

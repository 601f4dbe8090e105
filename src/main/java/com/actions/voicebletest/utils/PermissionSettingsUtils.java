package com.actions.voicebletest.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens system settings pages for this app.
 */
public class PermissionSettingsUtils {

    /**
     * Build.MANUFACTURER in lower case, e.g. "vivo".
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    /**
     * Opens this app's details page in the system settings.
     */
    public static void gotoDefault(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

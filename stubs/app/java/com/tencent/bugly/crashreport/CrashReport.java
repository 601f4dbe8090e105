// Stand-in for Bugly's crash-reporting service (com.tencent.bugly:crashreport): the real library
// reports to its maker's servers, which can't be reached here, so crash reporting is left out.
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Plain stand-in: crash reporting is not set up.
 */
public class CrashReport {

    /** Would start crash reporting for appId; does nothing here. */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}

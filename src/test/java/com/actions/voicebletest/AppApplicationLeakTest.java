package com.actions.voicebletest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Process;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.leakcanary.internal.HeapAnalyzerService;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationLeakTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String analyzerProcess = app.getPackageName() + ":leakcanary";

    @Before
    public void setUp() {
        // LeakCanary caches both answers in statics, which outlive one test
        ReflectionHelpers.setStaticField(LeakCanaryInternals.class, "isInAnalyzerProcess", null);
        ReflectionHelpers.setStaticField(LeakCanaryInternals.class, "installedRefWatcher", null);
        // the analyzer service as the merged manifest declares it
        ServiceInfo analyzer = new ServiceInfo();
        analyzer.name = HeapAnalyzerService.class.getName();
        analyzer.packageName = app.getPackageName();
        analyzer.processName = analyzerProcess;
        analyzer.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateService(analyzer);
    }

    private void runIn(String processName) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo(processName, Process.myPid(), null)));
    }

    @Test
    public void installsInAppProcess() {
        runIn(app.getPackageName());
        AppApplication.initLeakCanary(app);
        assertFalse(LeakCanary.isInAnalyzerProcess(app));
        assertNotSame(RefWatcher.DISABLED, LeakCanary.installedRefWatcher());
    }

    @Test
    public void installsNothingInAnalyzerProcess() {
        runIn(analyzerProcess);
        AppApplication.initLeakCanary(app);
        assertTrue(LeakCanary.isInAnalyzerProcess(app));
        assertNull(ReflectionHelpers.getStaticField(LeakCanaryInternals.class, "installedRefWatcher"));
    }
}

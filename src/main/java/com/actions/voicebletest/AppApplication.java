/*
 * Sets up process-wide state. Multidex is installed and the base context is wrapped with the
 * stored language before anything else runs. onCreate then starts crash reporting, creates the
 * single RxBleClient and installs a global RxJava error handler. It also restores the language
 * preference, saving "zh" when none is stored. Static getters hand the context and BLE client to
 * other classes, and a lifecycle callback keeps a started-activity count that isBackground reads.
 */
package com.actions.voicebletest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.actions.voicebletest.utils.LanguageUtil;
import com.actions.voicebletest.utils.SharedPreferencesUtil;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.internal.RxBleLog;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class AppApplication extends MultiDexApplication {
    public static final String TAG = AppApplication.class.getSimpleName();
    /**
     * Assigned in onCreate, so getContext returns null for any caller that runs before the
     * Application is created.
     */
    private static Context mContext;
    /**
     * Language code shared by onCreate and onConfigurationChanged; holds either the stored
     * preference or the "zh" default.
     */
    private static String  mLauguage ;
    private RxBleClient rxBleClient;
    /**
     * Count of activities between onStart and onStop; changed only by lifecycleCallbacks.
     */
    private int mActivityCount=0;

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        // The base context is wrapped with the stored language here, so resources resolved through
        // this Application use it before onCreate runs.
        super.attachBaseContext(LanguageUtil.attachBaseContext(base,SharedPreferencesUtil.getSharePerferences(base,"language")));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Bugly crash reporting
        CrashReport.initCrashReport(this.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        mContext=AppApplication.this;
        rxBleClient=RxBleClient.create(this);
        RxBleClient.setLogLevel(RxBleLog.DEBUG);
        // RxJavaPlugins keeps one global handler, so a later setErrorHandler call anywhere in the
        // process replaces this one.
        setRxJavaErrorHandler();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        mLauguage=SharedPreferencesUtil.getSharePerferences(mContext,"language");
        // An empty preference means no language was chosen yet; the "zh" default is written back
        // below so later reads find a value.
        if(mLauguage.isEmpty())
            mLauguage="zh";
        LanguageUtil.changeAppLanguage(mContext,mLauguage);
        SharedPreferencesUtil.saveSharePerferences(mContext,"language",mLauguage);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        rxBleClient=null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the saved language again on every configuration change, so the app keeps its own
        // choice rather than whatever locale the new configuration carries.
        LanguageUtil.changeAppLanguage(mContext,mLauguage);
    }

    private void setRxJavaErrorHandler() {
        // The consumer ignores every throwable, so errors RxJava cannot deliver to a subscriber
        // are dropped instead of reaching the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {                    }
        });
    }


    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Start and stop overlap during navigation: A started gives 1, A opening B gives 2
            // when B starts, and 1 again after A stops.
            mActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Reaches 0 only when the last started activity stops, which is what isBackground
            // checks.
            mActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static Context getContext(){
        return mContext;
    }

    /**
     * Returns null for a null context; otherwise the cast holds only when the application context
     * is this AppApplication, and the client is null after onTerminate.
     */
    public static RxBleClient getRxBleClient(Context context) {
        if(context==null)
        {
            return null;
        }
        AppApplication application = (AppApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    /**
     * Swaps in a fresh client; callers that already took the old instance from getRxBleClient keep
     * using the old one.
     */
    public void restartBle() {
        rxBleClient=null;
        rxBleClient=RxBleClient.create(this);
    }

    /**
     * Skips installation inside LeakCanary's own heap-analysis process and installs it for the
     * given application everywhere else. Nothing in this class calls it.
     */
    public static void initLeakCanary(Application application) {
        if (LeakCanary.isInAnalyzerProcess(application.getApplicationContext())) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            RefWatcher watcher = RefWatcher.DISABLED;
            return;
        }
        LeakCanary.install(application);
    }

    public int getActivityCount() {
        return mActivityCount;
    }

    /**
     * True before the first activity starts and again once every started activity has stopped.
     */
    public boolean isBackground(){
        return mActivityCount == 0;
    }
}

/*
 * Base activity that locks portrait and applies the app language stored under "language",
 * defaulting to "zh". attachBaseContext reads the preference before onCreate, and the static
 * mLauguage it sets is what onCreate applies. On each configuration change the language is read
 * and applied again.
 */
package com.actions.voicebletest.act;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actions.voicebletest.R;
import com.actions.voicebletest.utils.LanguageUtil;
import com.actions.voicebletest.utils.SharedPreferencesUtil;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

public class BaseActivity extends RxAppCompatActivity {

    /**
     * Static, so every activity sees the value from the latest getCurrentLanguage call.
     */
    private static String mLauguage="";
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase,getCurrentLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Applied to both this activity and the application context, so resources from either use
        // the same language.
        LanguageUtil.changeAppLanguage(this,mLauguage);
        LanguageUtil.changeAppLanguage(getApplicationContext(),mLauguage);
        // Subclasses replace this layout with their own setContentView call.
        setContentView(R.layout.activity_base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageUtil.changeAppLanguage(this,getCurrentLanguage());
        LanguageUtil.changeAppLanguage(getApplicationContext(),getCurrentLanguage());
    }

    private String getCurrentLanguage() {
        mLauguage=SharedPreferencesUtil.getSharePerferences("language");
        // An empty preference falls back to "zh"; unlike AppApplication, the default is not saved
        // here.
        if(mLauguage.isEmpty())
            mLauguage="zh";
        return mLauguage;
    }
}

/*
 * Switches the app's displayed language between English and Simplified Chinese. changeAppLanguage
 * rewrites the configuration of the given context's Resources in place. On API 24 and later,
 * attachBaseContext returns a new context built for the chosen locale; below 24 it returns the
 * context unchanged. Both go through getLanguageLocale, which maps every unknown code to
 * Simplified Chinese.
 */
package com.actions.voicebletest.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtil {
    public static final String LANGUAGE_CHINESE = "zh";
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_DEFAULT = LANGUAGE_CHINESE;

    public static void changeAppLanguage(Context context, String language) {
        // A null or empty language leaves the configuration untouched.
        if (TextUtils.isEmpty(language)) {
            return;
        }

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        //app locale
        Locale locale = getLanguageLocale(language);
        // sdk>=17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setLocale also updates the layout direction, which assigning the locale field
            // directly does not.
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // update app locale
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    /**
     * Only "en" gives English; "zh" and every other code give Simplified Chinese, so "fr" ends up
     * as zh_CN.
     */
    private static Locale getLanguageLocale(String language) {
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        if (language.equals(LANGUAGE_ENGLISH)) {
            locale = Locale.ENGLISH;
        } else if (language.equals(LANGUAGE_CHINESE)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        return locale;
    }


    public static Context attachBaseContext(Context context, String language) {
        Context ret;
        // sdk >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // updateResources returns a separate context, so callers must use the returned value
            // for the locale to apply.
            ret = updateResources(context, language);
        } else {
            ret = context;
        }
        return ret;
    }

    private static Context updateResources(Context context, String language) {
        Resources resources = context.getResources();

        Locale locale = getLanguageLocale(language);
        Configuration configuration = resources.getConfiguration();
        // api >= 17
        configuration.setLocale(locale);
        // api>=24
        configuration.setLocales(new LocaleList(locale));
        // createConfigurationContext leaves the passed context unchanged and returns a new one
        // that carries this configuration.
        context = context.createConfigurationContext(configuration);

        return context;
    }
}

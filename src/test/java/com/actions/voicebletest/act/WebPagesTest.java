/*
 * Checks which page each web-content activity loads for the stored "language" preference. Each
 * loadedUrl call builds a fresh activity after the preference is saved, so the page reflects the
 * value stored at creation time. The guide switches between an English and a Chinese file, while
 * the privacy page stays the same for both languages.
 */
package com.actions.voicebletest.act;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private static final String HOST = "https://www.intercom-host.example:39090/intercom/";

    @Test
    public void guideOpensInTheStoredLanguage() {
        SharedPreferencesUtil.saveSharePerferences("language", "en");
        assertEquals(HOST + "guideline_en.html", loadedUrl(InstructionsActivity.class));
        // Building a second activity after saving "zh" shows that the guide picks its file from
        // the value stored at that moment.
        SharedPreferencesUtil.saveSharePerferences("language", "zh");
        assertEquals(HOST + "guideline_ch.html", loadedUrl(InstructionsActivity.class));
    }

    @Test
    public void privacyPageOpensThePolicyInEitherLanguage() {
        SharedPreferencesUtil.saveSharePerferences("language", "en");
        assertEquals(HOST + "privacy.html", loadedUrl(PrivacyActivity.class));
        SharedPreferencesUtil.saveSharePerferences("language", "zh");
        assertEquals(HOST + "privacy.html", loadedUrl(PrivacyActivity.class));
    }

    /**
     * Runs the activity through setup (create, start, resume) so its WebView has loaded, then
     * reads the last URL that Robolectric's shadow recorded for R.id.webView.
     */
    private static String loadedUrl(Class<? extends Activity> page) {
        WebView webView = Robolectric.buildActivity(page).setup().get().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }
}

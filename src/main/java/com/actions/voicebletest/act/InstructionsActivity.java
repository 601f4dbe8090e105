/*
 * Shows a usage guide in a WebView. The page is chosen from the "language" preference: only "en"
 * selects the English page, and any other value selects the Chinese one. The page is loaded with
 * JavaScript, a wide viewport and zoom enabled.
 */
package com.actions.voicebletest.act;

import android.os.Bundle;
import android.webkit.WebView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

public class InstructionsActivity extends BaseActivity {
    public static final String TAG = InstructionsActivity.class.getSimpleName();
    private WebView webview;
    public String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTitle(R.string.app_name);

        String language = SharedPreferencesUtil.getSharePerferences("language");
        if (language.equals("en")) {
            url = "https://www.intercom-host.example:39090/intercom/guideline_en.html";//webview的url
        } else {
            url = "https://www.intercom-host.example:39090/intercom/guideline_ch.html";//webview的url
        }
        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);//启用js
        // A wide viewport lets the page's own viewport settings set the layout width. Zoom support
        // together with built-in controls allows both pinch zoom and on-screen zoom.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

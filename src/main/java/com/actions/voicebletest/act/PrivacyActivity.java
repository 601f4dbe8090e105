/*
 * Shows the legal terms and privacy policy page in a WebView with JavaScript, a wide viewport and
 * zoom support enabled. The "language" preference is read to pick the address, as on the guide
 * screen.
 */
package com.actions.voicebletest.act;

import android.os.Bundle;
import android.webkit.WebView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

public class PrivacyActivity extends BaseActivity {
    public static final String TAG = PrivacyActivity.class.getSimpleName();
    private WebView webview;
    public String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTitle("示例对讲法律条款及隐私政策");
        String language = SharedPreferencesUtil.getSharePerferences("language");
        if (language.equals("en")) {
            url = "https://www.intercom-host.example:39090/intercom/privacy.html";//webview的url
        } else {
            url = "https://www.intercom-host.example:39090/intercom/privacy.html";//webview的url
        }
        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);//启用js
        webview.getSettings().setUseWideViewPort(true);
        // Zoom is allowed, but unlike the guide screen, no built-in zoom controls are turned on.
        webview.getSettings().setSupportZoom(true);
        webview.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Builds AlertDialogs and shows them at once: one hosting a WebView for a page, and two message
 * dialogs with a single confirm button. Each method returns the dialog it has shown, so the caller
 * can dismiss it later; the given listener runs when confirm is pressed.
 */
package com.actions.voicebletest.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actions.voicebletest.R;

public class DialogUtil {


    public void loading() {

    }

    /**
     * use to display the webview
     */
    public AlertDialog alertWebview(final Context context, String title, String weburl, final DialogInterface.OnClickListener clickListener){
        WebView webview= new WebView(context);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        // loadUrl loads asynchronously, so the dialog can appear before the page has finished
        // loading.
        webview.loadUrl(weburl);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title).setView(webview);
        // A null clickListener is allowed; the button then only closes the dialog.
        alertDialog.setPositiveButton(R.string.confirm, clickListener);
        AlertDialog dialog =  alertDialog.create();
        dialog.show();
        return dialog;
    }


    /**
     * use with resources id
     */
    public AlertDialog alertAndSure(Context context, int msg, final DialogInterface.OnClickListener clickListener) {
        // msg is a string resource id, and this variant sets no title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.confirm, clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;

    }

    /**
     * use with string
     */
    public AlertDialog alertAndSure(Context context, String title, String msg, final DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.confirm, clickListener);
        AlertDialog dialog = builder.create();

        dialog.show();
        return dialog;
    }




}

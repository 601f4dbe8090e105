/*
 * Robolectric checks for the app's utility classes. They cover NotificationsUtils channels,
 * posting, enabled state and the settings page, plus DialogUtil's confirm and WebView dialogs.
 * They also check FileStorageUtils copying assets into a directory. Notification results are read
 * through the shadow of the system NotificationManager, which records posted notifications and the
 * enabled flag.
 */
package com.actions.voicebletest.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.actions.voicebletest.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void foregroundNotificationUsesChannelItCreates() {
        // as ProcessorService.onCreate builds it
        Notification notification = new NotificationsUtils(app).getNotification(0, null, null, null);
        // Building the notification alone must create the channel named by NotificationsUtils.id,
        // and the notification must use that channel.
        assertNotNull(nm.getNotificationChannel(NotificationsUtils.id));
        assertEquals(NotificationsUtils.id, notification.getChannelId());
    }

    @Test
    public void sendNotificationPostsAndSameIdReplaces() {
        NotificationsUtils utils = new NotificationsUtils(app);
        // Posting id 7 twice must replace the first notification with the second, leaving one
        // notification with the text "second" on the same channel.
        utils.sendNotification(7, android.R.drawable.ic_dialog_info, "title", "first", null);
        utils.sendNotification(7, android.R.drawable.ic_dialog_info, "title", "second", null);
        assertEquals(1, shadowOf(nm).size());
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("second", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationsUtils.id, posted.getChannelId());
    }

    @Test
    public void notificationEnabledFollowsSystemSettingAndSettingsPageIsThisApp() {
        // The check must follow the NotificationManager's enabled flag in both directions.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(NotificationsUtils.isNotificationEnabled(app));
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(NotificationsUtils.isNotificationEnabled(app));

        // The started intent opens this app's details page, addressed by a package: uri built from
        // the app's package name.
        NotificationsUtils.gotoNotificationSetting(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getData().toString());
    }

    @Test
    public void confirmDialogsShowMessageAndConfirmDismissesWithoutListener() {
        // A plain Activity built through setup is enough to host and show the dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String confirm = activity.getString(R.string.confirm);

        AlertDialog byRes = new DialogUtil().alertAndSure(activity, R.string.wrong_name, null);
        assertTrue(byRes.isShowing());
        assertEquals(activity.getString(R.string.wrong_name), shadowOf(byRes).getMessage().toString());
        assertEquals(confirm, byRes.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With a null listener the confirm button still dismisses the dialog. The main looper is
        // idled so the dismissal is processed before the check.
        byRes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(byRes.isShowing());

        // The text variant shows the title and message exactly as given and uses the same confirm
        // label.
        AlertDialog byText = new DialogUtil().alertAndSure(activity, "Title", "Message", null);
        assertTrue(byText.isShowing());
        assertEquals("Title", shadowOf(byText).getTitle().toString());
        assertEquals("Message", shadowOf(byText).getMessage().toString());
        assertEquals(confirm, byText.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void webViewDialogLoadsUrlWithJavaScript() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new DialogUtil().alertWebview(activity, "Privacy", "https://example.com/p", null);
        assertTrue(dialog.isShowing());
        assertEquals("Privacy", shadowOf(dialog).getTitle().toString());
        // The dialog's custom view is the WebView. It must have loaded the given URL with
        // JavaScript enabled.
        WebView webView = (WebView) shadowOf(dialog).getView();
        assertEquals("https://example.com/p", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void assetRootCopiesEachAssetFile() throws Exception {
        File dir = new File(app.getFilesDir(), "copy");
        // An empty asset path means the asset root, so each asset file is copied into dir. ca.crt
        // is compared with the source asset, read relative to the test's working directory.
        FileStorageUtils.copyFilesFromAssets(app, "", dir.getPath());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ca.crt")),
                Files.readAllBytes(new File(dir, "ca.crt").toPath()));
    }
}

/*
 * Tests the main screen's start-up and controls: the stored language, the terms dialog and
 * consent, the permission request and the service start that follows it, group name checks and
 * history, switching language by recreating the activity, the reconnect button, the one-second
 * guard between actions, and the back key. Each test launches through AndroidHost.launch, first
 * storing consent or granting permissions when it needs to get past the dialogs. Helpers wait out
 * the click guard with real sleeps and settle the host after each action, so every tap costs just
 * over a second of wall time.
 */
package com.actions.voicebletest.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.R;
import com.actions.voicebletest.processor.ProcessorService;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: the tests compare the permissions main requests to this array as an
     * ordered list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startAppliesChineseByDefaultAndShowsMain() throws Exception {
        Activity main = AndroidHost.launch();
        // With no language stored, start-up stores zh and shows Chinese labels.
        assertEquals("zh", SharedPreferencesUtil.getSharePerferences("language"));
        // The Rx BLE client is created during start-up.
        assertNotNull(AppApplication.getRxBleClient(main));
        assertEquals("加入", text(main, R.id.btn_sure));
    }

    @Test
    public void startWithEnglishStoredShowsEnglish() throws Exception {
        SharedPreferencesUtil.saveSharePerferences("language", "en");
        Activity main = AndroidHost.launch();
        assertEquals("en", SharedPreferencesUtil.getSharePerferences("language"));
        assertEquals("Join", text(main, R.id.btn_sure));
    }

    @Test
    public void termsPrivacyButtonOpensPrivacyPage() throws Exception {
        Activity main = AndroidHost.launch();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("法律条款及隐私政策", shadowOf(terms).getTitle().toString());
        // Waits out the one-second guard so the privacy button accepts the click.
        Thread.sleep(1010);
        shadowOf(terms).getView().findViewById(R.id.btn_privacy).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreeStoresConsentAndAsksPermissions() throws Exception {
        Activity main = AndroidHost.launch();
        // The positive button stores agree and then asks for the four permissions in PERMISSIONS
        // order.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("agree", SharedPreferencesUtil.getSharePerferences("SHARED_PRIVACY_ALLOW"));
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void refuseOffersRereadAndExit() throws Exception {
        Activity main = AndroidHost.launch();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_law_alert), shadowOf(notice).getMessage().toString());
        assertEquals("退出", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Refusing stores nothing, so the stored value reads as empty.
        assertEquals("", SharedPreferencesUtil.getSharePerferences("SHARED_PRIVACY_ALLOW"));
        // The notice's positive button reopens the terms dialog for another read.
        press(notice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("法律条款及隐私政策", shadowOf(again).getTitle().toString());
    }

    @Test
    public void withConsentPermissionResultStartsServiceOnlyWhenGranted() throws Exception {
        SharedPreferencesUtil.saveSharePerferences("SHARED_PRIVACY_ALLOW", "agree");
        Activity main = AndroidHost.launch();
        // With consent already stored, no terms dialog is shown and permissions are asked at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With all four denied the refusal toast shows and no service is bound.
        main.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertEquals(main.getString(R.string.location_permission_refused), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        shadowOf(app).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[4]); // all PERMISSION_GRANTED
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        int starts = 0; // Robolectric records the bind as a start too: one start plus one bind
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(ProcessorService.class.getName(), started.getComponent().getClassName());
            starts++;
        }
        // One start plus the start recorded for the bind, both for ProcessorService.
        assertEquals(2, starts);
    }

    @Test
    public void rationaleIsShownBeforePermissionsAreAsked() throws Exception {
        SharedPreferencesUtil.saveSharePerferences("SHARED_PRIVACY_ALLOW", "agree");
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity main = AndroidHost.launch();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_permission_ble), shadowOf(rationale).getMessage().toString());
        assertNull(shadowOf(main).getLastRequestedPermission());
        press(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void groupFieldOffersTenNewestNamesNewestFirst() throws Exception {
        // History is comma-separated with a trailing comma, newest first. Joining fresh drops n0;
        // rejoining n4 moves it to the front and removes its older entry, while tn4 stays because
        // only exact names match, giving n4, fresh, n9, n8, n7, n6, tn4, n3, n2, n1.
        SharedPreferencesUtil.saveSharePerferences("SHARED_LAST_TEN_NAME", "n9,n8,n7,n6,tn4,n4,n3,n2,n1,n0,");
        Activity main = startConsentedAndGranted();
        join(main, "fresh");
        joinByKeyboard(main, "n4");
        AutoCompleteTextView field = main.findViewById(R.id.group_id);
        field.performClick();
        // The field's adapter holds the offered names in display order.
        ListAdapter offered = field.getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < offered.getCount(); i++) {
            names.add(offered.getItem(i));
        }
        assertEquals(Arrays.asList("n4", "fresh", "n9", "n8", "n7", "n6", "tn4", "n3", "n2", "n1"), names);
    }

    @Test
    public void groupNameMustBeOneToTenLettersDigitsOrUnderscores() throws Exception {
        Activity main = startConsentedAndGranted();
        // Team_01 (letters, digits, underscore) and abcdefghij (ten characters) pass; a hyphen, an
        // empty name and eleven characters fail.
        join(main, "Team_01");
        assertFalse(wrongNameShown(main));
        join(main, "abcdefghij");
        assertFalse(wrongNameShown(main));
        join(main, "team-1");
        assertTrue(wrongNameShown(main));
        join(main, "");
        assertTrue(wrongNameShown(main));
        join(main, "abcdefghijk");
        assertTrue(wrongNameShown(main));
        // Joining with the keyboard's Done action applies the same check.
        joinByKeyboard(main, "team-1");
        assertTrue(wrongNameShown(main));
        // Only the two accepted names reach the history, newest first.
        assertEquals("abcdefghij,Team_01,", SharedPreferencesUtil.getSharePerferences("SHARED_LAST_TEN_NAME"));
    }

    @Test
    public void languageButtonSwitchesToEnglishAndBack() throws Exception {
        Activity main = startConsentedAndGranted();
        // The language button stores the new language and recreates main, so the English screen is
        // a different instance found by resumedMain.
        tap(main, R.id.btn_lang);
        assertEquals("en", SharedPreferencesUtil.getSharePerferences("language"));
        Activity english = resumedMain();
        assertNotSame(main, english);
        assertEquals("Join", text(english, R.id.btn_sure));

        tap(english, R.id.btn_show_instructions);
        Intent guide = shadowOf(english).getNextStartedActivity();
        // The instructions page built from the started intent must also be in English.
        assertEquals("Sample Intercom",
                Robolectric.buildActivity(InstructionsActivity.class, guide).setup().get().getTitle());

        tap(english, R.id.btn_lang);
        assertEquals("zh", SharedPreferencesUtil.getSharePerferences("language"));
        assertEquals("加入", text(resumedMain(), R.id.btn_sure));
    }

    @Test
    public void reconnectRecreatesMainWhileBleIsDown() throws Exception {
        Activity main = startConsentedAndGranted();
        // Reconnect destroys this instance and a new Main2Activity is resumed in its place.
        tap(main, R.id.btn_reconnect);
        assertTrue(main.isDestroyed());
        assertNotSame(main, resumedMain());
    }

    @Test
    public void withPermissionsRefusedJoinAndReconnectDoNotNeedTheService() throws Exception {
        SharedPreferencesUtil.saveSharePerferences("SHARED_PRIVACY_ALLOW", "agree");
        Activity main = AndroidHost.launch();
        // -1 is PERMISSION_DENIED for each of the four, so no service is bound.
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, -1, -1, -1});
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on other threads, such as the join thread, so the test can
        // assert that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            join(main, "team1");
            Thread.sleep(200); // the join runs on a thread of its own
            tap(main, R.id.btn_reconnect);
        } finally {
            // Restored in finally so later tests keep the handler that was installed before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
        assertTrue(main.isDestroyed());
        assertNotSame(main, resumedMain());
    }

    @Test
    public void tooQuickSecondActionIsRefused() throws Exception {
        Activity main = startConsentedAndGranted();
        tap(main, R.id.btn_show_instructions);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // Clicked at once after tap, so it falls inside the guard and no activity is started.
        main.findViewById(R.id.btn_show_instructions).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.op_too_quick), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        TextView field = main.findViewById(R.id.group_id);
        field.setText("team1");
        // The keyboard's Done action is guarded too, and the refused join leaves the history
        // empty.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.op_too_quick), ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPreferencesUtil.getSharePerferences("SHARED_LAST_TEN_NAME"));
    }

    @Test
    public void backKeyMovesTaskToBack() throws Exception {
        Activity main = startConsentedAndGranted();
        // Back returns true and moves the task to the back without finishing the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    private Activity startConsentedAndGranted() throws Exception {
        // Consent is stored and permissions granted before launch, so launch skips the terms
        // dialog and the permission results allow the service to start.
        SharedPreferencesUtil.saveSharePerferences("SHARED_PRIVACY_ALLOW", "agree");
        shadowOf(app).grantPermissions(PERMISSIONS);
        return AndroidHost.launch();
    }

    /** Waits out ButtonUtil's one-second guard (it reads the wall clock), then clicks. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        // Just over one second, so each tap is accepted whatever action came before it.
        Thread.sleep(1010);
        // settle lets work posted by the click run before the caller asserts.
        activity.findViewById(id).performClick();
        AndroidHost.settle();
    }

    private static void join(Activity main, String name) throws InterruptedException {
        TextView field = main.findViewById(R.id.group_id);
        // The field is clicked first, as a user would, before the name is typed.
        field.performClick();
        field.setText(name);
        tap(main, R.id.btn_sure);
    }

    private static void joinByKeyboard(Activity main, String name) throws InterruptedException {
        TextView field = main.findViewById(R.id.group_id);
        field.performClick();
        field.setText(name);
        // The keyboard path does not go through tap, so it waits out the guard itself.
        Thread.sleep(1010);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AndroidHost.settle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settles so dialogs or activities started by the button exist before the next assertion.
        AndroidHost.settle();
    }

    private static boolean wrongNameShown(Activity main) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays recorded after it is dismissed, so only a showing one counts.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        assertEquals(main.getString(R.string.wrong_name), shadowOf(dialog).getMessage().toString());
        // Dismissed so the next check does not see this same dialog again.
        dialog.dismiss();
        return true;
    }

    private static Activity resumedMain() {
        // After a recreation the old instance is destroyed, so only the new Main2Activity is in
        // RESUMED; returns null if none is.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof Main2Activity) {
                return activity;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

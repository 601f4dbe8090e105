// Stands in for a phone starting the app: it brings up the broker and intercom server stand-ins
// and the BLE remote, runs the app under Robolectric as Android would (the Application class, then
// the launcher activity) and prints what the screen shows.
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: {@code mvn -q test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Broker broker = Broker.start(new File("."));
        IntercomServer server = IntercomServer.start("127.0.0.1", broker.port(), "src/main/assets/ca.crt");
        try {
            // the setting that points the app at this machine's server
            SharedPreferencesUtil.saveSharePerferences(RuntimeEnvironment.getApplication(),
                    "SHARED_SERVER_URL", server.baseUrl());
            BleRemote.prepareHost(RuntimeEnvironment.getApplication());
            BleRemote.install();
            Activity activity = AndroidHost.launch();
            System.out.println("Screen: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
            broker.stop();
        }
    }

    /** Prints the visible texts under view, each with the kind of view that shows it. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

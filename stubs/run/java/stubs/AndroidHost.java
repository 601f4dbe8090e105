// Stands in for the Android system's part in running the app under Robolectric: it launches the
// activity that the manifest's launcher intent resolves to and starts the services the app asks to
// start. Robolectric binds real services itself (robolectric.bindRealServices), but only records
// startService calls.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app and runs its service starts, as the system would.
 */
public final class AndroidHost {
    private static final Map<ComponentName, Service> startedOnly = new HashMap<>();
    private static final Set<ServiceConnection> seenBindings = new HashSet<>();
    private static Application host;
    private static int startId;

    private AndroidHost() {
    }

    /** Starts the activity the launcher intent resolves to, as a tap on the app's icon would. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> type =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper's due tasks, then gives each service start requested since the last
     * call its onStartCommand, on the instance that is bound if there is one.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        if (app != host) {
            // a new test's application: what the last one started is gone
            host = app;
            startedOnly.clear();
            seenBindings.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric records a bind as a started service too: those entries are skipped.
        Map<ServiceConnection, Object> records = ReflectionHelpers.getField(
                ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                        "realBoundServices"), "recordsByConnection");
        Map<ComponentName, Integer> binds = new HashMap<>();
        for (Map.Entry<ServiceConnection, Object> entry : records.entrySet()) {
            if (seenBindings.add(entry.getKey())) {
                binds.merge(ReflectionHelpers.getField(entry.getValue(), "component"), 1, Integer::sum);
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (binds.merge(component, -1, Integer::sum) >= 0) {
                continue;
            }
            Service service = running(records, component);
            if (service == null) {
                service = startedOnly.computeIfAbsent(component, c -> Robolectric.buildService(
                        serviceClass(c), new Intent().setComponent(c)).create().get());
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Service running(Map<ServiceConnection, Object> records, ComponentName component) {
        for (Object record : records.values()) {
            if (component.equals(ReflectionHelpers.getField(record, "component"))) {
                return ReflectionHelpers.getField(record, "service");
            }
        }
        return null;
    }

    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

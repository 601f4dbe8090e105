/*
 * Tests the device list screen against a stubbed BLE remote and the shadow Bluetooth adapter. The
 * list is reached either through Main2Activity's list button (openList) or by building
 * ConnectActivity directly, and each test then polls with await or awaitTicking until rows, scan
 * callbacks or the remote's link state match. The tests cover listing and connecting to the
 * remote, toggling the scan, saving the tapped device, reconnecting after a drop, and closing
 * before the service is bound. releaseApp runs after each test, so no test depends on another's
 * app state.
 */
package com.actions.voicebletest.act;

import static com.actions.voicebletest.RelayFixture.await;
import static com.actions.voicebletest.RelayFixture.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.RelayFixture;
import com.actions.voicebletest.ble.BLEDevice;
import com.actions.voicebletest.ble.BLEDeviceHelper;
import com.actions.voicebletest.processor.ProcessorService;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidHost;
import stubs.BleRemote;

/** The device list: what the scan finds, a tap to connect, and the scan button. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @After
    public void releaseApp() {
        // Runs even when a test fails, so app state left by that test does not reach the next one.
        RelayFixture.releaseApp();
    }

    @Test
    public void listsTheRemoteAndConnectsToItOnTap() throws Exception {
        ConnectActivity list = openList();
        BleRemote remote = RelayFixture.remote();
        RecyclerView rows = list.findViewById(R.id.list);
        // row returns null until position 0 is bound, so the condition stays false instead of
        // throwing.
        awaitTicking("remote listed", () -> row(rows) != null);
        // The row text is name, a newline, the serial, two spaces, then the RSSI.
        assertEquals(BleRemote.NAME + "\n" + BleRemote.SERIAL + "  " + BleRemote.RSSI,
                text(row(rows), R.id.content));
        assertEquals(list.getString(R.string.list_connect), text(row(rows), R.id.list_connect));

        row(rows).findViewById(R.id.list_connect).performClick();
        // Connected is not enough; notifications must also be on before the row is expected to
        // change.
        await("remote connected", () -> remote.isConnected() && remote.notificationsOn());
        String connected = list.getString(R.string.list_connected);
        // The row's button label switches from the connect text to the connected text.
        awaitTicking("row shows connected", () -> connected.equals(text(row(rows), R.id.list_connect)));
    }

    @Test
    public void scanButtonStopsAndRestartsTheScan() throws Exception {
        ConnectActivity list = openList();
        TextView scan = list.findViewById(R.id.btn_scan);
        // Exactly one registered scan callback means a scan is running, and the button then offers
        // to stop it.
        await("scanning", () -> scans().size() == 1);
        assertEquals(list.getString(R.string.stop_scan), scan.getText().toString());

        scan.performClick();
        // Stopping removes the callback, so the set becomes empty and the button offers to start
        // again.
        await("scan stopped", () -> scans().isEmpty());
        assertEquals(list.getString(R.string.start_scan), scan.getText().toString());

        scan.performClick();
        await("scan started", () -> scans().size() == 1);
        assertEquals(list.getString(R.string.stop_scan), scan.getText().toString());
    }

    @Test
    public void aTapConnectsAndSavesTheTappedDeviceAndADropResumesTheSearch() throws Exception {
        String saved = "11:22:33:44:55:66"; // a device saved earlier, not in reach now
        BLEDevice device = new BLEDevice();
        device.setBleMacAddr(saved);
        device.setBleName("WKT-Other");
        device.setId("WK00000001");
        // The saved device is listed ahead of the remote, which is why the test waits for row 1
        // and taps row 0 first.
        SharedPreferencesUtil.saveSharePerferences("SHARED_DEVICE", BLEDeviceHelper.serialize(device));
        BleRemote remote = RelayFixture.remote();
        // opened with the service only bound, as when main has not started it
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // Row 1 being bound means both the saved device and the found remote are listed.
        awaitTicking("remote listed", () -> rows.findViewHolderForAdapterPosition(1) != null);

        row(rows).findViewById(R.id.list_connect).performClick();
        // The service is read by reflection so the test can see which address it was asked to
        // connect to.
        ProcessorService service = ReflectionHelpers.getField(list, "processorService");
        // The saved device is out of reach, so only the service's requested address shows that the
        // tap took effect.
        await("saved device asked for", () -> saved.equals(ReflectionHelpers.getField(service, "mDeviceAddress")));
        Thread.sleep(300); // the rest of the connect thread
        // The address is saved as soon as it is tapped, even though that device is never reached.
        assertEquals(saved, SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS"));

        // Tapping the remote's row replaces the saved address with the remote's MAC.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_connect).performClick();
        RelayFixture.awaitConnected(remote);
        assertEquals(BleRemote.MAC, SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS"));
        // After the link drops, the test expects a reconnect with notifications on again, with no
        // further tap.
        remote.drop();
        awaitTicking("remote connected again", () -> remote.isConnected() && remote.notificationsOn());
    }

    @Test
    public void closingBeforeTheServiceIsBoundIsFine() {
        // Only create runs, so the service is never bound and the field is still null; the test
        // passes if destroy then throws nothing.
        ActivityController<ConnectActivity> list = Robolectric.buildActivity(ConnectActivity.class).create();
        assertNull(ReflectionHelpers.getField(list.get(), "processorService"));
        list.destroy();
    }

    /** Main without a remote in reach; its device list button opens the list. */
    private static ConnectActivity openList() throws Exception {
        Main2Activity main = RelayFixture.launch(RelayFixture.closedUrl());
        // The list button is expected to start ConnectActivity, which is then built from that same
        // intent.
        RelayFixture.click(main.findViewById(R.id.btn_show_list));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), intent.getComponent().getClassName());
        ConnectActivity list = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        // Lets the work the new activity posted finish before the test starts polling.
        AndroidHost.settle();
        return list;
    }

    private static View row(RecyclerView rows) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Set<?> scans() {
        // The shadow LE scanner keeps one callback per running scan, so the set's size counts
        // active scans.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }
}

/*
 * Lets the user pick a Bluetooth LE device to connect to, working through a bound
 * ProcessorService. Setup finishes only in onServiceConnected: it registers the scan and
 * connection listeners, restores the last device saved in shared preferences, builds the list and
 * starts a scan, so startScan must not run before binding completes. Scan results pass through the
 * handler to a static runnable that updates the static list and adapter; these are shared with the
 * adapter's click handler. Tapping a row saves that device and connects on a background thread,
 * and connection callbacks then mark the row and stop scanning.
 */
package com.actions.voicebletest.act;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.ble.BLEDevice;
import com.actions.voicebletest.ble.BLEDeviceHelper;
import com.actions.voicebletest.ble.BLEManagerCallback;
import com.actions.voicebletest.processor.ProcessorService;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConnectActivity extends BaseActivity {

    private static final String TAG = ConnectActivity.class.getSimpleName();

    public static final String ARG_DATA_LIST = "data-list";
    /**
     * Static and replaced with a fresh list on each service connection; it is null until the first
     * connection. The static runnable, the click handler and updateConnectedDeviceStatus all read
     * it, and it is the same list the adapter was built with.
     */
    private static ArrayList<BLEDevice> deviceList;

    /**
     * Set only in onServiceConnected; startScan and the click handler dereference it without
     * checking.
     */
    private ProcessorService processorService;
    private Intent processorIntent;
    /**
     * The device chosen by a tap or restored from preferences; cleared on DISCONNECTED, after
     * which updateConnectedDeviceStatus falls back to the saved copy.
     */
    private BLEDevice connectedDevice;
    private static DeviceAdapter deviceAdapter;
    /**
     * Set both by startScan and by the service's onScanStatusChange; the scan button toggles
     * whatever value it holds at the moment of the click.
     */
    private boolean isScanning = false;
    private Button scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        processorIntent = new Intent(this, ProcessorService.class);
        // BIND_AUTO_CREATE creates the service if needed; nothing that uses the service can run
        // until the connection callback arrives.
        bindService(processorIntent, mProcessorServiceConnection, Context.BIND_AUTO_CREATE);

        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(onClickListener);
    }

    @Override
    public void onDestroy() {
        // These call into processorService, so they have to run before the service reference is
        // cleared below. It is still null when the screen closes before the binding completes.
        if (processorService != null) {
            startScan(false);
            // Reverses the true set in onServiceConnected.
            processorService.shouldStop = false;
            processorService.setBLEScanListener(null);
        }
        // Nothing left may reach this screen through the static runnable and adapter.
        mHandler.removeCallbacksAndMessages(null);
        deviceAdapter = null;
        if (mProcessorServiceConnection != null) {
            unbindService(mProcessorServiceConnection);
            mProcessorServiceConnection = null;
        }
        processorService = null;
        processorIntent = null;
        connectedDevice = null;
        onBleScanListener = null;
        super.onDestroy();
    }

    private ServiceConnection mProcessorServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // getService takes the activity as an argument.
            processorService = ((ProcessorService.LocalBinder) service).getService(ConnectActivity.this);
            processorService.setBLEConnectionStatusListener(onConnectionStatusListener);
            processorService.setBLEScanListener(onBleScanListener);
            processorService.shouldStop = true;

            String lastDevice = SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE");
            connectedDevice = BLEDeviceHelper.deSerialization(lastDevice);

            deviceList = new ArrayList<BLEDevice>();
            if (connectedDevice != null) {
                // The connected flag comes from the service's live state for that MAC address, not
                // from the value saved in preferences.
                connectedDevice.setConnected(processorService.isBLEConnected(connectedDevice.getBleMacAddr()));
                deviceList.add(connectedDevice);
            }

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
            deviceAdapter = new DeviceAdapter(ConnectActivity.this, deviceList);
            recyclerView.setLayoutManager(new LinearLayoutManager(ConnectActivity.this));
            recyclerView.setAdapter(deviceAdapter);
            // A scan starts as soon as the list is ready.
            startScan(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    BLEManagerCallback.onConnectionStatusListener onConnectionStatusListener = new BLEManagerCallback.onConnectionStatusListener() {
        @Override
        public void OnConnectionStatus(BLEManagerCallback.ConnectStatus
                                               status) {
            // A null status is ignored, and statuses other than these two leave the list
            // unchanged.
            if (status == null) {
                return;
            }
            switch (status) {
                case DISCONNECTED:
                    // The row is marked before the reference is dropped, because
                    // updateConnectedDeviceStatus works on connectedDevice.
                    updateConnectedDeviceStatus(false);
                    connectedDevice = null;
                    break;
                case CONNECTED:
                    updateConnectedDeviceStatus(true);
                    // Scanning ends once a connection is made.
                    startScan(false);
                    break;

            }
        }
    };
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScan(!isScanning);
        }
    };
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Reaches the activity only through a weak reference; in this code it serves to post the
     * delayed scan runnables, and onDestroy removes them.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ConnectActivity> mActivity;

        public MyHandler(ConnectActivity activity) {
            mActivity = new WeakReference<ConnectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectActivity activity = mActivity.get();
        }
    }

    /**
     * Hand-off slot for sRunnable. It is written and read inside the same posted runnable on the
     * handler's thread, so each run sees its own device.
     */
    private static BLEDevice tempDevice;

    BLEManagerCallback.onBleScanListener onBleScanListener = new BLEManagerCallback.onBleScanListener() {
        @Override
        public void onScanDeviceReceived(BLEDevice device) {
            // Each result is handed to sRunnable through tempDevice when its turn comes, 100 ms
            // later, so results arriving close together are all listed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tempDevice = device;
                    sRunnable.run();
                }
            }, 100);
        }

        @Override
        public void onScanFailure(Throwable exception) {
        }

        @Override
        public void onScanStatusChange(boolean isScanning) {
            // Keeps the field in step with the service, so the next button click flips the actual
            // scan state.
            ConnectActivity.this.isScanning = isScanning;
            if (scanButton != null) {
                scanButton.setText(isScanning ? R.string.stop_scan : R.string.start_scan);
            }
        }

        @Override
        public void doFinally() {

        }
    };

    // Adds the last scanned device to the list, or refreshes its RSSI if already listed
    private static final Runnable sRunnable = new Runnable() {
        @Override
        public void run() {
            // Matching uses BLEDevice.equals. With a list of [A, B], a new result for B with RSSI
            // -60 finds B at i = 1, copies the RSSI into the listed B and refreshes row 1 only, so
            // no duplicate row is added.
            if (deviceList.contains(tempDevice)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    BLEDevice device = deviceList.get(i);
                    if (device.equals(tempDevice)) {
                        device.setRssi(tempDevice.getRssi());
                        deviceAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            } else {
                // An unseen device is appended and the whole list is redrawn.
                deviceList.add(tempDevice);
                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Starts or stops both the one-off scan and the service's auto scan together. The button text
     * follows the requested state at once, without waiting for onScanStatusChange.
     */
    private void startScan(boolean enable) {
        if (!enable) {
            processorService.stopScan();
            processorService.stopAutoScan(true);
            isScanning = false;
        } else {
            processorService.startScan();
            processorService.stopAutoScan(false);
            isScanning = true;
        }

        if (scanButton != null) {
            scanButton.setText(enable ? R.string.stop_scan : R.string.start_scan);
        }
    }

    /**
     * Sets the connected flag on connectedDevice, or on the device saved under "SHARED_DEVICE"
     * when none is held, and redraws its row. Only a device already in deviceList gets a row
     * refresh. For example, a device restored at index 0 that later reports CONNECTED is set
     * connected, and row 0 is redrawn.
     */
    public void updateConnectedDeviceStatus(boolean isConnected) {

        // This is read on every call, even when connectedDevice is set and the value goes unused.
        BLEDevice lastDevice = BLEDeviceHelper.deSerialization(SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE"));
        if (connectedDevice != null) {
            connectedDevice.setConnected(isConnected);
            if (deviceList.contains(connectedDevice)) {
                int position = deviceList.indexOf(connectedDevice);
                // Puts this instance, which may be a different object equal to the listed one (for
                // example, one read back from preferences), into the list so the row shows the
                // object that carries the new flag.
                deviceList.set(position, connectedDevice);
                if (deviceAdapter != null) {
                    deviceAdapter.notifyItemChanged(position);
                }
            }
        } else if (lastDevice != null) {
            connectedDevice = lastDevice;
            connectedDevice.setConnected(isConnected);
            if (deviceList.contains(connectedDevice)) {
                int position = deviceList.indexOf(connectedDevice);
                deviceList.set(position, connectedDevice);
                if (deviceAdapter != null) {
                    deviceAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * An inner class, so the click handler reaches the activity's fields and methods. It binds
     * from devices but reads the static deviceList on a click; both are the list given at
     * creation.
     */
    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

        Context context;
        LayoutInflater inflater;
        List<BLEDevice> devices;


        public DeviceAdapter(Context c, List<BLEDevice> items) {
            this.context = c;
            this.devices = items;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public long getItemId(int position) {
            // Item IDs are simply the positions.
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_device_item, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            // One listener per holder, set at creation. The position is looked up at click time,
            // so a recycled holder acts on the row it currently shows.
            holder.deviceItemConnectStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This is -1 when the holder is no longer bound; the click is ignored.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Every tap first marks the current device disconnected and stops
                        // scanning; a tap on the live connection marks it connected again just
                        // below.
                        updateConnectedDeviceStatus(false);
                        startScan(false);

                        BLEDevice device = deviceList.get(position);
                        if (device == null) {
                            return;
                        }
                        // A tap on the device that is already connected keeps that connection.
                        if (connectedDevice != null && device.equals(connectedDevice) &&
                                processorService.isBLEConnected(connectedDevice.getBleMacAddr())) {
                            updateConnectedDeviceStatus(true);
                            return;
                        }
                        connectedDevice = device;
                        String address = device.getBleMacAddr();
                        // Address, id and the serialized device are all saved; the serialized copy
                        // is what onServiceConnected and updateConnectedDeviceStatus read back.
                        SharedPreferencesUtil.saveSharePerferences("SHARED_DEVICE_ADDRESS", device.getBleMacAddr());
                        SharedPreferencesUtil.saveSharePerferences("SHARED_DEVICE_ID", device.getId());
                        SharedPreferencesUtil.saveSharePerferences("SHARED_DEVICE", BLEDeviceHelper.serialize(device));
                        // connectBLE runs off the UI thread, and its outcome arrives through
                        // onConnectionStatusListener.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                processorService.connectBLE(address);
                            }
                        }).start();
                    } catch (Exception e) {
                        // Any exception in the tap handler is printed and the tap is dropped.
                        e.printStackTrace();
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            BLEDevice device = devices.get(position);
            if (device == null) {
                return;
            }
            // Shows the name, then on a second line the id, two spaces and the RSSI; this runs
            // before the tag check, so RSSI updates always reach the text.
            holder.deviceItemName.setText(device.getBleName() + "\n" + device.getId() + "  " + device.getRssi());
            // The tag caches the connected state last shown on the button and is null on a freshly
            // created holder.
            if (holder.deviceItemConnectStatus.getTag() == null) {
                if (device.isConnected()) {
                    holder.deviceItemConnectStatus.setText(R.string.list_connected);
                    holder.deviceItemConnectStatus.setTag(true);
                } else {
                    holder.deviceItemConnectStatus.setText(R.string.list_connect);
                    holder.deviceItemConnectStatus.setTag(false);
                }
            } else {
                // The state is unchanged, so the button is left as it is.
                if (device.isConnected() == (boolean) holder.deviceItemConnectStatus.getTag()) {
                    return;
                }
                if (device.isConnected()) {
                    holder.deviceItemConnectStatus.setText(R.string.list_connected);
                    holder.deviceItemConnectStatus.setTag(true);
                } else {
                    holder.deviceItemConnectStatus.setText(R.string.list_connect);
                    holder.deviceItemConnectStatus.setTag(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView deviceItemName;
            Button deviceItemConnectStatus;

            public ViewHolder(View view) {
                super(view);
                deviceItemName = view.findViewById(R.id.content);
                deviceItemConnectStatus = view.findViewById(R.id.list_connect);
            }
        }
    }

}

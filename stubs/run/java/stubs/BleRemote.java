// Stands in for the "WKT" BLE voice remote: it advertises, accepts a GATT connection and serves the
// voice service on Robolectric's Bluetooth shadows, for the app's real RxAndroidBle client.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A "WKT" voice remote for Robolectric tests: it is found by scans, accepts one GATT connection at
 * a time, acknowledges and keeps writes, answers the serial number and sends key and voice
 * notifications on demand. Its callbacks to the app come from its own thread, like a binder thread.
 */
public final class BleRemote {
    /** The remote's address, upper case as BLEManager.connect requires. */
    public static final String MAC = "0A:1B:2C:3D:4E:5F";
    /** The advertised (complete local) name. */
    public static final String NAME = "WKT-Remote";
    /** The serial number read from 0x2A25; the advertised device id is the same string. */
    public static final String SERIAL = "WK12345678";
    /** The advertised RSSI. */
    public static final int RSSI = -55;

    /** The voice service. */
    public static final UUID SERVICE = UUID.fromString("001120a0-2233-4455-6677-889912345678");
    /** Voice packets (notify). */
    public static final UUID VOICE = UUID.fromString("001120a1-2233-4455-6677-889912345678");
    /** Audio from the app (write). */
    public static final UUID WRITE = UUID.fromString("001120a2-2233-4455-6677-889912345678");
    /** Key events (notify) and commands (write). */
    public static final UUID CONTROL = UUID.fromString("001120a3-2233-4455-6677-889912345678");
    /** Serial number string (read), in the Device Information service. */
    public static final UUID SERIAL_NUMBER =
            UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] PRESS = {0x0E, 0x02, 0x00};
    private static final byte[] RELEASE = {(byte) 0xCC, (byte) 0xCC, 0x00};

    private final ScanResult advertisement;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BleRemote");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, List<byte[]>> written = new HashMap<>();
    private final Map<UUID, byte[]> ccc = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    private BleRemote() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisingData()));
        advertisement = new ScanResult(device, record, RSSI, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Sets up the remote in the current Robolectric sandbox (again in each test, as the shadows
     * reset): scans running now and every scan started later find it.
     */
    public static BleRemote install() {
        BleRemote remote = new BleRemote();
        shadowOf(scanner()).addScanResult(remote.advertisement);
        remote.advertise();
        return remote;
    }

    /**
     * Makes the host able to scan and connect with RxAndroidBle: grants the location and
     * Bluetooth permissions, turns the adapter on and location on.
     */
    public static void prepareHost(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
    }

    /** Idles the main looper until the condition holds; fails after timeoutMillis. Main thread. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Sends the advertisement once more to every scan running now. */
    public void advertise() {
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            run(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement));
        }
    }

    /** True while the app holds an open GATT connection to the remote. */
    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** True when the app has enabled notifications on both VOICE and CONTROL. */
    public synchronized boolean notificationsOn() {
        return enabled(VOICE) && enabled(CONTROL);
    }

    /** Notifies a key press (0E0200) on CONTROL. */
    public void press() {
        notify(CONTROL, PRESS);
    }

    /** Notifies each packet in turn on VOICE. */
    public void voice(byte[]... packets) {
        for (byte[] packet : packets) {
            notify(VOICE, packet);
        }
    }

    /** Notifies a key release (CCCC00) on CONTROL. */
    public void release() {
        notify(CONTROL, RELEASE);
    }

    /** The values the app wrote to a characteristic, one per acknowledged write, oldest first. */
    public synchronized List<byte[]> written(UUID characteristic) {
        return new ArrayList<>(written.getOrDefault(characteristic, List.of()));
    }

    /** Drops the link: the app gets onConnectionStateChange with STATE_DISCONNECTED. */
    public void drop() {
        BluetoothGatt current = connectedGatt();
        run(() -> shadowOf(current).notifyDisconnection(MAC));
    }

    private static BluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("no BLE scanner: Bluetooth LE is off");
        }
        return scanner;
    }

    /** Flags, complete local name and manufacturer data: SERIAL, its first two bytes the key. */
    private static byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adStructure(out, 0x01, new byte[] {0x06});
        adStructure(out, 0x09, NAME.getBytes(StandardCharsets.US_ASCII));
        adStructure(out, 0xFF, SERIAL.getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void adStructure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.writeBytes(data);
    }

    /** Runs when the app calls connectGatt: serves the services and reports the connection. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        synchronized (this) {
            gatt = newGatt;
            appCallback = callback;
            ccc.clear();
        }
        shadow.setGattCallback(new Relay(callback));
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        radio.execute(() -> shadow.notifyConnection(MAC));
    }

    private static List<BluetoothGattService> services() {
        BluetoothGattService voice =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        voice.addCharacteristic(characteristic(VOICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        voice.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        voice.addCharacteristic(characteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        BluetoothGattService info =
                new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial =
                characteristic(SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ);
        serial.setValue(SERIAL.getBytes(StandardCharsets.US_ASCII));
        info.addCharacteristic(serial);
        return List.of(voice, info);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private boolean enabled(UUID characteristic) {
        byte[] value = ccc.get(characteristic);
        return value != null && value.length > 0 && (value[0] & 0x03) != 0;
    }

    private synchronized BluetoothGatt connectedGatt() {
        if (!isConnected()) {
            throw new IllegalStateException("the app is not connected to the remote");
        }
        return gatt;
    }

    /** Sends a notification as the stack does on API 33+: value set, then the callback. */
    private void notify(UUID uuid, byte[] value) {
        BluetoothGatt current;
        BluetoothGattCallback callback;
        synchronized (this) {
            current = connectedGatt();
            callback = appCallback;
            if (!enabled(uuid)) {
                throw new IllegalStateException("the app has not enabled notifications on " + uuid);
            }
        }
        BluetoothGattCharacteristic c = current.getService(SERVICE).getCharacteristic(uuid);
        byte[] copy = value.clone();
        run(() -> {
            c.setValue(copy);
            callback.onCharacteristicChanged(current, c, copy);
        });
    }

    /** Runs the task on the remote's thread and waits for it, so events keep their order. */
    private void run(Runnable task) {
        try {
            radio.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Passes the shadow's callbacks on to the app's callback, keeping writes and CCC values. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Relay(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                byte[] value, int status) {
            target.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (BleRemote.this) {
                    written.computeIfAbsent(c.getUuid(), k -> new ArrayList<>())
                            .add(c.getValue().clone());
                }
            }
            target.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status,
                byte[] value) {
            target.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CCC.equals(d.getUuid())) {
                synchronized (BleRemote.this) {
                    ccc.put(d.getCharacteristic().getUuid(), d.getValue().clone());
                }
            }
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            target.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }
    }
}

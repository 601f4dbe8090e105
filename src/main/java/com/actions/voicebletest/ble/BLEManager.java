/*
 * Manages one BLE link through RxAndroidBle from a process-wide instance. It scans for
 * advertisements whose name contains "WKT", connects by MAC address, then reads a device id,
 * enables two notifications and sends audio as long writes. Scan results, incoming notifications
 * and state changes leave through the BLEManagerCallback listeners, and notifications are handed
 * to BLEReceivedManager. Every subscription except the scan is gathered in one CompositeDisposable
 * so release() can drop them together. write, read, notify and discoverServices do nothing unless
 * isConnected() finds the library's live state for the stored address to be CONNECTED.
 */
package com.actions.voicebletest.ble;

import android.content.Context;
import android.util.SparseArray;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.data.DataManager;
import com.actions.voicebletest.utils.CommonUtil;
import com.actions.voicebletest.utils.SharedPreferencesUtil;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * BLE Manager
 */

public class BLEManager {
    private static final String TAG = "BLEManager";
    /**
     * Shared instance, created lazily by getInstance and set back to null by release(); bind()
     * returns the same object.
     */
    private static BLEManager mInstance;
    private Context mContext;
    private Lock mLock = new ReentrantLock();
    private ExecutorService executorService;

    /**
     * Collects the connection, state-observer, service, write, read and notify subscriptions; the
     * scan subscription is kept apart in scanDisposable and is never added here.
     */
    private CompositeDisposable compositeDisposable;

    private Disposable observerDisposable;
    /**
     * Non-null only while a scan started by startScan() is running; dispose() and stopScan() both
     * reset it to null.
     */
    private Disposable scanDisposable;
    /**
     * The establishConnection subscription; the link lasts only while it is subscribed, so
     * disposing it is how disconnect() ends the connection.
     */
    private Disposable connDisposable;
    private Disposable serviceDisposable;

    private RxBleClient rxBleClient;
    /**
     * Assigned when a connection arrives; together with deviceMacAddress it lets isConnected() ask
     * the library for the live state.
     */
    private RxBleConnection rxBleConnection;

    private boolean isConnected = false;
    /**
     * Last address accepted by connect(); reconnect(), observer() and the no-argument state checks
     * all act on it.
     */
    private String deviceMacAddress;
    /**
     * Last value passed to broadcastStatus, returned by getConnectStatus() and checked by
     * onConnectionReceived so CONNECTED is not reported twice.
     */
    private ConnectStatus connectStatus;

    private BLEManagerCallback.onBleScanListener onBleScanListener;
    private BLEManagerCallback.onBleDataListener onBleDataListener;
    private BLEManagerCallback.onConnectionStatusListener onConnectionStatusListener;

    private RxAppCompatActivity holderActivity;

    /**
     * Used by the writeAudio overloads that take no size or delay; the delay is handed on as
     * microseconds.
     */
    private int defaultMtu = 20;
    private int defaultDelay = 0;
    private int defaultNanos = 0;
    /**
     * True from the start of a long write until its success or failure handler runs, or until a
     * DISCONNECTED status clears it.
     */
    private boolean isWriting = false;

    /**
     * Milliseconds taken just after writeAudio starts a long write; onWriteSuccess subtracts it to
     * measure delivery time.
     */
    long time_record = 0;
    int notifyCounter = 0;

    /**
     * Wraps reconnect() so it can be posted to a thread or handler.
     */
    class ReconnectRunnable implements Runnable {

        @Override
        public void run() {
            BLEManager.this.reconnect();
        }
    }

    /**
     * 连接状态枚举
     */
    public enum ConnectStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        DISCONNECTING,
        UNKNOWN
    }

    /**
     * An instance built here has no client and no CompositeDisposable; scanning and connecting
     * rely on the fields the private constructor sets.
     */
    public BLEManager() {
    }

    private BLEManager(Context context) {
        mContext = context;
        rxBleClient = AppApplication.getRxBleClient(mContext);
        compositeDisposable = new CompositeDisposable();

        // No listeners exist yet, so this only records DISCONNECTED and clears isWriting.
        broadcastStatus(ConnectStatus.DISCONNECTED);
    }

    /**
     * Double-checked locking builds the instance once. Later calls with a non-null context rebind
     * it to that context, fetch its client again and start a fresh CompositeDisposable. A null
     * context returns the instance unchanged.
     */
    public static BLEManager getInstance(Context context) {

        if (mInstance == null) {
            synchronized (BLEManager.class) {
                if (mInstance == null) {
                    mInstance = new BLEManager(context);
                }
            }
        } else if (context != null) {
            mInstance.mContext = context;
            mInstance.rxBleClient = AppApplication.getRxBleClient(context);
            mInstance.compositeDisposable = new CompositeDisposable();
        }
        return mInstance;
    }

    /**
     * 获取实例，传入回调对象
     * @param context  当前上下文
     * @param listener 数据回调对象
     * @return BLEManager
     */
    public static BLEManager bind(Context context, BLEManagerCallback.onBleDataListener listener) {
        mInstance = getInstance(context);
        mInstance.setOnBleDataListener(listener);

        // Ensures that the later connect, write, read and notify calls have a CompositeDisposable
        // to add their subscriptions to.
        if(mInstance.compositeDisposable == null) {
            mInstance.compositeDisposable = new CompositeDisposable();
        }
        return mInstance;
    }

    /**
     * BLEManager 实例摧毁，释放所有资源
     */
    public void release() {
        // Clearing the composite first disposes the connection, state-observer, service and I/O
        // subscriptions. stopScan then ends the scan, whose doFinally informs the scan listener.
        // disconnect, removeObserver and removeServiceObserver then mostly null out references
        // that are already disposed.
        stopReconnect();

        // 移除所有监听
        compositeDisposable.clear();
        stopScan();
        disconnect();
        removeObserver();
        removeServiceObserver();

        // After this, the next getInstance or bind builds a new manager; callers that still hold
        // this one keep a released object.
        if (mInstance != null) {
            mInstance = null;
        }
    }

    // 设置监听
    public void setOnConnectionStatusListener(BLEManagerCallback.onConnectionStatusListener listener) {
        onConnectionStatusListener = listener;
    }

    /**
     * 开始扫描 BLE 设备
     * @param listener 回调接口对象
     */
    public void startScan(BLEManagerCallback.onBleScanListener listener) {
        // Stopping a running scan here runs dispose() through doFinally, so the listener of that
        // scan gets doFinally() and onScanStatusChange(false) before the new listener is set.
        if (scanDisposable != null) {
            stopScan();
        }

        // dispose() and handleBleScanException report to this field, while the subscriber below
        // uses the listener parameter directly.
        onBleScanListener = listener;

        if (listener != null) {
            listener.onScanStatusChange(true);
        }

        // Balanced mode with an empty filter reports every advertisement, so the subscriber does
        // the filtering by name. doFinally runs dispose() whenever the scan is disposed, fails or
        // completes.
        scanDisposable = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .build()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dispose)
                .subscribe(new Consumer<ScanResult>() {
                    @Override
                    public void accept(ScanResult scanResult) throws Exception {
                        RxBleDevice device = scanResult.getBleDevice();
                        int rssi = scanResult.getRssi();

                        // A record with no name is skipped. The decoded id must be at least 10
                        // characters long, and BLEReceivedManager can still reject the device by
                        // returning null.
                        String deviceName = scanResult.getScanRecord().getDeviceName();
                        if (deviceName != null && deviceName.contains("WKT")) {
                            byte[] bytes = scanResult.getScanRecord().getBytes();
                            SparseArray<byte[]> array = scanResult.getScanRecord().getManufacturerSpecificData();
                            String devcieId = getDeviceIdStr(array);

                            if (listener != null) {
                                if (devcieId != null && devcieId.length() >= 10) {
                                    BLEDevice scanDevcie = BLEReceivedManager.onReceiveBLEDevice(device, devcieId, rssi, bytes);
                                    if (scanDevcie != null) {
                                        listener.onScanDeviceReceived(scanDevcie);
                                    }
                                }
                            }
                        }
                    }
                }, throwable -> onScanFailure(throwable));
    }

    /**
     * Builds the id from the first manufacturer-specific entry. The key's first four hex digits
     * are swapped pairwise, so key 0x1234 gives "1234" and then "3412". That string goes through
     * BLEServieTool.hexStringToBytes and is followed by the entry's payload, both decoded with the
     * default charset. A key below 0x1000 has fewer than four digits, so substring throws; that
     * case, an empty array and a null array all return null from the catch.
     */
    private String getDeviceIdStr(SparseArray<byte[]> buff) {
        try {
            int i = buff.keyAt(0);
            String keyStr = Integer.toHexString(i);
            String preServiceId = keyStr.substring(0, 2);
            String nextServiceId = keyStr.substring(2, 4);
            byte[] preByte = BLEServieTool.hexStringToBytes(nextServiceId + preServiceId);
            byte[] devcieCodeByte = buff.get(i);

            String preDeviceId = new String(preByte);
            String nextDeviceId = new String(devcieCodeByte);
            String devcieId = preDeviceId + nextDeviceId;
            onLog("devcieId : " + devcieId);
            return devcieId;
        } catch (Exception e) {
            e.printStackTrace();
            onLog("devcieId : " + null);
            return null;
        }
    }

    /**
     * Dispose of scanning for new BLE devices
     */
    public void dispose() {
        if (onBleScanListener != null) {
            onBleScanListener.doFinally();
            onBleScanListener.onScanStatusChange(false);
        }
        scanDisposable.dispose();
        scanDisposable = null;
    }

    /**
     * Stop scanning for new BLE devices
     */
    public void stopScan() {
        // Disposing fires the scan's doFinally, so the listener callbacks and the reset of
        // scanDisposable already happen inside this call.
        if (scanDisposable != null) {
            scanDisposable.dispose();
            scanDisposable = null;
        }
    }

    // 连接设备
    public void onConnect(String macAddress) {
        // 实现连接设备功能
        connect(macAddress);
        // 显示连接状态改变
        observer();
        // 打开重连功能 
        openReconnect();
    }

    /**
     * Returns false until a connection has been received. After that it asks the library for the
     * current state of the last address, so it turns false by itself when the link drops, even
     * though rxBleConnection stays set.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if (rxBleClient == null || rxBleConnection == null) {
            isConnected = false;
        } else {

            isConnected = rxBleClient.getBleDevice(deviceMacAddress).getConnectionState()
                    == RxBleConnection.RxBleConnectionState.CONNECTED;

        }
        return isConnected;
    }

    public boolean isConnecting() {
        boolean isConnecting = false;
        if (rxBleClient == null || rxBleConnection == null) {
            isConnecting = false;
        } else {

            isConnecting = rxBleClient.getBleDevice(deviceMacAddress).getConnectionState()
                    == RxBleConnection.RxBleConnectionState.CONNECTING;

        }
        return isConnecting;
    }

    /**
     * Accepts any address but, like the no-argument form, answers false until this manager has
     * received some connection.
     */
    public boolean isConnected(String address) {
        boolean isConnected = false;
        if (rxBleClient == null || rxBleConnection == null) {
            isConnected = false;
        } else {

            isConnected = rxBleClient.getBleDevice(address).getConnectionState()
                    == RxBleConnection.RxBleConnectionState.CONNECTED;

        }
        return isConnected;
    }

    /**
     * Has the same gate as isConnected(String): with no received connection it answers false even
     * while the address is connecting.
     */
    public boolean isConnecting(String address) {
        boolean isConnecting = false;
        if (rxBleClient == null || rxBleConnection == null) {
            isConnecting = false;
        } else {

            isConnecting = rxBleClient.getBleDevice(address).getConnectionState()
                    == RxBleConnection.RxBleConnectionState.CONNECTING;

        }
        return isConnecting;
    }

    public boolean isWriting() {
        return isWriting;
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    /**
     * 连接BLE设备
     * @param address 目标设备MAC地址
     */
    public void connect(String address) {
        // 判断目标设备MAC是否合法
        if (address == null || rxBleClient == null || !Pattern.matches("^[A-F0-9]{2}(:[A-F0-9]{2}){5}$", address)) {
            // Hex digits in lower case fail the upper-case pattern, so such addresses are ignored
            // without any callback.
            return;
        }

        // 获取需要连接的目标设备
        RxBleDevice rxBleDevice = rxBleClient.getBleDevice(address);
        if (rxBleDevice == null) {
            return;
        }

        // 当已连接设备不是当前设备时，断开已连接设备
        if ( deviceMacAddress != null && !deviceMacAddress.equals(address)) {
            // When switching devices, the old link is dropped by disposing connDisposable, but
            // only if the library still sees it as connected or connecting.
            RxBleConnection.RxBleConnectionState deviceState = rxBleClient.getBleDevice(
                    deviceMacAddress).getConnectionState();
            if (deviceState == RxBleConnection.RxBleConnectionState.CONNECTED ||
                    deviceState == RxBleConnection.RxBleConnectionState.CONNECTING) {
                disconnect();
            }
        }

        // If the target is already connected or connecting, no second connection is opened; only
        // the address is recorded, so the state checks and the observer follow it.
        RxBleConnection.RxBleConnectionState deviceState = rxBleDevice.getConnectionState();

        // 当目标设备还没有处于连接状态或连接中的状态
        if (deviceState != RxBleConnection.RxBleConnectionState.CONNECTED &&
                deviceState != RxBleConnection.RxBleConnectionState.CONNECTING) {
            deviceMacAddress = address;

            // With autoConnect false the library makes a direct attempt. Any error, whether a
            // failed attempt or a later loss of the link, goes to onConnectionFailureLost.
            connDisposable = rxBleDevice.establishConnection(false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(connection -> onConnectionReceived(connection),
                            throwable -> onConnectionFailureLost(throwable));

            compositeDisposable.add(connDisposable);

        } else {
            // 目标设备已处于连接状态或连接中
            deviceMacAddress = address;
        }
    }

    /**
     * Runs on the main thread once the link is up. The connection must be stored before the read
     * and notify calls, because they pass checkBleConnection only through it. CONNETMQTT is
     * reported last, after those operations have been queued.
     */
    private void onConnectionReceived(RxBleConnection connection) {
        onLog("onConnectionReceived---");
        // 找到连接设备之后，关闭扫描
        stopScan();

        rxBleConnection = connection;
        // The state observer starts after the connect and misses a CONNECTED that came first.
        if (connectStatus != ConnectStatus.CONNECTED) {
            broadcastStatus(ConnectStatus.CONNECTED);
        }
        // Each of these returns without acting if the library does not yet report CONNECTED for
        // deviceMacAddress.
        read(BLEReceivedManager.DEVICE_ID_UUID);

        notifyCounter = 0;
        notify(BLEReceivedManager.CONTROL_CHAR_UUID);
        notify(BLEReceivedManager.RECEIVE_CHAR_UUID);

        if (onConnectionStatusListener != null) {
            onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.CONNETMQTT);
        }
    }

    /**
     * Handles both a failed attempt and a link lost later. Here the subscription is only disposed;
     * the DISCONNECTED status comes from the state observer if one is running.
     */
    private void onConnectionFailureLost(Throwable throwable) {
        onLog("onConnectionFailureLost" + throwable);
        disconnect();
    }

    private void notificationHasBeenSetUp() {
    }

    /**
     * Reconnect to the last device if it is disconnected
     */
    public void reconnect() {
        // Only a device the library reports as DISCONNECTED is retried, so calling this while
        // connecting or connected does nothing. The retry goes through connect(), which applies
        // its address checks again.
        if (deviceMacAddress == null) {
            return;
        }

        RxBleConnection.RxBleConnectionState deviceState = rxBleClient.getBleDevice(
                deviceMacAddress).getConnectionState();

        if (deviceState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            onLog("==reconnecting==");
            connect(deviceMacAddress);
        }
    }

    /**
     * 实现BLE断开连接
     */
    public void disconnect() {
        // Ends only this manager's subscription; a running state observer then reports the
        // resulting state changes.
        if (connDisposable != null) {
            connDisposable.dispose();
            connDisposable = null;
        }
    }

    /**
     * 队列通信（串行）
     */
    public void queue() {
        Disposable queueDisposable = rxBleConnection.queue((rxBleGatt, rxBleGattCallback, scheduler) ->
            Observable.create(e -> {
                rxBleGatt.disconnect();
                scheduler.createWorker();
            })).subscribe();
    }

    /**
     * 连接状态检测
     */
    public void observer() {

        // Drops any earlier state subscription first so repeated calls keep a single observer.
        // This should follow connect(), because it watches the address set there.
        removeObserver();

        if (deviceMacAddress == null || rxBleClient == null ||
                !Pattern.matches("^[A-F0-9]{2}(:[A-F0-9]{2}){5}$", deviceMacAddress)) {
            return;
        }

        // State changes arrive on the main thread and are translated to ConnectStatus by
        // onConnectionStateChange.
        observerDisposable = rxBleClient.getBleDevice(deviceMacAddress)
                .observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(connectionStatus -> onConnectionStateChange(connectionStatus));

        compositeDisposable.add(observerDisposable);
    }

    public void removeObserver() {
        // Stop observer connection status
        if (observerDisposable != null) {
            observerDisposable.dispose();
            observerDisposable = null;
        }
    }

    /**
     * discover all the availiable services of the device
     */
    public void discoverServices() {
        // The services found go to onDiscoveryServices, whose onLog call displays nothing.
        // Failures reach an empty handler.
        if (!checkBleConnection()) {
            return;
        }

        serviceDisposable = rxBleConnection.discoverServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rxBleDeviceServices -> onDiscoveryServices(rxBleDeviceServices)
                    , throwable -> onDiscoveryServicesFailure(throwable));

        compositeDisposable.add(serviceDisposable);
    }

    public void removeServiceObserver() {
        // Stop discover service
        if (serviceDisposable != null) {
            serviceDisposable.dispose();
            serviceDisposable = null;
        }
    }

    /**
     * Write character by UUID and byte array.
     *
     * @param characterId  character uuid
     * @param writeByteArr byte array to write
     */
    public void write(UUID characterId, byte[] writeByteArr) {
        // Sends a single short write; its result goes to the same success and failure handlers
        // that long writes use.
        if (!checkBleConnection()) {
            return;
        }

        Disposable writeDisposable = rxBleConnection
                .writeCharacteristic(characterId, writeByteArr)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> onWriteSuccess(bytes),
                        throwable -> onWriteFailure(throwable));

        compositeDisposable.add(writeDisposable);
    }

    /**
     * Write character by UUID and byte array.
     *
     * @param characterId  character uuid
     * @param writeByteArr byte array to write
     */
    public void writeLong(UUID characterId, byte[] writeByteArr, int mtu, long delay) {
        if (!checkBleConnection()) {
            return;
        }

        // Set before subscribing so callers polling isWriting() see a transfer in progress; it is
        // cleared on success, on failure or on DISCONNECTED.
        isWriting = true;

        // Splits the payload into writes of at most 120 bytes, so 300 bytes go out as 120, 120 and
        // 60. Each acknowledgement is held back by delay microseconds before the next batch. The
        // subscriber receives a single success after all batches are written.
        Disposable writeDisposable = rxBleConnection.createNewLongWriteBuilder()
                .setCharacteristicUuid(characterId)
                .setBytes(writeByteArr)
                .setMaxBatchSize(120)
                .setWriteOperationAckStrategy(new RxBleConnection.WriteOperationAckStrategy() {
                    @Override
                    public ObservableSource<Boolean> apply(Observable<Boolean> upstream) {
                        return upstream.delay(delay, TimeUnit.MICROSECONDS);
                    }
                })
                .build()
                .subscribe(bytes -> onWriteSuccess(bytes),
                        throwable -> onWriteFailure(throwable));

        compositeDisposable.add(writeDisposable);
    }

    /**
     * Read bytes from character by the given UUID and returns in a byte array.
     *
     * @param readUUID uuid
     */
    public void read(UUID readUUID) {
        if (!checkBleConnection()) {
            return;
        }
        // On success the bytes are stored as a string under SHARED_DEVICE_ID by onReadSuccess.
        Disposable readDisposable = rxBleConnection
                .readCharacteristic(readUUID)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(readed -> onReadSuccess(readed),
                        throwable -> onReadFailure(throwable));

        compositeDisposable.add(readDisposable);
    }

    /**
     * Enable notifications and return observable with notification byte array data as a value using characteristic UUID.
     *
     * @param notifyUUID uuid
     */
    public void notify(UUID notifyUUID) {
        if (!checkBleConnection()) {
            return;
        }
        // setupNotification emits one inner Observable once notifications are enabled. flatMap
        // flattens it so each notification's bytes reach onNotificationReceived together with
        // their UUID.
        Disposable notifyDisposable = rxBleConnection.setupNotification(notifyUUID)
                .flatMap(notificationObservable -> notificationObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> onNotificationReceived(notifyUUID, bytes),
                        throwable -> onNotificationSetupFailure(throwable));

        compositeDisposable.add(notifyDisposable);
    }

    public void writeStartAudio() {
        onLog("writeStartAudio ---");
        // Sends this one-byte value to the control characteristic through the short write() path.
        byte[] b = BLEServieTool.hexStringToBytes("01");
        write(BLEReceivedManager.CONTROL_CHAR_UUID, b);
    }

    /**
     * Every overload ends in writeAudio(byte[], int, long), filling in defaultMtu and defaultDelay
     * where they are not given.
     */
    public void writeAudio(byte[] writeDataArr) {
        writeAudio(writeDataArr, defaultMtu, defaultDelay);
    }

    public void writeAudio(byte[] writeDataArr, long delay) {
        writeAudio(writeDataArr, defaultMtu, delay);
    }

    public void writeAudio(byte[] writeDataArr, int mtu, long delay) {
        onLog("writeAudio ---" + writeDataArr.length);
        onLog("Voice-Ka writeAudio " + (writeDataArr.length));

        // time_record is updated after writeLong returns, even when writeLong returned early
        // because there was no connection.
        writeLong(BLEReceivedManager.WRITE_CHAR_UUID, writeDataArr, mtu, delay);

        time_record = System.currentTimeMillis();
    }

    /**
     * Joins the packets into one array with DataManager.getDataFromArray and sends it as a single
     * long write.
     */
    public void writeAudio(ArrayList<byte[]> wavPacks) {
        byte[] writeDataArr = DataManager.getDataFromArray(wavPacks);

        writeAudio(writeDataArr, defaultMtu, defaultDelay);
    }

    public void writeAudio(ArrayList<byte[]> wavPacks, long delay) {
        byte[] writeDataArr = DataManager.getDataFromArray(wavPacks);

        writeAudio(writeDataArr, defaultMtu, delay);
    }

    public void openReconnect() {
    }

    public void stopReconnect() {
    }

    /**
     * Errors other than BleScanException stop here without a message, but the scan still ends and
     * doFinally notifies the listener.
     */
    private void onScanFailure(Throwable throwable) {
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    /**
     * isConnected() is evaluated twice, once for the log text and once for the result.
     */
    private boolean checkBleConnection() {
        onLog("checkBleConnection " + isConnected());
        return isConnected();
    }

    /**
     * Translates each library state to the ConnectStatus of the same name; DISCONNECTING reaches
     * the listener as UNKNOWN through the default branch of broadcastStatus.
     */
    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState newState) {

        if (newState.equals(RxBleConnection.RxBleConnectionState.CONNECTING)) {
            broadcastStatus(ConnectStatus.CONNECTING);
        } else if (newState.equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
            broadcastStatus(ConnectStatus.CONNECTED);
        } else if (newState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED)) {
            broadcastStatus(ConnectStatus.DISCONNECTED);
        } else if (newState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTING)) {
            broadcastStatus(ConnectStatus.DISCONNECTING);
        }

        onLog(newState.toString());
    }

    // discover/write/read/notify 回调

    private void onDiscoveryServices(RxBleDeviceServices o) {
        onLog("onDiscoveryServices" + o);
    }

    private void onDiscoveryServicesFailure(Throwable throwable) {

    }

    /**
     * Measures from time_record to now. For example, time_record at 10000 and success at 10900
     * give 900 ms, which is over the 800 ms limit, so DELIVERY_SLOWLY is reported.
     */
    private void onWriteSuccess(byte[] o) {
        // 判断Delivery效率
        isWriting = false;
        long writeTime = System.currentTimeMillis() - time_record;

        if (writeTime > 800) {
            if (onConnectionStatusListener != null) {
                onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.DELIVERY_SLOWLY);
            }
        }

        onLog("Voice-Ka onWriteSuccess--- " + o.length + " in " + writeTime);
    }

    private void onWriteFailure(Throwable throwable) {
        isWriting = false;
        onLog("onWriteFailure" + throwable);
    }

    /**
     * Decodes the bytes with the default charset before storing them in shared preferences.
     */
    private void onReadSuccess(byte[] o) {
        SharedPreferencesUtil.saveSharePerferences("SHARED_DEVICE_ID", new String(o));
        onLog("onReadSuccess");
    }

    private void onReadFailure(Throwable throwable) {
        onLog("onReadFailure" + throwable);
    }

    /**
     * Notifications are dropped while no data listener is set; otherwise they go to the
     * BLEReceivedManager obtained with that listener.
     */
    private void onNotificationReceived(UUID uuid, byte[] data) {
        if (onBleDataListener != null) {
            BLEReceivedManager.getInstance(onBleDataListener).onReceiveBLEData(uuid, data);
        }
    }

    /**
     * A notification that cannot be set up, or that fails later, drops the whole connection.
     */
    private void onNotificationSetupFailure(Throwable throwable) {
        onLog("onNotificationSetupFailure---" + throwable);
        disconnect();
    }

    public void setOnBleDataListener(BLEManagerCallback.onBleDataListener listener) {
        onBleDataListener = listener;
    }

    /**
     * Handle error from callback
     * @param bleScanException scan error
     */
    private void handleBleScanException(BleScanException bleScanException) {
        // Turns the scan error reason into a warning message for the user, then forwards the
        // exception to the scan listener saved by startScan.
        final String text;

        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = "Bluetooth is not available";
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                text = "Enable bluetooth and try again";
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = "Location services needs to be enabled on Android 6.0";
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                text = "Scan with the same filters is already started";
                break;
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                text = "Failed to register application for bluetooth scan";
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                text = "Scan with specified parameters is not supported";
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                text = "Scan failed due to internal error";
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                text = "Scan cannot start due to limited hardware resources";
                break;
            // For throttling, the message gives how many seconds remain until the retry date the
            // library suggests.
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                text = String.format(
                        Locale.getDefault(),
                        "Android 7+ does not allow more scans. Try in %d seconds",
                        secondsTill(bleScanException.getRetryDateSuggestion())
                );
                break;
            case BleScanException.UNKNOWN_ERROR_CODE:
            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                text = "Unable to start scanning";
                break;
        }

        onLog(text, true);

        if (onBleScanListener != null) {
            onBleScanListener.onScanFailure(bleScanException);
        }
    }

    /**
     * Truncates toward zero: a retry date 30500 ms ahead gives 30, and a date already 1500 ms past
     * gives -1.
     */
    private long secondsTill(Date retryDateSuggestion) {
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.getTime() - System.currentTimeMillis());
    }

    // 保存状态
    private void broadcastStatus(ConnectStatus status) {
        // The status is recorded before any listener runs, so a listener calling
        // getConnectStatus() sees the new value. Each case is translated into BLEManagerCallback's
        // own enum.
        connectStatus = status;
        switch (status) {
            case CONNECTED:
                if (onConnectionStatusListener != null) {
                    onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.CONNECTED);
                }
                break;
            case CONNECTING:
                if (onConnectionStatusListener != null) {
                    onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.CONNECTING);
                }
                break;
            case DISCONNECTED:
                // When the link drops, any write in progress is no longer marked, and
                // receiveFinished() is called on the BLEReceivedManager of the current data
                // listener.
                isWriting = false;

                if (onConnectionStatusListener != null) {
                    onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.DISCONNECTED);
                }

                if (onBleDataListener != null) {
                    BLEReceivedManager manager = BLEReceivedManager.getInstance(onBleDataListener);
                    manager.receiveFinished();
                }
                break;
            default:
                if (onConnectionStatusListener != null) {
                    onConnectionStatusListener.OnConnectionStatus(BLEManagerCallback.ConnectStatus.UNKNOWN);
                }
                break;
        }
    }

    /**
     * 错误信息log接口
     * @param msg  错误信息
     * @param show 是否显示
     */
    private void onLog(String msg, boolean show) {
        // Only calls with show set reach the user as a warning; the single-argument form passes
        // false, so those messages go nowhere.
        if (show) {
            CommonUtil.showWarningMessage(mContext, msg);
        }
    }

    private void onLog(String msg) {
        onLog(msg, false);
    }

}

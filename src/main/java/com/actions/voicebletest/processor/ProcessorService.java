/*
 * Runs as a foreground service that keeps a BLE voice remote and an MQTT group session connected,
 * and moves voice audio between them. connectHandler drives the retry loops on the main thread:
 * TIME_KEY reconnects or rescans BLE every network_check_time, CHECK_KEY reconnects MQTT,
 * CHECK_MQTT_KEY polls keep-alive, and SPEED_KEY samples upload speed while the remote's key is
 * held. BLE status changes chain the loops: a connect starts the MQTT loop, and a disconnect drops
 * MQTT and restarts the BLE loop. Audio from the remote is buffered by inputBufferManager and
 * flushed to the group by outputBufferManager, and MQTT audio goes the other way. Clients bind
 * through LocalBinder and register the callback and listener fields to follow progress.
 */
package com.actions.voicebletest.processor;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.R;
import com.actions.voicebletest.ble.BLEBroadcast;
import com.actions.voicebletest.ble.BLEDevice;
import com.actions.voicebletest.ble.BLEDeviceHelper;
import com.actions.voicebletest.ble.BLEManager;
import com.actions.voicebletest.ble.BLEManagerCallback;
import com.actions.voicebletest.data.InputBufferManager;
import com.actions.voicebletest.data.OutputBufferManager;
import com.actions.voicebletest.http.APPPresenter;
import com.actions.voicebletest.http.HTTPCallback;
import com.actions.voicebletest.http.HTTPManager;
import com.actions.voicebletest.http.HTTPMonitor;
import com.actions.voicebletest.log.LogManager;
import com.actions.voicebletest.mqtt.MQTTModel;
import com.actions.voicebletest.mqtt.MQTTRecordManager;
import com.actions.voicebletest.utils.CommonUtil;
import com.actions.voicebletest.utils.FileStorageUtils;
import com.actions.voicebletest.utils.NotificationsUtils;
import com.actions.voicebletest.utils.SharedPreferencesUtil;
import com.polidea.rxandroidble2.exceptions.BleScanException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessorService extends Service {
    private static final String TAG = "ProcessorService";
    private static int keep_scan_time = 10000;
    /**
     * startScan(true) stops its scan after keep_still_scan_time - 1000 = 4000 ms.
     */
    private static int keep_still_scan_time = 5000;
    private static int keep_connect_time = 1000;
    private static int keep_recheck_time = 5000;
    /**
     * Period of the TIME_KEY, CHECK_KEY and CHECK_MQTT_KEY loops. It also sets the BLE timeout
     * (60000 / 3000 = 20 ticks) and the 3-second step of the keep-alive countdown.
     */
    private static int network_check_time = 3000;
    private IBinder mBinder;
    private String mGroupName;
    private String mDeviceAddress;
    /**
     * Set by startScan and cleared when onScanDeviceReceived auto-connects, so only one device
     * reported per scan is connected automatically.
     */
    private boolean shouldConnect;
    /**
     * shouldStop blocks the scan auto-connect when true. The parameter of startScan(boolean)
     * shares its name but does not set this field.
     */
    public boolean shouldCancel;
    public boolean shouldStop;
    /**
     * Marks an MQTT connect in progress. connectMQTT sets it, and it is cleared by an HTTP
     * failure, a short broker reply or any MQTT status notification.
     */
    private boolean isConnecting;
    private boolean isScanning;
    /**
     * Set through stopAutoScan. When true, the foreground TIME_KEY branch walks deviceMacList one
     * address per tick instead of only scanning.
     */
    private boolean shouldScanning;
    private BLEManager mBleManager;
    private MQTTRecordManager mqttManager;
    private Context mContext;
    private AppApplication mApplication;

    private String crtFilePath;

    /**
     * Counts connectMQTT calls made while isConnecting is still set; the sixth such call forces a
     * disconnect and a fresh attempt.
     */
    private int reconnectMQTTTimes = 0;
    /**
     * Index into deviceMacList and deviceList for the foreground TIME_KEY walk. It is reset to 0
     * whenever that loop starts a new scan, and connectBLE reads it to find which device to
     * persist.
     */
    private int times = 0;
    /**
     * Counts TIME_KEY attempts checked by isScanTimeout. It is set to BLE_CONNECT (0) on success
     * and to BLE_DISCONNECT (-1) when a foreground timeout ends the loop.
     */
    public int scanTimes = 0;

    /**
     * Keep-alive window in seconds, taken from mqttManager.create plus 3. mqtt_keeper_times counts
     * it down and mqtt_keeper_times_start holds the wall-clock start of the window in ms.
     */
    private int mqtt_keeper_times_max = 0;
    private int mqtt_keeper_times = 0;
    private long mqtt_keeper_times_start = 0;

    /**
     * Set by onNotifyAskResult. While true, a publishStateFinish is still owed to the group, and
     * it is sent on key release, MQTT connect or BLE disconnect.
     */
    private boolean shouldAboot;
    /**
     * True between the REMOTE_KEY_VOICE_COMMAND3 and REMOTE_KEY_VOICE_COMMAND_END actions, so an
     * ask result that arrives mid-press defers its finish message.
     */
    private boolean keydown;

    private InputBufferManager inputBufferManager;
    private OutputBufferManager outputBufferManager;

    /**
     * getService returns the running instance and resets mContext to it; its context argument is
     * not read.
     */
    public class LocalBinder extends Binder {
        public ProcessorService getService(Context context) {
            mContext = ProcessorService.this;
            return ProcessorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ca.crt is copied out of assets into the external files dir so its path can be passed to
        // mqttManager.create. getExternalFilesDir returns null when external storage is
        // unavailable; the internal files dir serves then.
        File filesDir = AppApplication.getContext().getExternalFilesDir(null);
        String baseTempPath = (filesDir != null ? filesDir : getFilesDir()).getAbsolutePath() + "/file/";
        FileStorageUtils.copyFilesFromAssets(this, "ca.crt", baseTempPath);
        crtFilePath = baseTempPath + "ca.crt";

        Notification notification = new NotificationsUtils(this).getNotification(0, null, null, null);
        startForeground(PROCESSOR_NOTIFICATION_ID, notification);
        mBinder = new LocalBinder();
        // Last device address saved by a scan or connect; the background TIME_KEY branch retries
        // only this address.
        mDeviceAddress = SharedPreferencesUtil.getSharePerferences(SHARED_DEVICE_ADDRESS);

        mContext = this;
        mApplication = (AppApplication) getApplicationContext();
        mBleManager = BLEManager.getInstance(this);
        // Voice packets and key actions from the remote arrive in mBLEDataListener through this
        // binding.
        BLEManager.bind(mContext, mBLEDataListener);
        mBleManager.setOnConnectionStatusListener(mBLEConnectionStatusListener);
        mqttManager = MQTTRecordManager.getInstance();
        mqttManager.setOnMQTTCallback(mMQTTCallback);
        outputBufferManager = OutputBufferManager.init(mContext);
        inputBufferManager = InputBufferManager.init();
    }

    @Override
    public void onDestroy() {
        disconnectMQTT();
        removeMQTTCallback();
        releaseMQTTManager();
        stopScan();
        disconnectBLE();
        removeBLEListener();
        releaseBLEManager();
        removeHandler();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        mBleManager = BLEManager.getInstance(this);
        mqttManager = MQTTRecordManager.getInstance();
        mApplication = (AppApplication) mContext.getApplicationContext();
        connectHandler.removeCallbacksAndMessages(null);
        connectHandler.sendEmptyMessage(TIME_KEY);
        return START_STICKY;
    }

    /**
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link Context#bindService
     *               Context.bindService}.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return Return an IBinder through which clients can call on to the
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Restarts only the MQTT loop: clearing all messages also drops any running TIME_KEY,
     * SPEED_KEY or CHECK_MQTT_KEY loop.
     */
    public void startHandler() {
        connectHandler.removeCallbacksAndMessages(null);
        connectHandler.sendEmptyMessage(CHECK_KEY);
    }

    public void removeHandler() {
        connectHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called by the exit button: stops scanning, MQTT, BLE and the handler loops, then the
     * service itself.
     */
    public void quit() {
        // Unlike onDestroy, this method does not release the managers or remove listeners.
        // stopSelf lets the system call onDestroy once no client remains bound, and onDestroy does
        // those steps.
        stopScan();
        disconnectMQTT();
        disconnectBLE();
        removeHandler();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Upload-speed sampling state for SPEED_KEY. Samples are taken every 1000 ms and averaged over
     * windows of uploadNetworkBytePerCount (3). Sampling ends after
     * uploadNetworkNotQualifiedCountMax (5) poor windows in a row.
     */
    long uploadNetworkByteCount = 0;
    long uploadNetworkTotal = 0;
    long uploadNetworkBytePerCount = 3;
    long uploadNetworkNotQualifiedCount = 0;
    long uploadNetworkNotQualifiedCountMax = 5;
    /**
     * A Handler built without a Looper binds to the thread that creates the service, which is the
     * main thread, so all loop steps run there one at a time.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_KEY:
                    // Each case first removes its own pending message so at most one copy of a
                    // loop is queued. CHECK_KEY re-posts only while MQTT is down; once connected,
                    // onNotifyStatus starts CHECK_MQTT_KEY in its place.
                    connectHandler.removeMessages(CHECK_KEY);
                    if (!isMQTTConnected()) {
                        LogManager.writeToFile("MQTT Process-reconnectMQTT");
                        // Clearing isScanning lets the next TIME_KEY tick start a fresh scan
                        // instead of treating one as still running.
                        isScanning = false;
                        connectMQTT();
                        connectHandler.sendEmptyMessageDelayed(CHECK_KEY, network_check_time);
                    }
                    break;
                case TIME_KEY:
                    connectHandler.removeMessages(TIME_KEY);
                    // When BLE is connected the case does nothing and the loop ends without
                    // re-posting.
                    if (!isBLEConnected()) {
                        LogManager.writeToFile("BLE Process-reconnectBLE " + scanTimes);
                        // MQTT reconnects are paused while BLE is down; the CONNECTED status
                        // restarts them.
                        connectHandler.removeMessages(CHECK_KEY);
                        // The timeout is reached at 20 ticks, about 60 s. In the foreground the
                        // loop stops and scanTimes becomes -1. In the background it keeps
                        // retrying, and because scanTimes only grows, onBLETimeout fires again on
                        // every later tick.
                        if (isScanTimeout(scanTimes)) {
                            if (serviceCallback != null) {
                                serviceCallback.onBLETimeout();
                            }
                            if (!mApplication.isBackground()) {
                                scanTimes = BLE_DISCONNECT;
                                break;
                            }
                        }
                        LogManager.writeToFile("BLE Process-reconnectBLE" + mDeviceAddress);
                        // In the background only the saved mDeviceAddress is retried and no scan
                        // is started.
                        if (mApplication.isBackground()) {
                            if (!isBLEConnecting() && !isBLEConnected()) {
                                connectBLE(mDeviceAddress);
                            }
                            if (!isBLEConnected()) {
                                scanTimes++;
                                connectHandler.sendEmptyMessageDelayed(TIME_KEY, network_check_time);
                            } else {
                                scanTimes = BLE_CONNECT;
                            }
                        } else {
                            // Example: a scan found three addresses and shouldScanning is true.
                            // Ticks three seconds apart try indices 0, 1 and 2. On the fourth tick
                            // times equals the size, so the else branch starts a new scan and
                            // resets times to 0.
                            if (shouldScanning && times < deviceMacList.size()) {
                                if (!isBLEConnecting() && !isBLEConnected()) {
                                    connectBLE(deviceMacList.get(times));
                                }
                                if (!isBLEConnected()) {
                                    times++;
                                    scanTimes++;
                                    connectHandler.sendEmptyMessageDelayed(TIME_KEY, network_check_time);
                                } else {
                                    scanTimes = BLE_CONNECT;
                                }
                            } else {
                                // startScan replaces deviceList and deviceMacList, so the index
                                // restarts with them. While a scan is still running, the tick only
                                // counts toward the timeout.
                                if (!isScanning) {
                                    startScan();
                                    times = 0;
                                } else {
                                    scanTimes++;
                                }
                                connectHandler.sendEmptyMessageDelayed(TIME_KEY, network_check_time);
                            }
                        }
                    }
                    break;
                case CHECK_MQTT_KEY:
                    connectHandler.removeMessages(CHECK_MQTT_KEY);
                    long start = System.currentTimeMillis();
                    // Elapsed time is in whole seconds so it can be compared with
                    // mqtt_keeper_times_max.
                    long timeDifference = (start - mqtt_keeper_times_start) / 1000;
                    LogManager.writeToFile("Mqtt onLog Process-mqtt_keeper_times - " + mqtt_keeper_times + " - " + timeDifference);
                    // Example: create returns 30, so the maximum is 33. The countdown goes 33, 30,
                    // … to 0 over 11 ticks, or stops early once 33 s pass. Only then is
                    // checkKeepAlive asked.
                    if (mqtt_keeper_times > 0 && timeDifference < mqtt_keeper_times_max) {
                        mqtt_keeper_times -= network_check_time / 1000;
                        connectHandler.sendEmptyMessageDelayed(CHECK_MQTT_KEY, network_check_time);
                    } else if (mqttManager.checkKeepAlive()) {
                        LogManager.writeToFile("Mqtt onLog Process-checkKeepAlive - ok");
                        mqtt_keeper_times = mqtt_keeper_times_max;
                        mqtt_keeper_times_start = System.currentTimeMillis();
                        connectHandler.sendEmptyMessageDelayed(CHECK_MQTT_KEY, network_check_time);
                    } else {
                        if (isBLEConnected()) {
                            LogManager.writeToFile("Mqtt onLog Process-reconnectMQTT - 1");
                            disconnectMQTT();
                        }
                    }
                    break;
                case SPEED_KEY:
                    connectHandler.removeMessages(SPEED_KEY);
                    // Five poor windows in a row stop the sampling. clearNetworkTranferCache also
                    // reports onTransfer(true) and resets the counters.
                    if (uploadNetworkNotQualifiedCount >= uploadNetworkNotQualifiedCountMax) {
                        clearNetworkTranferCache();
                        break;
                    }
                    long speed = HTTPMonitor.getInstance(mContext).getTxSpeed();
                    // Example: samples 0, 1 and 1 total 2, giving an average of 2 / 3 ≈ 0.67. That
                    // is below 1, so the window is reported poor and the counter rises to 1. The
                    // poor-window counter only changes while serviceCallback is set.
                    uploadNetworkTotal += speed;
                    uploadNetworkByteCount++;
                    if(uploadNetworkByteCount % uploadNetworkBytePerCount == 0) {
                        double upLoadSpeedAvarage = uploadNetworkTotal / (uploadNetworkBytePerCount * 1.0);
                        Log.e("66666 avarage ", upLoadSpeedAvarage + " ");
                        if(serviceCallback!=null) {
                            if (upLoadSpeedAvarage >= 1) {
                                serviceCallback.onTransfer(true);
                                uploadNetworkNotQualifiedCount = 0;
                            } else {
                                serviceCallback.onTransfer(false);
                                uploadNetworkNotQualifiedCount++;
                            }
                        }
                        uploadNetworkTotal = 0;
                        uploadNetworkByteCount = 0;
                    }
                    // Sampling repeats every second until key release or the poor-window limit
                    // removes it.
                    connectHandler.sendEmptyMessageDelayed(SPEED_KEY, 1000);
                    break;
                // These two codes are posted from the MQTT callbacks so that the transfer-state
                // report reaches serviceCallback on the handler's thread.
                case TRANSFER_KEY_ERROR:
                    if(serviceCallback!=null) {
                        serviceCallback.onTransfer(false);
                    }
                    break;
                case TRANSFER_KEY_NORMAL:
                    if(serviceCallback!=null) {
                        serviceCallback.onTransfer(true);
                    }
                    break;
            }
        }

    };

    private boolean isNetworkNormal(){
        return true;
    }

    /**
     * Runs ping with four probes and reads its output to the end, so the caller waits until ping
     * exits.
     */
    public static void getDelay() {

        String laytime = new String();

        Process p = null;
        try {
            //========通过Runtime.getRuntime()执行相关命令，执行ping命令返回进程Proccess
            p = Runtime.getRuntime().exec("/system/bin/ping " + "-c 4 www.baidu.com");
            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));//从输入流中读取文本,这里也可以读到当前测试网址的ip地址
            String str = new String();
            while ((str = buf.readLine()) != null) {//读取并判断是否为最后一行
                if (str.contains("avg")) {//通过关键字找关键行
                    // Example: on the line "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", the
                    // first '/' at or after index 20 is the one before the average. The text up to
                    // the next '.' gives "12", the whole-millisecond part.
                    int i = str.indexOf("/", 20);//分析第一个“／”字符
                    int j = str.indexOf(".", i);//再找“.”
                    System.out.println("延迟:" + str.substring(i + 1, j));//输出延时时间
                    laytime = str.substring(i + 1, j);//保存延时值
                }
            }
            if (!laytime.equals(""))//表示有延时值
            {
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // ends ping if it still runs and closes its streams
            if (p != null) {
                p.destroy();
            }
        }

    }

    /**
     * Each event is passed to the client's BLEScanListener first, then given this service's own
     * handling.
     */
    BLEManagerCallback.onBleScanListener mBLEScanListener = new BLEManagerCallback.onBleScanListener() {
        @Override
        public void doFinally() {
            if (BLEScanListener != null) {
                BLEScanListener.doFinally();
            }

        }

        @Override
        public void onScanStatusChange(boolean isScanning) {
            if (BLEScanListener != null) {
                BLEScanListener.onScanStatusChange(isScanning);
            }

        }

        @Override
        public void onScanFailure(Throwable throwable) {
            if (BLEScanListener != null) {
                BLEScanListener.onScanFailure(throwable);

            }
            // The cast requires every scan failure to be a BleScanException. The disabled,
            // unavailable and permission cases are broadcast as messages; any other reason
            // restarts BLE through the application.
            BleScanException bleScanException = (BleScanException) throwable;
            switch (bleScanException.getReason()) {
                case BleScanException.BLUETOOTH_DISABLED:
                    remaindBleCheckMessage(R.string.ble_disabled);
                    break;

                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    remaindBleCheckMessage(R.string.ble_not_available);
                    break;

                case BleScanException.LOCATION_PERMISSION_MISSING:
                    remaindBleCheckMessage(R.string.ble_cannot_scan);
                    break;

                case BleScanException.LOCATION_SERVICES_DISABLED:
                    remaindBleCheckMessage(R.string.ble_cannot_scan);
                    break;

                default:
                    AppApplication app = (AppApplication) mContext.getApplicationContext();
                    app.restartBle();
                    break;
            }
        }

        @Override
        public void onScanDeviceReceived(BLEDevice bleDevice) {
            if (bleDevice != null) {
                // The contains check uses BLEDevice.equals. Both lists grow together, so they stay
                // index-aligned for the TIME_KEY walk and connectBLE. Until the first startScan
                // the lists are null and found devices are not recorded.
                if(deviceList != null && !deviceList.contains(bleDevice)) {
                    deviceList.add(bleDevice);
                    deviceMacList.add(bleDevice.getBleMacAddr());
                    if (BLEScanListener != null) {
                        BLEScanListener.onScanDeviceReceived(bleDevice);
                    }
                }

                // The first device reported after startScan is auto-connected unless a link exists
                // or shouldStop is set. Its address, id and serialized form are saved, and the id
                // is later passed to mqttManager.create.
                if(shouldConnect && !isBLEConnected() && !isBLEConnecting() && !shouldStop){
                    shouldConnect = false;
                    stopScan();
                    SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE_ADDRESS,bleDevice.getBleMacAddr());
                    SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE_ID,bleDevice.getId());
                    String bleDeviceStr = BLEDeviceHelper.serialize(bleDevice);
                    SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE,bleDeviceStr);
                    connectBLE(bleDevice.getBleMacAddr());
                }

            }
        }


    };

    /**
     * Flushes buffered remote audio to the connected group. It is called on every voice packet, on
     * key release and when MQTT connects, so audio buffered while the broker was down is sent once
     * it comes up.
     */
    private void outputBleData() {
        if(MQTTRecordManager.getInstance().isConnected()) {
            String groupName = MQTTRecordManager.getInstance().getConnectedGroupName();
            if (groupName != null && !groupName.isEmpty()) {
                outputBufferManager.startOutputBLEData(groupName, 0);
            } else {
                CommonUtil.showWarningMessage(ProcessorService.this,R.string.wrong_name);
            }

        }
    }

    private void outputBleTempData() {
        // The temporary copy is written only in debug mode, matching the bufferBleTempData call in
        // OnReceiveVoiceData.
        if(CommonUtil.isDebugMode() && isBLEConnected()) {
            outputBufferManager.startOutputBleTemData(0);
        }
    }

    private void outputMqttData() {
        if(!isBLEConnected()) {
            // The warning is shown from a fresh thread given its own Looper; Looper.loop keeps
            // that thread serving its queue.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    CommonUtil.showWarningMessage(mContext, getResources().getString(R.string.ble_disconnected));
                    Looper.loop();
                }
            }.start();
        } else {
            outputBufferManager.startOutputMQTTData(0);
        }

    }

    BLEManagerCallback.onBleDataListener mBLEDataListener = new BLEManagerCallback.onBleDataListener() {
        @Override
        public void OnReceiveWavFile(String filename, final String filePath, long fileSize) {
        }

        @Override
        public void OnReceiveOpAction(String action) {
            // action must be non-null. A press asks the group for state, announces voice on,
            // starts buffering remote audio and schedules the first speed sample 1 s later.
            if (action.equals("REMOTE_KEY_VOICE_COMMAND3")) {
                keydown = true;
                if(MQTTRecordManager.getInstance().isConnected()) {
                    String groupNameStr = MQTTRecordManager.getInstance().getConnectedGroupName();
                    MQTTRecordManager.getInstance().publishStateAsk(groupNameStr);
                    MQTTRecordManager.getInstance().publishVoiceStatus(groupNameStr, true);
                }
                inputBufferManager.setBufferBleData(true);
                inputBufferManager.setBufferBleTempData(true);
                connectHandler.sendEmptyMessageDelayed(SPEED_KEY, 1000);
            } else if (action.equals("REMOTE_KEY_VOICE_COMMAND_END")) {
                // On release, speed sampling stops and voice off is announced. A pending finish is
                // sent, buffering stops, and all three outputs are flushed.
                clearNetworkTranferCache();
                keydown = false;
                if(MQTTRecordManager.getInstance().isConnected()) {
                    String groupNameStr = MQTTRecordManager.getInstance().getConnectedGroupName();
                    MQTTRecordManager.getInstance().publishVoiceStatus(groupNameStr, false);
                    if(shouldAboot) {
                        MQTTRecordManager.getInstance().publishStateFinish(groupNameStr);
                        shouldAboot = false;
                    }
                }
                inputBufferManager.setBufferBleData(false);
                inputBufferManager.setBufferBleTempData(false);
                outputBleData();
                outputBleTempData();
                outputMqttData();

            }
        }

        @Override
        public void OnReceiveVoiceData(byte[] buffer) {
            // Every packet is buffered before the flush attempt, so audio is kept even while MQTT
            // is down.
            inputBufferManager.bufferBleData(buffer);
            if(CommonUtil.isDebugMode()) {
                inputBufferManager.bufferBleTempData(buffer);
            }
            outputBleData();
        }

        @Override
        public void OnReceiveShortData(short[] buffer) {

        }

        @Override
        public void OnReceiveVoiceDataArray(ArrayList<byte[]> voiceDataArray) {
        }
    };

    private boolean isBleNormal() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isBLEConnected() {
        return mBleManager.isConnected();
    }

    public boolean isBLEConnecting() {
        return mBleManager.isConnecting();
    }

    public boolean isBLEConnecting(String address) {
        return mBleManager.isConnecting(address);
    }

    public boolean isBLEConnected(String address) {
        return mBleManager.isConnected(address);
    }

    public synchronized void startScan() {
        startScan(false);
    }

    List<BLEDevice> deviceList;
    List<String> deviceMacList;
    /**
     * Refuses when the internal listener has been removed or a scan is already running. Otherwise
     * it resets both device lists, so indices from an earlier scan no longer apply.
     */
    public synchronized void startScan(boolean shouldStop) {
        if(mBLEScanListener == null || mContext == null) {
            CommonUtil.showWarningMessage(this, R.string.scan_error);
            return;
        }
        if(isScanning){
            CommonUtil.showWarningMessage(this, R.string.start_scan);
            return;
        }
        isScanning = true;
        shouldConnect = true;
        deviceList = new ArrayList<BLEDevice>();
        deviceMacList = new ArrayList<String>();
        mBleManager.startScan(mBLEScanListener);
        if(shouldStop) {
            // This Handler binds to the caller's Looper, so startScan(true) must be called from a
            // thread that has one; the stop fires 4000 ms later.
            Handler secondHandler = new Handler();
            secondHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    stopScan();
                }
            }, keep_still_scan_time - 1000);
        }
    }

    public synchronized void stopScan() {
        if(mContext == null) {
            return;
        }
        isScanning = false;
        mBleManager.stopScan();
    }

    /**
     * Passing true enables the TIME_KEY index walk over scanned addresses; false makes each
     * foreground tick only start or wait on a scan.
     */
    public void stopAutoScan(boolean status) {
        shouldScanning = status;
    }

    public synchronized void connectBLE() {
        // Falls back to the saved address when none is held in memory.
        if(mDeviceAddress == null) {
            mDeviceAddress = SharedPreferencesUtil.getSharePerferences(SHARED_DEVICE_ADDRESS);
            connectBLE(mDeviceAddress);
        } else {
            connectBLE(mDeviceAddress);
        }
    }

    public synchronized void connectBLE(String macAddress) {
        if(mContext == null) {
            return;
        }
        // A call for a device that is already connected or connecting does nothing, so repeated
        // TIME_KEY ticks do not restart a pending connect.
        if(isBLEConnected(macAddress) || isBLEConnecting(macAddress)) {
            return;
        }
        // The target becomes mDeviceAddress, so the background TIME_KEY branch retries it after a
        // drop.
        mDeviceAddress = macAddress;
        mBleManager.onConnect(macAddress);
        // Persists the device at index times when it is the one asked for, as when the TIME_KEY
        // loop passes deviceMacList.get(times).
        if(deviceList != null && times < deviceList.size() && deviceMacList.get(times).equals(macAddress)) {
            BLEDevice selectDevice = deviceList.get(times);
            SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE_ADDRESS,selectDevice.getBleMacAddr());
            SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE_ID,selectDevice.getId());
            String bleDeviceStr = BLEDeviceHelper.serialize(selectDevice);
            SharedPreferencesUtil.saveSharePerferences(SHARED_DEVICE,bleDeviceStr);
        }
    }

    public void disconnectBLE() {
        mBleManager.disconnect();
    }

    public BLEManager.ConnectStatus getBLEConnectionStatus() {
        return mBleManager.getConnectStatus();
    }

    public BLEManagerCallback.onConnectionStatusListener BLEConnectionStatusListener;
    /**
     * The service's own reaction runs before the client listener is told.
     */
    BLEManagerCallback.onConnectionStatusListener mBLEConnectionStatusListener = new BLEManagerCallback.onConnectionStatusListener() {
        @Override
        public void OnConnectionStatus(BLEManagerCallback.ConnectStatus connectStatus) {
            switch(connectStatus) {
                case DISCONNECTED:
                    // On disconnect, any held key is treated as released, a pending finish is
                    // sent, and MQTT is dropped. TIME_KEY then also removes CHECK_KEY, and the
                    // MQTT status callback re-arms CHECK_KEY only while BLE is up, so MQTT stays
                    // down until BLE returns.
                    keydown = false;
                    if (isMQTTConnected()) {
                        if(shouldAboot) {
                            MQTTRecordManager.getInstance().publishStateFinish(mGroupName);
                            shouldAboot = false;
                        }
                        disconnectMQTT();
                    }
                    connectHandler.sendEmptyMessage(TIME_KEY);
                    break;

                case CONNECTED:
                    // A BLE connect starts the MQTT reconnect loop.
                    connectHandler.sendEmptyMessage(CHECK_KEY);
                    break;

                case DELIVERY_SLOWLY:
                    // connectHandler has no case for this message
                    connectHandler.sendEmptyMessage(3);
                    break;
            }
            if (BLEConnectionStatusListener != null) {
                BLEConnectionStatusListener.OnConnectionStatus(connectStatus);
            }
        }
    };

    /**
     * Once mBLEScanListener is null, startScan refuses to run.
     */
    public void removeBLEListener() {

        if (BLEConnectionStatusListener != null) {
            BLEConnectionStatusListener = null;
        }

        if (BLEScanListener != null) {
            BLEScanListener = null;
        }

        if (mBLEScanListener != null) {
            mBLEScanListener = null;
        }

        if (mBLEDataListener != null) {
            mBLEDataListener = null;
        }

    }

    public void releaseBLEManager() {
        if(mBleManager != null) {
            mBleManager.release();
        }
    }

    public BLEManagerCallback.onBleScanListener BLEScanListener;
    public void setBLEScanListener(BLEManagerCallback.onBleScanListener listener) {
        this.BLEScanListener = listener;
    }

    public void setBLEConnectionStatusListener(BLEManagerCallback.onConnectionStatusListener listener) {
        this.BLEConnectionStatusListener = listener;
    }

    /**
     * With no saved group it connects at once, and the same group is a no-op. For a different
     * group it saves the new name and drops the session; the reconnect comes from the status
     * callback's CHECK_KEY, which uses the new mGroupName, but only while BLE is connected.
     */
    public void joinGroup(String groupName) {
        String mLastGroupName = SharedPreferencesUtil.getSharePerferences(SHARED_GROUP_NAME);
        if(mLastGroupName == null || mLastGroupName.isEmpty()) {
            connectMQTT(groupName);
        } else if (mLastGroupName.equals(groupName)){
            return;
        } else {
            mGroupName = groupName;
            SharedPreferencesUtil.saveSharePerferences(SHARED_GROUP_NAME, groupName);
            mqttManager.disconnect();
            return;
        }
    }

    public synchronized void connectMQTT() {
        // An empty or missing in-memory name falls back to the saved one; connectMQTT(String)
        // ignores a name that is still empty.
        if(mGroupName == null || mGroupName.isEmpty()) {
            mGroupName = SharedPreferencesUtil.getSharePerferences(SHARED_GROUP_NAME);
            connectMQTT(mGroupName);
        } else {
            connectMQTT(mGroupName);
        }
    }

    public synchronized void connectMQTT(String groupName) {
        if (groupName == null || groupName.length() <= 0) {
            return;
        }
        // onReadyConnect fires even when the guard below then returns early.
        if (mqttCallback != null) {
            mqttCallback.onReadyConnect(groupName);
        }
        // Example: after the attempt that set isConnecting, five more calls return at once. The
        // sixth disconnects and starts over. With CHECK_KEY every 3 s that is about 18 s after the
        // first try.
        if (isConnecting) {
            reconnectMQTTTimes++;
            if (reconnectMQTTTimes <= 5) {
                return;
            }
            mqttManager.disconnect();
            reconnectMQTTTimes = 0;
        }
        // Any existing or pending session is dropped before the new broker settings are fetched.
        if (getMQTTConnectionStatus() == MQTTRecordManager.MQTTStatus.connected || getMQTTConnectionStatus() == MQTTRecordManager.MQTTStatus.connecting) {
            mqttManager.disconnect();
        }
        isConnecting = true;
        mGroupName = groupName;

        SharedPreferencesUtil.saveSharePerferences(SHARED_GROUP_NAME, groupName);
        APPPresenter.getMqttBroker(groupName, new HTTPCallback() {
            @Override
            public void success(Object content, String msg) {
                ArrayList<String> result = decodeResult((String) content);
                // The reply needs at least five values. Index 1 must parse as an int, or parseInt
                // throws. Indices 0, 2 and 3 go into MQTTModel with the group, and index 4 equal
                // to "yes" selects the flag passed to create. A short reply clears isConnecting
                // but is still reported as onHTTPSuccess.
                if (result.size() > 4) {
                    MQTTModel mqttModel = new MQTTModel(result.get(0), Integer.parseInt(result.get(1)),
                            result.get(2), result.get(3), groupName);
                    final String deviceId = SharedPreferencesUtil.getSharePerferences(SHARED_DEVICE_ID);
                    if(result.get(4).equals("yes")) {
                        mqtt_keeper_times_max = mqttManager.create(mqttModel, deviceId,crtFilePath,true);
                    } else {
                        mqtt_keeper_times_max = mqttManager.create(mqttModel, deviceId,crtFilePath,false);
                    }
                    // create's return becomes the keep-alive window in seconds, padded by 3 for
                    // the CHECK_MQTT_KEY countdown.
                    mqtt_keeper_times_max += 3;
                    LogManager.writeToFile(msg);
                } else {
                    isConnecting = false;
                }
                if(serviceCallback != null) {
                    serviceCallback.onHTTPSuccess();
                }
            }

            @Override
            public void failure(String errorCode, String errorMsg) {
                isConnecting = false;
                if(serviceCallback != null) {
                    // A REQUEST_ERR code is reported as a lost connection; every other code as an
                    // HTTP error.
                    if(errorCode.equals(HTTPManager.REQUEST_ERR)) {
                        serviceCallback.onHTTPDisconnect();
                    } else {
                        serviceCallback.onHTTPError();
                    }
                }
            }
        });
    }

    public void disconnectMQTT() {
        mqttManager.disconnect();
    }

    private MQTTRecordManager.MQTTStatus getMQTTConnectionStatus() {
        return mqttManager.connectStatus;
    }

    public boolean isMQTTConnected() {
        return mqttManager.connectStatus == MQTTRecordManager.MQTTStatus.connected;
    }

    public String getConnectedGroupName() {
        return mGroupName;
    }

    public void removeMQTTCallback() {
        if (mqttCallback != null) {
            mqttCallback = null;
        }
        if (mMQTTCallback != null) {
            mMQTTCallback = null;
        }
    }

    public void releaseMQTTManager() {
        if(mqttManager != null) {
            mqttManager.release();
        }
    }

    long mVoiceDataTimeMillis = 0;
    long mDelayVoiceDataTimeMillis = 0;
    /**
     * Every notification clears isConnecting, so the next connectMQTT is not counted as a repeat.
     */
    MQTTRecordManager.OnMQTTCallback mMQTTCallback = new MQTTRecordManager.OnMQTTCallback() {
        @Override
        public void onNotifyStatus(MQTTRecordManager.MQTTStatus status, MQTTRecordManager.MQTTMsg msg) {
            isConnecting = false;
            if (status == MQTTRecordManager.MQTTStatus.connected) {
                // On connect, the keep-alive window starts, a pending finish is sent, and buffered
                // remote audio is flushed.
                mqtt_keeper_times = mqtt_keeper_times_max;
                mqtt_keeper_times_start = System.currentTimeMillis();
                connectHandler.sendEmptyMessage(CHECK_MQTT_KEY);

                if(shouldAboot) {
                    MQTTRecordManager.getInstance().publishStateFinish(mGroupName);
                    shouldAboot = false;
                }

                outputBleData();
            } else if (status == MQTTRecordManager.MQTTStatus.keeping) {
                // A healthy keep-alive restarts the window and re-arms CHECK_MQTT_KEY 3 s out,
                // replacing any pending check.
                if (mqttManager.checkKeepAlive()) {
                    LogManager.writeToFile("Mqtt onLog Process-checkKeepAlive - ok");
                    mqtt_keeper_times = mqtt_keeper_times_max;
                    mqtt_keeper_times_start = System.currentTimeMillis();
                    connectHandler.removeMessages(CHECK_MQTT_KEY);
                    connectHandler.sendEmptyMessageDelayed(CHECK_MQTT_KEY,network_check_time);
                }
            } else {
                // Any other status restarts the MQTT reconnect loop, but only while BLE is
                // connected.
                if (isBLEConnected()) {
                    connectHandler.sendEmptyMessage(CHECK_KEY);
                }
            }
            if(mqttCallback != null) {
                mqttCallback.onStatusChanged(isMQTTConnected(), 0);
            }

        }

        @Override
        public void onNotifyUserNumber(long userNo) {
            if(mqttCallback != null) {
                mqttCallback.onNumberDataReceived(userNo);
            }
        }

        @Override
        public void onNotifyVoiceData(byte[] voiceData) {
            long nowTime = System.currentTimeMillis();
            // A gap of 3–10 s between packets counts as a stall; a second stall within 10 s of the
            // last is reported as an error. Example: stalls end at t=4000 and t=9000. The first
            // compares against mDelayVoiceDataTimeMillis 0, so it is normal; the second is 5000 ms
            // later, so it is an error.
            long voiceDataTimeInterval = (nowTime - mVoiceDataTimeMillis);
            mVoiceDataTimeMillis = nowTime;
            if(voiceDataTimeInterval > 3000 && voiceDataTimeInterval < 10000) {
                long voiceDataDelay = (nowTime - mDelayVoiceDataTimeMillis);
                mDelayVoiceDataTimeMillis = nowTime;
                if(voiceDataDelay < 10000) {
                    connectHandler.sendEmptyMessage(TRANSFER_KEY_ERROR);
                } else {
                    connectHandler.sendEmptyMessage(TRANSFER_KEY_NORMAL);
                }

            }
            inputBufferManager.setBufferMqttData(true);
            inputBufferManager.bufferMqttData(voiceData);
            outputMqttData();
        }

        @Override
        public void onNotifyVoiceStatus(boolean isReceived) {
            // A status change resets the stall timer, so the next stall is reported as normal.
            inputBufferManager.setBufferMqttData(isReceived);
            connectHandler.sendEmptyMessage(TRANSFER_KEY_NORMAL);
            mDelayVoiceDataTimeMillis = 0;
        }

        @Override
        public void onNotifyAskResult(boolean isAction) {
            // A granted ask tells the remote to start audio. If the key is already released and
            // MQTT is up, the finish is sent at once instead of waiting for a release.
            shouldAboot = isAction;
            if(isAction && isBLEConnected()) {
                mBleManager.writeStartAudio();
            }

            if(shouldAboot && (!keydown) && isMQTTConnected()) {
                MQTTRecordManager.getInstance().publishStateFinish(mGroupName);
                shouldAboot = false;
            }
        }
    };

    /**
     * Splits on ';' and then on ':', keeping only the piece after the first colon. Entries without
     * a colon are dropped, and text after a second colon is lost. Example: "a:1;b:2" gives ["1",
     * "2"], in input order.
     */
    private ArrayList<String> decodeResult(String str) {
        ArrayList<String> resultList = new ArrayList<>();
        String[] entries = str.split(";");
        for (int i = 0; i < entries.length; i++) {
            String[] keyValue = entries[i].split(":");
            if (keyValue.length > 1) {
                resultList.add(keyValue[1]);
            }
        }
        return resultList;
    }

    public ServiceCallback serviceCallback;
    /**
     * Implemented by the bound client. Methods are called from the handler, BLE and HTTP
     * callbacks, and each call is skipped while the field is null.
     */
    public interface ServiceCallback {
        void onBLETimeout();
        void onHTTPSuccess();
        void onHTTPError();
        void onHTTPDisconnect();
        void onTransfer(boolean path);
    }

    public void remaindBleCheckMessage(int resId) {
        BLEBroadcast.broadcastMessage(mContext, "ACTION_BLE_NOT_AVAILABLE",getResources().getString(resId));
    }

    /**
     * With network_check_time at 3000, the limit is 60000 / 3000 = 20 ticks.
     */
    public boolean isScanTimeout(int scanTimes) {
        int totalScanTime = 60000 / network_check_time;
        if(scanTimes >= totalScanTime) {
            return true;
        }
        return false;
    }



    MQTTServiceCallback mqttCallback;
    /**
     * Registered through setMqttCallback; it receives group connect attempts, status changes and
     * user counts.
     */
    public interface MQTTServiceCallback {
        void onReadyConnect(String groupName);
        void onStatusChanged(boolean isConnected, int resId);
        void onError();
        void onNumberDataReceived(long number);
    }

    public void setMqttCallback(MQTTServiceCallback callback){
        this.mqttCallback = callback;
    }

    private void remaindMqttCheckMessage(int resId) {
        if(mqttCallback != null) {
            mqttCallback.onStatusChanged(isMQTTConnected(), resId);
        }
    }

    private void clearNetworkTranferCache() {
        // Removing SPEED_KEY ends the sampling loop. The counters are reset so the next key press
        // starts with clean windows.
        connectHandler.removeMessages(SPEED_KEY);
        if(serviceCallback != null) {
            serviceCallback.onTransfer(true);
        }
        uploadNetworkNotQualifiedCount = 0;
        uploadNetworkTotal = 0;
        uploadNetworkByteCount = 0;
    }

    private static final String SHARED_DEVICE_ADDRESS = "SHARED_DEVICE_ADDRESS";
    private static final String SHARED_DEVICE_ID = "SHARED_DEVICE_ID";
    private static final String SHARED_DEVICE = "SHARED_DEVICE";
    private static final String SHARED_GROUP_NAME = "SHARED_GROUP_NAME";
    /**
     * Message codes for connectHandler; each loop is identified by its code.
     */
    private static final int CHECK_KEY = 0;
    private static final int TIME_KEY = 1;
    private static final int CHECK_MQTT_KEY = 4;
    private static final int SPEED_KEY = 5;
    private static final int TRANSFER_KEY_ERROR = 2;
    private static final int TRANSFER_KEY_NORMAL = 6;
    /**
     * Marker values for scanTimes: 0 after a BLE connect, -1 after a foreground timeout.
     */
    private static final int BLE_CONNECT = 0;
    private static final int BLE_DISCONNECT = -1;
    private static final int PROCESSOR_NOTIFICATION_ID = 111;
}

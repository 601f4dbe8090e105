/*
 * Drives the main screen of a voice BLE app, where the user checks the Bluetooth link to a device
 * and joins a named group over MQTT. On first launch it asks for privacy consent and runtime
 * permissions, then starts and binds ProcessorService. After binding, it registers the BLE-status
 * listener, the MQTT callback and a ServiceCallback, which the service calls to report BLE
 * timeouts, HTTP state and group transfers; each one ends up in the loading overlay, the sure
 * button, the online-count panel or the single message line. A group name typed by the user is
 * checked, saved to a newest-first history and handed to the service on a background thread. The
 * member count is saved across recreation, which happens when the language is switched or
 * Reconnect is pressed.
 */
package com.actions.voicebletest.act;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.actions.voicebletest.R;
import com.actions.voicebletest.ble.BLEManagerCallback;
import com.actions.voicebletest.http.APPPresenter;
import com.actions.voicebletest.http.HTTPCallback;
import com.actions.voicebletest.log.LogManager;
import com.actions.voicebletest.processor.ProcessorService;
import com.actions.voicebletest.utils.ButtonUtil;
import com.actions.voicebletest.utils.CommonUtil;
import com.actions.voicebletest.utils.DialogUtil;
import com.actions.voicebletest.utils.LanguageUtil;
import com.actions.voicebletest.utils.MeasuredLayoutUtil;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class Main2Activity extends BaseActivity
        implements View.OnClickListener, MeasuredLayoutUtil.OnKeyboardHideListener {

    /**
     * Held only while a CONNECTED status hides the loading overlay and clears the BLE error.
     */
    private Lock mLock = new ReentrantLock();
    public static final String TAG = Main2Activity.class.getSimpleName();

    // UI
    private Button mSureButton;
    private Button mReconnectButton;
    private Button mExitButton;
    private ImageButton mLangButton;

    private Button mShowListButton;
    private Button mShowInstructionsButton;

    private TextView mOnlineUserTextView;
    private AutoCompleteTextView mGroupIdEditText;
    private TextView mMessageTextView;
    private LinearLayout mOnlineUserPart;
    private Button mConnectButton;
    private FrameLayout loadingView;
    private Button mLawButton;

    // data
    private String mGroupName;

    /**
     * Mirrors the last isEnable from onStatusChanged; onKeyboardHide reads it to decide whether to
     * lock the group field again.
     */
    private boolean ableSendToMqtt;
    /**
     * Stays null until onServiceConnected runs, so every use outside the service callbacks checks
     * it first.
     */
    private ProcessorService mProcessorService;
    /**
     * Set only by startProcessorService; onDestroy uses it to tell whether bindService was ever
     * called.
     */
    private Intent processorIntent;
    private String mDeviceAddress;
    /**
     * Upper limit on group name length checked on both submit paths; "abcdefghij" (10 chars)
     * passes, an 11-char name gets the wrong_name dialog.
     */
    private int MAX_GROUP_NAME_LENGTH = 10;

    private static final int REQUEST_PERMISSION_CODE = 1;

    static final String STATE_NUMBER = "STATE_NUMBER";
    /**
     * Last member count from MQTT, saved under STATE_NUMBER so onResume can show it again after
     * the activity is recreated.
     */
    private int number = 0;

    private ServiceConnection mProcessorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's LocalBinder, and getService hands it this activity.
            mProcessorService = ((ProcessorService.LocalBinder) iBinder).getService(Main2Activity.this);
            mProcessorService.setBLEConnectionStatusListener(onConnectionStatusListener);
            mProcessorService.setMqttCallback(mqttCallback);
            // The service calls back from its own code paths, so each handler moves its UI work
            // onto the main thread with runOnUiThread.
            mProcessorService.serviceCallback = new ProcessorService.ServiceCallback() {
                @Override
                public void onBLETimeout() {

                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On timeout the scan is stopped, the overlay is hidden, the sure
                            // button is made usable again and the BLE error is shown.
                            mProcessorService.stopScan();
                            hideLoading(true);
                            updataSureBtn(false);
                            updateMessage(false, R.string.alert_ble_error);
                        }
                    });

                }

                @Override
                public void onHTTPError() {
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMessage(false, R.string.alert_server_error);
                        }
                    });
                }

                @Override
                public void onHTTPDisconnect() {
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateMessage(false, R.string.alert_network_error);
                        }
                    });
                }

                @Override
                public void onHTTPSuccess() {
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // updateMessage(true, id) clears the line only if it currently shows
                            // that exact string, so success removes a network or server error but
                            // leaves any other text in place.
                            updateMessage(true, R.string.alert_network_error);
                            updateMessage(true, R.string.alert_server_error);
                        }
                    });
                }

                @Override
                public void onTransfer(final boolean isGroupNotExit) {
                    Main2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A true flag clears a shown net error; a false flag asks to show it,
                            // which updateMessage refuses while a BLE or network error is
                            // displayed.
                            if (isGroupNotExit) {
                                updateMessage(true, R.string.alert_net_error);
                            } else {
                                updateMessage(false, R.string.alert_net_error);
                            }
                        }
                    });


                }
            };
            // Brings the screen in line with whatever BLE and MQTT state the service already has,
            // e.g. when the activity was recreated while connected.
            reShowActivity();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    BLEManagerCallback.onConnectionStatusListener onConnectionStatusListener = connectStatus -> {
        // A null status is dropped, and statuses other than CONNECTED and DISCONNECTED fall
        // through the switch with no effect.
        if (connectStatus == null) return;
        switch (connectStatus) {
            case CONNECTED:
                mLock.lock();
                hideLoading(true);
                updateMessage(true, R.string.alert_ble_error);
                mLock.unlock();
                break;
            case DISCONNECTED:
                // updateMessage shows the BLE error here unless it is already shown.
                updateMessage(false, R.string.alert_ble_error);
                break;
        }
    };

    ProcessorService.MQTTServiceCallback mqttCallback = new ProcessorService.MQTTServiceCallback() {
        @Override
        public void onReadyConnect(String groupName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the group the service is about to join, locks the field and sure
                    // button, and shows a count of 0 until real numbers arrive.
                    mGroupIdEditText.setText(groupName);
                    updateSureBtnUI(true);
                    showOnlineNumber(0);
                }
            });
        }

        @Override
        public void onStatusChanged(boolean isEnable, int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isEnable) {
                        // The group name comes from the service, not the text field; an empty or
                        // null name leaves the field as typed.
                        mGroupName = mProcessorService.getConnectedGroupName();
                        if (mGroupName != null && mGroupName.length() > 0) {
                            mGroupIdEditText.setText(mGroupName);
                        }
                        updateSureBtnUI(true);
                    } else {
                        // When MQTT is disabled, the sure button is enabled again so the user can
                        // resubmit, and the count is reset to 0.
                        updataSureBtn(false);
                        showOnlineNumber(0);
                    }
                    ableSendToMqtt = isEnable;
                }
            });
        }

        @Override
        public void onNumberDataReceived(final long number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The long is cast to int; a count above Integer.MAX_VALUE would wrap, e.g.
                    // 2147483648 becomes -2147483648, which shows as "-".
                    Main2Activity.this.number = (int) number;
                    showOnlineNumber((int) number);
                }
            });
        }

        @Override
        public void onError() {

        }
    };

    View.OnClickListener connectBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeviceListView(true);
        }
    };

    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the field reloads the history dropdown and unlocks the field, which also
            // enables the sure button and shows the dropdown.
            updateAutoComplete(mGroupIdEditText);
            updateSureBtnUI(false);
        }
    };

    TextView.OnEditorActionListener editTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the keyboard's Done action is handled; any other action returns false so the
            // system handles it.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // isFastClick returning true means enough time has passed since the last press; a
                // false result shows the too-quick warning and still returns false.
                if (ButtonUtil.isFastClick()) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    String groupId = String.valueOf(mGroupIdEditText.getText());
                    // Same check as the sure button: one or more ASCII letters, digits or
                    // underscores, so "room_1" passes while "room-1" or an empty field fails.
                    Pattern p = Pattern.compile("^[A-Za-z0-9_]+$");
                    if (!p.matcher(groupId).matches() || groupId.length() > MAX_GROUP_NAME_LENGTH) {
                        new DialogUtil().alertAndSure(Main2Activity.this, R.string.wrong_name, null);
                    } else {
                        updateSureBtnUI(true);
                        // The name is saved to history and the group is joined only after it
                        // passes validation.
                        saveHistory(groupId);
                        getBroker(groupId);
                    }
                    handled = true;
                } else {
                    CommonUtil.showWarningMessage(Main2Activity.this, R.string.op_too_quick);
                }
            }
            return handled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        mSureButton = findViewById(R.id.btn_sure);
        mReconnectButton = findViewById(R.id.btn_reconnect);
        mExitButton = findViewById(R.id.btn_exit);
        mLangButton = findViewById(R.id.btn_lang);
        // The language button is selected for any stored language other than English, including
        // when no language is stored.
        mLangButton.setSelected(!LanguageUtil.LANGUAGE_ENGLISH.equals(SharedPreferencesUtil.getSharePerferences("language")));
        mShowListButton = findViewById(R.id.btn_show_list);
        mShowInstructionsButton = findViewById(R.id.btn_show_instructions);

        mSureButton.setOnClickListener(this);
        mReconnectButton.setOnClickListener(this);
        mExitButton.setOnClickListener(this);
        mLangButton.setOnClickListener(this);
        mShowListButton.setOnClickListener(this);
        mShowInstructionsButton.setOnClickListener(this);

        mGroupIdEditText = findViewById(R.id.group_id);
        mGroupIdEditText.setOnClickListener(editTextClickListener);
        mGroupIdEditText.setOnEditorActionListener(editTextActionListener);
        // Dropdown width and offset are in pixels, as setDropDownWidth and
        // setDropDownHorizontalOffset take them.
        mGroupIdEditText.setDropDownWidth(480);
        mGroupIdEditText.setDropDownHorizontalOffset(40);


        mMessageTextView = findViewById(R.id.msg);
        mOnlineUserTextView = findViewById(R.id.group_user_num);
        mOnlineUserPart = findViewById(R.id.group_detail);

        loadingView = findViewById(R.id.layout_loading);
        mConnectButton = findViewById(R.id.btn_conn);
        mConnectButton.setOnClickListener(connectBtnClickListener);

        // The stored device address is read again in onResume, because ConnectActivity may have
        // changed it in between.
        mDeviceAddress = SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS");
        if (savedInstanceState != null) {
            number = savedInstanceState.getInt(STATE_NUMBER);
        }
        // The service is started only after consent and permissions, so nothing that needs the
        // service can work before this chain finishes.
        userPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mDeviceAddress = SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS");
        mGroupName = SharedPreferencesUtil.getSharePerferences("SHARED_GROUP_NAME");
        // A saved group name is shown at once, before the service is bound, with a placeholder
        // count of 0.
        if (mGroupName != null && mGroupName.length() > 0) {
            mGroupIdEditText.setText(mGroupName);
            updateSureBtnUI(true);
            showOnlineNumber(0);
        }
        if (mProcessorService != null) {
            // Another screen may have replaced the service's BLE listener, so it is set back to
            // this activity's listener on return.
            if (mProcessorService.BLEConnectionStatusListener != onConnectionStatusListener) {
                mProcessorService.setBLEConnectionStatusListener(onConnectionStatusListener);
            }
            if (mDeviceAddress != null) {

                // A saved count is shown only when MQTT is still connected; otherwise the 0 set
                // above stays.
                if (mProcessorService.isMQTTConnected()) {
                    updateOnlineUserNumber(number);
                    updateSureBtnUI(true);
                    showOnlineUserPart(true);
                }

                // The BLE check uses the stored address; a missing link enables the sure button
                // and shows the BLE error.
                if (mProcessorService.isBLEConnected(mDeviceAddress)) {
                    hideLoading(true);
                    updateMessage(true, R.string.alert_ble_error);
                } else {
                    updataSureBtn(false);
                    updateMessage(false, R.string.alert_ble_error);
                }
            }
            // Once the service reports its scan as timed out, the loading overlay is hidden so it
            // does not stay up; the scan count is logged either way.
            if (mProcessorService.isScanTimeout(mProcessorService.scanTimes)) {
                hideLoading(true);
                LogManager.writeToFile("BLE Process-isScanTimeout");
            } else {
                LogManager.writeToFile("BLE Process-isScanTimeout" + mProcessorService.scanTimes);
            }
        }
    }

    /**
     * Shows the privacy dialog until "agree" is stored under SHARED_PRIVACY_ALLOW, then moves on
     * to the permission request. The dialog can't be cancelled, so it is answered only by
     * agreeing, by re-reading after a refusal, or by exiting the app.
     */
    public void userPermission() {
        String userState = SharedPreferencesUtil.getSharePerferences("SHARED_PRIVACY_ALLOW");
        if (!userState.equals("agree")) {
            View view = getLayoutInflater().inflate(R.layout.privacy_layout, null);
            // The privacy button lives inside the dialog's custom view, and its clicks go to
            // onClick, which opens PrivacyActivity.
            mLawButton = view.findViewById(R.id.btn_privacy);
            mLawButton.setOnClickListener(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_law_title)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_law_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferencesUtil.saveSharePerferences("SHARED_PRIVACY_ALLOW", "agree");
                            askRequiredPermissions();
                        }
                    })
                    .setNegativeButton(R.string.app_law_refuse, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(Main2Activity.this)
                                    .setTitle(R.string.app_law_state)
                                    .setMessage(R.string.app_law_alert)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.app_law_check, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Choosing to check again calls this method once more,
                                            // which rebuilds the first dialog because consent is
                                            // still not stored.
                                            userPermission();
                                        }
                                    })
                                    .setNegativeButton(R.string.app_exit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Refusing twice ends the whole process, not just this
                                            // activity.
                                            System.exit(0);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    })
                    .create()
                    .show();

        } else {
            askRequiredPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
            // Saved before super so the count survives recreate() from the language and reconnect
            // buttons.
            outState.putInt(STATE_NUMBER, number);
        // Call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LogManager.writeToFile(TAG + " onDestory");
        if (mProcessorService != null) {
            // Scan, MQTT and BLE are all shut down through the service before it is unbound, so
            // the connections do not outlive this screen.
            mProcessorService.stopScan();
            mProcessorService.disconnectMQTT();
            mProcessorService.disconnectBLE();
        }
        // processorIntent is set only where the service is bound.
        if (mProcessorServiceConnection != null && processorIntent != null) {
            unbindService(mProcessorServiceConnection);
            // Cleared so the connection is not unbound a second time.
            mProcessorServiceConnection = null;
        }
        mLock = null;
        if (mqttCallback != null) mqttCallback = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 请求权限
     */
    private void askRequiredPermissions() {
        // Lists four permissions and requests only the ones not yet granted; if all are granted,
        // the service starts at once.
        final int permissionSize = 4;
        String[] permissions = new String[permissionSize];
        permissions[0] = Manifest.permission.BLUETOOTH;
        permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
        permissions[2] = Manifest.permission.INTERNET;
        permissions[3] = Manifest.permission.ACCESS_NETWORK_STATE;

        final List<String> noPermissionArray = new ArrayList<String>();

        for (int i = 0; i < permissionSize; i++) {
            if (!CommonUtil.checkPermission(permissions[i])) {
                noPermissionArray.add(permissions[i]);
            }
        }
        if (noPermissionArray.size() > 0) {
            // If the system says a rationale should be shown for fine location, an explanation
            // dialog comes first and its confirm button sends the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
            )) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.app_permission_ble)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(
                                        Main2Activity.this,
                                        noPermissionArray.toArray(
                                                new String[noPermissionArray.size()]
                                        ),
                                        REQUEST_PERMISSION_CODE
                                );
                            }
                        }).create().show();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        noPermissionArray.toArray(new String[noPermissionArray.size()]),
                        REQUEST_PERMISSION_CODE
                );
            }
        } else {
            startProcessorService();
        }
    }

    /**
     * joinGroup runs on a new thread to keep it off the UI thread; if the service is not bound or
     * BLE is down, the request is dropped with no message.
     */
    private void getBroker(final String group_name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mProcessorService != null && mProcessorService.isBLEConnected()) {
                    mProcessorService.joinGroup(group_name);
                }
            }
        }).start();
    }

    private void startProcessorService() {
        // startService keeps the service running apart from this binding, and BIND_AUTO_CREATE
        // creates it if it is not yet running.
        processorIntent = new Intent(this, ProcessorService.class);
        startService(processorIntent);
        //绑定方法
        bindService(processorIntent, mProcessorServiceConnection, BIND_AUTO_CREATE);
    }

    private void getUserNumber(String groupName) {
        // The HTTP result is expected to be the count as a String, e.g. "3"; a non-numeric value
        // or another type throws, which is swallowed, and a failure leaves the panel as it is.
        APPPresenter.getMemberNumber(groupName, new HTTPCallback() {
            @Override
            public void success(Object data, String msg) {
                try {
                    showOnlineUserPart(true);
                    updateOnlineUserNumber(Integer.parseInt((String) data));
                } catch (Exception e) {
                }
            }

            @Override
            public void failure(String code, String msg) {

            }
        });
    }

    /**
     * Writing the same language again is skipped; otherwise the language is applied to both the
     * activity and the application context, stored, and the activity is recreated.
     */
    private void changeLanguage(String lang) {
        String currentLocale = SharedPreferencesUtil.getSharePerferences("language");
        if (lang.equals(currentLocale)) {
            return;
        }
        // 改变应用内语言
        LanguageUtil.changeAppLanguage(this, lang);
        LanguageUtil.changeAppLanguage(getApplicationContext(), lang);
        SharedPreferencesUtil.saveSharePerferences("language", lang);
        // activity重建 生效
        recreate();
    }

    /**
     * History is one string of comma-terminated names, newest first; a repeated name moves to the
     * front. Example: "b,a," plus "a" gives "a,b,". Names are matched whole, so "a" leaves
     * "ba," alone.
     */
    private void saveHistory(String groupName) {
        String tmp = SharedPreferencesUtil.getSharePerferences("SHARED_LAST_TEN_NAME");
        if (!("," + tmp).contains("," + groupName + ",")) {
            StringBuilder builder = new StringBuilder(tmp);
            builder.insert(0, groupName + ",");
            SharedPreferencesUtil.saveSharePerferences("SHARED_LAST_TEN_NAME", builder.toString());
        } else {
            // Worked case for a repeated name: ",b,a," with ",a," replaced by "," gives ",b,", and
            // substring(1) drops the added leading comma to leave "b,". For an empty history, ""
            // plus "a" takes the first branch and gives "a,".
            StringBuilder builder = new StringBuilder(("," + tmp).replace("," + groupName + ",", ",").substring(1));
            builder.insert(0, groupName + ",");
            SharedPreferencesUtil.saveSharePerferences("SHARED_LAST_TEN_NAME", builder.toString());
        }
    }

    /**
     * Loads the saved history into the dropdown. At most the first ten names are kept, which are
     * the newest because saveHistory puts new names in front.
     */
    public void updateAutoComplete(AutoCompleteTextView autoCompleteTextView) {
        String lastTenName = SharedPreferencesUtil.getSharePerferences("SHARED_LAST_TEN_NAME");
        // split drops the trailing empty entry left by the final comma, so "a,b," yields
        // ["a","b"]; an empty history yields a single empty string.
        String[] names = lastTenName.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.group_name_item_layout, names);
        if (names.length > 10) {
            String[] subArray = new String[10];
            System.arraycopy(names, 0, subArray, 0, 10);
            adapter = new ArrayAdapter<>(this, R.layout.group_name_item_layout, subArray);
        }

        autoCompleteTextView.setAdapter(adapter);
    }

    /**
     * Splits a "key:value;key:value" string and keeps the part after the first colon of each
     * entry, e.g. "x:1;y:2;z" gives ["1","2"]. With "a:b:c", only "b" is kept.
     */
    private ArrayList<String> decodeResult(String result) {
        ArrayList<String> resultList = new ArrayList<>();
        String[] split = result.split(";");
        for (int i = 0; i < split.length; i++) {
            String[] items = split[i].split(":");
            if (items.length > 1) {
                resultList.add(items[1]);
            }
        }
        return resultList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Asks CommonUtil about the permissions that were just requested; the service
                // starts only on a positive result, and otherwise a warning is shown.
                if (CommonUtil.checkPermission(permissions))
                    startProcessorService();
                else
                    CommonUtil.showWarningMessage(this, R.string.location_permission_refused);
                break;
            default:
                CommonUtil.showWarningMessage(this, R.string.location_permission_refused);
        }
    }

    @Override
    public void onClick(View view) {
        // Any click closes the history dropdown first, even when the click is then rejected as too
        // quick.
        mGroupIdEditText.dismissDropDown();
        if (!ButtonUtil.isFastClick()) {
            CommonUtil.showWarningMessage(this, R.string.op_too_quick);
            return;
        }
        switch (view.getId()) {
            case R.id.btn_reconnect:
                // Reconnect rebuilds the activity only while BLE is disconnected, or the service
                // is not bound yet.
                if (mProcessorService == null || !mProcessorService.isBLEConnected()) {
                    // recreate() rebuilds the activity, and the bound service's state is shown
                    // again through onResume and onServiceConnected.
                    recreate();
                } else {
                    CommonUtil.showWarningMessage(this, R.string.list_connected);
                }
                break;
            case R.id.btn_exit:
                // The service, if bound, is told to quit before the process is ended.
                if (mProcessorService != null) {
                    mProcessorService.quit();
                }
                finish();
                System.exit(0);
                break;
            case R.id.btn_lang:
                // The selected state means non-English, so a press switches to "en", and an
                // unselected button switches to "zh". The state is flipped afterwards, and
                // recreate() reads it again from preferences.
                if (mLangButton.isSelected()) {
                    changeLanguage("en");
                } else {
                    changeLanguage("zh");
                }
                mLangButton.setSelected(!mLangButton.isSelected());
                break;
            case R.id.btn_show_list:
                showDeviceListView(true);
                break;
            case R.id.btn_show_instructions:
                showInstructionsView();
                break;

            case R.id.btn_sure:
                String groupId = String.valueOf(mGroupIdEditText.getText());
                //正则表达式：为组号仅支持英文大小写，数字和_
                Pattern p = Pattern.compile("^[A-Za-z0-9_]+$");
                // Same validation and steps as the keyboard Done action; a bad name opens the
                // wrong_name dialog and sends nothing.
                if (!p.matcher(groupId).matches() || groupId.length() > MAX_GROUP_NAME_LENGTH) {
                    new DialogUtil().alertAndSure(this, R.string.wrong_name, null);
                } else {
                    updateSureBtnUI(true);
                    saveHistory(groupId);
                    getBroker(groupId);
                }

                break;

            case R.id.btn_privacy:
                showPrivacyView();
                break;
        }
    }

    @Override
    public void onKeyboardHide(boolean isHidden) {
        // After the keyboard closes, the field is locked again only while MQTT reports it can
        // send.
        if (isHidden && ableSendToMqtt) {
            updateSureBtnUI(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:  //如果是主界面，则监听返回按钮，实现回到桌面功能，而不是退出程序。
                //后台运行程序：效果等同于点击home键
                moveTaskToBack(true);
                return true;

        }
        // Keys other than Back return false without reaching the superclass handler.
        return false;
    }

    public View getContentView() {
        // Wraps the layout in MeasuredLayoutUtil so this activity is told when the soft keyboard
        // hides.
        MeasuredLayoutUtil measuredLayoutUtil = new MeasuredLayoutUtil(this, null, R.layout.activity_main_2);
        measuredLayoutUtil.setOnKeyboardHideListener(this);
        return measuredLayoutUtil;
    }


    /**
     * Called once after binding. It hides the overlay if BLE is linked to the stored address, and
     * if MQTT is connected with a non-empty group, it shows the group, locks the field and asks
     * the server for the member count.
     */
    private void reShowActivity() {
        if (mProcessorService != null) {
            String address = SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS");
            if (mProcessorService.isBLEConnected(address)) {
                hideLoading(true);
            }
            if (mProcessorService.isMQTTConnected()) {
                mGroupName = mProcessorService.getConnectedGroupName();
                if (mGroupName != null && mGroupName.length() > 0) {
                    mGroupIdEditText.setText(mGroupName);
                    updateSureBtnUI(true);
                    getUserNumber(mGroupName);
                }
            }

        }
    }

    /**
     * Opens ConnectActivity for device selection; the animate argument does not change anything.
     */
    private void showDeviceListView(boolean animate) {
        Intent intent = new Intent(Main2Activity.this, ConnectActivity.class);
        Main2Activity.this.startActivity(intent);
    }

    private void showInstructionsView() {
        Intent intent = new Intent(Main2Activity.this, InstructionsActivity.class);
        Main2Activity.this.startActivity(intent);
    }

    private void showPrivacyView() {
        Intent intent = new Intent(Main2Activity.this, PrivacyActivity.class);
        Main2Activity.this.startActivity(intent);
    }

    private void hideLoading(boolean hide) {
        if (hide) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void showOnlineNumber(int number) {
        showOnlineUserPart(true);
        updateOnlineUserNumber(number);
    }

    private void showOnlineUserPart(boolean show) {
        if (show) {
            mOnlineUserPart.setVisibility(View.VISIBLE);
        } else {
            mOnlineUserPart.setVisibility(View.GONE);
        }
    }

    /**
     * Negative counts show "-", and zero or more show the number.
     */
    private void updateOnlineUserNumber(int number) {
        if (number >= 0) {
            mOnlineUserTextView.setText("" + number);
        } else {
            mOnlineUserTextView.setText("-");
        }
    }

    /**
     * A true value means a group is active: the sure button is disabled and drawn at half opacity.
     * A false value restores full opacity and enables it.
     */
    private void updataSureBtn(boolean isConnected) {
        if (isConnected) {
            mSureButton.setAlpha(0.5f);
            mSureButton.setEnabled(false);
        } else {
            mSureButton.setAlpha(1f);
            mSureButton.setEnabled(true);
        }
    }

    /**
     * True locks input by disabling the sure button, hiding the cursor, closing the dropdown and
     * hiding the keyboard. False reverses this and opens the history dropdown.
     */
    private void updateSureBtnUI(boolean isEnable) {
        updataSureBtn(isEnable);
        if (isEnable) {
            mGroupIdEditText.setCursorVisible(false);
            mGroupIdEditText.dismissDropDown();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns early if the input method service is missing, after the button and cursor
            // have already been updated.
            if (imm == null) return;
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
            mGroupIdEditText.setCursorVisible(true);
            mGroupIdEditText.showDropDown();
        }
    }

    /**
     * One line holds a single message. With isEnable true, the line is cleared only if it shows
     * string id. With false, id is shown unless a BLE error is already there, or unless a network
     * error is there and id is the net error. For example, a server error arriving while the BLE
     * error shows is dropped.
     */
    private void updateMessage(boolean isEnable, int id) {
        if (isEnable) {
            if (mMessageTextView.getText().equals(getString(id))) {
                mMessageTextView.setText("");
            }
        } else {
            // a shown BLE error is not overwritten by other errors
            if (mMessageTextView.getText().equals(getString(R.string.alert_ble_error))) {
                return;
            }

            if (mMessageTextView.getText().equals(getString(R.string.alert_network_error)) && id == R.string.alert_net_error) {
                return;
            }

            mMessageTextView.setText(id);
        }
    }


    public static void main(String[] args) {

    }

}

/*
 * Runs a push-to-talk voice screen for one BLE device and one MQTT group. Voice from BLE listener
 * callbacks and from the MQTT callback goes into InputBufferManager, and OutputBufferManager is
 * then told to play it out. mqttInterrupt holds MQTT output back while a BLE voice command is
 * active. A long press records a local file and releasing it adds a sent entry; a double tap
 * resends the last BLE audio array. The list shows received and sent clips, and tapping one plays
 * its file.
 */
package com.actions.voicebletest.act;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.actions.voicebletest.AppApplication;
import com.actions.voicebletest.R;
import com.actions.voicebletest.audio.AudioPlayer;
import com.actions.voicebletest.audio.AudioRecorder;
import com.actions.voicebletest.ble.BLEBroadcast;
import com.actions.voicebletest.ble.BLEManager;
import com.actions.voicebletest.ble.BLEManagerCallback;
import com.actions.voicebletest.data.AudioFileManager;
import com.actions.voicebletest.data.BufferManager;
import com.actions.voicebletest.data.InputBufferManager;
import com.actions.voicebletest.data.OutputBufferManager;
import com.actions.voicebletest.model.AudioItem;
import com.actions.voicebletest.mqtt.MQTTModel;
import com.actions.voicebletest.mqtt.MQTTRecordManager;
import com.actions.voicebletest.utils.CommonUtil;
import com.actions.voicebletest.utils.FileStorageUtils;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioActivity extends BaseActivity {

    private static final String TAG = AudioActivity.class.getSimpleName();
    private String mDeviceAddress;
    private Intent mIntent;

    private String group_name;
    private AlertDialog dialog;
    // 采样频率：电话采样率一般为8000HZ
    private int mSampleRateInHz = CommonUtil.AUDIO_CONFIG_SAMPLERATE;
    // 设置采样声道，采用MONO单声道，CPU负担较小
    private int mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    // 音频采集格式
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Pause passed to BLEManager.writeAudio and to OutputBufferManager; set from the first field
     * of the parameter dialog.
     */
    private long sendDelay = 0;
    /**
     * Set from the second dialog field; inside this class it is only shown back in that field.
     */
    private int sendNanos = 0;
    /**
     * Nothing in this class sets it to true, so every BLE voice packet triggers
     * startOutputBLEData.
     */
    private boolean bleInterrupt=false;
    /**
     * True between the BLE start and end voice commands; while set, MQTT voice is buffered but not
     * output.
     */
    private boolean mqttInterrupt=false;

    private static BufferManager bufferManager = BufferManager.init();
    private ArrayList<byte[]> audioDataList;

    private List<AudioItem> audioItems;
    private AudioItemAdapter adapter;

    private RecyclerView recyclerView;
    Lock mLock = new ReentrantLock();
    /**
     * Gates the double-tap resend; set to true in debugConfig.
     */
    private static boolean ableSendBleData;

    private static boolean ableSendMqttData;
    private static boolean ableSendMtuMqttData;
    private OutputBufferManager outputBufferManager;

    private InputBufferManager inputBufferManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate sets its own layout first; the setContentView below replaces it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        audioItems = new ArrayList<>();
        adapter = new AudioItemAdapter(audioItems);
        recyclerView = (RecyclerView) findViewById(R.id.audio_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        Button start = (Button) findViewById(R.id.audio_start_r);
        start.setOnClickListener(buttonClickListener);
        start.setOnLongClickListener(new ButtonLongClickListener());
        // The same listener object serves long click and touch so ACTION_UP can end a recording
        // that onLongClick started.
        start.setOnTouchListener(new ButtonLongClickListener());
        Button param = (Button) findViewById(R.id.audio_set);
        param.setOnClickListener(buttonClickListener);
        // Runs after the views exist because it registers callbacks that update the list and
        // adapter.
        debugConfig();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared singletons and unregisters the receiver before super, so no callback
        // reaches this activity after it is destroyed.
        AudioRecorder.getInstance().release();
        AudioPlayer.getInstance().release();
        BLEManager.getInstance(this).release();
        BLEBroadcast.unregisterBroadcast(this, receiver);
        MQTTRecordManager.getInstance().release();
        super.onDestroy();
    }

    ///////////////////////  初始参数设定  start  //////////////
    private void debugConfig() {
        // Reads the device name for the title, the group name and an encoded MQTT settings string
        // from the launching intent.
        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("Extra_DEVICE_NAME");
        setTitle(mDeviceAddress);
        group_name=intent.getStringExtra("GROUP_NAME");
        String mqtt=intent.getStringExtra("MQTT");
        // group_name must be assigned first, because connectToMqtt reads the field, not its
        // parameter.
        connectToMqtt(mqtt,group_name);
        BLEBroadcast.registerBroadcast(this, receiver);
        BLEManager.bind(this, onBleDataListener);

        ableSendBleData = true;
        ableSendMqttData = true;
        ableSendMtuMqttData=false;

        // The buffer managers are created here; the BLE and MQTT callbacks dereference them
        // without null checks.
        outputBufferManager=OutputBufferManager.init(this);
        inputBufferManager=InputBufferManager.init();

    }

    private void connectMQTT(final MQTTModel data) {
        // Copying the certificate from assets and creating the MQTT client happen off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String realNumber = SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ID");
                // getExternalFilesDir returns null when external storage is unavailable; the
                // internal files dir serves then.
                File filesDir = AppApplication.getContext().getExternalFilesDir(null);
                // Certificates are copied into a "file" subfolder; the same path plus "ca.crt" is
                // then passed to create.
                String certFile=(filesDir != null ? filesDir : getFilesDir()).getAbsolutePath() + "/file/";
                FileStorageUtils.copyFilesFromAssets(AudioActivity.this,"ca.crt",certFile);
                MQTTRecordManager.getInstance().create(data,realNumber,certFile+"ca.crt",true);
                // The callback is attached only after create returns on this worker thread.
                MQTTRecordManager.getInstance().setOnMQTTCallback(mqttCallback);
            }
        }).start();
    }
    /**
     * Needs at least four decoded values: the second must parse as an int or parseInt throws.
     * Example: "a:x;b:100;c:u;d:p" gives [x, 100, u, p]. Fewer than four values means no MQTT
     * connection is started.
     */
    private void connectToMqtt(String mqtt,String group_name) {
        ArrayList<String> result = decodeResult(mqtt);
        if (result.size() > 3) {
            MQTTModel model = new MQTTModel(result.get(0), Integer.parseInt(result.get(1)), result.get(2), result.get(3),this.group_name);
            connectMQTT(model);
        }
    }

    private ArrayList<String> decodeResult(String result) {
        ArrayList<String> list = new ArrayList<>();
        String[] split = result.split(";");
        for (int i = 0; i < split.length; i++) {
            String[] keyValue = split[i].split(":");
            if (keyValue.length > 1) {
                list.add(keyValue[1]);
            }
        }
        return list;
    }
    ///////////////////////  初始参数设定  end  //////////////

    ///////////////////////  回调  start  //////////////
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Intents without an action are ignored; any other action falls through the switch
            // unchanged.
            if (action == null) return;
            switch (action) {
                case "ACTION_BLE_CONNECTED":
                    // A connected broadcast stops the reconnect loop, and a disconnected one
                    // restarts it.
                    BLEManager.getInstance(AudioActivity.this).stopReconnect();
                    break;
                case "ACTION_BLE_DISCONNECTED":
                    BLEManager.getInstance(AudioActivity.this).openReconnect();
                    break;
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.audio_set:
                    // The dialog is built once and reused. Its EditTexts keep the values typed
                    // last, not the current sendDelay and sendNanos.
                    if (dialog == null) {
                        LinearLayout linearLayout = new LinearLayout(AudioActivity.this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL );
                        final EditText editText = new EditText(AudioActivity.this);
                        editText.setText(sendDelay+"");
                        final EditText nano = new EditText(AudioActivity.this);
                        nano.setText(sendNanos+"");
                        linearLayout.addView(editText);
                        linearLayout.addView(nano);
                        dialog = new AlertDialog.Builder(AudioActivity.this)
                                .setTitle("请输入延时时间（us）和发送间隔时间(ms)")
                                .setIcon(android.R.drawable.sym_def_app_icon)
                                .setView(linearLayout)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty or non-numeric input in either field keeps both
                                        // old values.
                                        try {
                                            // Both fields are parsed before either field is
                                            // assigned, so sendDelay and sendNanos stay consistent
                                            // with each other.
                                            long delay = Long.parseLong(editText.getText().toString());
                                            sendNanos = Integer.parseInt(nano.getText().toString());
                                            sendDelay = delay;
                                            outputBufferManager.setBleParamDelay(sendDelay);
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;
                    } else {
                        dialog.show();
                    }
                    break;
                case R.id.audio_start_r:
                    // Every tap posts its own 300 ms runnable. The first to run reads the total
                    // count and then clears the rest. Example: taps at 0 and 100 ms make clickNum
                    // 2, so the runnable at 300 ms resends and removes the one due at 400 ms. One
                    // tap or three taps send nothing.
                    clickNum++;
                    // a second click within 300 ms sends the received audio back over BLE
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (clickNum == 1) {
                            } else if (clickNum == 2) {
                                // Requires a non-empty array from OnReceiveVoiceDataArray and
                                // ableSendBleData.
                                if (audioDataList != null && audioDataList.size() > 0 && ableSendBleData) {
                                    BLEManager.getInstance(AudioActivity.this).writeAudio(audioDataList,sendDelay);
                                }
                            }
                            // removeCallbacksAndMessages(null) clears everything pending on this
                            // handler, not only the other tap runnables.
                            handler.removeCallbacksAndMessages(null);
                            clickNum = 0;
                        }
                    }, 300);
            }
        }
    };
    /**
     * Set by onLongClick and cleared on ACTION_UP, so a plain touch without a long press never
     * stops the recorder.
     */
    private boolean longClick = false;
    private int clickNum = 0;
    private Handler handler = new Handler();

    class ButtonLongClickListener implements View.OnLongClickListener, View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the button still runs its own click and long-click detection after
            // this listener sees the event.
            switch (v.getId()) {
                case R.id.audio_start_r:
                    if (longClick) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                AudioRecorder.getInstance().stopRecord();
                                // Duration comes from the recorded byte count, not from the press
                                // length.
                                long pcmDuration = calculatePcmDuration(AudioRecorder.getInstance().getBytesSize());
                                // Adds the entry using the name that createAudioTempName stored
                                // when the recording started.
                                dataUpdated(true, pcmDuration);
                                longClick = false;
                        }
                    }
                    break;
            }
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            longClick = true;
            startRecording();
            // Returning true consumes the long click, so the click listener does not also count
            // this press as a tap.
            return true;
        }
    }

    BLEManagerCallback.onBleDataListener onBleDataListener = new BLEManagerCallback.onBleDataListener() {
        @Override
        public void OnReceiveOpAction(String key) {
            // The start command turns BLE buffering on and holds back MQTT output; the end command
            // turns buffering off and flushes BLE output for the group. It then lifts the hold and
            // starts MQTT output that queued meanwhile.
            if(key.equals("REMOTE_KEY_VOICE_COMMAND3")) {//通道1 start
                inputBufferManager.setBufferBleData(true);
                mqttInterrupt=true;

            }else if(key.equals("REMOTE_KEY_VOICE_COMMAND_END")) {//通道 stop
                inputBufferManager.setBufferBleData(false);
                outputBufferManager.startOutputBLEData(group_name,0);
                mqttInterrupt=false;
                outputBufferManager.startOutputMQTTData(0);

            }
        }

        @Override
        public void OnReceiveVoiceDataArray(ArrayList<byte[]> dataArray) {//通道3
            // Replaces the array that a double tap resends.
            audioDataList = dataArray;
        }

        @Override
        public void OnReceiveVoiceData(byte[] data) {
            // Each packet is buffered, then output is started for the group when bleInterrupt is
            // false.
            inputBufferManager.bufferBleData(data);//通道2
            if (!bleInterrupt){
                outputBufferManager.startOutputBLEData(group_name,0);
            }
        }


        @Override
        public void OnReceiveWavFile(final String fileName, final String filepath, final long seconds) {
            // The callback may come off the main thread; the list and adapter are changed only on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arrivalNewFile(fileName, filepath, seconds);
                }
            });
        }

        @Override
        public void OnReceiveShortData(short[] short_data) {
        }
    };

    MQTTRecordManager.OnMQTTCallback mqttCallback = new MQTTRecordManager.OnMQTTCallback() {
        @Override
        public void onNotifyStatus(MQTTRecordManager.MQTTStatus status, MQTTRecordManager.MQTTMsg mqttMsg) {
            switch (status) {
                case connected:
                    break;
                case disconnected:
                    break;
                case connecting:
                    break;
            }
        }

        @Override
        public void onNotifyAskResult(boolean success) {
        }

        @Override
        public void onNotifyUserNumber(final long userNumber) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onNotifyVoiceData(final byte[] data) {
            // Turns MQTT buffering on before storing the packet, so data is kept even when no
            // start status arrived.
            inputBufferManager.setBufferMqttData(true);
            inputBufferManager.bufferMqttData(data);
            // Output starts on a new thread for each packet unless a BLE voice command is in
            // progress.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!mqttInterrupt)
                    {
                        outputBufferManager.startOutputMQTTData(0);
                    }

                }
            }).start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arrivalMqttMessage(data);
                }
            });
        }

        @Override
        public void onNotifyVoiceStatus(boolean isStart) {
            // A start status turns MQTT buffering on and a stop status turns it off.
            inputBufferManager.setBufferMqttData(isStart);
        }
    };
    /**
     * Initialized at construction so getTimeStr and getAudioAbsolutePath have a numeric name
     * before the first recording.
     */
    String currentFileName = String.valueOf(System.currentTimeMillis() / 1000L);
    ///////////////////////  回调 end  //////////////

    ///////////////////////  接收函数   start /////////////
    private void arrivalNewFile(String fileName, String filepath, long seconds) {
        AudioItem item = new AudioItem();
        item.setFilename(fileName);
        // Received entries take the arrival time, not the time they were recorded.
        item.setTimeStr(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date()));
        item.setFilepath(filepath);
        // Sender false keeps the clip aligned left in onBindViewHolder.
        item.setSender(false);
        item.setSeconds(seconds);
        audioItems.add(item);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    private void arrivalMqttMessage(byte[] data) {
        // Filename, WAV path and length all come from the decoded message payload.
        AudioFileManager.AudioFile file = AudioFileManager.decodeMessage(data);
        AudioItem item = new AudioItem();
        item.setFilename(file.filename);
        item.setTimeStr(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date()));
        item.setFilepath(file.wavFilePath);
        item.setSender(false);
        item.setSeconds(file.seconds);
        audioItems.add(item);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }
    ///////////////////////  接收函数   end /////////////

    ///////////////////////  发送函数   start /////////////
    // 开始录音
    private void startRecording() {
        // Recording starts only when both audio and storage permissions are granted; otherwise a
        // warning is shown.
        if (CommonUtil.checkPermission(new String[]{"android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            AudioRecorder.getInstance().init(mSampleRateInHz, mChannelConfig, mAudioFormat);
            // createAudioTempName is called here, so this recording and the entry added on release
            // share one name.
            AudioRecorder.getInstance().setFile(getAudioPath(), createAudioTempName());
            AudioRecorder.getInstance().startRecord();
        } else {
            CommonUtil.showWarningMessage(this, "此功能无法使用，请到设置中将文件权限和录音权限打开！");
        }
    }

    // 计算PCM时长
    private long calculatePcmDuration(long packageBytesSize) {
        // Assumes the 16-bit mono format set above, which is 2 bytes per sample, and truncates to
        // whole seconds. Example: at 16000 Hz, 64000 bytes give 2 and 63999 bytes give 1.
        return (long) (packageBytesSize / 1.0d / mSampleRateInHz / 2);
    }

    private String createAudioTempName() {
        // Seconds since the epoch; two recordings started within the same second get the same
        // name.
        currentFileName = String.valueOf(System.currentTimeMillis() / 1000L);
        return currentFileName;
    }

    /**
     * 获取录音
     */
    private String getAudioTempName() {
        return currentFileName;
    }

    private String getAudioPath() {
        return AppApplication.getContext().getExternalFilesDir(null).getAbsolutePath() + "/audio/";
    }

    /**
     * 获取语音对话的时间
     */
    private String getTimeStr() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // Turns the numeric name back into milliseconds, so the time shown is when recording
        // started.
        return simpleDateFormat.format(new Date(Long.parseLong(getAudioTempName()) * 1000L));
    }

    private String getAudioAbsolutePath() {
        return getAudioPath() + getAudioTempName() + ".wav";
    }

    /**
     * Must run before the next createAudioTempName, because the name, time and path are read from
     * currentFileName.
     */
    private void dataUpdated(boolean send, long seconds) {
        AudioItem item = new AudioItem();
        item.setFilename(getAudioTempName());
        item.setTimeStr(getTimeStr());
        item.setFilepath(getAudioAbsolutePath());
        item.setSender(send);
        item.setSeconds(seconds);
        audioItems.add(item);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }
    ///////////////////////  发送函数   end /////////////

    class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

        /**
         * This is the same list instance as audioItems, so additions in the activity show after
         * notifyDataSetChanged.
         */
        List<AudioItem> dataSource;

        class ViewHolder extends RecyclerView.ViewHolder {
            Button audioItem;
            TextView audioTime;

            public ViewHolder(View itemview) {
                super(itemview);
                audioItem = (Button) itemview.findViewById(R.id.audio_content);
                audioTime = (TextView) itemview.findViewById(R.id.audio_time);
            }
        }

        public AudioItemAdapter(List<AudioItem> itemList) {
            dataSource = itemList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item_layout, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            holder.audioItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the listener set once per holder
                    // stays correct after rebinding.
                    int position = holder.getAdapterPosition();
                    AudioItem audioItem = dataSource.get(position);
                    AudioPlayer.getInstance().play(audioItem.getFilepath());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
            AudioItem item = dataSource.get(i);
            holder.audioItem.setText(String.valueOf(item.getSeconds()) + "s");
            holder.audioTime.setText(item.getTimeStr());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.audioItem.getLayoutParams();
            // Holders are recycled, so the rule is removed for received items as well as added for
            // sent ones; otherwise a reused holder keeps the old alignment.
            if (item.isSender()) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            holder.audioItem.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return dataSource.size();
        }
    }

}

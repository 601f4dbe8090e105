/*
 * Runs one shared MQTT session for group voice messaging. create configures the client with a will
 * message and connects. On connect, the callback subscribes to the group and device topics and
 * announces the device, and the publish methods then send voice data, voice start and stop marks,
 * and talk requests. Every outgoing payload gets a 15-byte little-endian header from
 * setMessageContent, and onMessage parses the same header to route incoming packets to the
 * registered OnMQTTCallback. The device id, group name and sequence counter are static and shared
 * by all calls, so create must run before any subscribe or publish. Ping log lines set two flags
 * that checkKeepAlive reads and clears.
 */
package com.actions.voicebletest.mqtt;

import com.actions.voicebletest.log.LogManager;
import com.actions.voicebletest.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Random;

import moe.key.yao.mqtt.library.MqttClient;

public class MQTTRecordManager {
    private static final String TAG = "MQTTRecordManager";
    //mqtt
    private static MQTTRecordManager mInstance = null;
    //发布topic
    private static String TOPIC_PUBLISH_STATE = "itp/d/state/";
    private static String TOPIC_PUBLISH_VOICE = "itp/d/voice/";
    //订阅topic itp/s/state/设备码; itp/d/voice/组名称
    private static String TOPIC_SUBSCRIBE_VOICE = "itp/d/voice/";
    private static String TOPIC_SUBSCRIBE_STATE = "itp/s/state/";
    private static String TOPIC_CONNECT = "itp/d/state";
    //服务器所在的组名称
    private static String group_name;
    //MQTT 最少一次
    private static int qos_at_least_once = 1;
    //MQTT 最多一次
    private static int qos_at_most_once = 0;
    private static int qos_exactly_once = 2;
    //消息序号
    private static long serialNumber;
    /**
     * The header size is the sum of the four field widths below, 8 + 2 + 1 + 4 = 15 bytes, and the
     * content starts at this offset.
     */
    private static int head_len = 8 + 2 + 1 + 4;
    private static int time_len = 8;
    private static int index_len = 2;
    private static int type_len = 1;
    private static int content_len = 4;
    //长按讲连接[1]
    private static int message_type_connect = 1;
    //连接断开信息[2]
    private static int message_type_disconnect = 2;
    //语音包[3]
    private static int message_type_voice = 3;
    //设备个人号包[4]
    private static int message_type_number = 4;
    //开始发送语音包[5]
    private static int message_type_start_voice = 5;
    //结束发送语音包[6]
    private static int message_type_stop_voice = 6;
    //请求跟某个用户对讲[7]
    private static int message_type_ask = 7;
    //同意跟某个用户对讲[8]
    private static int message_type_ask_ok = 8;
    //拒绝跟某个用户对讲[9]
    private static int message_type_ask_not_ok = 9;
    //断开跟某个用户对讲[10]
    private static int message_type_finish = 10;
    //设备码
    private static String device_id;
    private static boolean init = false;
    /**
     * Set to connecting by create, and to connected or disconnected by the client callbacks;
     * isConnected and release read it.
     */
    public MQTTStatus connectStatus ;
    private OnMQTTCallback onMQTTCallback;

    //单例设计
    public static MQTTRecordManager getInstance() {
        // Builds the instance once under the class lock. Because release sets mInstance to null, a
        // later call creates a fresh instance and resets the sequence counter to 0 and the status
        // to disconnected.
        if (mInstance == null) {
            synchronized (MQTTRecordManager.class) {
                if (mInstance == null) {
                    mInstance = new MQTTRecordManager();
                    serialNumber = 0;
                    mInstance.connectStatus = MQTTStatus.disconnected;
                }
            }
        }
        return mInstance;
    }

    /**
     * Disconnects only when the status says connected, then calls distory on the shared client and
     * drops the singleton. Any exception is caught and ignored, so release can be called in any
     * state.
     */
    public void release() {
        try {
            if (mInstance != null) {
                if (connectStatus == MQTTStatus.connected)
                    MqttClient.getInstance().disconnect();
                MqttClient.getInstance().distory();
                mInstance = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the group stored by the last create call, or null before any call.
     */
    public String getConnectedGroupName(){
        return group_name;
    }

    /**
     * 创建MQTT连接
     */
    public int create(MQTTModel bean, String macAddress, String caFilePath, boolean clean) {

        // Returns 0 without connecting when no model is given; otherwise the return value is the
        // chosen keep-alive in seconds.
        if (bean == null) return 0;

        // A 17-character MAC string keeps its first 10 characters as the device id, and shorter
        // strings fall back to a fixed id. A null macAddress throws here.
        if (macAddress.length() >= 10)
            device_id = macAddress.substring(0, 10);
        else
            device_id = "1234567890";

        // The device id followed by the group name; it is the content of both the will packet and
        // the connect announcement.
        String sn_mac = device_id + bean.getGroupName();
        group_name = bean.getGroupName();
        //客户端ID需要唯一 android_版本名_版本号_设备码
        String clientID = "android_" + CommonUtil.getVerName() + "_" + CommonUtil.getVersionCode() + "_" + device_id;

        //保持连接时间为 120~180 秒
        int k = new Random().nextInt(180);
        // nextInt(180) gives 0 to 179, and % 61 folds that into 0 to 60, so the keep-alive falls
        // between 120 and 180 seconds. For example, k = 150 gives 150 % 61 = 28, which is 148
        // seconds.
        int keep_alive_seconds = k % 61 + 120;

        LogManager.writeToFile("Mqtt onLog clientID : " + clientID + "keepalive : " + keep_alive_seconds);

        // Registers the shared callback object, whose onConnected handler makes the subscriptions
        // and sends the connect announcement.
        MqttClient.getInstance().setOnMqttCallback(mqttCallback);
        MqttClient.getInstance().init(bean.getIp(), bean.getPort(), clientID, true, keep_alive_seconds, 5, clean, caFilePath, bean.getAcc(), bean.getPwd());

        // Sets an MQTT will on itp/d/state/<group>/<device> that carries a disconnect-type packet,
        // published by the broker if the client drops. Building the packet also uses up one
        // sequence number.
        MqttClient.getInstance().setWill(TOPIC_CONNECT + "/" + group_name + "/" + device_id, setMessageContent(sn_mac.getBytes(), message_type_disconnect), qos_exactly_once, false);
        MqttClient.getInstance().connect();
        connectStatus = MQTTStatus.connecting;
        // Clears both ping flags, so a leftover pair from an earlier session cannot make
        // checkKeepAlive return true.
        mqtt_keep_ping = false;
        mqtt_keep_resp = false;
        return keep_alive_seconds;
    }

    public void reconnect() {
        MqttClient.getInstance().reconnect();
    }

    /**
     * Does not touch connectStatus itself; the status changes only when the client reports
     * onDisConnected.
     */
    public void disconnect() {
        MqttClient.getInstance().disconnect();
    }

    public boolean isConnected() {
        return connectStatus == MQTTStatus.connected;
    }

    private boolean mqtt_keep_ping = false;
    private boolean mqtt_keep_resp = false;

    /**
     * Returns true only after both a sent PINGREQ and a received PINGRESP were logged since the
     * last check. It then clears both flags, so each round trip is reported once.
     */
    public boolean checkKeepAlive() {
        if (mqtt_keep_ping && mqtt_keep_resp) {
            mqtt_keep_resp = false;
            mqtt_keep_ping = false;
            return true;
        }
        return false;
    }

    MqttClient.MqttCallback mqttCallback = new MqttClient.MqttCallback() {
        long general_time = System.currentTimeMillis();

        @Override
        public void onConnected() {
            connectStatus = MQTTStatus.connected;
            subscribe(group_name);
            publishConnect();
            if (onMQTTCallback != null) {
                onMQTTCallback.onNotifyStatus(MQTTStatus.connected, MQTTMsg.connect_msg);
            }
        }

        @Override
        public void onMessage(String topic, byte[] payload) {
            //header: time = 8, index = 2, type = 1, content_len = 4
            if (payload == null || payload.length < head_len) {
                return;
            }
            // The content is everything after the header; for example, a 23-byte payload carries 8
            // bytes of content.
            int dataLen = payload.length - head_len;
            unpackData(payload, 0, 0, time_len);
            long command_index = unpackData(payload, 0 + time_len, 0, index_len);
            long command_type = unpackData(payload, 0 + time_len + index_len, 0, type_len);
            unpackData(payload, 0 + time_len + index_len + type_len, 0, content_len);
            // Message types with no branch here, such as 1, 2, 7 and 10, are dropped without
            // notice.
            if (command_type == message_type_number) {
                // 服务器返回用户id包
                long userID = unpackData(payload, head_len, 0, dataLen);
                if (onMQTTCallback != null) {
                    onMQTTCallback.onNotifyUserNumber(userID);
                }
            } else if (command_type == message_type_voice) {
                // 服务器返回语音包
                long general_begin = System.currentTimeMillis();
                // Copies only the content, so the listener gets the voice bytes without the
                // header.
                byte[] data = new byte[dataLen];
                System.arraycopy(payload, head_len, data, 0, dataLen);
                if (onMQTTCallback != null) {
                    onMQTTCallback.onNotifyVoiceData(data);
                }

                long general_end = System.currentTimeMillis();
                long general_diff = general_end - general_begin;
                String general_diff_str = String.valueOf(general_diff);
            } else if (command_type == message_type_start_voice) {
                // 服务器传来的开始发送语音包
                if (onMQTTCallback != null) {
                    onMQTTCallback.onNotifyVoiceStatus(true);
                }
            } else if (command_type == message_type_stop_voice) {
                // 服务器传来的停止发送语音包
                if(onMQTTCallback!=null){
                    onMQTTCallback.onNotifyVoiceStatus(false);
                }
            } else if (command_type == message_type_ask_ok) {
                if(onMQTTCallback!=null){
                    onMQTTCallback.onNotifyAskResult(true);
                }
            }else if (command_type == message_type_ask_not_ok) {
                // 对方拒绝对讲
                if(onMQTTCallback!=null){
                    onMQTTCallback.onNotifyAskResult(false);
                }
            }
        }

        @Override
        public void onLog(String str) {
            LogManager.writeToFile(str);
            // The ping flags come from matching the client's log text, so they depend on these
            // exact phrases reaching onLog.
            if (str.contains("sending PINGREQ"))
                mqtt_keep_ping = true;
            if (str.contains("received PINGRESP")) {
                mqtt_keep_resp = true;
                // keeping is reported only when a PINGRESP follows a logged PINGREQ that
                // checkKeepAlive has not yet consumed.
                if (mqtt_keep_ping&&onMQTTCallback!=null)
                    onMQTTCallback.onNotifyStatus(MQTTStatus.keeping,MQTTMsg.connect_msg);
            }

        }

        @Override
        public void onDisConnected() {
            connectStatus = MQTTStatus.disconnected;
            if (onMQTTCallback != null) {
                onMQTTCallback.onNotifyStatus(MQTTStatus.disconnected, MQTTMsg.disconnect_msg);
            }
        }
    };

    /**
     * 订阅消息
     */
    public void subscribe(String groupName) {
        // The voice topic uses QoS 0 and both state topics use QoS 2. The # wildcard covers every
        // level under the group or device; for example, group g1 gives itp/d/voice/g1/#.
        String topic = TOPIC_SUBSCRIBE_VOICE + groupName + "/" + "#";
        String stateTopic = TOPIC_SUBSCRIBE_STATE + groupName + "/" + "#";
        String subscribeDeviceTopic = TOPIC_SUBSCRIBE_STATE + device_id + "/" + "#";
        MqttClient.getInstance().subscribe(topic, qos_at_most_once, true);
        MqttClient.getInstance().subscribe(stateTopic, qos_exactly_once);
        MqttClient.getInstance().subscribe(subscribeDeviceTopic, qos_exactly_once);
    }

    /**
     * 发布连接消息
     */
    public void publishConnect() {
        // This is the same topic as the will, so the connect packet and the disconnect packet for
        // a device arrive on one topic.
        String topic = TOPIC_PUBLISH_STATE + group_name + "/" + device_id;
        String sn_mac = device_id + group_name;
        byte[] message_string = setMessageContent(sn_mac.getBytes(), message_type_connect);
        MqttClient.getInstance().publish(topic, message_string, qos_exactly_once);
    }

    /**
     * 发布语音消息
     */
    public void publishVoice(String groupName, byte[] voiceData) {
        // Voice frames go out at QoS 0, so they are sent at most once. The group comes from the
        // caller, not from the one stored by create.
        String topic = TOPIC_PUBLISH_VOICE + groupName + "/" + device_id;
        byte[] message_string = setMessageContent(voiceData, message_type_voice);
        MqttClient.getInstance().publish(topic, message_string, qos_at_most_once);
    }

    /**
     * 发布开始/结束语音状态
     */
    public void publishVoiceStatus(String groupName, boolean isStart) {
        String topic = TOPIC_PUBLISH_VOICE + groupName + "/" + device_id;
        // An empty body gives a 15-byte packet that is only a header, and its type field alone
        // says start or stop.
        byte[] ms = new byte[0];
        byte[] message_string;
        if (isStart)
            message_string = setMessageContent(ms, message_type_start_voice);
        else
            message_string = setMessageContent(ms, message_type_stop_voice);
        MqttClient.getInstance().publish(topic, message_string, qos_at_most_once);
    }

    /**
     * 请求与谁语音通话
     */
    public void publishStateAsk(String stateTopic) {
        // The target is used both as a topic level and, added after the device id, as the packet
        // content.
        String topic = TOPIC_PUBLISH_STATE + stateTopic + "/" + device_id;
        String str = device_id + stateTopic;
        byte[] message_string = setMessageContent(str.getBytes(), message_type_ask);
        MqttClient.getInstance().publish(topic, message_string, qos_exactly_once);
    }

    /**
     * 结束与谁语音通话
     */
    public void publishStateFinish(String stateTopic) {
        String topic = TOPIC_PUBLISH_STATE + stateTopic + "/" + device_id;
        String str = device_id + stateTopic;
        byte[] message_string = setMessageContent(str.getBytes(), message_type_finish);
        MqttClient.getInstance().publish(topic, message_string, qos_exactly_once);
    }

    //获取数据
    private String getMessageContent(byte[] buff, int index, int dest_idx, int length) {
        byte[] by = new byte[length];
        System.arraycopy(buff, index, by, dest_idx, length);
        return new String(by);
    }

    /**
     * Header layout, little-endian: bytes 0-7 are Unix time in seconds, 8-9 the sequence number,
     * 10 the message type and 11-14 the content length, followed by the content. The counter goes
     * up after every packet, but only its low 16 bits are written, so on the wire it wraps after
     * 65535.
     */
    private byte[] setMessageContent(byte[] data, int tag) {
        int data_len = data.length;
        byte[] payload = new byte[head_len + data_len];
        // packData writes into the array it is given and returns that same array, so by and
        // payload are one buffer.
        byte[] by = packData(System.currentTimeMillis() / 1000, time_len, payload, 0);
        by = packData(serialNumber, index_len, by, time_len);
        by = packData(tag, type_len, by, time_len + index_len);
        by = packData(data_len, content_len, by, time_len + index_len + type_len);
        System.arraycopy(data, 0, by, head_len, data_len);
        serialNumber++;
        return by;
    }

    // 小端序写入
    private byte[] packData(long id, int len, byte[] by, int idx) {
        byte[] ByteParams = new byte[len];
        for (int i = 0; i < len; i++) {
            ByteParams[i] = (byte) (id >> (i * 8));
        }
        System.arraycopy(ByteParams, 0, by, idx, len);
        return by;
    }

    // 小端序读取
    private static long unpackData(byte[] by, int idx, int dest_idx, int length) {
        byte[] query_data = new byte[length];
        System.arraycopy(by, idx, query_data, 0, length);
        long seq_id = 0;
        for (int i = 0; i < length; i++) {
            seq_id |= (long) ((query_data[i] & 0x000000FF)) << (i * 8);
        }
        return seq_id;
    }

    private byte[] reverse(byte[] arr) {
        int len = arr.length;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = arr[len - 1 - i];
        }
        return result;
    }

    public static ArrayList<byte[]> generateAudioPackage(String fileName, int size) {
        byte[] by = getFileBytes(fileName);
        return generateAudioPackage(by, size);
    }

    /**
     * Splits the data into size-byte chunks when calculatePcmDuration gives more than 1 second,
     * which needs at least 32000 bytes; otherwise it returns the whole array as one element. Each
     * chunk is a new array of size bytes, so 40000 bytes with size 16000 give three chunks, the
     * last holding 8000 data bytes and 8000 zeros.
     */
    public static ArrayList<byte[]> generateAudioPackage(byte[] by, int size) {
        ArrayList<byte[]> lists = new ArrayList<>();
        long seconds = calculatePcmDuration(by.length);
        if (seconds > 1) {
            int len = by.length;
            for (int k = 0; k < Math.ceil(by.length / (double) size); k++) {
                byte[] dest = new byte[size];
                int offset = k * size;
                len = (offset + size) > by.length ? by.length - offset : size;
                System.arraycopy(by, offset, dest, 0, len);
                lists.add(dest);
            }
        } else {
            lists.add(by);
        }
        return lists;
    }

    /**
     * Reads the whole file through a 1 KB buffer. On any error, including a missing file, it
     * returns an empty array, the same result as an empty file.
     */
    public static byte[] getFileBytes(String filePath) {
        byte[] bytes = new byte[0];
        ByteArrayOutputStream bos = null;
        FileInputStream is = null;
        byte[] buffer = new byte[1024];
        int read_len = 0;
        try {
            is = new FileInputStream(filePath);
            bos = new ByteArrayOutputStream(1024);
            while ((read_len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read_len);
            }
            is.close();
            bytes = bos.toByteArray();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public void setOnMQTTCallback(OnMQTTCallback onMQTTCallback) {
        this.onMQTTCallback = onMQTTCallback;
    }

    /**
     * keeping is only ever passed to the listener after a ping round trip; connectStatus itself is
     * never set to it.
     */
    public enum MQTTStatus {
        disconnected, connected, connecting,keeping
    }

    public enum MQTTMsg {
        connect_msg, network_err, disconnect_msg
    }

    /**
     * Works out to pcmSize / 16000 with the fraction dropped: the size is doubled, divided by
     * 16000, then halved. For example, 48000 bytes give 3.
     */
    private static long calculatePcmDuration(long pcmSize) {
        double size_1 = (pcmSize * 2) / 1;
        double size_2 = size_1 / 16000;
        double size_3 = size_2 / 2;
        return (long) size_3;
    }

    /**
     * These methods are called from inside the MqttClient callback handlers, and every call site
     * checks for null first, so with no listener set the events are dropped.
     */
    public interface OnMQTTCallback {
        public void onNotifyVoiceData(byte[] dataStream);

        public void onNotifyUserNumber(long userNumber);

        public void onNotifyVoiceStatus(boolean isStart);

        public void onNotifyAskResult(boolean isCareAbout);

        public void onNotifyStatus(MQTTStatus connectStatus, MQTTMsg msg);
    }
}

// Stands in for the intercom server: the HTTP broker/member look-ups and the MQTT state service.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

/** Answers the app's HTTP look-ups and keeps group members and the floor over MQTT. */
public final class IntercomServer implements MqttCallback {
    /** Account handed out for the broker. */
    public static final String ACCOUNT = "intercom";
    /** Password handed out for the broker. */
    public static final String PASSWORD = "intercom-pw";

    private static final String STATE_IN = "itp/d/state/";
    private static final String STATE_OUT = "itp/s/state/";
    private static final int HEAD_LEN = 8 + 2 + 1 + 4;
    private static final int TYPE_CONNECT = 1;
    private static final int TYPE_DISCONNECT = 2;
    private static final int TYPE_NUMBER = 4;
    private static final int TYPE_ASK = 7;
    private static final int TYPE_ASK_OK = 8;
    private static final int TYPE_ASK_NOT_OK = 9;
    private static final int TYPE_FINISH = 10;

    private final String brokerHost;
    private final int brokerPort;
    private final HttpServer http;
    private final MqttAsyncClient mqtt;
    private final Map<String, Set<String>> members = new HashMap<>();
    private final Map<String, String> floor = new HashMap<>();
    private long index;

    private IntercomServer(String brokerHost, int brokerPort, HttpServer http, MqttAsyncClient mqtt) {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.http = http;
        this.mqtt = mqtt;
    }

    /** Connects to the broker over TLS trusting only caFile, then serves HTTP on a free port. */
    public static IntercomServer start(String brokerHost, int brokerPort, String caFile) throws Exception {
        MqttAsyncClient mqtt = new MqttAsyncClient("ssl://" + brokerHost + ":" + brokerPort,
                "intercom-server-" + System.nanoTime(), new MemoryPersistence());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        IntercomServer server = new IntercomServer(brokerHost, brokerPort, http, mqtt);
        mqtt.setCallback(server);
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setSocketFactory(socketFactory(caFile));
        options.setCleanStart(true);
        options.setAutomaticReconnect(true);
        options.setAutomaticReconnectDelay(1, 2);
        mqtt.connect(options).waitForCompletion(10_000);
        mqtt.subscribe(STATE_IN + "#", 1).waitForCompletion(10_000);
        http.createContext("/intercom/", server::handle);
        http.start();
        return server;
    }

    /** The URL the app stores as its server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/intercom/";
    }

    /** Number of devices connected in the group. */
    public synchronized int members(String group) {
        Set<String> set = members.get(group);
        return set == null ? 0 : set.size();
    }

    /** Stops HTTP and leaves the broker. */
    public void stop() {
        http.stop(0);
        try {
            mqtt.disconnectForcibly(0, 1000, true);
            mqtt.close(true);
        } catch (MqttException e) {
            // already gone
        }
    }

    /** Sockets that trust only the CA in caFile (also used by tests' MQTT clients). */
    public static SSLSocketFactory socketFactory(String caFile) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = new FileInputStream(caFile)) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String group = param(ex.getRequestURI().getRawQuery(), "group");
        String body = null;
        if ("GET".equals(ex.getRequestMethod()) && group != null) {
            if (path.equals("/intercom/broker")) {
                body = "host:" + brokerHost + ";port:" + brokerPort + ";account:" + ACCOUNT
                        + ";password:" + PASSWORD + ";clean:yes";
            } else if (path.equals("/intercom/number")) {
                body = String.valueOf(members(group));
            }
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Subscribes again after an automatic reconnect (the broker was restarted). */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (!reconnect) {
            return;
        }
        try {
            mqtt.subscribe(STATE_IN + "#", 1);
        } catch (MqttException e) {
            System.err.println("intercom server: subscribe failed: " + e);
        }
    }

    /** Handles one framed state message from a device. */
    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) throws MqttException {
        byte[] p = message.getPayload();
        int slash = topic.lastIndexOf('/');
        if (p.length < HEAD_LEN || slash <= STATE_IN.length()) {
            return;
        }
        String group = topic.substring(STATE_IN.length(), slash);
        String device = topic.substring(slash + 1);
        int type = p[10] & 0xFF;
        if (type == TYPE_CONNECT || type == TYPE_DISCONNECT) {
            Set<String> set = members.computeIfAbsent(group, g -> new HashSet<>());
            if (type == TYPE_CONNECT) {
                set.add(device);
            } else {
                set.remove(device);
                floor.remove(group, device);
            }
            publish(STATE_OUT + group + "/server", TYPE_NUMBER, pack(set.size(), 4));
        } else if (type == TYPE_ASK) {
            String holder = floor.putIfAbsent(group, device);
            boolean ok = holder == null || holder.equals(device);
            publish(STATE_OUT + device + "/server", ok ? TYPE_ASK_OK : TYPE_ASK_NOT_OK, new byte[0]);
        } else if (type == TYPE_FINISH) {
            floor.remove(group, device);
        }
    }

    /** Frames content like MQTTRecordManager: time 8, index 2, type 1, length 4, little-endian. */
    private void publish(String topic, int type, byte[] content) throws MqttException {
        byte[] p = new byte[HEAD_LEN + content.length];
        System.arraycopy(pack(System.currentTimeMillis() / 1000, 8), 0, p, 0, 8);
        System.arraycopy(pack(index++, 2), 0, p, 8, 2);
        p[10] = (byte) type;
        System.arraycopy(pack(content.length, 4), 0, p, 11, 4);
        System.arraycopy(content, 0, p, HEAD_LEN, content.length);
        mqtt.publish(topic, p, 1, false);
    }

    private static byte[] pack(long value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (value >> (i * 8));
        }
        return b;
    }

    @Override
    public void disconnected(MqttDisconnectResponse response) {
    }

    @Override
    public void mqttErrorOccurred(MqttException exception) {
    }

    @Override
    public void deliveryComplete(IMqttToken token) {
    }

    @Override
    public void authPacketArrived(int reasonCode, MqttProperties properties) {
    }

    /** Starts the server and waits; args: brokerPort [caFile, default src/main/assets/ca.crt]. */
    public static void main(String[] args) throws Exception {
        String ca = args.length > 1 ? args[1] : "src/main/assets/ca.crt";
        IntercomServer server = start("127.0.0.1", Integer.parseInt(args[0]), ca);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}

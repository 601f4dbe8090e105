/*
 * Stand-in for moe.key.yao.mqtt.library.MqttClient, the MQTT wrapper library the app was built
 * against: the same calls, handed on to Eclipse Paho's MQTT v5 asynchronous client.
 */
package moe.key.yao.mqtt.library;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.MqttPingSender;
import org.eclipse.paho.mqttv5.client.MqttToken;
import org.eclipse.paho.mqttv5.client.internal.ClientComms;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.MqttReturnCode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Single MQTT connection of the app. Results arrive through {@link MqttCallback}.
 */
public class MqttClient {

    private static MqttClient instance;

    private volatile MqttCallback callback;
    private volatile MqttAsyncClient client;
    private MqttConnectionOptions options;
    private ScheduledExecutorService pingTimer;

    /** Returns the shared client. */
    public static synchronized MqttClient getInstance() {
        if (instance == null) {
            instance = new MqttClient();
        }
        return instance;
    }

    /** Sets the listener for connection changes, messages and log lines. */
    public void setOnMqttCallback(MqttCallback callback) {
        this.callback = callback;
    }

    /**
     * Prepares a client for the given broker, closing any previous one. With tls the connection
     * goes to ssl://host:port and trusts only the CA certificate in caFilePath.
     */
    public void init(String host, int port, String clientId, boolean tls, int keepAliveSeconds,
                     int timeoutSeconds, boolean cleanSession, String caFilePath, String user,
                     String password) {
        release();
        options = new MqttConnectionOptions();
        options.setAutomaticReconnect(false);
        options.setConnectionTimeout(timeoutSeconds);
        options.setKeepAliveInterval(keepAliveSeconds);
        options.setCleanStart(cleanSession);
        if (user != null && !user.isEmpty()) {
            options.setUserName(user);
        }
        if (password != null && !password.isEmpty()) {
            options.setPassword(password.getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (tls) {
                options.setSocketFactory(trusting(caFilePath));
            }
            pingTimer = Executors.newSingleThreadScheduledExecutor();
            MqttAsyncClient created = new MqttAsyncClient((tls ? "ssl://" : "tcp://") + host + ":" + port,
                    clientId, new MemoryPersistence(), new PingSender(pingTimer), null);
            created.setCallback(new Events(created));
            client = created;
        } catch (Exception e) {
            log("init failed: " + e);
        }
    }

    /** Sets the last-will message sent by the broker if the connection drops. */
    public void setWill(String topic, byte[] payload, int qos, boolean retained) {
        options.setWill(topic, new MqttMessage(payload, qos, retained, null));
    }

    /** Starts connecting; the result comes as onConnected or onDisConnected. */
    public void connect() {
        MqttAsyncClient c = client;
        if (c == null) {
            log("connect failed: not initialised");
            notifyDisconnected();
            return;
        }
        try {
            c.connect(options, null, new Connecting(c));
        } catch (MqttException e) {
            log("connect failed: " + e);
            notifyDisconnected();
        }
    }

    /** Connects again with the same settings unless already connected. */
    public void reconnect() {
        MqttAsyncClient c = client;
        if (c != null && c.isConnected()) {
            return;
        }
        connect();
    }

    /** Ends the connection if there is one; onDisConnected follows. */
    public void disconnect() {
        final MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            return;
        }
        try {
            // A short quiesce: Paho's default of 30 s is spent in full when a ping is pending.
            // Reason 0x04 (disconnect with will): the will is the app's only leave message.
            c.disconnect(1000, null, new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    if (c == client) {
                        notifyDisconnected();
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    log("disconnect failed: " + e);
                }
            }, MqttReturnCode.RETURN_CODE_DISCONNECT_WITH_WILL_MESSAGE, new MqttProperties());
        } catch (MqttException e) {
            log("disconnect failed: " + e);
        }
    }

    /** Releases the client and its threads. */
    public void distory() {
        release();
    }

    /** Subscribes to a topic filter. */
    public void subscribe(String topic, int qos) {
        subscribe(topic, qos, false);
    }

    /** Subscribes to a topic filter; with noLocal the broker skips this client's own messages. */
    public void subscribe(String topic, int qos, boolean noLocal) {
        MqttAsyncClient c = client;
        if (c == null) {
            log("subscribe failed: not initialised");
            return;
        }
        MqttSubscription subscription = new MqttSubscription(topic, qos);
        subscription.setNoLocal(noLocal);
        try {
            c.subscribe(new MqttSubscription[] {subscription}, null, null, null);
        } catch (MqttException e) {
            log("subscribe failed: " + e);
        }
    }

    /** Publishes a non-retained message. */
    public void publish(String topic, byte[] payload, int qos) {
        MqttAsyncClient c = client;
        if (c == null) {
            log("publish failed: not initialised");
            return;
        }
        try {
            c.publish(topic, payload, qos, false);
        } catch (MqttException e) {
            log("publish failed: " + e);
        }
    }

    /** Drops the current client without callbacks. */
    private void release() {
        MqttAsyncClient c = client;
        client = null;
        if (c != null) {
            try {
                c.disconnectForcibly(0, 1000, false);
            } catch (MqttException e) {
                log("release: " + e);
            }
            try {
                c.close(true);
            } catch (MqttException e) {
                log("release: " + e);
            }
        }
        if (pingTimer != null) {
            pingTimer.shutdownNow();
            pingTimer = null;
        }
    }

    /** Socket factory that trusts exactly the X.509 certificate in the given file. */
    private static SSLSocketFactory trusting(String caFilePath) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (InputStream in = new FileInputStream(caFilePath)) {
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private void log(String line) {
        MqttCallback cb = callback;
        if (cb != null) {
            cb.onLog(line);
        }
    }

    private void notifyDisconnected() {
        MqttCallback cb = callback;
        if (cb != null) {
            cb.onDisConnected();
        }
    }

    /** Result of one connect attempt of the given client. */
    private class Connecting implements MqttActionListener {
        private final MqttAsyncClient owner;

        Connecting(MqttAsyncClient owner) {
            this.owner = owner;
        }

        @Override
        public void onSuccess(IMqttToken token) {
            MqttCallback cb = callback;
            if (owner == client && cb != null) {
                cb.onConnected();
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable e) {
            if (owner == client) {
                log("connect failed: " + e);
                notifyDisconnected();
            }
        }
    }

    /** Paho events of the given client, passed on while it is the current one. */
    private class Events implements org.eclipse.paho.mqttv5.client.MqttCallback {
        private final MqttAsyncClient owner;

        Events(MqttAsyncClient owner) {
            this.owner = owner;
        }

        @Override
        public void disconnected(MqttDisconnectResponse response) {
            if (owner == client) {
                log("connection lost: " + response);
                notifyDisconnected();
            }
        }

        @Override
        public void mqttErrorOccurred(MqttException e) {
            log("mqtt error: " + e);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            MqttCallback cb = callback;
            if (owner == client && cb != null) {
                cb.onMessage(topic, message.getPayload());
            }
        }

        @Override
        public void deliveryComplete(IMqttToken token) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
        }

        @Override
        public void authPacketArrived(int reasonCode, MqttProperties properties) {
        }
    }

    /** Keep-alive timer: pings through Paho and logs each PINGREQ sent and PINGRESP received. */
    private class PingSender implements MqttPingSender {
        private final ScheduledExecutorService timer;
        private ClientComms comms;
        private ScheduledFuture<?> next;

        PingSender(ScheduledExecutorService timer) {
            this.timer = timer;
        }

        @Override
        public void init(ClientComms comms) {
            this.comms = comms;
        }

        @Override
        public void start() {
            schedule(comms.getKeepAlive());
        }

        @Override
        public synchronized void stop() {
            if (next != null) {
                next.cancel(false);
            }
        }

        @Override
        public synchronized void schedule(long delayInMilliseconds) {
            if (!timer.isShutdown()) {
                next = timer.schedule(this::ping, delayInMilliseconds, TimeUnit.MILLISECONDS);
            }
        }

        private void ping() {
            MqttToken token = comms.checkForActivity(new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // Queued on the timer so it always follows the "sending PINGREQ" line.
                    if (!timer.isShutdown()) {
                        timer.execute(() -> log("received PINGRESP"));
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    log("ping failed: " + e);
                }
            });
            if (token != null) {
                log("sending PINGREQ");
            }
        }
    }

    /** Events reported by the client. */
    public interface MqttCallback {
        /** Called after each successful connect or reconnect. */
        void onConnected();

        /** Called with each received message; payload is unchanged. */
        void onMessage(String topic, byte[] payload);

        /** Called with a log line, including "sending PINGREQ" and "received PINGRESP". */
        void onLog(String str);

        /** Called when the connection ends, is lost, or a connect fails. */
        void onDisConnected();
    }
}

/*
 * End-to-end tests of the relay between a BLE remote and an MQTT intercom group. RelayFixture
 * starts the shared servers once per class and releases the app after each test. Each test
 * launches Main2Activity against a server URL and waits for the remote to connect. It then checks
 * screen text, saved preferences, and the MQTT frames a Peer sees on the group's voice and state
 * topics.
 */
package com.actions.voicebletest.processor;

import static com.actions.voicebletest.RelayFixture.await;
import static com.actions.voicebletest.RelayFixture.awaitConnected;
import static com.actions.voicebletest.RelayFixture.awaitStep;
import static com.actions.voicebletest.RelayFixture.awaitTicking;
import static com.actions.voicebletest.RelayFixture.broker;
import static com.actions.voicebletest.RelayFixture.click;
import static com.actions.voicebletest.RelayFixture.content;
import static com.actions.voicebletest.RelayFixture.join;
import static com.actions.voicebletest.RelayFixture.launch;
import static com.actions.voicebletest.RelayFixture.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.RelayFixture;
import com.actions.voicebletest.RelayFixture.Peer;
import com.actions.voicebletest.act.Main2Activity;
import com.actions.voicebletest.mqtt.MQTTRecordManager;
import com.actions.voicebletest.utils.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BleRemote;
import stubs.Broker;
import stubs.IntercomServer;

/** The service joining the remote and the group: BLE, the server look-up, MQTT and voice. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * Topics end in the first ten characters of the remote's serial, so expected topic names are
     * built from that prefix.
     */
    private static final String DEVICE = BleRemote.SERIAL.substring(0, 10);
    /**
     * The single byte the app writes to the remote's CONTROL characteristic when it grants the
     * remote the floor.
     */
    private static final byte[] ON = {0x01};

    @BeforeClass
    public static void startServers() throws Exception {
        RelayFixture.startServers();
    }

    @AfterClass
    public static void stopServers() {
        RelayFixture.stopServers();
    }

    @After
    public void releaseApp() {
        RelayFixture.releaseApp();
    }

    @Test
    public void remoteIsFoundConnectedAndSavedAndItsLossShown() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        await("loading hidden", () -> !shown(main, R.id.layout_loading));
        // Once connected, the remote's MAC and full serial are saved under these preference keys,
        // and no message is shown.
        assertEquals(BleRemote.MAC, SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ADDRESS"));
        assertEquals(BleRemote.SERIAL, SharedPreferencesUtil.getSharePerferences("SHARED_DEVICE_ID"));
        assertEquals("", message(main));

        // Dropping the link must first show the BLE error; the message clears again after the
        // remote reconnects.
        remote.drop();
        String bleError = main.getString(R.string.alert_ble_error);
        awaitStep("BLE error shown", () -> message(main).equals(bleError));
        await("reconnected, error cleared", () -> remote.isConnected() && message(main).isEmpty());
    }

    @Test
    public void withoutRemoteTheScanTimesOutIntoBleError() throws Exception {
        Main2Activity main = launch(server.baseUrl());
        // With no remote, the loading view stays and no message appears for 45 s of main-looper
        // time. By 75 s the scan has given up, hiding the loading view and showing the BLE error.
        idleSeconds(45);
        assertTrue(shown(main, R.id.layout_loading));
        assertEquals("", message(main));
        idleSeconds(30);
        assertFalse(shown(main, R.id.layout_loading));
        assertEquals(main.getString(R.string.alert_ble_error), message(main));
    }

    @Test
    public void joiningAGroupShowsItAndItsMemberCount() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        join(main, "join_a", server);
        // After joining, a count of 1 is this device alone. The detail panel shows the group name
        // and the confirm button is disabled while joined.
        await("count shown", () -> text(main, R.id.group_user_num).equals("1"));
        assertTrue(shown(main, R.id.group_detail));
        assertEquals("join_a", text(main, R.id.group_id));
        assertFalse(main.findViewById(R.id.btn_sure).isEnabled());
    }

    @Test
    public void aNewGroupNameMovesTheConnection() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        join(main, "move_a", server);
        // Clicking the group name unlocks the field. Joining a second group must take the device
        // out of the first, seen as move_a's member count on the server falling to 0.
        click(main.findViewById(R.id.group_id));
        assertTrue("field unlocked for a new name", main.findViewById(R.id.btn_sure).isEnabled());
        join(main, "move_b", server);
        await("the old group saw the device leave", () -> server.members("move_a") == 0);
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        BleRemote remote = RelayFixture.remote();
        // The look-up server here cannot be reached, so the group look-up after the confirm click
        // must end in the network error message.
        Main2Activity main = launch(RelayFixture.closedUrl());
        awaitConnected(remote);
        ((TextView) main.findViewById(R.id.group_id)).setText("lost_a");
        click(main.findViewById(R.id.btn_sure));
        await("network error shown",
                () -> message(main).equals(main.getString(R.string.alert_network_error)));
    }

    @Test
    public void keyPressVoiceAndReleaseReachTheGroup() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        join(main, "talk_a", server);
        // Topics take the form itp/d/<kind>/<group>/<device>, and the peer subscribes to the group
        // with #. The labels in the awaits give the frame types: 5 voice start, 3 voice frame, 6
        // voice stop, 10 finish.
        String voice = "itp/d/voice/talk_a/" + DEVICE;
        String state = "itp/d/state/talk_a/" + DEVICE;
        try (Peer peer = new Peer(broker, "itp/d/voice/talk_a/#", "itp/d/state/talk_a/#")) {
            // Pressing the key must publish voice start and grant the floor by writing ON to
            // CONTROL.
            remote.press();
            await("voice start", () -> peer.types(voice).contains(5));
            await("floor granted to the remote", () -> written(remote, BleRemote.CONTROL, ON));

            // 20 packets of 120 bytes fill the app's 2400-byte voice chunk
            byte[][] packets = new byte[20][120];
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (int i = 0; i < packets.length; i++) {
                // Each packet is filled with its own index, so the content comparison also checks
                // packet order.
                Arrays.fill(packets[i], (byte) i);
                sent.write(packets[i]);
            }
            remote.voice(packets);
            await("voice frame", () -> peer.types(voice).contains(3));
            // The finish state is published only on release, not while the key is held.
            assertFalse("finish while the key is down", peer.types(state).contains(10));

            remote.release();
            await("voice stop", () -> peer.types(voice).contains(6));
            await("finish", () -> peer.types(state).contains(10));
            // The voice topic must carry exactly start, one frame and stop. Frame 1 is the voice
            // frame, and its content must be all 2400 bytes sent.
            assertEquals(List.of(5, 3, 6), peer.types(voice));
            assertArrayEquals(sent.toByteArray(), content(peer.frames(voice).get(1)));
        }
    }

    @Test
    public void groupVoiceIsWrittenToTheRemote() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        join(main, "hear_a", server);
        // Bytes are i*7 truncated to a byte, giving varied content. Another member's type-3 frame
        // on the group topic must reach the remote's WRITE characteristic, possibly over several
        // writes that joined() concatenates in order.
        byte[] voice = new byte[300];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        try (Peer peer = new Peer(broker)) {
            peer.publish("itp/d/voice/hear_a/PEER000001", 3, voice);
            await("voice written to the remote",
                    () -> Arrays.equals(voice, joined(remote.written(BleRemote.WRITE))));
        }
    }

    @Test
    public void brokerRestartBringsMqttBack() throws Exception {
        // A broker and server of this test's own, so stopping the broker does not disturb the
        // shared one the other tests use.
        Broker own = Broker.start(new File("."));
        IntercomServer ownServer = IntercomServer.start("127.0.0.1", own.port(), RelayFixture.CA);
        try {
            BleRemote remote = RelayFixture.remote();
            Main2Activity main = launch(ownServer.baseUrl());
            awaitConnected(remote);
            join(main, "back_a", ownServer);
            idleSeconds(3); // a loop tick while joined: the service stops its MQTT retries
            View sure = main.findViewById(R.id.btn_sure);
            await("locked", () -> !sure.isEnabled());

            // Losing the broker must be noticed: MQTT reports disconnected and the group field
            // unlocks. After the restart, the connection returns and relocks the field, which
            // awaitTicking waits for.
            own.stop();
            await("MQTT down, field unlocked",
                    () -> !MQTTRecordManager.getInstance().isConnected() && sure.isEnabled());
            own.restart();
            awaitTicking("MQTT back, field relocked",
                    () -> MQTTRecordManager.getInstance().isConnected() && !sure.isEnabled());
        } finally {
            ownServer.stop();
            own.stop();
        }
    }

    @Test
    public void bleDropFinishesAndReconnectsBleAndMqtt() throws Exception {
        BleRemote remote = RelayFixture.remote();
        Main2Activity main = launch(server.baseUrl());
        awaitConnected(remote);
        join(main, "drop_a", server);
        String state = "itp/d/state/drop_a/" + DEVICE;
        try (Peer peer = new Peer(broker, "itp/d/state/drop_a/#")) {
            remote.press();
            await("floor granted to the remote", () -> written(remote, BleRemote.CONTROL, ON));

            // A BLE drop during a talk turn must publish finish, reconnect BLE, then join MQTT
            // again. The state topic must show exactly 7, 10, 2 and 1 in that order, where 10 is
            // the finish and 1 the rejoin.
            remote.drop();
            await("finish published", () -> peer.types(state).contains(10));
            awaitConnected(remote);
            await("MQTT joined again", () -> peer.types(state).contains(1));
            assertEquals(List.of(7, 10, 2, 1), peer.types(state));
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Main2Activity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Main2Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The app's status line; empty text means no error is shown.
     */
    private static String message(Main2Activity main) {
        return text(main, R.id.msg);
    }

    /**
     * True when any write recorded on that characteristic equals value byte for byte.
     */
    private static boolean written(BleRemote remote, UUID uuid, byte[] value) {
        return remote.written(uuid).stream().anyMatch(v -> Arrays.equals(v, value));
    }

    /**
     * Concatenates the writes in the order the remote recorded them.
     */
    private static byte[] joined(List<byte[]> writes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writes.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /**
     * Advances the main looper in 3-second steps, so the time is rounded down to a multiple of 3:
     * idleSeconds(45) runs 15 steps, idleSeconds(4) only one.
     */
    private static void idleSeconds(int seconds) {
        for (int i = 0; i < seconds / 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }
}

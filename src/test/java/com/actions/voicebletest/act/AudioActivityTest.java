/*
 * Drives the audio screen end to end under Robolectric, with a local MQTT broker, a stubbed BLE
 * remote, a shadow microphone that supplies exactly MIC_BYTES of audio, and a shadow media player
 * that records each player the app creates. setUp clears the OutputBufferManager singleton, starts
 * the broker and installs the mic and player hooks before any activity exists. The single test
 * then runs in order: set parameters through the dialog, record a clip, receive another member's
 * voice, check list layout and playback, and close the screen. tearDown releases each singleton
 * and stops the broker so the next test starts fresh.
 */
package com.actions.voicebletest.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.actions.voicebletest.R;
import com.actions.voicebletest.RelayFixture;
import com.actions.voicebletest.audio.AudioPlayer;
import com.actions.voicebletest.ble.BLEManager;
import com.actions.voicebletest.data.OutputBufferManager;
import com.actions.voicebletest.mqtt.MQTTRecordManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.BleRemote;
import stubs.Broker;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * 2 s × 16000 samples/s × 2 bytes = 64000 bytes; the recorded wav is later expected to be 44
     * header bytes plus this.
     */
    private static final int MIC_BYTES = 2 * 16000 * 2; // two seconds of 16 kHz 16-bit mono

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bytes the shadow mic still has to deliver; it reaching zero tells the test the recording has
     * drained the whole two seconds. Atomic because the recording thread decrements it while the
     * test thread polls it.
     */
    private final AtomicInteger micLeft = new AtomicInteger(MIC_BYTES);
    /**
     * Holds the most recent MediaPlayer the app creates, so the test can check its data source
     * after tapping a clip.
     */
    private final AtomicReference<MediaPlayer> player = new AtomicReference<>();
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        // the relay writes through the context OutputBufferManager kept from an earlier test's app
        ReflectionHelpers.setStaticField(OutputBufferManager.class, "mInstance", null);
        // The broker's port is put into the MQTT extra of the intent below.
        broker = Broker.start(new File("."));
        // Granted before the activity starts, so recording and saving wav files are not held up by
        // permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 32 bytes per ms is 16000 samples/s × 2 bytes / 1000; a 3200-byte read sleeps
                    // 1 + 100 = 101 ms, so two seconds of audio take about two seconds of real
                    // time.
                    Thread.sleep(1 + size / 32); // a mic delivers in real time: 32 bytes a ms
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Hands out what is left, clamped at zero: with 1000 bytes left and size 3200 it
                // returns 1000, and every later read returns 0.
                int n = Math.min(size, Math.max(micLeft.get(), 0));
                micLeft.addAndGet(-n);
                return n;
            }
        });
        // Every data source reports a 1000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
    }

    @After
    public void tearDown() {
        OutputBufferManager.init(app).setBleParamDelay(0); // static: would slow later tests
        MQTTRecordManager.getInstance().release();
        BLEManager.getInstance(app).release();
        AudioPlayer.getInstance().release();
        // Stopped last, after the MQTT manager has already released its connection to it.
        broker.stop();
    }

    @Test
    public void recordsPlaysListsAndRelaysGroupVoiceWithTheSetDelay() throws Exception {
        BleRemote.prepareHost(app);
        BleRemote remote = BleRemote.install();
        // The MQTT extra is a semicolon-separated list of key:value pairs for host, port, account
        // and password.
        Intent intent = new Intent(app, AudioActivity.class)
                .putExtra("Extra_DEVICE_NAME", BleRemote.MAC).putExtra("GROUP_NAME", "g1")
                .putExtra("MQTT", "host:127.0.0.1;port:" + broker.port() + ";account:a;password:b");
        ActivityController<AudioActivity> screen = Robolectric.buildActivity(AudioActivity.class, intent).setup();
        AudioActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.audio_list);
        File audio = new File(activity.getExternalFilesDir(null), "audio");
        // The MQTT connection must be up before voice can be published to or from the group.
        BleRemote.idleUntil(() -> MQTTRecordManager.getInstance().isConnected(), 15_000);
        BLEManager.getInstance(app).onConnect(BleRemote.MAC); // as the service would
        // Voice batches are written to the remote only after notifications are enabled on the
        // link.
        BleRemote.idleUntil(remote::notificationsOn, 10_000);

        // the parameter dialog sets the BLE delay to 1 s (the field is in us); a bad entry keeps both
        activity.findViewById(R.id.audio_set).performClick();
        // 1000000 µs in the first field is 1 s; the empty second field is a bad entry, so the
        // assertion below expects the delay to stay 0.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("1000000");
        ((EditText) fields.getChildAt(1)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, (long) ReflectionHelpers.<Long>getStaticField(OutputBufferManager.class, "bleParamDelay"));
        // The second try sets the other field to 0, which the spacing check on the relayed batches
        // expects to apply the 1 s delay.
        activity.findViewById(R.id.audio_set).performClick();
        ((EditText) fields.getChildAt(1)).setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // a long press records the mic until released; the clip is listed with its seconds
        Button talk = activity.findViewById(R.id.audio_start_r);
        // The press starts at (9, 9), and the looper is then idled 50 ms past the long-press
        // timeout so the long press fires.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Waits until the mic has handed out all 64000 bytes before releasing the button.
        BleRemote.idleUntil(() -> micLeft.get() <= 0, 10_000);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
        BleRemote.idleUntil(() -> list.getChildCount() == 1, 5_000);
        // 64000 bytes at 32000 bytes per second is 2 s.
        assertEquals("2s", clip(list, 0).getText().toString());
        File[] recorded = audio.listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, recorded.length);
        // 44 + 64000 = 64044 bytes.
        assertEquals(44 + MIC_BYTES, recorded[0].length());

        // another member's voice reaches the remote in 120-byte batches, 1 s apart
        byte[] voice = new byte[7 * 20];
        new Random(7).nextBytes(voice);
        // The last topic segment is a member other than this app, so the app treats the message as
        // incoming voice.
        publishAsOtherMember("itp/d/voice/g1/9876543210", voice);
        BleRemote.idleUntil(() -> remote.written(BleRemote.WRITE).size() > 0, 10_000);
        long firstBatch = System.currentTimeMillis();
        BleRemote.idleUntil(() -> written(remote).length >= voice.length, 10_000);
        // 140 bytes in 120-byte batches is two batches, the second 1 s after the first; checking
        // for at least 500 ms leaves slack for timing.
        assertTrue(System.currentTimeMillis() - firstBatch >= 500);
        // The writes, joined in the order received, must equal the published bytes exactly.
        assertArrayEquals(voice, written(remote));
        // and is listed, its wav decoded on disk (7 frames of 80 samples)
        BleRemote.idleUntil(() -> list.getChildCount() == 2, 10_000);
        // Seven 80-sample frames are 560 samples, far below a second, so the label reads 0s.
        assertEquals("0s", clip(list, 1).getText().toString());
        // sent clips sit on the right, received ones do not, also in a row reused from a sent clip
        RecyclerView.ViewHolder sentRow = list.findViewHolderForAdapterPosition(0);
        Button sentClip = clip(list, 0);
        assertEquals(RelativeLayout.TRUE, rightRule(sentClip));
        // Rebinding the sent clip's row to the received clip must clear the right-align rule (0
        // means unset); binding it back to position 0 restores the row for later steps.
        list.getAdapter().bindViewHolder(sentRow, 1);
        assertEquals(0, rightRule(sentClip));
        list.getAdapter().bindViewHolder(sentRow, 0);
        // The received clip is the only wav other than the one recorded above.
        File[] received = audio.listFiles((d, n) -> n.endsWith(".wav") && !n.equals(recorded[0].getName()));
        assertEquals(1, received.length);
        // 44 + 7 × 80 × 2 = 1164 bytes.
        assertEquals(44 + 7 * 80 * 2, received[0].length());

        // a tap on the recorded clip plays its wav
        clip(list, 0).performClick();
        // The player the tap created must point at the recorded wav's path.
        assertEquals(DataSource.toDataSource(recorded[0].getPath()), shadowOf(player.get()).getDataSource());
        assertTrue(player.get().isPlaying());

        // leaving the screen closes its MQTT connection
        screen.pause().stop().destroy();
        assertFalse(MQTTRecordManager.getInstance().isConnected());
    }

    private static int rightRule(Button clip) {
        // Returns RelativeLayout.TRUE when the clip is aligned to the parent's right, and 0 when
        // the rule is unset.
        return ((RelativeLayout.LayoutParams) clip.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    private static Button clip(RecyclerView list, int position) {
        // Throws if the position has no bound view holder, so callers wait for the list count
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.audio_content);
    }

    private static byte[] written(BleRemote remote) {
        // Joins every write to the WRITE characteristic in the order it arrived.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        remote.written(BleRemote.WRITE).forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Publishes a voice message (type 3) as another member. */
    private void publishAsOtherMember(String topic, byte[] content) throws Exception {
        // The peer is a separate MQTT client on the same broker; try-with-resources closes it as
        // soon as the message is published.
        try (RelayFixture.Peer peer = new RelayFixture.Peer(broker)) {
            peer.publish(topic, 3, content);
        }
    }
}

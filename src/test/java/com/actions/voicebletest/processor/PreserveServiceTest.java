/*
 * Starts PreserveService under Robolectric and checks that, once started, its player plays the
 * bundled music resource on a loop. It then checks that destroying the service releases the player
 * and asks for the service to be started again.
 */
package com.actions.voicebletest.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.actions.voicebletest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreserveServiceTest {

    @Test
    public void loopsMusicWhileRunningAndStopsAndRestartsOnDestroy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaPlayer.create(context, resId) plays this uri under Robolectric
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(200, 0));

        ServiceController<PreserveService> controller =
                Robolectric.buildService(PreserveService.class).create().startCommand(0, 1);
        // The player is read from the service's private mMediaPlayer field by reflection.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mMediaPlayer");
        ShadowMediaPlayer shadow = shadowOf(player);
        // Polls for up to 200 × 10 ms = 2 s because start() runs on another thread; the following
        // assert fails if it never started.
        for (int i = 0; i < 200 && shadow.getState() != State.STARTED; i++) {
            Thread.sleep(10);   // start() runs on the thread onStartCommand spawns
        }
        assertEquals(State.STARTED, shadow.getState());
        assertEquals(R.raw.music, shadow.getSourceResId());
        assertTrue(player.isLooping());

        controller.destroy();
        // END is the state after release(). The next started-service intent shows that onDestroy
        // asked for PreserveService to run again.
        assertEquals(State.END, shadow.getState()); // stopped and released
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(PreserveService.class.getName(), restart.getComponent().getClassName());
    }
}

/*
 * Plays a bundled audio clip in a loop for as long as this service lives, and asks to be started
 * again when it is destroyed. onCreate prepares a looping player, each onStartCommand starts
 * playback on a new thread, and onDestroy stops and releases that player before the restart
 * request. START_STICKY asks the system to recreate the service after it kills the process. Bound
 * clients reach the same instance through LocalBinder. The two alarm helpers build matching
 * broadcast PendingIntents for one action, so a cancel call finds the alarm that a set call
 * scheduled.
 */
package com.actions.voicebletest.processor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.actions.voicebletest.R;

public class PreserveService extends Service {
    private static final String TAG = PreserveService.class.getSimpleName();

    /**
     * One binder per service instance; onBind hands the same object to every client.
     */
    private IBinder mBinder = new LocalBinder();
    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // MediaPlayer.create returns an already prepared player, so start() can be called later
        // without a prepare step.
        mMediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.music);
        mMediaPlayer.setLooping(true);
    }

    @Override
    public void onDestroy() {
        // Playback stops and the player is released before the restart request, so this player
        // does not keep sounding while the next instance creates its own in onCreate.
        stopPlayMusic();
        // restart itself to keep running, where the platform lets a background app start a service
        try {
            startService(new Intent(getApplicationContext(), PreserveService.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start() on a player that is already playing has no effect, so repeated start commands
        // do not stack audio.
        new Thread(new Runnable() {
           @Override
           public void run() {
               startPlayMusic();
           }
        }).start();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * The context argument is not used; every call returns the enclosing service.
         */
        public PreserveService getService(Context applicationContext) {
            return PreserveService.this;
        }
    }

    private void startPlayMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * After release() the player cannot be started again, so only onDestroy calls this.
     */
    private void stopPlayMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    /**
     * time is an offset in milliseconds from the current wall-clock time (RTC, which does not wake
     * the device). From KitKat on, setWindow lets the alarm fire within a 500 ms window after that
     * time; before KitKat, setRepeating repeats it every 500 ms.
     */
    private void setAlarm(int time, String action) {
        try {
            AlarmManager am = (AlarmManager) getApplication().getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(action);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
            // same action, so only the latest alarm per action remains.
            PendingIntent pi = PendingIntent.getBroadcast(getApplication(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setWindow(AlarmManager.RTC, System.currentTimeMillis() + time,
                            500, pi);
                } else {
                    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + time,
                            500, pi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds an intent with the same action and request code as setAlarm, so AlarmManager.cancel
     * matches the scheduled alarm.
     */
    private void canalAlarm(String action, Context context) {
        try {
            Intent intent = new Intent(action);
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

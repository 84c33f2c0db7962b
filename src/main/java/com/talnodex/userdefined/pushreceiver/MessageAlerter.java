/*
 * Gives a short vibration and the default notification sound when push alerts arrive, but only
 * when the sound setting read from CityLog is on. One shared instance is created by the first
 * getInstance call and keeps the audio and vibrator services. It also keeps a ringtone that is
 * looked up once and then reused. alert() calls vibrate and then playRingtone. Sound is skipped in
 * silent ringer mode or while the ringtone is still playing. On devices whose manufacturer name
 * contains "samsung", a background thread stops the sound after three seconds.
 */
package com.talnodex.userdefined.pushreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.talnodex.config.city.CityLog;
import com.talnodex.log.Logger;

public class MessageAlerter {

    private Context context;
    private static MessageAlerter instance = null;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private Ringtone ringtone;

    public MessageAlerter(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Later calls return the first instance and ignore the Context they pass.
     */
    public static MessageAlerter getInstance(Context context) {
        if (instance == null) {
            instance = new MessageAlerter(context);
        }

        return instance;
    }

    private void vibrate() {
        // Vibrates for 500 ms.
        vibrator.vibrate(500);
    }

    private void playRingtone() {
        int ringerMode = audioManager.getRingerMode();

        // Vibrate-only mode is not RINGER_MODE_SILENT, so play is still attempted in that mode.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT ) {
            // The ringtone is cached in the field; if the lookup returns null, nothing plays and
            // the lookup runs again on the next alert.
            if (ringtone == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone == null) {
                    return;
                }
            }

            if (!ringtone.isPlaying()) {
                String deviceName = Build.MANUFACTURER;
                ringtone.play();
                // The match is case-insensitive, so "Samsung" and "SAMSUNG" both start the timed
                // stop.
                if (deviceName != null && deviceName.toLowerCase().contains("samsung")) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(3000);
                                // 播放超过3秒仍未结束则停止
                                if (ringtone.isPlaying()) {
                                    ringtone.stop();
                                }
                            } catch (Exception e) {
                                Logger.debug("Test", Log.getStackTraceString(e));
                            }
                        }
                    }.start();
                }
            }
        }
    }

    public void alert() {
        boolean needSound = CityLog.isSoundEnabled(context);
        if (needSound) {
            vibrate();
            playRingtone();
        }
    }
}

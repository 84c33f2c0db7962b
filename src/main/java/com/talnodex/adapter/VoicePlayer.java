/*
 * Click handler that plays a local voice file through the earpiece and animates the given icon
 * while it plays. Only one clip plays at a time: the static playing flag and current reference are
 * shared by all instances, so a click first stops whichever player is running and then starts this
 * one. Playback switches the audio manager to in-call mode and back to normal on stop or failure.
 * stop also asks the owning adapter to redraw so rows reset their icons.
 */
package com.talnodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.ToastUtil;

import java.io.File;

public class VoicePlayer implements View.OnClickListener {

    /**
     * Defaults for received clips; the constructor sets both again from sender.
     */
    private int playingIconRes = R.drawable.chatfrom_voice_playing;
    private int animationRes = R.anim.voice_from_icon;

    private AnimationDrawable animation = null;

    /**
     * Static and shared by every instance: together they describe the single clip now playing in
     * the process.
     */
    public static boolean playing = false;
    public static VoicePlayer current = null;
    ImageView iconView;
    Activity activity;
    private BaseAdapter adapter;

    MediaPlayer mediaPlayer = null;

    String path;

    public VoicePlayer(String path, ImageView iconView, BaseAdapter adapter, Activity activity, boolean sender) {
        this.path = path;
        this.adapter = adapter;
        this.iconView = iconView;
        this.activity = activity;

        if (sender) {
            playingIconRes = R.drawable.chatto_voice_playing;
            animationRes = R.anim.voice_to_icon;
        } else {
            playingIconRes = R.drawable.chatfrom_voice_playing;
            animationRes = R.anim.voice_from_icon;
        }
    }

    /**
     * Stops the animation, restores the still icon, releases any player, resets the audio mode and
     * refreshes the adapter. It needs startAnimation to have run, because animation is used first.
     */
    public void stop() {
        animation.stop();
        iconView.setImageResource(playingIconRes);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();

        }
        playing = false;
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        adapter.notifyDataSetChanged();
    }

    public void play(String path) {

        File file = new File(path);
        // While the file is still downloading, only a toast is shown and no state changes.
        if (!file.exists()) {
            ToastUtil.show(activity, "正在下载音频文件");
            return;
        }
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
        // Turning the speaker off, setting in-call mode and using the voice-call stream route the
        // sound to the earpiece.
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_IN_CALL);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // On completion the player is released and nulled before stop(), so stop skips its own
            // stop and release.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stop();
                }
            });

            // The flags are set before start so that the next click on any row stops this clip.
            playing = true;
            current = this;
            mediaPlayer.start();
            startAnimation();
        } catch (Exception e) {
            Logger.info("IMVoicePlay", "play void cause exception: " + Log.getStackTraceString(e));
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            am.setMode(AudioManager.MODE_NORMAL);
        }

    }

    private void startAnimation() {
        iconView.setImageResource(animationRes);
        // The cast needs animationRes to be an animation-list drawable.
        animation = (AnimationDrawable) iconView.getDrawable();
        animation.start();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The current player is stopped even when it is this one, so a second tap restarts the
        // clip from the beginning.
        if (playing) {
            current.stop();
        }
        play(path);
    }
}

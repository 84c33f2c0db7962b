// Stand-in for the Easemob chat SDK (com.easemob.util.VoiceRecorder): records a voice clip with
// MediaRecorder into the voice folder and reports the sound level (0-13) to the handler as msg.what.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

public class VoiceRecorder {
    /** stopRecoding's answer when nothing could be recorded (e.g. no microphone permission). */
    public static final int FAILURE = -1011;
    private static final int LEVELS = 14;

    private final Handler handler;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private volatile boolean recording;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    /** Starts a clip named after the receiver and the time; returns its path. */
    public String startRecording(String appKey, String receiver, Context context) {
        discardRecording();
        file = new File(PathUtil.getInstance().getVoicePath(), receiver + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot record to " + file, e);
        }
        recorder.start();
        startTime = System.currentTimeMillis();
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    MediaRecorder r = recorder;
                    if (r != null && handler != null) {
                        int level = Math.min(LEVELS - 1, r.getMaxAmplitude() * LEVELS / 32768);
                        handler.sendEmptyMessage(Math.max(0, level));
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
        return file.getAbsolutePath();
    }

    private void release() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
                // stop() throws when nothing was recorded; the file is then unusable
            }
            recorder.release();
            recorder = null;
        }
    }

    public void discardRecording() {
        boolean had = recorder != null;
        release();
        if (had && file != null) {
            file.delete();
        }
    }

    /** Stops and returns the clip's whole seconds, or FAILURE when no file was written. */
    public int stopRecoding() {
        if (recorder == null) {
            return FAILURE;
        }
        release();
        if (file == null || !file.exists() || file.length() == 0) {
            return FAILURE;
        }
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }
}

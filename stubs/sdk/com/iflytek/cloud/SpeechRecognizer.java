// Stand-in for the iFlytek speech SDK (com.iflytek.cloud) recognizer. There is no speech
// service on this device: a listening session runs until stopListening (or the speech_timeout
// parameter, in ms) and then reports that no speech was recognised. Callbacks come on the main
// thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    /** Code given to onError when a session heard no speech. */
    public static final int ERROR_NO_SPEECH = 10118;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;
    private Runnable timeout;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public synchronized boolean isListening() {
        return listener != null;
    }

    /** Starts a session; returns 0. */
    public synchronized int startListening(RecognizerListener listener) {
        endSession();
        this.listener = listener;
        String limit = parameters.get("speech_timeout");
        if (limit != null) {
            try {
                timeout = new Runnable() {
                    @Override
                    public void run() {
                        stopListening();
                    }
                };
                handler.postDelayed(timeout, Long.parseLong(limit));
            } catch (NumberFormatException e) {
                timeout = null;
            }
        }
        return 0;
    }

    /** Ends the session; its listener then hears the end of speech and that nothing was recognised. */
    public synchronized void stopListening() {
        final RecognizerListener ended = endSession();
        if (ended != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ended.onEndOfSpeech();
                    ended.onError(new SpeechError(ERROR_NO_SPEECH, "No speech was recognised."));
                }
            });
        }
    }

    /** Ends the session without telling its listener anything. */
    public synchronized void cancel() {
        endSession();
    }

    /** Cancels the session; the recognizer is not used after this. Returns true. */
    public boolean destroy() {
        cancel();
        return true;
    }

    private RecognizerListener endSession() {
        RecognizerListener ended = listener;
        listener = null;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        return ended;
    }
}

/*
 * A Handler bound to the main looper that holds its target only through a weak reference and drops
 * each message once the target has been collected or reports itself inactive.
 */
package com.talnodex.base.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用，防止内存泄漏的handler，在于应用销毁时，handler的引用
 */
public class WeakHandler extends Handler {
    private final WeakReference<AliveCheckable> target;

    public WeakHandler(AliveCheckable target){
        super(Looper.getMainLooper());
        this.target = new WeakReference<AliveCheckable>(target);
    }

    @Override
    public void dispatchMessage(Message msg){
        // Every message and every posted Runnable passes through dispatchMessage, so this check
        // also stops posted callbacks from running after the target is gone.
        AliveCheckable target = this.target.get();
        if(target != null && target.isActive()){
            super.dispatchMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        AliveCheckable target = this.target.get();
        if(target != null && target.isActive()){
            super.handleMessage(msg);
        }
    }
}

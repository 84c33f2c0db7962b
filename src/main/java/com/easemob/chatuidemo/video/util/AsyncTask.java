package com.easemob.chatuidemo.video.util;

/**
 * The chat module's background task: Android's AsyncTask under the module's own name.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

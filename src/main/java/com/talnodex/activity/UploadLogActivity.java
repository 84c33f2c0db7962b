/*
 * Runs a screen that uploads all stored logs and shows the result. Tapping the upload control
 * disables it and starts LogArchiver.startUploadAll with a listener. The listener logs each
 * callback and turns it into a Message code: 0 for no logs, 1 for success, 2 for failure, and 3
 * for progress. A progress message carries a long[] of position and length. A Handler on the main
 * looper then re-enables the control, shows a toast, and shows, updates or hides the progress bar.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.log.Logger;
import com.talnodex.logutil.upload.LogArchiver;
import com.talnodex.logutil.upload.LogUploader;
import com.talnodex.logutil.upload.UploadListener;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

@NickName("scrz")
public class UploadLogActivity extends UserTrackActivity implements
        android.view.View.OnClickListener {

    /**
     * Tag passed to Logger for every listener callback in this screen.
     */
    private static String TAG = "UploadLogActivity";
    private ProgressBar progressBar;
    private TextView uploadButton;

    /**
     * Holds the LogUploader returned when an upload starts; it is replaced on each tap.
     */
    private LogUploader uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_log);
        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        ((TextView) findViewById(R.id.go_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserTrackLogger.recordTitleClick("fh");
                        finish();
                    }
                });
        uploadButton = (TextView) findViewById(R.id.upload);
        uploadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        UserTrackLogger.recordTitleClick("yjsc");
        uploadButton.setEnabled(false);
        // The button stays disabled until the handler receives a final message. onCancel posts nothing,
        // so a cancelled upload leaves the button and the progress bar as they were.
        uploadTask = LogArchiver.startUploadAll(this,
                new UploadListener() {

                    @Override
                    public void onProgress(long currentPosition, long length) {
                        // Logs the fraction done in the range 0 to 1 rather than a percent, so 512
                        // of 1024 logs 0.5. The division is in double, so a zero length logs NaN
                        // or Infinity instead of throwing.
                        Logger.info(TAG, "上传百分比:" + (currentPosition * 1.0 / length));
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        // Message.obj holds one object, so position and length travel together in
                        // a two-element array that the handler unpacks by index.
                        long[] longs = new long[2];
                        longs[0] = currentPosition;
                        longs[1] = length;
                        message.obj = longs;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onNoLogs() {
                        Logger.info(TAG, "没有日志");
                        Message message = handler.obtainMessage();
                        message.what = 0;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onSuccess() {
                        Logger.info(TAG, "上传日志成功");
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure() {
                        Logger.info(TAG, "上传日志失败");

                        Message message = handler.obtainMessage();
                        message.what = 2;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onCancel() {
                        Logger.info(TAG, "日志上传被取消");
                    }

                }
        );
    }

    /**
     * Bound to the main looper, so each handleMessage call runs on the UI thread, whichever thread
     * the listener callbacks arrive on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // This runs for every code; progress updates keep the button disabled.
            uploadButton.setEnabled(msg.what != 3);
            switch (msg.what) {
                case 1:
                    Toast.makeText(UploadLogActivity.this, "上传日志成功", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    Toast.makeText(UploadLogActivity.this, "没有日志需要上传", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    Toast.makeText(UploadLogActivity.this, "上传日志失败", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    progressBar.setVisibility(View.VISIBLE);
                    long[] obj = (long[]) msg.obj;
                    // Both values are cast from long to int before use, so byte counts above
                    // Integer.MAX_VALUE wrap.
                    progressBar.setMax((int) obj[1]);
                    progressBar.setProgress((int) obj[0]);
                    // Reads the values back from the bar, so any clamping the bar applied is
                    // included. For example, progress 256 of max 1024 gives 25.0, printed as 25.
                    float result = ((float) progressBar.getProgress() / (float) progressBar
                            .getMax()) * 100;
                    System.out.println("--------------------result:" + ((int) result));
                    System.out.println("mProgressBar.getProgress()=======" + progressBar.getProgress());
                    // Hides the bar as soon as progress reaches max. The bar clamps progress to
                    // max, so a position at or past the length hides it even before the success
                    // message arrives.
                    if (progressBar.getProgress() == progressBar.getMax()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}

/*
 * Shows a message with an optional title as its own screen and reports the choice back to the
 * activity that started it through setResult. The caller passes the title, msg, cancel and
 * position extras. OK sends position back, so one result handler can tell which item the dialog
 * was opened for.
 */
package com.easemob.chatuidemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnodex.sales.R;

/**
 * A confirm dialog screen: shows "title" and "msg", with a cancel button when "cancel" is true.
 * OK returns RESULT_OK with the caller's "position"; cancel returns RESULT_CANCELED.
 */
public class AlertDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_alert_dialog);
        final Intent in = getIntent();
        TextView title = (TextView) findViewById(R.id.em_alert_title);
        String titleText = in.getStringExtra("title");
        title.setText(titleText);
        // A missing title hides the header instead of leaving an empty line.
        title.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.em_alert_message)).setText(in.getStringExtra("msg"));
        findViewById(R.id.em_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no position extra, the result carries -1.
                setResult(RESULT_OK, new Intent().putExtra("position", in.getIntExtra("position", -1)));
                finish();
            }
        });
        View cancel = findViewById(R.id.em_alert_cancel);
        // Cancel stays hidden unless the caller asks for it, so by default the dialog offers only
        // OK.
        cancel.setVisibility(in.getBooleanExtra("cancel", false) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

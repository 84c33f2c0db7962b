/*
 * Screen with one password field: the back button closes it, and the other click registered here
 * (the next button) checks the typed password. On a match it hands over to the reset screen and
 * closes itself, so going back from there skips this check.
 */
package com.talnodex.userdefined.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.UserSession;

/**
 * Asks for the current login password before it may be changed. A password that matches the
 * stored one opens ResetPasswordActivity with the account and the old password.
 */
public class VerifyPasswordActivity extends Activity implements View.OnClickListener {

    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_password);
        passwordInput = (EditText) findViewById(R.id.verify_password_input);
        findViewById(R.id.verify_password_next).setOnClickListener(this);
        findViewById(R.id.top_activity_call_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_activity_call_back) {
            finish();
            return;
        }
        String password = passwordInput.getText().toString();
        // The typed text is encoded by ImageUrlHelper and compared with the value UserSession
        // holds; a mismatch only shows a toast and keeps the screen open for another try.
        if (!ImageUrlHelper.encodePassword(password).equals(UserSession.getPassword())) {
            Toast.makeText(this, R.string.verify_password_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("account", UserSession.getAccount());
        intent.putExtra("oldPassword", password);
        startActivity(intent);
        finish();
    }
}

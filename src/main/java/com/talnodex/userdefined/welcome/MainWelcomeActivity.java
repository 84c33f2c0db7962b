/*
 * Runs the welcome screen in logged-in mode, and when it is launched with a TYPE extra equal to
 * LoginExtras.TYPE_KICK_OUT it passes the MSG extra to LogoutUtil to open the login screen.
 */
package com.talnodex.userdefined.welcome;

import android.content.Intent;

import com.talnodex.log.Logger;
import com.talnodex.config.LoginExtras;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.user.LogoutUtil;

@NickName("hyy")
public class MainWelcomeActivity extends BaseWelcomeActivity
{

    @Override
    protected void initMode()
    {
        loggedIn = true;
        if (loggedIn)
        {
            Intent intent = getIntent();
            // TYPE is read as 0 when the extra is absent.
            int type = intent.getIntExtra("TYPE", 0);
            Logger.info("Test", "login start type: " + type);
            if (type == LoginExtras.TYPE_KICK_OUT)
            {
                final String toKick = intent.getStringExtra("MSG");
                Logger.info("Test", "to kick out: " + toKick);
                LogoutUtil.startLoginActivity(this, toKick);
            }
        }
    }

}

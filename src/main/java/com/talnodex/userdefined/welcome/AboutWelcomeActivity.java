package com.talnodex.userdefined.welcome;

import com.talnodex.logutil.usertrack.NickName;

/**
 * The welcome pages opened again from the about screen: shows the confirm button, which leads back.
 */
@NickName("hyy")
public class AboutWelcomeActivity extends BaseWelcomeActivity
{

    @Override
    protected void initMode()
    {
        loggedIn = false;
    }

}

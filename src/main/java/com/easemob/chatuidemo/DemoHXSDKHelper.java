package com.easemob.chatuidemo;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.controller.HXSDKModel;

/**
 * The app's chat SDK helper: its settings model keeps the chat notification switches.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    @Override
    protected HXSDKModel createModel() {
        return new HXSDKModel(appContext);
    }
}

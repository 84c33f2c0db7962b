package com.talnodex.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.RequestParams;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.user.register.ImageUrlHelper;

import java.io.File;

/**
 * The signed-in user's avatar: shown from the user's head image URL (or a just-picked local
 * file), and uploaded when the user picks a new one.
 */
public class AvatarLoader {

    private static final String PREFS = "avatar";
    private static final String KEY_LOCAL = "localPath_";

    public static void loadAvatar(Context context, ImageView view) {
        loadAvatar(context, view, 0);
    }

    public static void loadInto(Context context, ImageView view) {
        loadAvatar(context, view, 0);
    }

    /** Shows the avatar with corners rounded by cornerDp (0 for square). */
    public static void loadAvatar(Context context, ImageView view, int cornerDp) {
        String loginId = UserSession.getLoginId(context);
        String uri = null;
        IMFriend me = SOSApplication.getInstance().getAllFriends().get(loginId);
        if (me != null && !TextUtils.isEmpty(me.getHeadUrl())) {
            uri = ImageUrlHelper.getImageUrl(me.getHeadUrl());
        }
        String local = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOCAL + loginId, null);
        if (local != null && new File(local).exists()) {
            uri = ImageDownloader.Scheme.FILE.wrap(local);
        }
        ImageLoader.getInstance().displayImage(uri, view,
                ImageOptionsUtil.getOptions(DensityUtil.dip2px(context, cornerDp), IMHelper.getChatHeadIcon(loginId)));
    }

    /** Keeps the picked file as the avatar shown here and sends it to the server. */
    public void uploadAvatar(String filePath, Context context) {
        String loginId = UserSession.getLoginId(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOCAL + loginId, filePath).apply();
        RequestParams params = new RequestParams();
        params.put("loginId", loginId);
        params.put("type", "headImage"); // the server keeps it as the account's head picture
        params.put("file", new File(filePath));
        new OfflineUploader(context).upload(AppConfig.getUploadUrl(), "headImage", params);
    }
}

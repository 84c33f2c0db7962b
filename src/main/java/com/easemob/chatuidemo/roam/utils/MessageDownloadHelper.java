package com.easemob.chatuidemo.roam.utils;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.im.VoiceFileDownloader;

import java.io.File;

/**
 * Downloads a message attachment (voice, image, thumbnail) to its local path in the background
 * (VoiceFileDownloader); a file that is already there is kept.
 */
public class MessageDownloadHelper {

	public static void download(Context context, String remoteUrl, String localPath) {
		if (TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)
				|| !remoteUrl.startsWith("http") || new File(localPath).exists()) {
			return;
		}
		File target = new File(localPath);
		new VoiceFileDownloader(null, context, remoteUrl, target.getParent(), target.getName()).download();
	}
}

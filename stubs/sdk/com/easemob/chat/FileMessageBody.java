// Stand-in for the Easemob chat SDK (com.easemob.chat.FileMessageBody): content carried by a file
// (local path, server URL, name, access secret). The chat service (ChatService) carries the file; a
// download is finished when the local file exists.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
    protected String localUrl;
    protected String remoteUrl;
    protected String fileName;
    protected String secret;
    protected transient EMCallBack downloadCallback;

    protected FileMessageBody(File file) {
        if (file != null) {
            localUrl = file.getAbsolutePath();
            fileName = file.getName();
        }
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /** Keeps the callback; when the file is already on the device it reports success at once. */
    public void setDownloadCallback(EMCallBack callback) {
        this.downloadCallback = callback;
        if (callback != null && localUrl != null && new File(localUrl).exists()) {
            callback.onProgress(100, null);
            callback.onSuccess();
        }
    }
}

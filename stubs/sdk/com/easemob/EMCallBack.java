// Stand-in for the Easemob chat SDK (com.easemob.EMCallBack): the callback of an asynchronous chat call.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}

// Stand-in for the Easemob IM SDK (com.easemob.EMCallBack): result callback of login and send.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}

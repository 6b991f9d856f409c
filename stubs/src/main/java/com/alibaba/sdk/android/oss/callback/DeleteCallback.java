// Stand-in for the Aliyun OSS Android SDK (old OSSService API): delete callback.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/** Called on a worker thread. */
public interface DeleteCallback {
    void onSuccess(String objectKey);

    void onFailure(String objectKey, OSSException ossException);
}

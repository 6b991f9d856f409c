// Stand-in for the Aliyun OSS Android SDK (old OSSService API): download callback.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/** Called on a worker thread. onProgress always has totalSize > 0. */
public interface GetFileCallback {
    void onSuccess(String objectKey, String filePath);

    void onProgress(String objectKey, int byteCount, int totalSize);

    void onFailure(String objectKey, OSSException ossException);
}

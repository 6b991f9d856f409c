// Stand-in for the Aliyun OSS Android SDK (old OSSService API): the error passed to failure callbacks.
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}

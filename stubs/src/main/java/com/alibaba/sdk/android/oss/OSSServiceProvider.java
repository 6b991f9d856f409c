// Stand-in for the Aliyun OSS Android SDK (old OSSService API): service factory.
package com.alibaba.sdk.android.oss;

/**
 * Hands out the process-wide OSSService.
 */
public class OSSServiceProvider {

    private static final OSSService SERVICE = new OSSService();

    public static OSSService getService() {
        return SERVICE;
    }
}

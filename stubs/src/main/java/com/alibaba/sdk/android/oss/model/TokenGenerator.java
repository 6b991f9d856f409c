// Stand-in for the Aliyun OSS Android SDK (old OSSService API): request signer.
package com.alibaba.sdk.android.oss.model;

/**
 * Signs a request: returns the Authorization value for the given string-to-sign parts.
 */
public interface TokenGenerator {
    String generateToken(String method, String md5, String type, String date, String xoss, String resource);
}

// Stand-in for the Aliyun OSS Android SDK (old OSSService API): the service.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

/**
 * Entry point to buckets and objects. The settings are kept but not needed: objects live as
 * plain files in a local folder (see OSSFile), so no host, key or signature is checked.
 */
public class OSSService {

    private TokenGenerator tokenGenerator;
    private AccessControlList acl;
    private String hostId;
    private Context context;
    private ClientConfiguration configuration;

    OSSService() {
    }

    public void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
        this.tokenGenerator = generator;
    }

    public void setGlobalDefaultACL(AccessControlList acl) {
        this.acl = acl;
    }

    public void setGlobalDefaultHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void setClientConfiguration(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    /** A handle on object objectKey; does no I/O. */
    public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
        return new OSSFile(bucket, objectKey);
    }
}

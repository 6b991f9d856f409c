// Stand-in for the Aliyun OSS Android SDK (old OSSService API): a bucket handle.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.TokenGenerator;

/**
 * A named bucket with its own settings. The stand-in keeps all buckets in one store, so the
 * name does not change where objects live.
 */
public class OSSBucket {

    private final String bucketName;
    private AccessControlList acl;
    private String hostId;
    private TokenGenerator tokenGenerator;

    public OSSBucket(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setBucketACL(AccessControlList acl) {
        this.acl = acl;
    }

    public void setBucketHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setBucketTokenGen(TokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }
}

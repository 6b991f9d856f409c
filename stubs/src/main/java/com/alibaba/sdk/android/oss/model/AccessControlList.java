// Stand-in for the Aliyun OSS Android SDK (old OSSService API): bucket access control.
package com.alibaba.sdk.android.oss.model;

public enum AccessControlList {
    PRIVATE, PUBLIC_READ, PUBLIC_READ_WRITE
}

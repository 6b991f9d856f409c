// Stand-in for the Aliyun OSS Android SDK (old OSSService API): HTTP client settings.
package com.alibaba.sdk.android.oss.model;

/**
 * Connection settings. The local store needs none of them; they are kept as given.
 */
public class ClientConfiguration {

    private int connectTimeout;
    private int socketTimeout;
    private int maxConnections;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }
}

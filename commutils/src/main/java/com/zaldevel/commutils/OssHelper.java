/*
 * Lazily builds one shared OSS client and one bucket handle, both signed by the same token
 * generator. getBucket calls getOSSService first, so the global defaults are in place before the
 * bucket gets its own ACL, host and signer. The client uses 15-second connect and socket timeouts
 * and allows up to 50 connections.
 */
package com.zaldevel.commutils;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.util.OSSToolKit;
import com.zaldevel.baseclass.BaseApplication;

public class OssHelper {
	
	static final String accessKey = "YOUR_OSS_ACCESS_KEY";
	static final String secretKey = "YOUR_OSS_SECRET_KEY";
	static final String bucketName = "YOUR_OSS_BUCKET";
	
	/**
	 * Created on the first getOssHelper call and reused afterwards.
	 */
	private static OssHelper service = null;

	private OSSService ossService;
	private OSSBucket bucket;
	
	private OssHelper() {
		}
	
	public static OssHelper getOssHelper() {
        if (service == null)            
        	service = new OssHelper();
        return service;
    }
	
	/**
	 * Builds the string to sign by joining method, MD5, content type and date with newlines, then
	 * appends the x-oss headers and the resource with no separator, and signs it with the key
	 * pair.
	 */
	private TokenGenerator tokenGenerator = new TokenGenerator() {
		@Override
		public String generateToken(String method, String md5, String type, String date, String xoss, String resource) {
			String content = method + "\n" + md5 + "\n" + type + "\n" + date + "\n" + xoss + resource;
			return OSSToolKit.generateToken(accessKey, secretKey, content);
		}
	};

	/**
	 * Configured only on first use; later calls return the same handle unchanged.
	 */
	public OSSBucket getBucket() {
		if (bucket == null) {
			bucket = getOSSService().getOssBucket(bucketName);
			bucket.setBucketACL(AccessControlList.PRIVATE);
			bucket.setBucketHostId("oss-cn-hangzhou.aliyuncs.com");
			bucket.setBucketTokenGen(tokenGenerator);
		}
		return bucket;
	}
	
	public OSSService getOSSService() {
		if (ossService == null) {
			ossService = OSSServiceProvider.getService();
			ossService.setGlobalDefaultTokenGenerator(tokenGenerator);
			ossService.setGlobalDefaultACL(AccessControlList.PRIVATE);
			ossService.setGlobalDefaultHostId("oss-cn-hangzhou.aliyuncs.com");
			ossService.setApplicationContext(BaseApplication.getInstance());
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectTimeout(15 * 1000);
			conf.setSocketTimeout(15 * 1000);
			conf.setMaxConnections(50);
			ossService.setClientConfiguration(conf);
		}
		return ossService;
	}
}

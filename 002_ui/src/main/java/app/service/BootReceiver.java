/*
 * Drains a local cache of pending requests in the background, and toggles a global message flag.
 * On a boot or cache broadcast, it posts BootCacheRunnable after JzBootCacheTime ms. The runnable
 * takes one cached record, marks it, and starts a worker thread. That thread deletes or uploads an
 * OSS file if the record names one, and sends the stored URL request. It reports 1 or -4 with the
 * record's SysID as a message to JzBootCacheHandler. The handler callback deletes the record on 1
 * and reposts the runnable while records remain, so records go out one per pass.
 */
package app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.OssHelper;

import data.database.RequestCacheDBUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class BootReceiver extends BroadcastReceiver {
	                
    /**
     * Set on every broadcast before anything is scheduled; the handler callback and the worker use
     * it to reach the cache database.
     */
    public Context pContext;
    private HttpHandler JzBootCacheHandler = null; //3秒后检测缓存发布
    private int JzBootCacheTime = 3000; //间隔三秒发布
	
    @Override                   
    public void onReceive(Context context, Intent bootintent) {      

    	pContext = context;
    	
    	// A new handler is built on each broadcast. The runnable and worker threads read the field
    	// when they run, so their results go to the latest handler.
    	initHandler();
    	
		try {
			
			// If the intent has no action this is null, and the equals call below throws into the
			// catch, which only logs.
			String action = bootintent.getAction();//获得Intent的Action    

			// Both start actions and jzBootAppCache schedule the same first pass; later passes are
			// chained by the handler callback.
			if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.jzRunService"))
			{
				//开机／启动自动服务  
		     	JzBootCacheHandler.postDelayed(BootCacheRunnable, JzBootCacheTime); 	
				
			} else if(action.equals("android.intent.action.jzBootAppCache")) {
				
				//发布缓存
				JzBootCacheHandler.postDelayed(BootCacheRunnable, JzBootCacheTime);
				
			} else if(action.equals("android.intent.action.MessageShow")) {
				
				// MessageShow and MessageClose only flip the global flag and start no cache work.
				GlobalApp.getGlobalApp().setMessage(true);
				
			} else if(action.equals("android.intent.action.MessageClose")) {
				
				GlobalApp.getGlobalApp().setMessage(false);	
			}
			
		} catch (Exception e) {
			CommFunClass.addSyslog(e.getMessage());
		}
		
    }
    
	
	private void initHandler() {
		
		JzBootCacheHandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				// Code 1 means the worker saw HTTP 200, or a delete with no request to send. obj
				// is the SysID the worker attached.
				if (returnCode == 1) {
					String SysID = (String) obj;

					//成功执行过的请求记录删除掉
					RequestCacheDBUtil.getInstance(pContext).delete(SysID);
					
					Log.d("request","SUCCESS");
				} else {
				
					Log.d("request","NOSUCCESS");
				}
				
				//继续检测缓存待发布
				if(RequestCacheDBUtil.getInstance(pContext).getCount()>0)
				{
					// Reposting only while count > 0 makes the loop stop by itself once the table
					// is empty.
					JzBootCacheHandler.postDelayed(BootCacheRunnable,JzBootCacheTime); //循环发布 
				}
					
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
				//继续检测缓存待发布
				if(RequestCacheDBUtil.getInstance(pContext).getCount()>0)
				{
					// The failure path also reposts, so a record that keeps failing is retried
					// every 3 seconds for as long as it stays in the table.
					JzBootCacheHandler.postDelayed(BootCacheRunnable,JzBootCacheTime); //循环发布 
				}
				
				Log.d("request","FAIR");

			}

		});
	}
		

	/**
	 * Runs on the handler's thread and only picks the next record; all network work is pushed to a
	 * new thread.
	 */
	Runnable BootCacheRunnable= new Runnable(){

		public void run(){

			toRequestBootCache();
		}

    };	//检测缓存发布
	
	/**
	 * get() yields one record or null. On null nothing is sent and nothing is reposted, which ends
	 * the loop.
	 */
	private void toRequestBootCache() {
		
		Map<String, Object> map = RequestCacheDBUtil.getInstance(pContext).get();
		
		if (map != null)
		{
			//锁定这条记录发布，共服务发布判断使用
			RequestCacheDBUtil.getInstance(pContext).update((String) map.get("SysID"));
			//开启子线程上传
			new Thread() {

				public void run() {
					// The worker reads the record captured from the enclosing method, so each
					// thread works on the one record locked just before it started.
					String SysID = (String) map.get("SysID");
					String requestXml = (String) map.get("RequestXml");
					String requestUrl = (String) map.get("RequestUrl");
					String fileUrl = (String) map.get("FileUrl");
					String ossfileUrl = (String) map.get("OssFileUrl");
					int isDelFile = (Integer) map.get("IsDelFile");
					
					try {

						// A non-empty FileUrl means the record also involves an OSS object, whose
						// key in the helper's bucket is OssFileUrl.
						if (fileUrl != null && !"".equals(fileUrl)) {	//有文件传入
							
							OssHelper osshelper = OssHelper.getOssHelper();
										
							OSSFile ossFile = osshelper.getOSSService().getOssFile(
									osshelper.getBucket(), ossfileUrl);

							// IsDelFile 1 deletes the remote object instead of uploading, then
							// sends the request.
							if (isDelFile == 1)	//删除文件
							{
								//删除
								ossFile.delete();
								
								// Starts at 1, so an empty RequestXml still reports 1 and the record is
								// deleted; an exception while requesting reports -4.
								int iReturnCode = 1;
								if (requestXml != null && !"".equals(requestXml)) {
									try {
										
										// The payload is appended to the URL rather than written
										// to the body, so requestUrl must end where the parameters
										// begin.
										URL url = new URL(requestUrl+requestXml);
										Log.d("requestUrl",requestUrl);
										Log.d("requestXml",requestXml);
										
										HttpURLConnection conn = (HttpURLConnection) url.openConnection();
										conn.setRequestMethod("POST");
										conn.setRequestProperty("contentType","utf-8");
										conn.setReadTimeout(5000);
										
										// Only status 200 counts as success; any other status,
										// including other 2xx codes, yields -4.
										if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)  { 
											iReturnCode = 1;
											
										} else {
											iReturnCode = -4;
										}
										conn.disconnect();
										
									} catch(Exception e) {
										iReturnCode = -4;
										e.printStackTrace();
									}
								}
								
								//发送Http请求结果 1：成功  -4：返回错误
								Message httpMessage = JzBootCacheHandler.obtainMessage(); // 获取空闲的消息
								// The SysID rides along so the callback can delete exactly the
								// record that was sent.
								httpMessage.what = iReturnCode;	
								httpMessage.obj = SysID;
					 			JzBootCacheHandler.sendMessage(httpMessage); // 发送消息
								
								
								
							} else {	//传文件
								
								// Uploads the local file at FileUrl with MD5 checking. The result
								// arrives later through the callback, after this thread has moved
								// on.
								ossFile.setUploadFilePath(fileUrl, "image/*");
								ossFile.enableUploadCheckMd5sum();
									
							    ossFile.uploadInBackground(new SaveCallback() {             
							           @Override
							           public void onSuccess(String objectKey) {   
							        	   // 上传成功
							        	   
							        	   int iReturnCode = 1;
											// Runs only after the upload succeeded, and sends the
											// same request as the delete branch.
											if (requestXml != null && !"".equals(requestXml)) {
												try {
													
													URL url = new URL(requestUrl+requestXml);
													Log.d("requestUrl",requestUrl);
													Log.d("requestXml",requestXml);
													
													HttpURLConnection conn = (HttpURLConnection) url.openConnection();
													conn.setRequestMethod("POST");
													conn.setRequestProperty("contentType","utf-8");
													conn.setReadTimeout(5000);
													
													if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)  { 
														iReturnCode = 1;
														
													} else {
														iReturnCode = -4;
													}
													conn.disconnect();
													
												} catch(Exception e) {
													iReturnCode = -4;
													e.printStackTrace();
												}
											}
											
											//发送Http请求结果 1：成功  -4：返回错误
											Message httpMessage = JzBootCacheHandler.obtainMessage(); // 获取空闲的消息
											httpMessage.what = iReturnCode;	
											httpMessage.obj = SysID;
								 			JzBootCacheHandler.sendMessage(httpMessage); // 发送消息
	
							           }          
							           @Override
							           public void onProgress(String objectKey, int byteCount, int totalSize) {          
							                // 上传进度更新。          
							           }          
							           // Sends -4, so after a failed upload the record stays cached
							           // and the handler schedules another pass.
							           @Override
							           public void onFailure(String objectKey, OSSException ossException) {   
							                // 上传失败。   
							                Message httpMessage = JzBootCacheHandler.obtainMessage(); // 获取空闲的消息
							                httpMessage.what = -4;
							                httpMessage.obj = SysID;
							                JzBootCacheHandler.sendMessage(httpMessage); // 发送消息
							           }   
							    });	


							}

							// Logged as soon as the delete or upload is started, before an upload
							// has finished.
							Log.d("OssFile", ossfileUrl);
							
						} else {	//没文件传入
							
							// Without a file the request is always sent, even when RequestXml is
							// empty.
							int iReturnCode;
							
							URL url = new URL(requestUrl+requestXml);
							Log.d("requestUrl",requestUrl);
							Log.d("requestXml",requestXml);
							
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							conn.setRequestProperty("contentType","utf-8");
							conn.setReadTimeout(5000);
							// HTTP 200 maps to 1 and anything else to -4. An exception reports -4
							// from the outer catch, so the record stays cached.
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)  { 
								
								iReturnCode = 1;
								
							} else {
								
								iReturnCode = -4;
								
							}

							conn.disconnect();
							Message httpMessage = JzBootCacheHandler.obtainMessage(); // 获取空闲的消息
							httpMessage.what = iReturnCode;
							httpMessage.obj = SysID;
							JzBootCacheHandler.sendMessage(httpMessage); // 发送消息
						}
						
					} catch (Exception e) {
						// Any exception, such as a null field or a failing OSS call, is reported
						// as -4 for this SysID.
						e.printStackTrace();
						Message httpMessage = JzBootCacheHandler.obtainMessage(); // 获取空闲的消息
						httpMessage.what = -4;
						httpMessage.obj = SysID;
						JzBootCacheHandler.sendMessage(httpMessage); // 发送消息
					}
			
				}
				
			}.start();
			
		}
		
		
	}
}

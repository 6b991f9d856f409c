/*
 * Handles app broadcasts by their action string. On boot or the custom run action it starts the
 * push SDK, begins replaying requests queued in a local cache table, sets a half-hourly alarm that
 * re-sends the add-friend action, and logs in to chat if needed. Cached rows are replayed one per
 * run: toRequestBootCache reads a row, may delete or upload a storage file, POSTs the stored
 * request, and sends the result code with the row's SysID to BootCacheHandler. That handler
 * deletes the row on code 1 and re-posts the runnable while rows remain. getAddFriend polls the
 * server, stores the parsed entries and notifies loadAddFriendhandler.
 */
package app.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.easemob.EMCallBack;
import com.easemob.applib.ZhappHXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.igexin.sdk.PushManager;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.NotificationHelper;
import com.zaldevel.commutils.OssHelper;

import data.database.AddFriendDBUtil;
import data.database.BootAppCacheDBUtil;
import data.entity.AddFriendORM;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ui.friend.MyFriendActivity;

/**
 * 监听开机广播
 */
public class BootBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Set on every onReceive and read later by the background threads and handler callbacks, after
	 * onReceive has returned.
	 */
	public Context pContext;

	// 引导应用缓存
	private HttpHandler BootCacheHandler = null;
	/**
	 * Delay in milliseconds before each replay attempt, so 3000 waits 3 seconds between rows and
	 * between retries.
	 */
	private int BootCacheTime = 3000;
	/**
	 * Static, so any code that sets it receives an empty message 0 each time a new add-friend row
	 * is stored; while it is null that step is skipped.
	 */
	public static Handler loadAddFriendhandler;
	/**
	 * Each run replays at most one cached row; later runs come only from re-posting it with
	 * BootCacheTime.
	 */
	Runnable BootCacheRunnable = new Runnable()
	{
		public void run()
		{
			toRequestBootCache();

		}
	};

	@SuppressLint("HandlerLeak")
	@Override
	public void onReceive(Context context, Intent bootIntent)
	{
		// Must be assigned before initHandler and the branches below, because the handler
		// callbacks and threads read it.
		pContext = context;
		// Builds a fresh BootCacheHandler on every broadcast, and it must exist before any branch
		// posts to it.
		initHandler();
		try
		{
			String action = bootIntent.getAction();
			// A broadcast with no action throws here, and the catch below logs it.
			if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.runService"))
			{
				// 推送SDK
				PushManager.getInstance().initialize(this.pContext);
				// 请求引导应用缓存
				BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
				// 添加好友
				AlarmManager amAutoRun = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intentAutoRun = new Intent("android.intent.action.getAddFriend");

				// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action, so
				// setRepeating below works with the fresh one each time this branch runs.
				PendingIntent senderAutoRun = PendingIntent.getBroadcast(context, 0, intentAutoRun, PendingIntent.FLAG_CANCEL_CURRENT);

				// The first alarm fires at once, then every 1,800,000 ms, which is 30 minutes, and
				// it can wake the device.
				amAutoRun.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1800000, senderAutoRun); // 半小时扫描一次
				if(!ZhappHXSDKHelper.getInstance().isLogined())
				{
					// 自动登录环信
					loginIM();
				}
			}
			else if(action.equals("android.intent.action.bootAppCache"))
			{
				// 请求引导应用缓存
				if(BootAppCacheDBUtil.getInstance(pContext).getCount() > 0)
				{
					// Replay restarts only when the cache table still has rows.
					BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
				}
			}
			else if(action.equals("android.intent.action.getAddFriend"))
			{
				// 添加好友
				getAddFriend();
			}
			else if(action.equals("android.intent.action.logoutIM"))
			{
				// 注销聊天
				ZhappHXSDKHelper.getInstance().logout(true, null);
			}else if(action.equals("android.intent.action.loginIM"))
			{
				// 登录聊天
				loginIM();
			}
		}
		catch(Exception e)
		{
			// Any failure in the dispatch above, such as push init or alarm setup, is only logged
			// with the prefix "boot:".
			CommFunClass.addSyslog("boot:" + e.getMessage());
		}
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler()
	{
		// This callback closes the replay loop. Code 1 deletes the row named by the message
		// object, and any other outcome keeps it. In both cases the runnable is posted again while
		// rows remain.
		BootCacheHandler = new HttpHandler(new HandlerCallback()
		{
			public void mHandlerSuccess(Object obj, int returnCode)
			{
				if(returnCode == 1)
				{
					String SysID = (String) obj;
					BootAppCacheDBUtil.getInstance(pContext).delete(SysID);
					Log.d("request", "SUCCESS");
				}
				else
				{
					Log.d("request", "NOSUCCESS");

				}
				// Example: with 3 rows that all succeed, each pass deletes one row, so the count
				// drops 3→2→1→0 and the last pass posts nothing.
				if(BootAppCacheDBUtil.getInstance(pContext).getCount() > 0)
				{
					BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress)
			{
				if(BootAppCacheDBUtil.getInstance(pContext).getCount() > 0)
				{
					BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
				}
				Log.d("request", "FAIR");

			}
		});
	}

	/**
	 * get() supplies a single row as a map; null ends the replay chain without posting again.
	 */
	private void toRequestBootCache()
	{
		final Map<String, Object> map = BootAppCacheDBUtil.getInstance(pContext).get();
		if(map != null)
		{
			// Storage and HTTP calls run on a new thread; results return through BootCacheHandler
			// messages.
			Thread tgetHttp = new Thread()
			{
				public void run()
				{

					String SysID = (String) map.get("SysID");
					String requestXml = (String) map.get("RequestXml");
					String requestUrl = (String) map.get("RequestUrl");
					String fileUrl = (String) map.get("FileUrl");
					String ossfileUrl = (String) map.get("OssFileUrl");
					int isDelFile = (Integer) map.get("IsDelFile");
					// update is called on the row before any network work, so it runs whatever the
					// later outcome is.
					BootAppCacheDBUtil.getInstance(pContext).update(SysID);
					try
					{
						// There are three paths. A non-empty FileUrl with IsDelFile 1 deletes the
						// storage object and then POSTs. A non-empty FileUrl otherwise uploads the
						// file and POSTs on success. An empty or null FileUrl POSTs directly.
						if(fileUrl != null && !"".equals(fileUrl))
						{

							OssHelper osshelper = OssHelper.getOssHelper();
							OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), ossfileUrl);

							if(isDelFile == 1)
							{
								ossFile.delete();

								// Starts at 1, so with no request string the file deletion alone
								// counts as success and the row is deleted.
								int iReturnCode = 1;
								if(requestXml != null && !"".equals(requestXml))
								{
									try
									{
										// The request string is appended to the base URL as it
										// stands, and the POST carries no body.
										URL url = new URL(requestUrl + requestXml);

										Log.d("requestUrl", requestUrl);
										Log.d("requestXml", requestXml);
										java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
										conn.setRequestMethod("POST");
										conn.setRequestProperty("contentType", "utf-8");
										conn.setReadTimeout(60000);
										// Only status 200 gives 1; any other status or an
										// exception gives -4, which leaves the row for a later
										// attempt.
										if(conn.getResponseCode() == 200)
										{
											iReturnCode = 1;

										}
										else
										{
											iReturnCode = -4;
										}
										conn.disconnect();
									}
									catch(Exception e)
									{
										iReturnCode = -4;
										e.printStackTrace();
									}

								}

								// The code goes in what and the row SysID in obj; the success
								// callback reads both.
								Message httpMessage = BootCacheHandler.obtainMessage();
								httpMessage.what = iReturnCode;
								httpMessage.obj = SysID;
								BootCacheHandler.sendMessage(httpMessage);
							}
							else
							{
								ossFile.setUploadFilePath(fileUrl, "image/*");
								ossFile.enableUploadCheckMd5sum();
								// The upload is asynchronous. onFailure sends no message, so it
								// re-posts the runnable itself to keep the loop going.
								ossFile.uploadInBackground(new SaveCallback()
								{

									@Override
									public void onFailure(String arg0, OSSException arg1)
									{
										if(BootAppCacheDBUtil.getInstance(pContext).getCount() > 0)
										{
											BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
										}
									}

									@Override
									public void onProgress(String objectKey, int byteCount, int totalSize)
									{

									}

									@Override
									public void onSuccess(String objectKey)
									{
										// The request only starts after the upload has succeeded,
										// with the same 1 / -4 coding as the delete path.
										int iReturnCode = 1;
										if(requestXml != null && !"".equals(requestXml))
										{
											try
											{
												URL url = new URL(requestUrl + requestXml);

												Log.d("requestUrl", requestUrl);
												Log.d("requestXml", requestXml);
												java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
												conn.setRequestMethod("POST");
												conn.setRequestProperty("contentType", "utf-8");
												conn.setReadTimeout(60000);
												if(conn.getResponseCode() == 200)
												{
													iReturnCode = 1;

												}
												else
												{
													iReturnCode = -4;
												}
												conn.disconnect();
											}
											catch(Exception e)
											{
												iReturnCode = -4;
												e.printStackTrace();
											}

										}

										Message httpMessage = BootCacheHandler.obtainMessage();
										httpMessage.what = iReturnCode;
										httpMessage.obj = SysID;
										BootCacheHandler.sendMessage(httpMessage);

									}
								});
							}
							// Logged right after the delete or after the upload starts, before any
							// upload finishes.
							Log.d("OssFile", ossfileUrl);

						}
						else
						{
							// Direct path with no file. Any exception here skips the message and
							// falls to the catch, which retries the row.
							URL url = new URL(requestUrl + requestXml);

							Log.d("requestUrl", requestUrl);
							Log.d("requestXml", requestXml);
							java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							conn.setRequestProperty("contentType", "utf-8");
							conn.setReadTimeout(60000);
							int iReturnCode;
							if(conn.getResponseCode() == 200)
							{
								iReturnCode = 1;

							}
							else
							{
								iReturnCode = -4;
							}
							conn.disconnect();
							Message httpMessage = BootCacheHandler.obtainMessage();
							httpMessage.what = iReturnCode;
							httpMessage.obj = SysID;
							BootCacheHandler.sendMessage(httpMessage);
						}
					}
					catch(Exception e)
					{
						// The row is kept, and the loop continues only while rows remain.
						if(BootAppCacheDBUtil.getInstance(pContext).getCount() > 0)
						{
							BootCacheHandler.postDelayed(BootCacheRunnable, BootCacheTime);
						}

						e.printStackTrace();
					}

				}

			};
			tgetHttp.start();
		}
	}

	private void getAddFriend()
	{
		Thread dthread = new Thread()
		{
			public void run()
			{
				int iReturnCode;
				// Stays "0" unless a 200 response replaces it; only code 1 leads to parsing.
				String getHttpObj = "0";

				try
				{
					// When offline the code is -1 and nothing is requested or stored.
					if(NetworkUtils.getCacheNetState())
					{
						GlobalApp gApp = GlobalApp.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", gApp.GetAppConfig().getSysID());

						// The user's SysID is packed into the request string that follows the
						// "/getAddFriendList/" path.
						String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/getAddFriendList/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
						try
						{
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000); // 超时设置
						if(conn.getResponseCode() == 200)
						{
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							// A body of "noAddFriend" or an empty body gives 0, meaning there is
							// nothing to store.
							if(getHttpObj.toString().equals("noAddFriend") || getHttpObj.toString().equals(""))
							{
								iReturnCode = 0;
							}
							else
							{
								iReturnCode = 1;
							}

						}
						else
							iReturnCode = -4;
						}
						finally
						{
							// Disconnects even when reading throws; the exception then sets code
							// -3 in the outer catch.
							conn.disconnect();
						}
					}
					else
						iReturnCode = -1;
				}
				catch(Exception e)
				{
					iReturnCode = -3;

					e.printStackTrace();
				}

				if(iReturnCode == 1)
				{
					try
					{
						// Records are split on '#' and fields on '%' as SysID, FriendID,
						// FriendName, MSysID, Remark. For example "12%34%Ann%5%hi#13%35%Bo%6%ok"
						// yields two records.
						String slValueList[] = getHttpObj.toString().split("#");

						for(int i = 0; i < slValueList.length; i++)
						{
							// A record with fewer than five fields or a non-numeric id throws here
							// and is skipped; the remaining records are still processed.
							try
							{
							String slValue[] = slValueList[i].split("%");
							AddFriendORM dataORM = new AddFriendORM();
							dataORM.setSysID(Integer.parseInt(slValue[0]));
							dataORM.setFriendID(Integer.parseInt(slValue[1]));
							dataORM.setFriendName(slValue[2]);
							dataORM.setMSysID(Integer.parseInt(slValue[3]));
							dataORM.setRemark(slValue[4]);
							// The refresh message and notification are sent only when update
							// reports true for this record.
							if(AddFriendDBUtil.getInstance(pContext).update(dataORM))
							{
								if(loadAddFriendhandler != null)
									loadAddFriendhandler.sendEmptyMessage(0);
								NotificationHelper.getInstance().SendNotification("新消息", "审核添加好友信息", MyFriendActivity.class);
							}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		dthread.start();
	}

	/**
	 * 登录方法
	 */
	private void loginIM()
	{
		GlobalApp gApp = GlobalApp.getGlobalApp();
		final String currentUsername = gApp.GetAppConfig().getSysID();
		final String currentPassword = gApp.GetAppConfig().getIMPassword();
		// Without both a stored user id and an IM password, no login is attempted.
		if(CommFunClass.IsEmpty(currentUsername) || CommFunClass.IsEmpty(currentPassword))
		{
			return;
		}
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(currentUsername, currentPassword, new EMCallBack()
		{
			@Override
			public void onSuccess()
			{
				// 登陆成功
				CommFunClass.LogE("IM登录成功");
			}

			@Override
			public void onProgress(int progress, String status)
			{

			}

			@Override
			public void onError(int code, String message)
			{
				// 登陆失败，销毁登录信息
				ZhappHXSDKHelper.getInstance().logout(true, null);

			}
		});
	}
}

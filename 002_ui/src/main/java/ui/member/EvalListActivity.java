/*
 * Shows the evaluation list for the member whose ID arrives in the "EtpSysID" extra, as one
 * summary row followed by paged evaluation entries. loadMain fetches the summary on a worker
 * thread and hands the raw text to mainhandler, whose callback rebuilds data with the summary at
 * index 0 and then calls loadItem. loadItem fetches one page, and Itemhandler appends one map per
 * entry while downloading missing avatar and photo files from OSS in the background. Pull-down
 * restarts from page 1 through loadMain, pull-up asks for the next page through loadItem, and a
 * successful return from the evaluation screen reloads the same way.
 */
package ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.EvalAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.main.LoginActivity;

/**
 * 企业评价列表
 * 
 */
public class EvalListActivity extends BaseActivity {
	
	private TextView tvBack;
	private TextView tvEval;
	private PullToRefreshListView lvMyList;
	EvalAdapter adapter;
	/**
	 * The adapter is built over this same list, so every change here shows up only after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String,String>>();
	private int pageSize = 10;
	/**
	 * pageNo is the 1-based page the next loadItem asks for; it is read on the worker thread when
	 * the URL is built and only advanced by Itemhandler.
	 */
	private int pageNo = 1;
	/**
	 * ID of the listed member, sent as MSysID in both requests and used as the folder name for
	 * evaluation photos.
	 */
	private String mSysID;
	/**
	 * Both handlers are created in onCreate before loadMain runs, because the worker threads
	 * deliver their results through them.
	 */
	HttpHandler mainhandler = null;
	HttpHandler Itemhandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_evallist);
		mSysID = this.getIntent().getStringExtra("EtpSysID");
		// init must run before reselfList, which binds the adapter to the lvMyList found there.
		init();
		// A null extra leaves the evaluate button visible.
		if(mSysID != null && mSysID.equals(GlobalApp.getGlobalApp().GetAppConfig().getSysID())){
			tvEval.setVisibility(View.GONE);
		}
		//--------------------数据加载---------------//
		reselfList();
		showProgress("正在加载...");
		mainhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noMain") && !obj.toString().equals("")){
					// The reply holds five '#'-separated fields: a raw total, then Pjrs, Fwf, Jgf
					// and Zlf; the limit of 5 keeps any further '#' inside the last field.
					String[] slValue = obj.toString().split("#",5);
					Map<String, String> map = new HashMap<String, String>();
					// The total is shown divided by 20 with at most one decimal, e.g. 86 becomes
					// "4.3" and 100 becomes "5"; zero or a negative value shows as "0".
					Double d =Double.parseDouble(slValue[0]);
					if(d>0){
						DecimalFormat df=new DecimalFormat("#.#");
						map.put("Total", String.valueOf(df.format(d/20)));
					}else{
						map.put("Total", "0");
					}
					map.put("Pjrs", slValue[1]);
					map.put("Fwf", slValue[2]);
					map.put("Jgf", slValue[3]);
					map.put("Zlf", slValue[4]);
					// Clearing here, not only on pull-down, keeps a reload after an edit from
					// duplicating rows; the entries that loadItem adds go after the summary.
					data.clear();
					data.add(0, map);
					loadItem();
				} else {
					// No summary (a member with no evaluations): no item load follows to close
					// the spinner and the progress dialog, so they are closed here.
					lvMyList.onRefreshComplete();
					hiddenProgress();
				}
				adapter.notifyDataSetChanged();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// On failure the spinner and progress dialog are closed and data keeps its current
				// rows.
				lvMyList.onRefreshComplete();
				hiddenProgress();
			}
		});
		Itemhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noItem") && !obj.toString().equals("")){
					// Entries are comma-separated and each splits on '#' into at most eight
					// fields: item[1] name, item[2] raw score, item[3] date, item[4] content,
					// item[5] photo names, item[6] avatar key and item[7] Sfnm; item[0] is not
					// read.
					String[] slValue = obj.toString().split(",");
					if(slValue.length>0){
						for (int i = 0; i < slValue.length; i++){
							String[] item = slValue[i].split("#",8);
					        Map<String, String> map = new HashMap<String, String>();
							// Scored like the summary total: the raw value divided by 20, so 90
							// shows as "4.5".
							Double d =Double.parseDouble(item[2]);
							if(d>0){
								DecimalFormat df=new DecimalFormat("#.#");
								map.put("MTotal", String.valueOf(df.format(d/20)));
							}else{
								map.put("MTotal", "0");
							}
							map.put("EtpSysID", mSysID);
							map.put("MName", item[1]);
							map.put("Date", item[3]);
							map.put("Content", item[4]);
							map.put("Photos", item[5]);
							map.put("Sfnm", item[7]);
							//---头像---//
							String filepath = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/friend/heads") + item[6] + "_head." + "jpg_";
							map.put("Icon", filepath);
							final File head = new File(filepath);//判断
							if(!head.exists()){//服务器下载
								OssHelper osshelper=OssHelper.getOssHelper();
				        		OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/"+item[6]+"_head.jpg_");
								// The download runs off the UI thread; on success the refresh is
								// posted through Itemhandler, so notifyDataSetChanged does not run
								// on the callback's thread.
								ossFile.downloadToInBackground(filepath, new GetFileCallback() {
									@Override
									public void onSuccess(String ObjectKey, String filePath) {
										Itemhandler.post(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
											}
										});
									}
									@Override
									public void onProgress(String arg0, int arg1, int arg2) {
									}
									@Override
									public void onFailure(String ObjectKey,OSSException ossException) {
										Log.d("OSSFile","图片下载失败" + ossException.getMessage());
										// A failed download can leave a partial file; deleting it
										// matters because the exists() check above would otherwise
										// skip this file on every later load.
										if(head.exists()){
											head.delete();
										}
									}
								});
							}
							//---图片---//---下载评价图---//
							if(item[5]!=null && !"".equals(item[5])){
								// item[5] holds ';'-separated photo names; each name is cached in
								// the eval/<mSysID> media folder with "s" appended and fetched
								// from the matching OSS key when missing, e.g. a1 becomes a1s.
								String[] photos = item[5].split(";");
								for (int j = 0; j < photos.length; j++) {
									String photo = photos[j];
									String photopath = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/eval/"+mSysID) + photo + "s";
									final File pfile = new File(photopath);//判断
									if(!pfile.exists()){//服务器下载
										OssHelper osshelper=OssHelper.getOssHelper();
						        		OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "eval/"+mSysID+"/"+photo+"s");
						        		ossFile.downloadToInBackground(photopath, new GetFileCallback() {
											@Override
											public void onSuccess(String ObjectKey, String filePath) {
												Itemhandler.post(new Runnable() {
													@Override
													public void run() {
														adapter.notifyDataSetChanged();
													}
												});
											}
											@Override
											public void onProgress(String arg0, int arg1, int arg2) {
											}
											@Override
											public void onFailure(String ObjectKey,OSSException ossException) {
												Log.d("OSSFile","图片下载失败" + ossException.getMessage());
												// The same cleanup as for the avatar, so the next
												// load tries the download again.
												if(pfile.exists()){
													pfile.delete();
												}
												
											}
										});
									}
								}
							}
							//--------------------------------------------//
				            data.add(map);  
						}
					}
					// pageNo advances only when the reply held entries, so a failed or empty page
					// is requested again on the next pull-up.
					pageNo++;
				}
				// This runs for every success reply, including "noItem", so the spinner and dialog
				// always close.
				lvMyList.onRefreshComplete();
				adapter.notifyDataSetChanged();
				hiddenProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				lvMyList.onRefreshComplete();
				hiddenProgress();
			}
		});
		loadMain();
	}

	/**
	 * Requests page pageNo of pageSize entries on a new thread and sends exactly one message to
	 * Itemhandler: what is 1 with the body on HTTP 200, -4 for any other status, -1 when
	 * NetworkUtils reports no network, and -3 on an exception; obj stays "noItem" unless a body
	 * was read.
	 */
	private void loadItem(){
		new Thread(){
			public void run() {
				int iReturnCode;
				String getHttpObj="noItem";
				try{
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						//---服务器项目数据请求---//
						Map <String,String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysID);
						mapPost.put("PageSize", String.valueOf(pageSize));
						mapPost.put("PageNo", String.valueOf(pageNo));
						// The parameters are encoded by CommFunClass.getHttpRequestXML and
						// appended to the path of a GET request; only the read timeout is set, at
						// 5 seconds.
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Member/getEtpEval/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						// 设置请求头的一些内容
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode = 1;
						}else{
							iReturnCode =-4;// 网络错误
						}
					} else {
						iReturnCode = -1;// 没有网络
					}
				} catch (Exception e) {
					iReturnCode = -3;// 连接服务器异常失败
					e.printStackTrace();
				}
				//----消息类----//
				Message httpMessage=Itemhandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				Itemhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	/**
	 * Follows the same request pattern as loadItem, but calls the summary endpoint with only
	 * MSysID, uses "noMain" as the default body and sends its result to mainhandler, whose success
	 * callback then starts loadItem.
	 */
	private void loadMain(){
		new Thread(){
			public void run() {
				int iReturnCode;
				String getHttpObj="noMain";
				try{
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						//---服务器项目数据请求---//
						Map <String,String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysID);
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Member/getEtpTotalDetail/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						// 设置请求头的一些内容
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode = 1;
						}else{
							iReturnCode =-4;// 网络错误
						}
					} else {
						iReturnCode = -1;// 没有网络
					}
				} catch (Exception e) {
					iReturnCode = -3;// 连接服务器异常失败
					e.printStackTrace();
				}
				//----消息类----//
				Message httpMessage=mainhandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				mainhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	//-----自定义方法------//
	private void reselfList() {
		adapter = new EvalAdapter(this, data);
		lvMyList.setAdapter(adapter);
		// BOTH turns on pull-down and pull-up for the same list.
		lvMyList.setMode(PullToRefreshBase.Mode.BOTH);//同时上拉刷新和下拉加载LAYOUT控件
		lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉
				// Pull-down resets paging and empties the list at once, so old rows disappear
				// before loadMain rebuilds the summary and the first page.
				pageNo = 1;
				data.clear();
				adapter.notifyDataSetChanged();
				loadMain();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉
				// Pull-up appends the page at pageNo and leaves the summary row in place.
				loadItem();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//-----返回是否允许评价---//
		if(mSysID != null && mSysID.equals(GlobalApp.getGlobalApp().GetAppConfig().getSysID())){
			if(tvEval == null){
				tvEval = (TextView) findViewById(R.id.tvEval);
			}
			tvEval.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; EVAL_FOR_EDIT is the request code of the evaluate button, and
		// it triggers a full reload from page 1 whose summary callback clears the old rows.
		if (resultCode == RESULT_OK) {//等同于-1
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode){
				case GlobalConstants.EVAL_FOR_EDIT: {
					showProgress("正在加载...");
					pageNo = 1;
					loadMain();
				} break;
				default: break;
			}
		}
	}
	/**
	 * Looks up the list and both buttons; tvBack just closes the screen.
	 */
	private void init() {
		lvMyList=(PullToRefreshListView) findViewById(R.id.lvMyList);
		tvBack = (TextView)findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvEval = (TextView)findViewById(R.id.tvEval);
		tvEval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty SysID counts as logged in and opens the evaluation screen for a
				// result, with the listed ID in "mSysID"; otherwise the login screen opens without
				// a result, so nothing reloads when it returns.
				if (GlobalApp.getGlobalApp().GetAppConfig().getSysID() != null && !"".equals(GlobalApp.getGlobalApp().GetAppConfig().getSysID())) {
					Intent intent = new Intent(EvalListActivity.this, KhpjActivity.class);
					intent.putExtra("mSysID", mSysID);
					startActivityForResult(intent,GlobalConstants.EVAL_FOR_EDIT);
				} else {
					Intent intent = new Intent(EvalListActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}
}

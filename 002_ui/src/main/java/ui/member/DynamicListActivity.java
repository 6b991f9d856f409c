/*
 * Shows a paged, pull-to-refresh list of posts for the member whose id arrives in the "MSysID"
 * extra, with that member's name in a header. onCreate wires the views and adapter, creates the
 * two HttpHandlers and only then starts the threads that use them. loadname and loadDynamicList
 * each GET a string on a background thread and send it to their handler, whose callbacks parse it
 * into mName or the shared dynamicList and refresh the adapter. Post photos missing from local
 * storage are downloaded from OSS, with the list redrawn after each one. Comments returned by
 * another screen are appended to their row in onActivityResult and queued in a request cache.
 */
package ui.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import data.adapter.DynamicAdapter;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DynamicListActivity extends BaseActivity {
	private TextView tvName;
	private RelativeLayout rlName;
	private PullToRefreshListView lvMyList;
	private TextView tvBack;
	DynamicAdapter adapter;
	HttpHandler handler=null;
	HttpHandler namehandler=null;
	String mSysid;
	String mName;
	String mType;

	/**
	 * Backing list shared with the adapter, so mutating it followed by notifyDataSetChanged is how
	 * the screen updates.
	 */
	private List<Map<String, String>> dynamicList = new ArrayList<Map<String, String>>();
	private int pageSize= 10;
	/**
	 * Next page to request: reset to 1 by pull-down, advanced after each parsed non-empty
	 * response.
	 */
	private int pageNo=1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_dynlist);
		mSysid=getIntent().getStringExtra("MSysID");
		init();
		reselfList();
		namehandler=new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// "noName" or an empty reply leaves the header unchanged; otherwise the reply is
				// "name#type", split with limit 2, so "Acme#2" gives mName "Acme" and mType "2".
				if(obj.toString().equals("noName")||obj.toString().equals("")){
				}else{
					String[] sValue=obj.toString().split("#",2);
					mName=sValue[0];
					mType=sValue[1];
					tvName.setText(mName);
				}
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				lvMyList.onRefreshComplete();
				hiddenProgress();
			}

		});
		handler=new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// Clearing only for page 1 makes a pull-down replace the list while later pages
				// append to it.
				if(pageNo==1){
					dynamicList.clear();
				}
				if(obj.toString().equals("noDynamic")||obj.toString().equals("")){
				}else{
					// Records are comma-separated, each with up to 14 '#'-separated fields; limit
					// 14 keeps any further '#' inside the last field, the praise count.
					String[] dyList=obj.toString().split(",");
					if(dyList!=null&&dyList.length>0){
						for(int i=0;i<dyList.length;i++){
							String[] dy=dyList[i].split("#",14);
							Map<String, String> map = new HashMap<String, String>();
							map.put("DynamicID", dy[0]);
							map.put("MTitle", dy[1]);
							map.put("MContext", dy[2]);
							map.put("CreateDate", dy[3]);
							map.put("Photos", dy[4]);
							// The owner id comes from the activity, not the response, so every row
							// carries the member being viewed.
							map.put("MSysID", mSysid);
							map.put("EvalSysID", dy[5]);
							map.put("EvalMSysID", dy[6]);
							map.put("EvalMName", dy[7]);
							map.put("EvalMType", dy[8]);
							map.put("EvalContent", dy[9]);
							map.put("PraiseMSysID", dy[10]);
							map.put("PraiseMName", dy[11]);
							map.put("PraiseMType", dy[12]);
							map.put("PraiseCount", dy[13]);
							dynamicList.add(map);

							// Field 4 is a ';'-separated list of photo names; each is cached as
							// the directory path plus the name plus "s", and fetched from OSS key
							// "dynamic/<mSysid>/<name>s".
							if(dy[4]!=null&&!"".equals(dy[4])){
								String[] photos=dy[4].split(";");
								for(int j=0;j<photos.length;j++){
									final String photo=photos[j];
									String photodir= BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/dynamic/"+mSysid);
									String photopath= photodir+photo+"s";
									final File pfile=new File(photopath);
									// A name that resolves outside the member's photo directory,
									// for example one containing "../", is skipped and neither
									// written nor downloaded.
									if(!isInsideDir(new File(photodir), pfile)){
										continue;
									}
									// Download only when the file is absent, so an existing file
									// acts as the cache.
									if(!pfile.exists()){
										OssHelper osshelper=OssHelper.getOssHelper();
										OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "dynamic/"+mSysid+"/"+photo+"s");
										ossFile.downloadToInBackground(photopath,new GetFileCallback(){
											@Override
											public void onFailure(String arg0, OSSException arg1) {
												Log.d("OSSFile", "图片下载失败"+arg1.getMessage());
												// Removing a partly written file stops the existence
												// check above from treating it as cached on the next
												// load.
												if(pfile.exists()) pfile.delete();
											}

											@Override
											public void onSuccess(String arg0, String arg1) {
												// Posting through the handler runs the list refresh
												// on the handler's looper instead of the download
												// callback's thread.
												handler.post(new Runnable(){
													public void run(){
														adapter.notifyDataSetChanged();
													}
												});
											}

											@Override
											public void onProgress(String arg0, int arg1, int arg2) {
											}
										});
									}
								}
							}
						}
					}
					pageNo++;
				}
				// Both success and failure paths end the pull animation and hide the progress
				// shown by loadDynamicList.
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
		loadname();
		loadDynamicList();
	}
	/**
	 * Canonical paths resolve ".." and links before the prefix test; adding the separator stops
	 * "/x/dynamic/ab" from accepting "/x/dynamic/abc/f". A path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	private void init() {
		tvName=(TextView)findViewById(R.id.tvName);
		rlName=(RelativeLayout)findViewById(R.id.RlName);
		rlName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The header click does nothing until loadname has filled mName; type "2" opens
				// EtpSearchActivity, any other type PslSearchActivity.
				if(mName!=null&&!"".equals(mName)){
					Intent intent=new Intent();
					intent.putExtra("mSysId", mSysid);
					intent.putExtra("mName", mName);
					if("2".equals(mType)){
						intent.setClass(DynamicListActivity.this, EtpSearchActivity.class);
					}else{
						intent.setClass(DynamicListActivity.this, PslSearchActivity.class);
					}
					startActivity(intent);
				}
			}
		});
		lvMyList = (PullToRefreshListView) findViewById(R.id.lvMyList);
		tvBack=(TextView)findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}
		});
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
	private void reselfList() {
		// 设置列表内容
		adapter = new DynamicAdapter(DynamicListActivity.this, dynamicList);
		lvMyList.setAdapter(adapter);

		// BOTH enables both gestures: pull-down restarts at page 1, pull-up requests the current
		// pageNo, i.e. the next page.
		lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
		lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNo = 1;
				loadDynamicList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDynamicList();
			}
		});
	}
	//加载名称
	private void loadname(){
		// Network work runs off the UI thread; the result code is 1 on success, -1 with no
		// network, -4 for a non-200 status and -3 on any exception, and the object stays "noName"
		// unless a 200 body was read.
		Thread loadDataThread=new Thread(){
			public void run(){
				int iReturnCode=0;
				String getHttpObj="noName";
				try{
					boolean ifCanSend= NetworkUtils.getCacheNetState();
					if(!ifCanSend){
						iReturnCode=-1;
					}else {
						GlobalApp gApp= GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysid);
						final String urlstr=gApp.GetAppConfig().getGetMainUrl()+"/getUserName/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url= new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");

						// Only a 5-second read timeout is set on the request.
						conn.setReadTimeout(5000);
						if(conn.getResponseCode()==200){
							InputStream inputStream = conn.getInputStream();
							String inputStr= CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode=1;
						}else{
							iReturnCode=-4;
						}
					}

				}catch (Exception e){
					iReturnCode=-3;
					e.printStackTrace();
				}
				// The result reaches the UI only through namehandler, which onCreate creates
				// before calling this method.
				Message httpMessage= namehandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				namehandler.sendMessage(httpMessage);
			}
		};
		loadDataThread.start();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK results are handled, and only then is the superclass called.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			switch (requestCode) {
				// 对动态的评价结果
				case GlobalConstants.INPUT_PL:
					String content=intent.getStringExtra("content");
					if(content!=null&&content.trim().length()>0){
						// "fposition" indexes dynamicList, defaulting to row 0 when absent.
						int index=intent.getIntExtra("fposition", 0);
						Map<String, String> map=dynamicList.get(index);
						String uuid= UUID.randomUUID().toString();
						String dynamicID=map.get("DynamicID");
						String msid=GlobalApp.getGlobalApp().GetAppConfig().getSysID();
						String mnme=GlobalApp.getGlobalApp().GetAppConfig().getShortName();
						String mtye= GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
						String evalSysID=map.get("EvalSysID");
						String newesid,newemsid,newemn,newemt,newec;
						// The comment columns are parallel ';'-joined lists, so each gets one new
						// entry to keep positions aligned: EvalSysID "a" becomes "a;<uuid>"; a
						// post with no comments starts each list with the new values.
						if(evalSysID!=null && !"".equals(evalSysID)){
							newesid=evalSysID+";"+uuid;
							newemsid=map.get("EvalMSysID")+";"+msid;
							newemn=map.get("EvalMName")+";"+mnme;
							newemt=map.get("EvalMType")+";"+mtye;
							newec=map.get("EvalContent")+";"+content;
						}else{
							newesid=uuid;
							newemsid=msid;
							newemn=mnme;
							newemt=mtye;
							newec=content;
						}
						map.put("EvalSysID",newesid);
						map.put("EvalMSysID", newemsid);
						map.put("EvalMName", newemn);
						map.put("EvalMType", newemt);
						map.put("EvalContent",newec);

						// The request carries just the new comment; name and content are
						// URL-encoded as UTF-8 before being put into the request XML.
						Map<String, String> xmlmap = new HashMap<String, String>();
						xmlmap.put("EvalSysID", uuid);
						xmlmap.put("DynamicID",dynamicID);
						xmlmap.put("MSysID",msid);
						try {
							xmlmap.put("MName", URLEncoder.encode(mnme,"utf-8"));
							xmlmap.put("Content", URLEncoder.encode(content,"utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						xmlmap.put("MType", mtye);
						String xml = CommFunClass.getHttpRequestXML(xmlmap);
						String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl()+ "Member/dynamicEval/";
						//插入缓存
						RequestCacheDBUtil.getInstance(this).insert(xml, url, null, null, null,true);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}
	//加载动态列表
	private void loadDynamicList(){
		// The progress shown here is hidden by either handler callback.
		showProgress("正在加载...");
		Thread loadDataThread=new Thread(){
			public void run(){
				int iReturnCode=0;
				String getHttpObj="noDynamic";
				try{
					boolean ifCanSend=NetworkUtils.getCacheNetState();
					if(!ifCanSend){
						iReturnCode=-1;
					}else {
						GlobalApp gApp= GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysid);
						mapPost.put("PageSize", pageSize+"");
						// pageNo is read when the thread runs, so it reflects any reset made just
						// before the call.
						mapPost.put("PageNo", pageNo+"");
						final String urlstr=gApp.GetAppConfig().getGetMainUrl()+"Member/getDynamicByEtp/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url= new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");

						conn.setReadTimeout(5000);
						if(conn.getResponseCode()==200){
							InputStream inputStream = conn.getInputStream();
							String inputStr=CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode=1;
						}else{
							iReturnCode=-4;
						}
					}
				}catch (Exception e){
					iReturnCode=-3;
					e.printStackTrace();
				}
				// The raw reply is handed to handler, which parses it; with no network or an error
				// the object stays "noDynamic".
				Message httpMessage= handler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				handler.sendMessage(httpMessage);
			}
		};
		loadDataThread.start();
	}
}

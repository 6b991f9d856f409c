/*
 * Shows a paged, pull-to-refresh list of the member's dynamic posts. A background thread fetches
 * each page over HTTP and hands it to an HttpHandler callback, which parses it into maps that back
 * a DynamicAdapter. onCreate must build the views and adapter (init, reselfList) and the handler
 * before loadDynamicList runs, because the worker thread reports through handler and the callback
 * touches lvMyList and adapter. pageNo is shared state: pull-down resets it to 1, and the callback
 * advances it after each non-empty page. Photos missing locally are downloaded from OSS, and a
 * post added or commented on in another screen is merged in through onActivityResult.
 */
package ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

import data.adapter.DynamicAdapter;
import data.database.RequestCacheDBUtil;

import java.io.File;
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

public class DynamicActivity  extends BaseActivity{
	HttpHandler handler=null;
	DynamicAdapter adapter;
	private PullToRefreshListView lvMyList;
	private TextView tvAdd,tvBack,tvDel;
	private List<Map<String, String>> dynamicList = new ArrayList<Map<String, String>>(); 
	/**
	 * Read once when the activity is constructed; it names the photo folders and fills MSysID in
	 * every parsed row.
	 */
	String mSysid=GlobalApp.getGlobalApp().GetAppConfig().getSysID();
	private int pageSize=10;
	/**
	 * 1-based page number sent as PageNo with each request.
	 */
	private int pageNo=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_dynamiclist); 
		init();
		reselfList();
		
		 handler=new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// Only a first-page load replaces the rows; later pages are appended to them.
				if(pageNo==1)dynamicList.clear();
				// An empty or "noDynamic" response adds no rows and leaves pageNo unchanged, so
				// the next pull-up asks for the same page again.
				if(!obj.toString().equals("noDynamic")&&!obj.toString().equals("")){
					// Rows are comma-separated, and fields within a row are '#'-separated. The
					// limit of 14 keeps any extra '#' inside the last field, PraiseCount.
					String[] dyList = obj.toString().split(",");
					if(dyList!=null&&dyList.length>0)
					for (int i = 0; i < dyList.length; i++) {
						String[] dy = dyList[i].split("#", 14);
						Map<String, String> map = new HashMap<String, String>();
						map.put("DynamicID", dy[0]);
						map.put("MTitle", dy[1]);
						map.put("MContext", dy[2]);
						map.put("CreateDate", dy[3]);
						map.put("Photos", dy[4]);
						// The row's MSysID is the current member's id, not a value taken from the
						// response.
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
						
						if (dy[4] != null && !"".equals(dy[4])) {
							// The Photos field is a ';'-separated list of file names, each stored
							// with an "s" suffix.
							String[] photos = dy[4].split(";");
							for (int j = 0; j < photos.length; j++) 
							{
								final String photo = photos[j];
								// Local copy path is the dynamic/<mSysid> folder plus the name
								// plus "s"; the OSS key below uses the same relative path.
								final String photopath = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/dynamic/"+mSysid) + photo + "s";
								final File pfile = new File(photopath);
								// Files that already exist locally are treated as cached and not
								// fetched again.
								if (!pfile.exists())
								{
									final OssHelper osshelper = OssHelper.getOssHelper();
									OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "dynamic/"+mSysid+"/"+photo+"s");
									ossFile.downloadToInBackground(photopath, new GetFileCallback() {
										@Override
										public void onSuccess(String key, String path)
										{
											// Posting through handler runs the list refresh on the
											// handler's thread rather than in the download
											// callback.
											handler.post(new Runnable() {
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
										public void onFailure(String arg0, OSSException arg1) {
											Log.d("OSSFile", "图片下载失败"+arg1.getMessage());
											// Removing a partial file lets a later load retry the
											// download instead of treating it as cached.
											if(pfile.exists())
												pfile.delete();
										}
									});
								}
							}
						}
					}
					pageNo++;
				}
				// Ends the refresh animation and progress whether or not rows arrived.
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
		loadDynamicList(); 
	}
	
	private void init()
	{
		lvMyList =(PullToRefreshListView) findViewById(R.id.lvMyList);
		
		tvAdd =(TextView) findViewById(R.id.tvAdd);
		tvBack =(TextView) findViewById(R.id.tvBack);
		tvDel =(TextView) findViewById(R.id.tvDel);
		
		// Toggles the adapter's delete mode and swaps the button label between delete and cancel.
		tvDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				if (adapter.isDel()) 
				{
					adapter.setDel(false);
					tvDel.setText("删除");
				} else {
					adapter.setDel(true);
					tvDel.setText("取消");
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		tvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		tvAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DynamicActivity.this,AddDynamicActivity.class);
				// The result comes back in onActivityResult under ADDDYNAMIC_FOR_EDIT.
				startActivityForResult(intent, GlobalConstants.ADDDYNAMIC_FOR_EDIT);
			}
		});
		
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Called from onCreate and again after dynamicList is reassigned, so the list view gets an
	 * adapter built over the current list object.
	 */
	private void  reselfList()
	{
			adapter = new DynamicAdapter(this, dynamicList);
			lvMyList.setAdapter(adapter);
			
			// BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the page
			// held in pageNo.
			lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
			lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						pageNo = 1;
						loadDynamicList();
						// Any refresh also leaves delete mode.
						adapter.setDel(false);
						tvDel.setText("删除");
								
					}
	
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						 loadDynamicList();
						 adapter.setDel(false);
						 tvDel.setText("删除");
					}
				});
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK results are handled, and super is only called for them.
		if (resultCode == RESULT_OK) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) 
			{
				case GlobalConstants.ADDDYNAMIC_FOR_EDIT:// 增加 回传
				{
					// The new post goes first, ahead of the existing rows. Its map has no Eval or
					// Praise keys, so those read as null.
					List<Map<String, String>> newdata= new ArrayList<Map<String, String>>();
					Map<String, String> map = new HashMap<String, String>();
					map.put("DynamicID", data.getStringExtra("DynamicID"));
					map.put("MTitle", data.getStringExtra("MTitle"));
					map.put("MContext", data.getStringExtra("MContext"));
					map.put("CreateDate", data.getStringExtra("CreateDate"));
					map.put("Photos", data.getStringExtra("Photos"));
					map.put("MSysID", data.getStringExtra("MSysID"));
					newdata.add(map);
					newdata.addAll(dynamicList);
					dynamicList=newdata;
				    reselfList();
				}
				break;
				case GlobalConstants.INPUT_PL:// 评论回传
				{
					String content = data.getStringExtra("content");
					// A blank comment is dropped with no change.
					if (content == null || content.trim().length() <= 0)
						return;
					// Without fposition the comment attaches to the first row.
					int index = data.getIntExtra("fposition", 0);
					Map<String, String> map= dynamicList.get(index);
					
					String uuid = UUID.randomUUID().toString();

					String dynamicID = map.get("DynamicID");
					String msid =GlobalApp.getGlobalApp().GetAppConfig().getSysID();
					String mnme =GlobalApp.getGlobalApp().GetAppConfig().getShortName();
					String mtye =GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
					String newesid,newemsid,newemn,newemt,newec="";
					
					String evalSysID = map.get("EvalSysID");// 增加评论数据
					// Eval fields are parallel ';'-joined lists. For example, EvalSysID "a"
					// becomes "a;<uuid>" while EvalContent "hi" becomes "hi;<content>", keeping
					// entries aligned by index.
					if (evalSysID != null && !"".equals(evalSysID)) {
						newesid = evalSysID + ";" + uuid;
						newemsid = map.get("EvalMSysID") + ";" + msid;
						newemn = map.get("EvalMName") + ";" + mnme;
						newemt = map.get("EvalMType") + ";" + mtye;
						newec = map.get("EvalContent") + ";" + content;
					}else {
						newesid = uuid;
						newemsid =msid;
						newemn =mnme;
						newemt = mtye;
						newec =	content;
					}
					map.put("EvalSysID", newesid);
					map.put("EvalMSysID", newemsid);
					map.put("EvalMName", newemn);
					map.put("EvalMType", newemt);
					map.put("EvalContent", newec);
					
						// The request carries only the new comment, with the name and content
						// URL-encoded as UTF-8.
						Map<String, String> xmlmap=new HashMap<String, String>();
						xmlmap.put("EvalSysID", uuid);
						xmlmap.put("DynamicID", dynamicID);
						xmlmap.put("MSysID", msid);
						try {
							xmlmap.put("MName", URLEncoder.encode(mnme, "utf-8"));
							xmlmap.put("Content", URLEncoder.encode(content, "utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						xmlmap.put("MType", mtye);
					 	String xml=CommFunClass.getHttpRequestXML(xmlmap);
					 	String url=GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl()+"Member/dynamicEval/";
						// The request is stored in the request cache rather than sent here. The
						// row map was already updated, so the comment shows at once.
						RequestCacheDBUtil.getInstance(this).insert(xml, url, null, null, null,true);
						adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	private void loadDynamicList()
	{
		// Hidden again by either handler callback.
		showProgress("正在加载...");
		new Thread(){
			@Override
			public void run(){
				int iReturnCode;
				// Stays "noDynamic" when there is no network, the status is not 200, or an
				// exception occurs.
				String getHttpObj ="noDynamic";
				try {
					// Return codes: 1 on success, -1 with no network, -4 on a non-200 status, and
					// -3 on any exception.
					if(NetworkUtils.getCacheNetState())//开了wifi 或者 数据
					{
						GlobalApp gApp =GlobalApp.getGlobalApp();
						Map<String, String> mapPost =new HashMap<String, String>();
						mapPost.put("MSysID", gApp.GetAppConfig().getSysID());
						mapPost.put("PageSize", pageSize+"");
						mapPost.put("PageNo", pageNo+"");
						// The paging parameters are turned into XML by getHttpRequestXML and
						// appended to the URL path of a GET.
						String urlstr=gApp.GetAppConfig().getGetMainUrl()+"Member/getDynamicByEtp/"+CommFunClass.getHttpRequestXML(mapPost);  
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						conn.setRequestMethod("GET"); // 请求方式
						conn.setReadTimeout(5000); // 设置读取超时为5秒
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode =1;
						} else {
							iReturnCode =-4;
						}
					} else {
						iReturnCode =-1;
					}	
				} catch (Exception e) {
					iReturnCode =-3;
					e.printStackTrace();
				}
				// The result travels through handler, so parsing and list updates happen in the
				// callback on the handler's thread, not on this worker.
				Message httpMessage =handler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				handler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	
	
	
	
}

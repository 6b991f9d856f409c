/*
 * Shows one downloadable resource, lets the user toggle it as a favorite and starts its download.
 * onCreate reads the SysID extra, then a background thread fetches the resource record and posts
 * it to getDownFilehandler. That callback fills the views and stores the storage directory, file
 * name, favorite flag and download count in fields. The two buttons are wired only inside that
 * callback, so updateFavorit and the download path always find those fields set. Favorite toggles
 * and download records go out on their own threads, and only the favorite result comes back,
 * through getUpdateFavorithandler.
 */
package ui.down;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HandlerargCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commhandler.HttpargHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;
import com.zaldevel.pluginclass.DownloadService;

import data.database.DownCategoryDBUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DownFileActivity extends BaseActivity{

	TextView tvCategoryName,tvTitle,tvDownloadNum,tvFileSize,tvCreateDate,tvRemark;
	Button btnFavorites,btnDownloads;
	
	HttpHandler getDownFilehandler=null;
	
	String pSysID;
	String pOssDir;
	String pFileName;
	/**
	 * "0" means not yet a favorite: the button shows favorite_focused and a click sends
	 * addFavorit. Any other value shows favorite_default and a click sends delFavorit.
	 */
	String pMyFavorit;
	
	/**
	 * Taken from the record's last field and raised by one for each download started on this
	 * screen; downloads are refused once it reaches 3.
	 */
	int iDownloadNum=0;
	
 	/**
 	 * Turns the category id in field 1 of the record into the name shown.
 	 */
 	DownCategoryDBUtil downDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_downfile);

		pSysID = getIntent().getStringExtra("SysID");
		
		downDB=DownCategoryDBUtil.getInstance(this);
		
		// Order matters: the handler callbacks write to the views, and the fetch thread posts to
		// getDownFilehandler, so both must exist before initResourceFileInfo starts the thread.
		initView();
		initHandler();
		initResourceFileInfo();
	}

	private void initView(){
		tvCategoryName=(TextView)findViewById(R.id.tvCategoryName);			
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvDownloadNum=(TextView)findViewById(R.id.tvDownloadNum);
		tvFileSize=(TextView)findViewById(R.id.tvFileSize);
		tvCreateDate=(TextView)findViewById(R.id.tvCreateDate);
		tvRemark=(TextView)findViewById(R.id.tvRemark);
		btnFavorites=(Button)findViewById(R.id.btnFavorites);
		btnDownloads=(Button)findViewById(R.id.btnDownloads);
	}
	
	private void initHandler(){
		
		getDownFilehandler=new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {	
				if(!obj.toString().equals("noData")){
					// The limit of 12 keeps any further '#' inside the last field. Field 0 is not
					// read and field 6 is only logged. Fields 5 and 11 must be numeric or the
					// parse throws.
					String []slValue=obj.toString().split("#",12);				
					tvCategoryName.setText(downDB.getName(slValue[1]));
					tvTitle.setText(slValue[2]);
					pOssDir=slValue[3];
					pFileName=slValue[4];
					tvFileSize.setText(CommFunClass.getFileSize(Long.parseLong(slValue[5])));    
					CommFunClass.LogE(slValue[6]);
					tvCreateDate.setText(CommFunClass.getDateStringFarmat(slValue[7], "yyyy-MM-dd"));
					tvDownloadNum.setText(slValue[8]+"次");
					tvRemark.setText(slValue[9]);
					
					pMyFavorit=slValue[10]; 
					if(pMyFavorit.equals("0")){
						Drawable drawableShowCreater=getResources().getDrawable(R.drawable.favorite_focused);
						drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
						btnFavorites.setCompoundDrawables(drawableShowCreater, null, null, null);
					}else {
						Drawable drawableShowCreater=getResources().getDrawable(R.drawable.favorite_default);
						drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
						btnFavorites.setCompoundDrawables(drawableShowCreater, null, null, null); 
					}
					
					iDownloadNum=Integer.parseInt(slValue[11]);
					
					// Listeners are attached only here, so neither button does anything until the
					// record has loaded.
					btnFavorites.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							updateFavorit();
						}
					});
					
					btnDownloads.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The check uses the local count. For example, a server count of 2
							// allows one click, after which the count is 3 and later clicks only
							// show the daily-limit toast.
							if (iDownloadNum<3) {
								addDownloadRecord();
								iDownloadNum++;
								
								Intent updateIntent=new Intent(DownFileActivity.this,DownloadService.class);
								updateIntent.putExtra("FileName",tvTitle.getText());
								// The extension is the text after the last dot, e.g. report.v2.pdf
								// gives pdf. A name with no dot yields the whole name, because
								// lastIndexOf returns -1 and -1+1 is 0.
								updateIntent.putExtra("FileExt",pFileName.substring(pFileName.lastIndexOf(".")+1));
								updateIntent.putExtra("DownUrl","http://oss-bucket.example/uploads/"+pOssDir+"/"+pFileName);
								// Prefixes the id with 999, e.g. SysID 42 becomes 999942.
								updateIntent.putExtra("DownID","999"+pSysID);
								startService(updateIntent);
							} else {
								CommFunClass.showLongToast("每天下载资料不能超过3次");
							}
						}
					});
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {					
			}  
		});
		
		getUpdateFavorithandler=new HttpargHandler(new HandlerargCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2) {
				// arg1 carries the new state chosen in updateFavorit: 0 means the item is no
				// longer a favorite, 1 means it now is.
				if (arg1==0) {
					pMyFavorit="0";
				} else {
					pMyFavorit="1";
				}
				
				// Same icon choice as after loading, so the button reflects pMyFavorit.
				if(pMyFavorit.equals("0")){
					Drawable drawableShowCreater=getResources().getDrawable(R.drawable.favorite_focused);
					drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
					btnFavorites.setCompoundDrawables(drawableShowCreater, null, null, null);
				}else {
					Drawable drawableShowCreater=getResources().getDrawable(R.drawable.favorite_default);
					drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
					btnFavorites.setCompoundDrawables(drawableShowCreater, null, null, null); 
				} 
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {				
			}
		});
	}
	
	private void initResourceFileInfo(){
		new Thread(){
			public void run() {
				int iReturnCode;
				InputStream inputStream;
				String inputStr=null;
				try {
					// Return codes for the handler: 1 on HTTP 200 with the body as obj, -4 on
					// other statuses, -1 without network, -3 on any exception. obj stays null
					// except for code 1.
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						AppConfig appcon=gApp.GetAppConfig();
											
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID",pSysID);
						mapPost.put("CreateID", appcon.getSysID());
						
						String urlstr=appcon.getGetDownloadUrl()+"/getResourceFile/"+CommFunClass.getHttpRequestXML(mapPost); 
						URL url = new URL(urlstr); 

						HttpURLConnection conn =(HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						// getResponseCode sends the request and blocks until the status arrives or
						// the 5000 ms read timeout fails it into the catch.
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						}else {
							iReturnCode=-4; 
						}
					}else {
						iReturnCode=-1;
					}
				}catch (Exception e) {
					iReturnCode=-3;
					e.printStackTrace();
				}
				// A message is posted in every outcome, so the handler sees failure codes as well
				// as data.
				Message httpMessage=getDownFilehandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=inputStr;
				getDownFilehandler.sendMessage(httpMessage);  
			}
		}.start();
	}
	
	/**
	 * Assigned in initHandler; used by updateFavorit's thread to report a confirmed toggle.
	 */
	HttpargHandler getUpdateFavorithandler=null;
	private void updateFavorit(){
		new Thread(){
			public void run() {
				int iReturnCode;
				InputStream inputStream;
				String inputStr=null;
				try {
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						AppConfig appcon=gApp.GetAppConfig();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID",pSysID);
						mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
						mapPost.put("RelateType", "5");
						// The title is URL-encoded as UTF-8 before going into the request string.
						mapPost.put("Title",URLEncoder.encode(tvTitle.getText().toString(), "utf-8"));
						String urlstr=appcon.getGetForumUrl();
						// The current flag picks the endpoint: "0" adds a favorite, anything else
						// removes it.
						if(pMyFavorit.equals("0")){
							urlstr+="/addFavorit/"+CommFunClass.getHttpRequestXML(mapPost);  
						}
						else {
							urlstr+="/delFavorit/"+CommFunClass.getHttpRequestXML(mapPost);
						}
						URL url = new URL(urlstr); 

						HttpURLConnection conn =(HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						}else {
							iReturnCode=-4; 
						}
					}else {
						iReturnCode=-1;
					}
				}catch (Exception e) {
					iReturnCode=-3;
					e.printStackTrace();
				}

				// Only a body of exactly "true" produces a message. On any other body, HTTP error
				// or missing network, the flag and icon stay as they were.
				if ("true".equals(inputStr)) {
					Message httpMessage=getUpdateFavorithandler.obtainMessage();
					httpMessage.what=iReturnCode;
					// arg1 is the flipped state, e.g. pMyFavorit "0" sends 1, which the callback
					// turns into "1".
					if(pMyFavorit.equals("0")){
						httpMessage.arg1=1;
					} else {
						httpMessage.arg1=0;
					}
					getUpdateFavorithandler.sendMessage(httpMessage);
				}
			}
		}.start();
	}
	
	/**
	 * Records one download with the server on a background thread. Nothing is reported back, and
	 * exceptions are only printed.
	 */
	private void addDownloadRecord(){
		new Thread(){
			public void run() {
				try {
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						AppConfig appcon=gApp.GetAppConfig();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ResourceID",pSysID);
						mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
						
						String urlstr=appcon.getGetDownloadUrl()+"/AddDownRecord/"+CommFunClass.getHttpRequestXML(mapPost); 
						
						URL url = new URL(urlstr); 
						HttpURLConnection conn =(HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						// The status is read only so that the request is actually sent; its value
						// is ignored.
						conn.getResponseCode() ;						 
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

/*
 * Shows the current user's browse history fetched from the forum server. onCreate builds the
 * HttpHandler first and only then calls getBrowseList. Its worker thread posts a result code and
 * the response body to that handler. The success callback parses the body into row maps and binds
 * them to the list through BrowseListAdapter.
 */
package ui.about;

import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.adapter.BrowseListAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的浏览记录
 *
 */
public class MyBrowseActivity extends BaseActivity {
	
	ListView lvMyBrowse;		
	
	/**
	 * Assigned in onCreate before the fetch starts; the worker thread sends through this field, so
	 * starting the fetch earlier would leave it null.
	 */
	HttpHandler browselisthandler=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_mybrowse);
		
		lvMyBrowse = (ListView)findViewById(R.id.lvMyBrowse);	
		
		//浏览记录初始化
		browselisthandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj,int returnCode) {				
				List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
				// A body of 'noData' or '' leaves the list empty, so no adapter is set and the
				// ListView keeps what it showed before.
				if(!obj.toString().equals("noData") && !obj.toString().equals("")){
					String[] slValueList = obj.toString().split("&");
					for(int i=0;i<slValueList.length;i++){
						// Records are split on '&' and fields on '%', so a title cannot contain
						// either character. Each record needs four fields: '7%2%Intro%' followed
						// by a yyyy-MM-dd day gives RelateID 7, RelateType 2 and Title Intro.
						String[] slValue=slValueList[i].split("%");
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("RelateID", slValue[0]);
						map.put("RelateType", slValue[1]);
						map.put("Title", slValue[2]);				
						map.put("CreateDate", CommFunClass.getDateFarmat(slValue[3], "yyyy-MM-dd").getTime());
						mList.add(map);
					}
				}				
				if(mList.size()>0){
					BrowseListAdapter noteAdapter = new BrowseListAdapter(MyBrowseActivity.this,mList);
					lvMyBrowse.setAdapter(noteAdapter);				
				}
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		}); 
		
		getBrowseList();
	}
	
	
	private void getBrowseList(){
		new Thread() {
			@Override
			public void run() {				
				String inputStr=null;
				int iReturnCode=0;
				
				try {
					if(NetworkUtils.getCacheNetState()){
						
						GlobalApp gApp=GlobalApp.getGlobalApp();
						AppConfig appcon=gApp.GetAppConfig();						
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("CreateID", appcon.getSysID());
						// The user's SysID is serialized into the URL path rather than sent as a
						// POST body.
						String urlstr=appcon.getGetForumUrl()+"/getMyBrowseList/"+CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						try {
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);	                    				
						// Result codes are 1 with the body on HTTP 200, -4 for any other status,
						// -1 when getCacheNetState reports no network, and -3 on any exception.
						// The body stays null unless the code is 1.
						if (conn.getResponseCode() == 200) {
							 InputStream inputStream = conn.getInputStream();
							 inputStr = CommFunClass.getUTF8String(inputStream);
							  
							 iReturnCode=1;
						} else {
							iReturnCode=-4;
						} 
						} finally {
							conn.disconnect();
						}
						
					}
					else
					{iReturnCode=-1;}
				} 
				catch (Exception e) {
					iReturnCode=-3;
					e.printStackTrace();
				}
				
				Message httpMessage = browselisthandler.obtainMessage();
				httpMessage.what = iReturnCode; 
				httpMessage.obj = inputStr;
				browselisthandler.sendMessage(httpMessage); 
			}
		}.start();
	}
}

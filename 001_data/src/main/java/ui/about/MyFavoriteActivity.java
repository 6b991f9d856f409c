/*
 * Lists the current user's favourites from the forum server. The success callback of
 * favoritelisthandler turns the response text into row maps for FavoriteListAdapter.
 * getFavoriteList, called last in onCreate, fetches that text on a worker thread and posts a
 * result code and the body to the handler.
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

import data.adapter.FavoriteListAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏
 *
 */
public class MyFavoriteActivity extends BaseActivity {
	
	ListView lvMyFavorite;		
	
	/**
	 * Assigned in onCreate before getFavoriteList is called, because the worker thread sends its
	 * message through this field.
	 */
	HttpHandler favoritelisthandler=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_myfavorite);
		
		lvMyFavorite = (ListView)findViewById(R.id.lvMyFavorite);	
		
		//收藏夹初始化
		favoritelisthandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj,int returnCode) {				
				List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
				// A body of 'noData' or '' adds no rows, and with no rows the adapter is not
				// replaced.
				if(!obj.toString().equals("noData") && !obj.toString().equals("")){
					String[] slValueList = obj.toString().split("&");
					for(int i=0;i<slValueList.length;i++){
						// Each '&'-separated record must split on '%' into at least four parts:
						// RelateID, RelateType, Title and a yyyy-MM-dd date. With fewer parts, the
						// indexing below throws.
						String[] slValue=slValueList[i].split("%");
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("RelateID", slValue[0]);
						map.put("RelateType", slValue[1]);
						map.put("Title", slValue[2]);				
						// The date is parsed with getDateFarmat and stored as its getTime() value
						// for the adapter.
						map.put("CreateDate", CommFunClass.getDateFarmat(slValue[3], "yyyy-MM-dd").getTime());
						mList.add(map);
					}
				}				
				if(mList.size()>0){
					FavoriteListAdapter noteAdapter = new FavoriteListAdapter(MyFavoriteActivity.this,mList);
					lvMyFavorite.setAdapter(noteAdapter);				
				}
			}
			// Failures do nothing here, so on any non-success result the list simply stays empty.
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		}); 
		
		getFavoriteList();
	}
	
	
	private void getFavoriteList(){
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
						String urlstr=appcon.getGetForumUrl()+"/getMyFavoriteList/"+CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						try {
						conn.setRequestMethod("POST");
						// A read that stalls for 5000 ms throws, and the outer catch reports it as
						// -3.
						conn.setReadTimeout(5000);	                    				
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
								  
							iReturnCode=1;
						} else {
							iReturnCode=-4;
						}
						} finally {
							// Runs on every path after the connection opens, including an
							// exception from getResponseCode.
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
				
				Message httpMessage = favoritelisthandler.obtainMessage();
				httpMessage.what = iReturnCode; 
				httpMessage.obj = inputStr;
				favoritelisthandler.sendMessage(httpMessage); 
			}
		}.start();
	}
}

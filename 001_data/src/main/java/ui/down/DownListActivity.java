/*
 * Lists the resources of one category in pages and opens a search screen for that category. The
 * DownClass extra, in the form id,name, supplies the category. getDownLoad fetches a page on a
 * background thread, using lastSearchTime as a cursor, and posts the result to getDownloadhandler.
 * That callback parses the records, moves the cursor, and either builds a new adapter or appends
 * to the current list. Pull-down resets the cursor and list through loadServerContent; pull-up
 * fetches the next page.
 */
package ui.down;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.adapter.DownloadListAdapter;
import data.entity.DownListORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownListActivity extends BaseActivity{

	TextView tvSearch;
	PullToRefreshListView lvDownloadList;
	
	List<DownListORM> dataList;

	DownloadListAdapter downlistAdapter;

	String CategoryID,CategoryName;
	
	HttpHandler getDownloadhandler=null;
	
	/**
	 * Sent as CreateDate. It starts at the current time and is set to the date of each parsed
	 * record, so after a page it holds the last record's date.
	 */
	String lastSearchTime="";
	int PageSize=10;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_downlist);

		// For example, "7,Manuals" gives CategoryID 7 and CategoryName Manuals. The value needs at
		// least one comma for slValue[1] to exist.
		String[] slValue=getIntent().getStringExtra("DownClass").split(",");  
		CategoryID=slValue[0];
		CategoryName=slValue[1];
		
		initView(); 
		initHandler();
		
		loadServerContent();
	}

	/**
	 * Starts over: resetting the cursor and giving dataList a fresh empty list makes the next
	 * response take the new-adapter branch in the handler.
	 */
	private void loadServerContent(){
		try {
			lastSearchTime= CommFunClass.getDateFarmat("yyyy-MM-dd HH:mm:ss");
			dataList=new ArrayList<DownListORM>();
			getDownLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	private void initView(){
		TextView tvCategoryName=(TextView)findViewById(R.id.tvCategoryName);
		tvCategoryName.setText(CategoryName);  
		  
		lvDownloadList=(PullToRefreshListView) findViewById(R.id.lvDownloadList);    
		lvDownloadList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadServerContent();  
				// FinishRefresh does no background work, so the pull indicator closes right away
				// rather than when the fetch thread's response arrives.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {				 
				getDownLoad();
				new FinishRefresh().execute();
			}
		}); 
 
		tvSearch=(TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),DownSearchActivity.class); 
				// Passes the category on in the same id,name form this screen received.
				intent.putExtra("DownClass",CategoryID+","+CategoryName);
				startActivity(intent);
			}
		});
	}
	
	private void initHandler(){
		getDownloadhandler=new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {	
				if(!obj.toString().equals("noData")){
					List<DownListORM> mList = new ArrayList<DownListORM>();						
					// Records are separated by '#' and fields by '%': id, title, file name,
					// download count, creator, create date. Id and count must parse as integers.
					String []slValueList=obj.toString().split("#");
					for(int i=0;i<slValueList.length;i++){
						String[] slValue=slValueList[i].split("%");
						DownListORM dataORM = new DownListORM();
						dataORM.setSysID(Integer.parseInt(slValue[0]));  
						dataORM.setTitle(slValue[1]);
						dataORM.setFileName(slValue[2]);
						dataORM.setDownloadNum(Integer.parseInt(slValue[3]));
						dataORM.setCreater(slValue[4]);
						dataORM.setCreateDate(CommFunClass.getDateStringFarmat(slValue[5],"yyyy-MM-dd"));
					
						lastSearchTime=CommFunClass.getDateStringFarmat(slValue[5],"yyyy-MM-dd HH:mm:ss");
						mList.add(dataORM);
					} 
					
					// A non-empty list means a later page: new records are appended and the view
					// jumps to the first of them. For example, 10 existing rows plus 10 new ones
					// selects position 10.
					if(dataList.size()>0) {
						int CurrentNum=dataList.size();
                       	if(mList.size()>0) {
                       		for(int i=0;i<mList.size();i++){
                       			dataList.add(mList.get(i));
    						} 
                       		downlistAdapter.notifyDataSetChanged();
                       		lvDownloadList.getRefreshableView().setSelection(CurrentNum); 
                       	}
                   	} else {
                   		// An empty list means a first load or a reset, so the parsed page becomes
                   		// the list behind a new adapter.
                   		dataList=mList;
           				downlistAdapter=new DownloadListAdapter(DownListActivity.this,dataList);
						lvDownloadList.setAdapter(downlistAdapter);
                   	}
				} 
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {					
			}
		});
	}
	
	private void getDownLoad(){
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
						mapPost.put("ClassID", CategoryID);
						mapPost.put("PageSize", String.valueOf(PageSize));
						// The timestamp contains a space and colons, so it is URL-encoded as
						// UTF-8.
						mapPost.put("CreateDate", URLEncoder.encode(lastSearchTime,"utf-8"));
						
						String urlstr=appcon.getGetDownloadUrl()+"/getResourceList/"+CommFunClass.getHttpRequestXML(mapPost); 
						URL url = new URL(urlstr); 

						HttpURLConnection conn =(HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						// Return codes: 1 with the body, -4 for other HTTP statuses, -1 without
						// network, -3 on exceptions. A message is posted in every case.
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
				
				Message httpMessage=getDownloadhandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=inputStr;
				getDownloadhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		 
		@Override
		protected Void doInBackground(Void... params) {
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void result) {
			lvDownloadList.onRefreshComplete();
		}
	}
}

/*
 * Searches downloadable resources on the server as the user types, optionally within one category,
 * and shows the results in a pull-to-refresh list. Each search runs getDownLoadSearch on a worker
 * thread. Its reply is posted back to the UI thread and parsed by the callback built in
 * initHandler, which either replaces dataList or appends a page to it. lastSearchTime is the
 * paging cursor both of them share: a new search sets it to the current time, and every parsed
 * record moves it to that record's date, so a pull-up asks for the page after the last row shown.
 * searchSeq lets only the newest request's reply reach the list.
 */
package ui.down;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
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

public class DownSearchActivity extends BaseActivity {
	
	/**
	 * Rows shown by downlistAdapter. A fresh empty list marks a new search, so the reply callback
	 * replaces the rows instead of appending to them.
	 */
	List<DownListORM> dataList;
	DownloadListAdapter downlistAdapter;
	EditText edtSearch;
	PullToRefreshListView lvDownloadList;
	/**
	 * Sent as ClassID. It stays empty when the activity gets no "DownClass" extra.
	 */
	String CategoryID = "";
	String CategoryName = "";
	HttpHandler getDownloadhandler = null;
	String lastSearchTime = "";
	/**
	 * Page size sent with every request.
	 */
	int PageSize = 10;
	// Numbers the requests: only the reply to the latest one is handled.
	int searchSeq = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.down_search);
		
		// "DownClass" extra has the form "id,name"
		String DownClass = getIntent().getStringExtra("DownClass");
		if(!CommFunClass.IsEmpty(DownClass)) {
			// An extra without a comma leaves slValue one element long, and reading slValue[1]
			// then throws.
			String[] slValue = getIntent().getStringExtra("DownClass").split(",");
			CategoryID = slValue[0];
			CategoryName = slValue[1];
		}
		// initView must run first because loadServerContent reads edtSearch and lvDownloadList.
		// initHandler must run before any request, since the worker thread posts through
		// getDownloadhandler.
		initView();
		initHandler();
		loadServerContent();
	}
	
	/**
	 * Starts a new search from the current box text. It is called at start, on every text change
	 * and on pull-down.
	 */
	private void loadServerContent(){
		try{
			// Empty search text shows an empty list and sends no request; a reply still on its way
			// is dropped.
			if(CommFunClass.IsEmpty(edtSearch.getText().toString())){
				searchSeq++;
				dataList = new ArrayList<DownListORM>();
				downlistAdapter = new DownloadListAdapter(this,dataList);
				lvDownloadList.setAdapter(downlistAdapter);
			} else {
				lastSearchTime = CommFunClass.getDateFarmat("yyyy-MM-dd HH:mm:ss");
				// The adapter still holds the old rows until the reply arrives. The empty dataList
				// makes the callback swap in a new adapter built on the reply.
				dataList = new ArrayList<DownListORM>(); 
				getDownLoadSearch(edtSearch.getText().toString());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initView(){
		if(CommFunClass.IsEmpty(CategoryName)){
			((TextView)findViewById(R.id.tvCategoryName)).setText("搜索所有分类");
		}else{
			((TextView)findViewById(R.id.tvCategoryName)).setText("搜索" + CategoryName + "分类");
		}
		
		lvDownloadList = (PullToRefreshListView) findViewById(R.id.lvDownloadList);
		// Pull-down restarts the search from the current time. Pull-up fetches the next page with
		// the cursor left by the last reply, and its rows are appended because dataList is
		// non-empty.
		lvDownloadList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadServerContent();
				// FinishRefresh ends the refresh indicator once the listener has returned, without
				// waiting for the reply.
				new FinishRefresh().execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getDownLoadSearch(edtSearch.getText().toString());
				new FinishRefresh().execute();
			}
		});
		
		edtSearch = (EditText)findViewById(R.id.edtSearch); 
		edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Each keystroke starts a new search, and the replies to older ones are then
            	// dropped by the searchSeq check.
            	loadServerContent();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}
	
	private void initHandler(){
		getDownloadhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// The reply is either "noData" or records. For example,
				// "7%A%a.pdf%3%x%d1#8%B%b.pdf%5%y%d2" gives two rows with ids 7 and 8 and download
				// counts 3 and 5. Fields 0 and 3 must parse as integers, or parsing throws.
				if(!obj.toString().equals("noData")){
					List<DownListORM> mList = new ArrayList<DownListORM>(); 
					// records are separated by '#', fields by '%'
					String[] slValueList = obj.toString().split("#");
					for(int i=0; i < slValueList.length; i++){
						String[] slValue = slValueList[i].split("%");
						
						DownListORM dataORM = new DownListORM();
						
						dataORM.setSysID(Integer.parseInt(slValue[0]));
						dataORM.setTitle(slValue[1]);
						dataORM.setFileName(slValue[2]);
						dataORM.setDownloadNum(Integer.parseInt(slValue[3]));
						dataORM.setCreater(slValue[4]);
						dataORM.setCreateDate(CommFunClass.getDateStringFarmat(slValue[5],"yyyy-MM-dd"));
						// Ends holding the last record's date, which the next pull-up sends as
						// CreateDate.
						lastSearchTime = CommFunClass.getDateStringFarmat(slValue[5],"yyyy-MM-dd HH:mm:ss");
						mList.add(dataORM);
					}
					if(dataList.size() > 0){						
						int CurrentNum = dataList.size();
						if(mList.size() > 0){
							for(int i=0; i < mList.size(); i++){
								dataList.add(mList.get(i));
							}
							downlistAdapter.notifyDataSetChanged();
							// With 10 rows already shown and 10 appended, the list scrolls to
							// position 10, the first new row.
							lvDownloadList.getRefreshableView().setSelection(CurrentNum);
						}
					}else{	
						dataList = mList;
						downlistAdapter = new DownloadListAdapter(DownSearchActivity.this,dataList);
						lvDownloadList.setAdapter(downlistAdapter);
					}
				} else if(dataList.size() == 0){
					// "noData" for a new search clears the list; after a pull-up the rows shown stay.
					dataList = new ArrayList<DownListORM>();
					downlistAdapter = new DownloadListAdapter(DownSearchActivity.this,dataList);
					lvDownloadList.setAdapter(downlistAdapter);
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});	
	}
	
	/**
	 * Runs on a worker thread and hands one message to getDownloadhandler, unless a later search
	 * has started by then. Its what is 1 on HTTP 200, -1 with no network, -3 on an exception and -4
	 * on any other status. Its obj is null unless the status was 200.
	 */
	private void getDownLoadSearch(final String selText) {
		// The number is taken on the UI thread before the worker starts, so a later call always
		// gets a larger one.
		final int seq = ++searchSeq;
		new Thread(){
			@Override
			public void run(){
				String inputStr = null;
				int iReturnCode = 1;
				try{
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						
						AppConfig appcon = gApp.GetAppConfig();
						
						Map<String, String> mapPost = new HashMap<String, String>();	
						mapPost.put("ClassID", CategoryID);
						mapPost.put("PageSize", String.valueOf(PageSize));
						mapPost.put("CreateDate", URLEncoder.encode(lastSearchTime, "utf-8"));
						mapPost.put("SearchText", URLEncoder.encode(selText, "utf-8"));
						
						// All parameters travel in the URL built from mapPost; nothing is written
						// to the request body.
						String urlstr = appcon.getGetDownloadUrl() + "/getResourceSearch/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
			
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
						} else{
							iReturnCode = -4;  
						}
					}else{
						iReturnCode = -1;
					}
				}catch(Exception e){
					iReturnCode = -3;
					e.printStackTrace();
				}
				final Message httpMessage = getDownloadhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				// Compared on the UI thread, where each request takes its number.
				getDownloadhandler.post(new Runnable() {
					@Override
					public void run() {
						// Replies to superseded or cleared searches are dropped here, so a slow
						// older reply cannot overwrite newer results.
						if(seq == searchSeq) getDownloadhandler.handleMessage(httpMessage);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Does no work in the background. It only defers onRefreshComplete to a later UI-thread turn,
	 * after the refresh callback has finished.
	 */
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

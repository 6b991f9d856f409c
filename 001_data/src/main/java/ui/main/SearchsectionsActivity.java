/*
 * Lets a user search forum sections by name, page through the results, and create a section named
 * after the query. Each edit and each pull-to-refresh resets the offset CurrentNum to 0 and calls
 * getSearchSection. That method runs an HTTP POST on a new thread and posts the reply to
 * sectionlisthandler, whose callback parses the rows, replaces or extends sectionsList and
 * rebuilds the adapter. The More button asks for the next page starting at CurrentNum. mhandler,
 * given to every adapter, turns each message it receives into an updateMySection request, and that
 * reply removes the matching row and updates the local section table.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HandlerargCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commhandler.HttpargHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.adapter.SectionListAdapter;
import data.database.SectionListDBUtil;
import data.entity.SectionListORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchsectionsActivity extends BaseActivity{
	
	/**
	 * Row that offers to create a section from the query. It is shown only while the query is
	 * non-empty, and hidden when a result's name equals the query.
	 */
	LinearLayout search_sections_Layout;
	TextView tvCreateName;
	EditText edtSearch;
	ListView lvSectionsList;
	Button btnMore;
	
	HttpargHandler sectionlisthandler = null;
	HttpHandler updatemysectionhandler = null;
	/**
	 * Rows currently shown. The list is replaced by a first-page reply, extended by a later page
	 * and shrunk when an update succeeds. After each change a new adapter is built over it rather
	 * than notifying the old one.
	 */
	List<SectionListORM> sectionsList = new ArrayList<SectionListORM>();
	SectionListAdapter sectAdapter;
	
	/**
	 * PageSize is sent as the page length and compared with each reply's row count to decide
	 * whether More stays visible. CurrentNum is the offset sent with the next request and tracks
	 * the rows loaded so far.
	 */
	int PageSize = 10;
	int CurrentNum = 0;
	
	/**
	 * Handed to every SectionListAdapter built here. Each message it receives becomes an
	 * updateMySection call.
	 */
	Handler mhandler;
	
	PullToRefreshScrollView mPullRefreshScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_searchsections);
		
		search_sections_Layout = (LinearLayout) findViewById(R.id.search_sections_Layout);
		tvCreateName = (TextView)findViewById(R.id.tvCreateName);
		edtSearch = (EditText)findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(s.length()!=0){
					search_sections_Layout.setVisibility(View.VISIBLE);

					// htmlEncode escapes the query, so characters such as < or & show as text
					// instead of being read as markup by Html.fromHtml.
					String htmlLinkText = "<font color=#298efa># "+ TextUtils.htmlEncode(s.toString()) +"</font> 创建此聊吧";
					
					tvCreateName.setText(Html.fromHtml(htmlLinkText));
				}
				else{
					search_sections_Layout.setVisibility(View.GONE);
				}
				// Every edit, including clearing the box, restarts the search from offset 0, so
				// each keystroke starts its own request thread.
				CurrentNum = 0;
				getSearchSection(0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Opening the create screen needs ForumHelper.IsLoginForum to return true; otherwise the
		// click does nothing here.
		search_sections_Layout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
				if(ForumHelper.IsLoginForum(SearchsectionsActivity.this,appcon.getSysID())){
					Intent intent = new Intent(SearchsectionsActivity.this,CreatesectionActivity.class);
					intent.putExtra("CreateName", edtSearch.getText().toString());
					startActivity(intent);
				}
			}
		});
		
		lvSectionsList = (ListView) findViewById(R.id.lvSectionsList);
		
		btnMore = (Button)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Loads the next page. initState 1 makes the reply append, and CurrentNum, still
				// equal to the loaded row count, serves as the offset.
				getSearchSection(1);
			}
		});
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetDataTask().execute();
			}
		});
		
		// Must come before loadContent, because the request thread posts to sectionlisthandler,
		// which stays null until initHandler creates it.
		initHandler();
		
		loadContent();
	}
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		//接收子消息
				mhandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
						if(ForumHelper.IsLoginForum(SearchsectionsActivity.this,appcon.getSysID())){
							// msg.obj is read as the section SysID and msg.what as the operation
							// type, which is sent on as OprType. Nothing is sent unless the login
							// check passes.
							updateMySection(msg.obj.toString(),msg.what);
						}
					}
				};
				
				//--set section list handler
				sectionlisthandler = new HttpargHandler(
						new HandlerargCallback() {
							public void mHandlerSuccess(Object obj,int returnCode,int arg1,int arg2) {
								List<SectionListORM> mList = new ArrayList<SectionListORM>();
								if(!obj.toString().equals("noSections")){
									String[] slValueList = obj.toString().split("#");
									for(int i=0;i<slValueList.length;i++){
										String[] slValue = slValueList[i].split("%");
										
										SectionListORM sectionORM = new SectionListORM();
										sectionORM.setSysID(slValue[0]);
										sectionORM.setName(slValue[1]);
										sectionORM.setImagePath(slValue[2]);
										sectionORM.setForumType(slValue[3]);
										sectionORM.setDaynoteNum(slValue[4]);
										sectionORM.setConcernNum(slValue[5]);
										sectionORM.setCreateDate(slValue[6]);
										// Search results get SectionType 2; a successful update
										// later sets it to 1.
										sectionORM.setSectionType("2");

										mList.add(sectionORM);
										
										// An exact name match means a section with that name is
										// already listed, so the create row is hidden.
										if(sectionORM.getName().equals(edtSearch.getText().toString())){
											search_sections_Layout.setVisibility(View.GONE);
										}
									}
								}
								
								// arg1 is the initState given to getSearchSection: 0 replaces the
								// list and 1 appends to it.
								if(arg1 == 0){
									if(mList.size() > 0){
										sectionsList = mList;
										
										sectAdapter = new SectionListAdapter(SearchsectionsActivity.this,sectionsList,2,mhandler);
										lvSectionsList.setAdapter(sectAdapter);
										
										CurrentNum = mList.size();
										
										// A page shorter than PageSize is treated as the last one.
										// For example, 10 rows keep More visible, while 7 rows
										// hide it.
										if(PageSize > mList.size()){
											btnMore.setVisibility(View.GONE);
										}
										else{
											btnMore.setVisibility(View.VISIBLE);
										}
										
										CommFunClass.setListViewHeight(lvSectionsList);
									}
									else{
										// When nothing matches, the list is still swapped for the
										// empty one, so rows from an earlier query disappear.
										CurrentNum = 0;
										btnMore.setVisibility(View.GONE);
										
										sectionsList = mList;
										
										sectAdapter = new SectionListAdapter(SearchsectionsActivity.this,sectionsList,2,mhandler);
										lvSectionsList.setAdapter(sectAdapter);
									}
								}
								else{
									if(mList.size() > 0){
										for(int i=0;i<mList.size();i++){
											sectionsList.add(mList.get(i));
										}
										
										sectAdapter = new SectionListAdapter(SearchsectionsActivity.this,sectionsList,2,mhandler);
										lvSectionsList.setAdapter(sectAdapter);
										// Runs before CurrentNum grows, so it scrolls to the start
										// of the new rows. With 10 old rows it selects position
										// 10.
										lvSectionsList.setSelection(CurrentNum);
										
										// The offset now covers old and new rows. With 10 loaded
										// and 4 arriving it becomes 14, and since 10 > 4, More is
										// hidden.
										CurrentNum += mList.size();
										
										if(PageSize > mList.size()){
											btnMore.setVisibility(View.GONE);
										}
										else{
											btnMore.setVisibility(View.VISIBLE);
										}
										
										CommFunClass.setListViewHeight(lvSectionsList);
									}
									else{
										btnMore.setVisibility(View.GONE);
									}
								}
							}

							public void mHandlerFair(boolean ifHideProgress) {		
							}
				});
				
				//--update my section  
				updatemysectionhandler = new HttpHandler(new HandlerCallback(){
					public void mHandlerSuccess(Object obj,int returnCode){
						// The reply 1#fail shows a failure toast. In any other reply whose first
						// #-field is 1, the second field is taken as the changed section's SysID.
						if(obj.equals("1#fail")){
							CommFunClass.showShortToast(SearchsectionsActivity.this, getString(R.string.from_sections_setconcernfail));
						}
						else{
							String[] slValue = obj.toString().split("#");
							if(slValue[0].equals("1")){
								for(int i=0;i<sectionsList.size();i++){
									if(sectionsList.get(i).getSysID().equals(slValue[1])){
										SectionListORM slORM = sectionsList.get(i);
										// The row is marked type 1 and written to the local
										// database before it leaves the search list.
										slORM.setSectionType("1");
										
										SectionListDBUtil.getInstance(getBaseContext()).update(slORM);
										
										sectionsList.remove(i);
										sectAdapter = new SectionListAdapter(SearchsectionsActivity.this,sectionsList,2,mhandler);
										lvSectionsList.setAdapter(sectAdapter);
										lvSectionsList.setSelection(i - 1);
										
										// Keeps the paging offset equal to the rows shown, so
										// removing one of 10 rows makes the next More request
										// start at 9.
										CurrentNum = sectionsList.size();
									}
								}
							}
						}
						// Closes the progress dialog opened by updateMySection. On the failure
						// path it is closed only when ifHideProgress is true.
						hiddenProgress();
					}
					
					public void mHandlerFair(boolean ifHideProgress){
						if(ifHideProgress){
							hiddenProgress();
						}
					}
				});
	}
	
	private void loadContent(){
		try{
		// Hides the create row; only the next edit of the query shows it again.
		search_sections_Layout.setVisibility(View.GONE);
		
		CurrentNum = 0;
		getSearchSection(0);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * initState is passed through as Message.arg1. Message.what carries 1 with the body in obj, -4
	 * for a non-200 status, -1 when the cached network state is off and -3 on any exception; in
	 * those last three cases obj stays null.
	 */
	private void getSearchSection(final int initState) {
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					boolean bIfNetAvaildable = NetworkUtils.getCacheNetState();
					if (bIfNetAvaildable) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						mapPost.put("PageSize", String.valueOf(PageSize));
						mapPost.put("CurrentNum", String.valueOf(CurrentNum));
						// The query is URL-encoded as UTF-8 because the parameters are appended to
						// the request URL.
						mapPost.put("SearchName",URLEncoder.encode(edtSearch.getText().toString(), "utf-8"));
						
						String urlstr = appcon.getGetForumUrl() + "/getSearchSection/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5 * 1000);
					
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = sectionlisthandler.obtainMessage();
				httpMessage.what = iReturnCode;
	            httpMessage.obj= inputStr;
	            httpMessage.arg1 = initState;
	            sectionlisthandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * Shows a progress dialog, then sends UserID, SysID and OprType to updateMySection on a new
	 * thread. The reply reaches updatemysectionhandler with the same return codes as
	 * getSearchSection, but without an arg1.
	 */
	private void updateMySection(final String pSysID, final int pOprType) {
		showProgress(getString(R.string.from_sections_setconcern));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					boolean bIfNetAvaildable = NetworkUtils.getCacheNetState();
					if (bIfNetAvaildable) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						mapPost.put("SysID", pSysID);
						mapPost.put("OprType",String.valueOf(pOprType));
						
						String urlstr = appcon.getGetForumUrl() + "/updateMySection/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5 * 1000);
					
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = updatemysectionhandler.obtainMessage();
				httpMessage.what = iReturnCode;
	            httpMessage.obj= inputStr;
	            updatemysectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
/**
 * onPostExecute runs loadContent, which touches views, and ends the pull-to-refresh animation on the
 * UI thread. loadContent only starts a request thread, so the animation ends before the data arrives.
 */
private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected String[] doInBackground(Void... params) {
			
			// Returns null at once, and onPostExecute does not read the result.
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			loadContent();
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}

/*
 * Helps the user add friends in four ways: a server search on typed text, sharing their own
 * account through two share types or SMS, QR codes through a bottom menu, and a list of friend
 * requests read from the local database. A tap on tvSearch runs getSearchFriend on a worker
 * thread, and addfriendhandler turns the reply into rows of lvSearchFriends and hides the progress
 * shown at the start. The request list comes from AddFriendDBUtil.getAuditList. Its adapter
 * reports back through mHandler, which updates the stored state and reloads the list. Results of
 * the QR screen and the contact picker arrive in onActivityResult.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.MenuBottomPopupWindow;
import app.calverio.ShareUtil;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.contact.ContactActivity;
import com.zaldevel.ewm.CaptureActivity;
import com.zaldevel.forum.R;

import data.adapter.AddFriendAdapter;
import data.adapter.AuditFriendAdapter;
import data.database.AddFriendDBUtil;
import data.entity.AddFriendORM;
import data.entity.MyFriendORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFriendActivity extends BaseActivity {
	
	Button btnAddFriendContact;
	Button btnAddFriendQQ;
	Button btnAddFriendWeixin;
	EditText edtSearch;
	/**
	 * Search results, hidden while the search box is empty.
	 */
	ListView lvSearchFriends;
	/**
	 * Friend requests from the local database, filled by loadAddFriend.
	 */
	ListView lvAiditFriends;
	TextView tvBack;
	TextView tvMenu;
	/**
	 * Receives the bottom menu's choice in msg.what.
	 */
	Handler mMenuHandler;
	/**
	 * Given to AuditFriendAdapter, which sends row decisions here.
	 */
	Handler mHandler;
	TextView tvSearch;
	
    GlobalApp gApp = GlobalApp.getGlobalApp();
    
    HttpHandler addfriendhandler = null;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_addfriend);	
		
		tvSearch = (TextView)findViewById(R.id.tvSearch);
		lvSearchFriends = (ListView)findViewById(R.id.lvSearchFriends); 
		lvAiditFriends = (ListView)findViewById(R.id.lvAiditFriends); 
		
		lvSearchFriends.setVisibility(View.GONE);
		tvSearch.setVisibility(View.GONE);
		
		tvBack = (TextView)findViewById(R.id.tvBack); 
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		tvMenu = (TextView)findViewById(R.id.tvMenu); 
		tvMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu gets mMenuHandler, which is assigned further down in onCreate. A tap
				// can only happen after onCreate has finished, so the handler is set by then.
				MenuBottomPopupWindow menuBottom = MenuBottomPopupWindow.getAddFriend(AddFriendActivity.this, mMenuHandler);
				menuBottom.showMenuBottom(v);
			}
		});
		
		btnAddFriendQQ = (Button)findViewById(R.id.btnAddFriendQQ); 
		btnAddFriendQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile argument is used only by the SMS branch, so it is empty here.
				shareAccount("QQ", "");
			}
		});
		
		btnAddFriendWeixin = (Button)findViewById(R.id.btnAddFriendWeixin); 
		btnAddFriendWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAccount("WX", "");
			}
		});
		
		btnAddFriendContact = (Button)findViewById(R.id.btnAddFriendContact); 
		btnAddFriendContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen contacts come back to onActivityResult as request Activity_Result_Contact.
				ContactActivity.OpenContact(AddFriendActivity.this, 5, null);				
			}
		});
		
		edtSearch = (EditText)findViewById(R.id.edtSearch); 
		edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            	// Typing only shows or hides the results area; no search runs until tvSearch is
            	// tapped.
            	if(s.length() != 0){
            		lvSearchFriends.setVisibility(View.VISIBLE);
            		tvSearch.setVisibility(View.VISIBLE);
            	}else{
            		lvSearchFriends.setVisibility(View.GONE);
            		tvSearch.setVisibility(View.GONE);
            	}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSearchFriend();
			}
		});
		
		addfriendhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// "noFriend" or an empty reply leaves mList empty, so the old results are replaced
				// by an empty list. Each record is id, signature and short name; for example,
				// "3%hi%x" gives one row with SysID 3.
				List<MyFriendORM> mList = new ArrayList<MyFriendORM>(); 
				if(!obj.toString().equals("noFriend") && !obj.toString().equals("")){
					// records are separated by '#', fields by '%'
					String[] slValueList = obj.toString().split("#");
					for(int i=0; i < slValueList.length; i++){
						String[] slValue = slValueList[i].split("%");
						
						MyFriendORM dataORM = new MyFriendORM();
						
						dataORM.setSysID(Integer.parseInt(slValue[0]));
						dataORM.setSignature(slValue[1]);
						dataORM.setShortName(slValue[2]);

						mList.add(dataORM);
					}
					AddFriendAdapter adapter = new AddFriendAdapter(AddFriendActivity.this,mList);
					lvSearchFriends.setAdapter(adapter);
				} else {
					AddFriendAdapter adapter = new AddFriendAdapter(AddFriendActivity.this,mList);
					lvSearchFriends.setAdapter(adapter);
				}
				// Pairs with showProgress in getSearchFriend. mHandlerFair hides it too, so both
				// outcomes close it.
				hiddenProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			}
		});	
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// When obj reads "true", the id in msg.what is passed to updateAuditState and the
				// list is read again from the database. Any other obj changes nothing.
				if(msg.obj.toString().equals("true")){
					AddFriendDBUtil.getInstance(getBaseContext()).updateAuditState(String.valueOf(msg.what));
					loadAddFriend();
				}
			}
		};
		
		mMenuHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	// 1 opens MyUserEWMActivity and 2 calls CaptureActivity.OpenResultEWM with a
            	// title. Other values do nothing.
            	if(msg.what == 1){
        			Intent intent = new Intent();
        			intent.setClass(AddFriendActivity.this, MyUserEWMActivity.class);
        			startActivity(intent);            		
            	}else if(msg.what == 2){
            		CaptureActivity.OpenResultEWM(AddFriendActivity.this, "添加好友");
            	}        	
            }
        };
		// Fills the request list at start. The search list stays empty until the first search.
		loadAddFriend();
	}
	
	/**
	 * Builds a message from the app name and the user's short name and member number, and attaches
	 * the user's saved head image when that file exists. It then sends the message by the chosen
	 * type: "QQ" and "WX" go to ShareUtil, and any other type opens an SMS composer addressed to
	 * mobile.
	 */
	private void shareAccount(String shareType, String mobile){
		String url = "http://share.example/app";
		String imagepath = "";
		// The path is built from the current user's SysID. imagepath stays empty when no file
		// exists there.
		String imageHead = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir,"friend/heads", gApp.GetAppConfig().getSysID() + "_head");
		File fHead = new File(imageHead);
    	if(fHead.exists()){
    		 imagepath = imageHead;
    	}
    	
    	String fcontext = "我在" + getString(com.zaldevel.ewm.R.string.app_name) + "，昵称:" + gApp.GetAppConfig().getShortName() + ",e讯号:" + gApp.GetAppConfig().getMemberNo() + ",快来和我一起。http://share.example/app";
    	if(shareType.equals("QQ")){
    		ShareUtil.ShareLocalQQ(AddFriendActivity.this, "分享账号", url, fcontext, imagepath);
    	}else if(shareType.equals("WX")){
    		ShareUtil.ShareLocalWx(AddFriendActivity.this, "分享账号", url, fcontext, imagepath);
    	} else {
    		// mobile may hold several numbers joined by ';', as built in onActivityResult.
    		Uri smsToUri = Uri.parse("smsto:" + mobile);  
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
            intent.putExtra("sms_body", fcontext);       
            startActivity(intent);  
    	}
	}
	
	/**
	 * Shows progress, then queries the server off the UI thread. It hands the reply to
	 * addfriendhandler with what 1 on HTTP 200, -1 with no network, -3 on an exception and -4 on
	 * any other status; obj is null unless the status was 200.
	 */
	private void getSearchFriend() {
		showProgress("正在搜索好友...");
		new Thread(){
			@Override
			public void run(){
				String inputStr = null;
				int iReturnCode = 1;
				HttpURLConnection conn = null;
				try{
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						
						AppConfig appcon = gApp.GetAppConfig();
						
						Map<String, String> mapPost = new HashMap<String, String>();	
						// The text is read on the worker thread, at the moment the request is
						// built.
						mapPost.put("SearchText", URLEncoder.encode(edtSearch.getText().toString(), "utf-8"));

						String urlstr = appcon.getGetFriendUrl() + "/getSearchFriend/" + CommFunClass.getHttpRequestXML(mapPost);
						
						URL url = new URL(urlstr);
						conn = (HttpURLConnection)url.openConnection();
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
				}finally{
					if(conn != null){
						conn.disconnect();
					}
				}
				Message httpMessage = addfriendhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				addfriendhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	private void loadAddFriend(){
		GlobalApp gApp = GlobalApp.getGlobalApp();
		
		AppConfig appcon = gApp.GetAppConfig();
		// Rows for the current user's SysID, as returned by getAuditList.
		List<AddFriendORM> mList = AddFriendDBUtil.getInstance(this).getAuditList(appcon.getSysID());
		
		AuditFriendAdapter adapter = new AuditFriendAdapter(this,mHandler,mList);
		lvAiditFriends.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		try {
			// Results other than RESULT_OK are ignored for every request code, including those
			// that would go to super.
			if (resultCode == RESULT_OK) {
				// scanned QR code content
				if(requestCode == BaseConstants.Activity_Result_EwmValue){
					String context = data.getStringExtra("context");
					// Only text containing the fixed share address followed by "af" opens
					// ShowFriendActivity. FriendID is what remains once that prefix is removed;
					// for example, the prefix plus "42" gives "42".
					if(context.indexOf("http://share.example/app?af") > -1){
						Intent intent = new Intent(AddFriendActivity.this, ShowFriendActivity.class);  
						intent.putExtra("FriendID", context.replace("http://share.example/app?af", ""));
						startActivity(intent);
					}else{
						CommFunClass.showShortToast("扫描的二维码没有好友信息！");
					}	
				// chosen contacts, "name,number" pairs separated by ';'
				}else if(requestCode == BaseConstants.Activity_Result_Contact){
					String getReturn = "";
					String getChooseValue = data.getStringExtra("chooseValue");
					if(!CommFunClass.IsEmpty(getChooseValue)){
						// For example, "a,123;b,456" becomes "123;456", so one SMS is addressed to
						// both numbers. An entry without a comma throws and ends in the failure
						// toast.
						String[] slChooseValue = getChooseValue.split(";");
						for(int i=0; i < slChooseValue.length; i++){
							String[] slValue = slChooseValue[i].split(",");
							if(i == 0){
								getReturn = slValue[1];
							}else{
								getReturn += ";" + slValue[1];
							}
						}
						shareAccount("SMS",getReturn);
					}					
				}else{
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Exception e) {			
			e.printStackTrace();
			CommFunClass.showLongToast("处理返回结果失败！");
		}		
	}
	
}

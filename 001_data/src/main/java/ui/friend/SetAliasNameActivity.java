/*
 * Lets the user edit a friend's alias, saves it on the server, and then saves it locally. onCreate
 * reads the friend id and current name from the launching Intent and fills the edit box. The
 * confirm button calls setAliasName, which runs the HTTP request on a worker thread and posts the
 * result code and body to setAliasNamehandler. The handler is built in onCreate, before any click
 * can start a request. It treats a body of "false" or an empty body as failure. Otherwise it
 * updates the friend table, updates the message table for a non-empty alias, and returns the new
 * name with RESULT_OK. FriendID and AliasName are read by both the UI thread and the request
 * thread.
 */
package ui.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.database.FriendMessageDBUtil;
import data.database.MyFriendDBUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

//设置别名
public class SetAliasNameActivity extends BaseActivity {
	private EditText edtName;
	private Button btnEnter;
	private TextView tvBack;
	
	String FriendID;//好友ID
	String AliasName;//别名
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_setaliasname);

		FriendID = getIntent().getStringExtra("friendid");
		AliasName = getIntent().getStringExtra("name");

		edtName = (EditText) findViewById(R.id.edtName);
		// The current alias is shown so the user can edit it instead of retyping it.
		edtName.setText(AliasName);

		btnEnter = (Button) findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// AliasName is captured on the UI thread before the request starts, and the
				// success callback reuses this value for the database updates.
				AliasName = edtName.getText().toString();
				setAliasName();

				//隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			}
		});

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			}
		});
		
		//设置别名请求的Handler
		setAliasNamehandler = new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj,int returnCode){
				hiddenProgress();
				
				// A body of "false" or an empty string means the server rejected the alias; any
				// other text is taken as success.
				if(obj.toString().equals("false") || obj.toString().equals("")){
					CommFunClass.showShortToast("设置别名失败");
				}else{
					//别名设置成功后，更新数据库的数据
					GlobalApp gApp = GlobalApp.getGlobalApp();
					// Rows are keyed by the current user's SysID plus FriendID. The friend table
					// is updated even when the alias is empty.
					MyFriendDBUtil.getInstance(getBaseContext()).updateShortName(gApp.GetAppConfig().getSysID() + "",
                                                                                 FriendID, AliasName);
					// The message table is skipped when the alias is empty, so conversation
					// entries keep the name they already have.
					if(!CommFunClass.IsEmpty(AliasName))
						FriendMessageDBUtil.getInstance(getBaseContext()).updateFriendName(gApp.GetAppConfig().getSysID() + "",
                                                                                 FriendID, AliasName);
					Intent intent = new Intent();
					intent.putExtra("name",edtName.getText().toString());
					// The caller gets the new name back under the same "name" key it passed in.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				if(ifHideProgress){
					hiddenProgress();
				}
			}
		});		
	}
	

	//网络请求
	HttpHandler setAliasNamehandler = null;
	/**
	 * Shows a progress dialog and then sends the request off the UI thread. hiddenProgress is
	 * called only from the handler callbacks.
	 */
	private void setAliasName(){
		showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
		//用Thread启动一个请求
		new Thread(){
			public void run(){			
				int iReturnCode = -2;		
				String inputStr = null;
            			try {
            				if(NetworkUtils.getCacheNetState()){
                				GlobalApp gApp = GlobalApp.getGlobalApp();
                                
								//XML参数拼接
								Map<String, String> mapPost = new HashMap<String, String>();
								mapPost.put("MSysID", gApp.GetAppConfig().getSysID() + "");
                				mapPost.put("FriendID", FriendID);
	                			// The alias is formatted and UTF-8 URL-encoded because it travels
	                			// inside the URL, where URLEncoder turns a space into '+'.
	                			mapPost.put("AliasName", 
                                                    URLEncoder.encode(CommFunClass.FormatText(AliasName),"utf-8"));
                                
								// Parameters are serialized by getHttpRequestXML and appended to
								// the path after /setAliasName/. The POST writes no body.
								String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/setAliasName/" + CommFunClass.getHttpRequestXML(mapPost);
								URL url = new URL(urlstr);
								
								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								conn.setRequestMethod("POST");
								conn.setReadTimeout(5000);
								// Status 200 reads the body and gives code 1. Any other status
								// gives -4, no network gives -1 and an exception gives -3; in
								// those cases obj stays null.
								if (conn.getResponseCode() == 200) {
									InputStream inputStream = conn.getInputStream();
									inputStr = CommFunClass.getUTF8String(inputStream);

									iReturnCode = 1;
								}else{
									iReturnCode = -4;
								}
                			}else{
                				iReturnCode = -1;
                			}
            			} catch (Exception e) {
            				iReturnCode = -3;
            				e.printStackTrace();
            			}
                    
						//发送请求结果消息
            			Message httpMessage=setAliasNamehandler.obtainMessage();
            			httpMessage.what=iReturnCode;
            			httpMessage.obj=inputStr;
            			setAliasNamehandler.sendMessage(httpMessage);	
			}
		}.start();	
	}		
}

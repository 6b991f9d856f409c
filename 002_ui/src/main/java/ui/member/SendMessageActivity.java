/*
 * Builds a contact list from three comma-separated intent extras and shows it as a checkable list.
 * It then sends the typed text to the checked contacts in one of two ways, chosen by msgType. With
 * msgType 1 it sends a phone text message to each checked mobile number. Otherwise it posts an
 * in-app message to the server on a background thread. That thread reports a return code through
 * msghandler, whose callback hides the progress indicator and, on a usable reply, shows a toast
 * and closes the screen.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.MyListView;
import com.zaldevel.view.UpAndDownSlidinglayout;

import data.adapter.SpMemberAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendMessageActivity extends BaseActivity {

	private UpAndDownSlidinglayout updownSldingLayout;
	private LinearLayout content, llUp;
	private ImageView ivUp, ivDown;
	private TextView tvBack, tvLxr, tvSjdx, tvZnly;
	private MyListView lvMember;
	private Button btnEnter;
	private EditText etContent;
	SpMemberAdapter adapter;
	/**
	 * One map per contact with keys Name, MSysID and Mobile, filled in onCreate before the adapter
	 * is built from it.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>(); //联系人List集合
	/**
	 * 0 selects the server message path and 1 the phone text path; tvZnly and tvSjdx switch
	 * between them.
	 */
	private int msgType = 0; //默认选择站内短信类型
	/**
	 * Created at the end of onCreate; it is only used after a send click, so it is ready by then.
	 */
	HttpHandler msghandler = null;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_sendmsg);
		Intent intent = getIntent();
		// All three extras are indexed by the positions of names, so ids and mobiles need at least
		// as many entries. For example, "A,B" with "1,2" and "m1,m2" gives two maps.
		String[] names = intent.getStringExtra("Names").split(",");
		String[] ids = intent.getStringExtra("Ids").split(",");
		String[] mobiles = intent.getStringExtra("Mobiles").split(",");
		for(int i = 0;i<names.length;i++){
			Map<String, String> map = new HashMap<String , String>();
			map.put("Name", names[i]);
			map.put("MSysID", ids[i]);
			map.put("Mobile", mobiles[i]);
			list.add(map);
		}
		init();
		reselfList();
		msghandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				String result = (String) obj;
				// Any reply other than null or the literal "false" counts as sent. Otherwise the
				// screen stays open and only the progress indicator is hidden.
				if(result != null && !"false".equals(result)) {
					Toast.makeText(SendMessageActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				hiddenProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			}
		});
	}
	
	private void init(){
		updownSldingLayout = (UpAndDownSlidinglayout) findViewById(R.id.updown_sliding_layout);
		content = (LinearLayout) findViewById(R.id.content);
		llUp = (LinearLayout) findViewById(R.id.llUp);
		ivDown = (ImageView) findViewById(R.id.ivDown);
		ivUp = (ImageView) findViewById(R.id.ivUp);
		lvMember = (MyListView) findViewById(R.id.lvMember);
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvLxr = (TextView) findViewById(R.id.tvLxr);
		tvLxr.setText("已选择"+list.size()+"位联系人");
		tvSjdx = (TextView) findViewById(R.id.tvSjdx);
		tvZnly = (TextView) findViewById(R.id.tvZnly);
		btnEnter = (Button) findViewById(R.id.btnEnter);
		etContent = (EditText) findViewById(R.id.etContent);
		
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming shows a toast. With text but no checked
				// contact, the click does nothing.
				if(!"".equals(etContent.getText().toString().trim())){
					List<Map<String, String>> checkedlist = adapter.getCheckedList();
					if(checkedlist.size()>0){
						if(msgType == 1){
							for(int i = 0;i<checkedlist.size();i++){
								String mobile = checkedlist.get(i).get("Mobile");
								sendMsg(mobile, etContent.getText().toString());
								finish();
							}
							Toast.makeText(SendMessageActivity.this, "短信已发送", Toast.LENGTH_SHORT).show();
							finish();
						}else{
							// Joins the checked MSysID values with commas and no trailing comma.
							// For example, checked ids 5 and 9 give "5,9".
							String mSysIds = "";
							for(int i = 0;i<checkedlist.size();i++){
								String mSysID = checkedlist.get(i).get("MSysID");
								mSysIds += mSysID;
								if(i < checkedlist.size()-1){
									mSysIds += ",";
								}
							}
							// The progress indicator shown here is hidden in both callbacks of
							// msghandler.
							showProgress("正在发送中...");
							sendSiteMsg(mSysIds);			
						}
					}
				}else{
					Toast.makeText(SendMessageActivity.this, "还没有输入任何内容哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		tvSjdx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msgType = 1;
				tvSjdx.setTextColor(getResources().getColor(R.color.orange_color));
				tvZnly.setTextColor(getResources().getColor(R.color.input_color));
			}
		});
		tvZnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msgType = 0;
				tvSjdx.setTextColor(getResources().getColor(R.color.input_color));
				tvZnly.setTextColor(getResources().getColor(R.color.orange_color));
			}
		});
		tvBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		updownSldingLayout.setIvDown(ivDown);
		updownSldingLayout.setIvUp(ivUp);
		updownSldingLayout.setScrollEvent(content);
	}
	
	private void reselfList(){
		adapter = new SpMemberAdapter(this, list);
		lvMember.setAdapter(adapter);
	}
	
	/**
	 * 发送站内消息
	 */
	private void sendSiteMsg(final String mSysIDs){
		new Thread(){
			@Override
			public void run() {
				int iReturnCode;
				String getHttpObj = "";
				try {
					// Return codes passed to msghandler are 1 for an HTTP 200 reply with its body,
					// -4 for any other status, -1 when no network is cached, and -3 when an
					// exception is thrown.
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						//Post的参数
						Map<String,String> mapPost = new HashMap<String, String>();
						mapPost.put("msgFrom", gApp.GetAppConfig().getSysID());
						mapPost.put("msgTo", mSysIDs);
						// The text is URL-encoded as UTF-8 before being placed inside an XML
						// element.
						mapPost.put("msgMessage", URLEncoder.encode(etContent.getText().toString(), "utf-8"));
						//拼接xml字符串
						String sRequest = "";
						// Adds one <key>value</key> element per entry. HashMap iteration order is
						// unspecified, so the element order is not fixed.
						for(String mapName : mapPost.keySet()){
							sRequest += String.format("<%s>%s</%s>", mapName,mapPost.get(mapName),mapName);
						}
						sRequest = "<?xmlData=<postXml>" + sRequest + "</postXml>";
						// The XML request becomes part of the URL path after /IMsendMessage/, not
						// the request body.
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/IMsendMessage/" + sRequest;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						}else
							iReturnCode = -4;
					}else
						iReturnCode = -1;
				} catch (Exception e) 
				{
					iReturnCode = -3;
					e.printStackTrace();
				}
				// Sent in every case, so the handler always gets a code. obj stays "" unless the
				// status was 200.
				Message httpMessage = msghandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				msghandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * 发送短信
	 */
	private void sendMsg(String mobile,String message) {
		SmsManager sms = SmsManager.getDefault();
		// divideMessage splits long text into SMS-sized parts. These are sent as one multipart
		// message with no sent or delivery intents.
		ArrayList<String> parts = sms.divideMessage(message);
		sms.sendMultipartTextMessage(mobile, null, parts, null, null);
	}
	
}

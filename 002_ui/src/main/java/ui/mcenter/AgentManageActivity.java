/*
 * Shows the agent management screen for the logged-in member: it labels them as a first- or
 * second-level agent and fills two lists, sub-agents and customers, from the server. onCreate
 * binds the views and calls initHandler before starting any fetch. Each fetch runs on its own
 * thread, sends the member's SysID to an endpoint, and posts the UTF-8 reply with a numeric code
 * to one of the two handler fields. The success callbacks split the "#"/"%" delimited reply into
 * maps and attach a list adapter. Tapping the user row opens a preview of the locally stored
 * profile, and the two invite rows open the QR screen with a type flag.
 */
package ui.mcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.entity.EtpInfo;
import app.entity.PersonalInfo;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.MyListView;

import data.adapter.AgentListAdapter;
import data.adapter.CustListAdapter;
import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.member.EtppreviewActivity;
import ui.member.PersonalpreviewActivity;

public class AgentManageActivity extends BaseActivity{
	
	LinearLayout layoutUser;//个人信息 layout
	TextView tvBack;
	TextView tvShow_UserName;
	TextView tvAgentName;
	TextView tvLogin_MemberNo;
	LinearLayout layoutYqdls;//邀请代理商的layout
	LinearLayout layoutYqkh;//邀请客户的layout
	/**
	 * Divider shown and hidden together with layoutYqdls, so second-level agents see neither the
	 * invite-agent row nor its separator.
	 */
	View vwYqdls;//邀请代理商的view
	LinearLayout layoutDls;//代理商的layout
	LinearLayout layoutKh;//客户的layout
	MyListView mlvDls;//代理商的list
	MyListView mlvKh;//客户的list
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcenter_agentmanage);
		GlobalApp gApp = GlobalApp.getGlobalApp();
		AppConfig appcon = gApp.GetAppConfig();
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AgentManageActivity.this.finish();
			}
		});
		tvShow_UserName = (TextView) findViewById(R.id.tvShow_UserName);
		tvShow_UserName.setText(appcon.getShortName());
		// 设置代理商的数据
		tvLogin_MemberNo = (TextView) findViewById(R.id.tvLogin_MemberNo);
		layoutYqdls=(LinearLayout)findViewById(R.id.layoutYqdls);
		layoutYqkh=(LinearLayout)findViewById(R.id.layoutYqkh);
		vwYqdls=findViewById(R.id.vwYqdls);
		layoutDls=(LinearLayout)findViewById(R.id.layoutDls);
		layoutKh=(LinearLayout)findViewById(R.id.layoutKh);
		mlvDls=(MyListView)findViewById(R.id.mlvDls);
		mlvKh=(MyListView)findViewById(R.id.mlvKh);
		// The fetches below post to these handlers.
		initHandler();
		// IsAgent "1" shows the agent section and fetches both lists; "2" hides it and fetches
		// only customers. Any other value fetches nothing and leaves the member label and
		// visibility as the layout defines them.
		if(appcon.getIsAgent().equals("1")){
			tvLogin_MemberNo.setText("一级代理商(e讯号" + appcon.getMemberNo() + ")");
			layoutYqdls.setVisibility(View.VISIBLE);
			vwYqdls.setVisibility(View.VISIBLE);
			layoutDls.setVisibility(View.VISIBLE);
			getAgentList();
			getCustList();
		}else if(appcon.getIsAgent().equals("2")){
			tvLogin_MemberNo.setText("二级代理商(e讯号" + appcon.getMemberNo() + ")");
			layoutYqdls.setVisibility(View.GONE);
			vwYqdls.setVisibility(View.GONE);
			layoutDls.setVisibility(View.GONE);
			getCustList();
		}
		
		layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
		layoutUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Config is read again at click time rather than reusing the appcon captured in
				// onCreate.
				String memberType = GlobalApp.getGlobalApp().GetAppConfig()
						.getMemberType();
				String mSysid=GlobalApp.getGlobalApp().GetAppConfig().getSysID();
				// Profile comes from the local database keyed by SysID. If no record exists, the
				// preview still starts, with a null extra.
				if ("1".equals(memberType)) {
					PersonalInfo personalInfo = PersonalInfoDBUtil.getInstance(
							AgentManageActivity.this).get(mSysid);

					if (null != personalInfo) {
						personalInfo.setPhotoList(PhotoDBUtil.getInstance(
								AgentManageActivity.this).getList(mSysid));
					}
					Intent intent = new Intent(v.getContext(),
							PersonalpreviewActivity.class);
					intent.putExtra("personalInfo", personalInfo);
					startActivity(intent);

				}

				// Enterprise members get both photos and the intelligence list attached, but only
				// when the record was found.
				if ("2".equals(memberType)) {

					EtpInfo etpInfo = EtpInfoDBUtil.getInstance(
							AgentManageActivity.this).get(mSysid);

					if (null != etpInfo) {
						etpInfo.setPhotoList(PhotoDBUtil.getInstance(
								AgentManageActivity.this).getList(mSysid));
						etpInfo.setIntelligenceList(IntelligenceDBUtil
								.getInstance(AgentManageActivity.this)
								.getList(mSysid));
					}
					Intent intent = new Intent(v.getContext(),
							EtppreviewActivity.class);
					intent.putExtra("etpInfo", etpInfo);
					startActivity(intent);

				}
			}
		});
		//邀请代理商，点击跳转到二维码页面
		layoutYqdls.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AgentManageActivity.this,InviteEWMActivity.class);
				// The same QR activity serves both invites; EwmType "1" is used for inviting
				// agents and "2" for inviting customers.
				intent.putExtra("EwmType", "1");
				startActivity(intent);
			}
		});
		//邀请客户，点击跳转到二维码页面
		layoutYqkh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AgentManageActivity.this,InviteEWMActivity.class);
				intent.putExtra("EwmType", "2");
				startActivity(intent);
			}
		});
	}
	/**获取代理商返回处理
	 * 
	 */
	HttpHandler AgentListhandler = null;
	 /**获取客户返回处理
	 * 
	 */
	HttpHandler CustListhandler = null;
	/**
	 * Must run before getAgentList and getCustList, because their threads read these fields to
	 * post results and would hit null otherwise.
	 */
	private void initHandler() {
		AgentListhandler = new HttpHandler(new HandlerCallback(){

			@SuppressWarnings("unchecked")
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
				// "noDLS" or an empty body means there are no sub-agents. No adapter is set in
				// that case, so the list keeps whatever it showed before, which is nothing on
				// first load.
				if (obj.toString().equals("noDLS") || obj.toString().equals("")) {
	

				} else {
					// Records are split on "#" and fields on "%". Indexes 0 to 4 are read, so
					// every record must carry five fields. For example, "a%b%c%d%e#f%g%h%i%j"
					// gives two maps, the first with AgentID "a" and MemberType "e".
					String[] slValueList = obj.toString().split("#");
					for (int i = 0; i < slValueList.length; i++) {
						String[] slValue = slValueList[i].split("%");
						Map<String, String> map = new HashMap<String, String>();
						map.put("AgentID", slValue[0]);
						map.put("UserName"
								, slValue[1]);
						map.put("AgentNum"
								, slValue[2]);
						// Field 3 goes through CommFunClass.getDateFarmat twice with the pattern
						// yyyy-MM-dd before it is stored as CreateDate.
						map.put("CreateDate", CommFunClass.getDateFarmat(
								CommFunClass.getDateFarmat(slValue[3], "yyyy-MM-dd"),
								"yyyy-MM-dd"));
						map.put("MemberType", slValue[4]);
						mList.add(map);
					}
					// 装配器
					AgentListAdapter adapter = new AgentListAdapter(
							AgentManageActivity.this, mList);
					mlvDls.setAdapter(adapter);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}
			
		});
		CustListhandler = new HttpHandler(new HandlerCallback(){

			@SuppressWarnings("unchecked")
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
				// Same parsing as the agent handler, but the empty marker is "noKh" and field 2 is
				// stored as MemberRank instead of AgentNum.
				if (obj.toString().equals("noKh") || obj.toString().equals("")) {
	

				} else {
					String[] slValueList = obj.toString().split("#");
					for (int i = 0; i < slValueList.length; i++) {
						String[] slValue = slValueList[i].split("%");
						Map<String, String> map = new HashMap<String, String>();
						map.put("AgentID", slValue[0]);
						map.put("UserName"
								, slValue[1]);
						map.put("MemberRank"
								, slValue[2]);
						map.put("CreateDate", CommFunClass.getDateFarmat(
								CommFunClass.getDateFarmat(slValue[3], "yyyy-MM-dd"),
								"yyyy-MM-dd"));
						map.put("MemberType", slValue[4]);
						mList.add(map);
					}
					// 装配器
					CustListAdapter adapter = new CustListAdapter(
							AgentManageActivity.this, mList);
					mlvKh.setAdapter(adapter);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}
			
		});
		
	}
	//获取我的代理商列表
	private void getAgentList() {
		// The network call runs off the UI thread, and results reach the UI only through the
		// handler. The codes are: 1 for HTTP 200 with the body in inputStr, -4 for any other
		// status, -1 when the cached network state is offline, and -3 for any exception. In every
		// non-success case inputStr stays null.
		new Thread() {
			public void run() {
				int iReturnCode;
				String inputStr = null;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID", appcon.getSysID());
						// 请求URL
						String urlstr = appcon.getGetMainUrl()
								+ "Agent/getAgentList/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr =CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				}

				catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// A message is posted on every path, so the handler always hears back once per
				// call, with what holding the code and obj the reply text.
				Message httpMessage =AgentListhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				AgentListhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	//获取我的客户列表
	private void getCustList() {
		// Mirrors getAgentList step for step. Only the endpoint path and the target handler
		// differ, so a change to one method usually needs the same change in the other.
		new Thread() {
			public void run() {
				int iReturnCode;
				String inputStr = null;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID", appcon.getSysID());
						// 请求URL
						String urlstr = appcon.getGetMainUrl()
								+ "Agent/getCustList/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr =CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				}

				catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// Posts to CustListhandler, whose callback fills mlvKh, the customer list visible
				// to both agent levels.
				Message httpMessage =CustListhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				CustListhandler.sendMessage(httpMessage);
			}
		}.start();
	}

}

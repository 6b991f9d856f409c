/*
 * Shows an invitation passed in through the InviteID and InviteType extras and lets a logged-in
 * user accept it. onCreate first creates both HttpHandlers and only then calls getFriendInfo,
 * because the worker threads post their results to these handlers, whose callbacks update the
 * views and toasts. The inviter's details arrive as one '#'-separated string from a background
 * POST. Accepting an agent invitation (type "1") hands off to the application screen; any other
 * type is submitted directly through setAddAgent, which reports its result through
 * addAgenthandler.
 */
package ui.mcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ui.main.LoginActivity;

/**
 * @ClassName: ReceiveInviteActivity
 * @Description: (接受邀请)
 */

public class ReceiveInviteActivity extends BaseActivity {
    /**
     * 全局变量
     */
    GlobalApp gApp = GlobalApp.getGlobalApp();
    /**
     * 返回箭头的视图对象
     */
    TextView tvBack;
    /**
     * 会员类型的视图对象
     */
    TextView tvMemberType;
    /**
     * 会员号的视图对象
     */
    TextView tvMemberNo;
    /**
     * 短名称的视图对象
     */
    TextView tvShortName;
    /**
     * 描述的视图对象
     */
    TextView tvDesc;
    /**
     * 接受邀请的视图对象
     */
    Button btnReceive;
    /**
     * 邀请用户的SysID
     */
    String InviteID;
    /**
     * 邀请的用户类型
     */
    String InviteType;
    /**
     * 获取用户信息的handler
     */
    HttpHandler getFriendInfohandler = null;

    /**
     * 提交代理商的handler
     */
    HttpHandler addAgenthandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcenter_receiveinvite);

        AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();

        // An empty SysID means nobody is logged in, so only the login screen is started. None of
        // the views, handlers or listeners below are set up, and no request is sent.
        if (appcon.getSysID().equals("")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        } else {
            // 获得活动传送过来的信息
            InviteID = getIntent().getStringExtra("InviteID");
            InviteType = getIntent().getStringExtra("InviteType");

            // 初始化视图对象
            tvMemberType = (TextView) findViewById(R.id.tvMemberType);
            tvMemberNo = (TextView) findViewById(R.id.tvMemberNo);
            tvShortName = (TextView) findViewById(R.id.tvShortName);
            tvDesc = (TextView) findViewById(R.id.tvDesc);

            tvBack = (TextView) findViewById(R.id.tvBack);
            tvBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // InviteType "1" is an invitation to become an agent; any other value, including a
            // missing one that still passes this check, is treated as a customer invitation.
            if (InviteType.equals("1")) {
                tvBack.setText("邀请加入代理商");
                tvDesc.setText(R.string.from_cmember_agent_invite_dls);
            } else {
                tvBack.setText("邀请加入客户");
                tvDesc.setText(R.string.from_cmember_agent_invite_kh);
            }

            // 获取用户信息处理句柄
            getFriendInfohandler = new HttpHandler(new HandlerCallback() {

                @Override
                public void mHandlerSuccess(Object obj, int returnCode) {
                    // The reply must have at least four '#'-separated fields: field 0 is the short
                    // name, field 2 the member number and field 3 the member type, and field 1 is
                    // not used. For example, "Li#x#1001#1" shows Li, 1001 and 个人. The raw type is
                    // also kept as the tag of tvMemberType.
                    if (!obj.toString().equals("noInfo") && !obj.toString().equals("")) {
                        String[] slValue = obj.toString().split("#");

                        tvShortName.setText(slValue[0]);
                        tvMemberNo.setText(slValue[2]);

                        tvMemberType.setTag(slValue[3]);
                        if (slValue[3].equals("1")) {
                            tvMemberType.setText("个人");
                        } else {
                            tvMemberType.setText("企业");
                        }
                    }
                }

                @Override
                public void mHandlerFair(boolean ifHideProgress) {
                }
            });

            // 申请代理商处理句柄
            addAgenthandler = new HttpHandler(new HandlerCallback() {

                @Override
                public void mHandlerSuccess(Object obj, int returnCode) {
                    // "exist" means the user has already joined; "false" or an empty reply means
                    // failure; any other reply counts as submitted and closes the screen. The
                    // progress dialog opened in setAddAgent is hidden on every path, including
                    // mHandlerFair.
                    if (!obj.toString().equals("false") && !obj.toString().equals("")) {
                        if (obj.toString().equals("exist")) {
                            CommFunClass.showShortToast(ReceiveInviteActivity.this, "已经加入过了！");
                        } else {
                            CommFunClass.showShortToast("接受邀请已经提交，等待审核通过。");
                            finish();
                        }

                    } else {
                        CommFunClass.showShortToast(ReceiveInviteActivity.this, "接受邀请失败！");
                    }
                    hiddenProgress();
                }

                @Override
                public void mHandlerFair(boolean ifHideProgress) {
                    hiddenProgress();
                }
            });

            // 接受邀请
            btnReceive = (Button) findViewById(R.id.btnReceive);
            btnReceive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For an agent invitation, the inviter's SysID is passed on as RelateID, and
                    // this screen closes so that the application screen takes over.
                    if (InviteType.equals("1")) {
                        Intent intent = new Intent(ReceiveInviteActivity.this, ApplyforActivity.class);
                        intent.putExtra("RelateID", InviteID);
                        startActivity(intent);
                        finish();
                    } else {
                        setAddAgent();
                    }
                }
            });

            // This runs last, after getFriendInfohandler has been assigned, because the worker
            // thread dereferences that field when it posts its message.
            getFriendInfo();
        }
    }

    /**
     * Requests the inviter's details on a new thread and always posts exactly one message. Its
     * what field is the status code and its obj is the body, or null when no body was read.
     */
    private void getFriendInfo() {
        new Thread() {
            public void run() {
                int iReturnCode;
                String inputStr = null;

                try {
                    // Status codes used by both requests: 1 means HTTP 200 and a body was read, -1
                    // means the cached network state reports no connection, -4 means any other
                    // HTTP status, and -3 means an exception was thrown while building the URL,
                    // connecting or reading.
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", InviteID);
                        // 生成的URL
                        String urlstr = appcon.getGetMainUrl() + "Friend/getFriendInfo/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        // 请求状态码为200，连接成功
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
                Message httpMessage = getFriendInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                getFriendInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    private void setAddAgent() {
        // 显示进度条
        showProgress(getString(R.string.Network_postpgstring));

        new Thread() {
            public void run() {
                int iReturnCode;
                // Unlike getFriendInfo, the body defaults to "0", so a failed request still posts
                // a non-null object to the handler.
                String getHttpObj = "0";

                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();

                        // 需要Post的值
                        Map<String, String> mapPost = new HashMap<String, String>();
                        // MSysID is the inviter, AgentID is the logged-in user, and AgentType
                        // repeats the invitation type, so the server links the current user to the
                        // inviter.
                        mapPost.put("MSysID", InviteID);
                        mapPost.put("AgentID", gApp.GetAppConfig().getSysID());
                        mapPost.put("AgentType", InviteType);

                        // 生成的URL
                        String urlstr = appcon.getGetMainUrl() + "Agent/AddAgent/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        // 请求状态码为200，连接成功
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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

                // 使用handler
                Message httpMessage = addAgenthandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                addAgenthandler.sendMessage(httpMessage);
            }
        }.start();

    }
}

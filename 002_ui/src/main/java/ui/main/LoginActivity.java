/*
 * Phone-number login screen: it checks that both fields are filled, swaps the form for a progress
 * layout, and sends the credentials from a worker thread. The reply comes back as a Message to
 * loginhandler. Its callback either restores the form with a toast, or saves the 11-field login
 * record, broadcasts the loginIM action and opens the next screen. The next screen depends on the
 * member type and on the optional OpenActivity extra read in onCreate. setIMRegUser is a
 * fire-and-forget request made after a successful login when the config reports IM state 0.
 */
package ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆页面
 */

public class LoginActivity extends BaseActivity {

    /**
     * Only one of these two layouts is visible at a time: getAppLogin shows the progress layout,
     * and each failure path in the callback switches back to the form.
     */
    LinearLayout layout_process;
    LinearLayout layout_form;
    EditText edtLoginID;
    EditText edtLoginPwd;
    Button btnlogin;
    TextView tvBack;//返回
    TextView tvForgetPwd;
    TextView tvReguser;
    /**
     * mobile and psw are written by the login button just before getAppLogin. The worker thread
     * reads them from these fields, and the callback passes mobile to SaveLoginInfo. openActivity
     * holds the OpenActivity extra.
     */
    String mobile, psw, openActivity;
    /**
     * Assigned at the end of onCreate; the login worker posts its result to it, and clicks are
     * only dispatched after onCreate returns.
     */
    HttpHandler loginhandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        GlobalApp gApp = GlobalApp.getGlobalApp();
        // Optional extra naming a forum page to open after login or on back; it is null when the
        // caller did not set it.
        openActivity = getIntent().getStringExtra("OpenActivity");

        layout_process = (LinearLayout) findViewById(R.id.layout_process);
        layout_form = (LinearLayout) findViewById(R.id.layout_form);

        edtLoginID = (EditText) findViewById(R.id.edtLoginID);
        edtLoginPwd = (EditText) findViewById(R.id.edtLoginPsw);
        // Prefills the account field with the login ID saved in the app config, when one is
        // stored.
        if (!CommFunClass.IsEmpty(gApp.GetAppConfig().getLoginID()))
            edtLoginID.setText(gApp.GetAppConfig().getLoginID());

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exits the app through BaseApplication, then opens a forum page for three
                // OpenActivity values; any other value just exits.
                BaseApplication.getInstance().exitApp(LoginActivity.this);
                if(!CommFunClass.IsEmpty(openActivity))
                {
                    if (openActivity.equals("Forum_MainForum")) {
                        ForumHelper.OpenForum(LoginActivity.this);
                    } else if (openActivity.equals("Forum_MyFriend")) {
                        ForumHelper.OpenFriend(LoginActivity.this);
                    } else if (openActivity.equals("Forum_MyShop")) {
                        ForumHelper.OpenMyShop(LoginActivity.this);
                    }
                }
            }
        });

        tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
                intent.putExtra("openType", "忘记密码");
                startActivity(intent);
            }
        });

        tvReguser = (TextView) findViewById(R.id.tvReguser);
        tvReguser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        ReguserActivity.class);// 新建一个跳转意图
                startActivity(intent);// 执行跳转


            }
        });

        btnlogin = (Button) findViewById(R.id.btnLogin);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account is tested before password, so with both fields empty only the account
                // toast appears.
                mobile = edtLoginID.getText().toString();
                psw = edtLoginPwd.getText().toString();
                if (mobile == null || "".equals(mobile)) {
                    CommFunClass
                            .showShortToast(LoginActivity.this,
                                    "账号"
                                            + getString(R.string.str_login_noisempty));
                } else if (psw == null || "".equals(psw)) {
                    CommFunClass
                            .showShortToast(LoginActivity.this,
                                    "密码"
                                            + getString(R.string.str_login_noisempty));
                } else {
                    // Reached only with both fields non-empty; the worker sends the values already
                    // stored in mobile and psw.
                    getAppLogin();
                }
            }
        });

        // obj is the response body, or the noLogin placeholder the worker leaves when no 200 reply
        // was read; HttpHandler receives the result code in what.
        loginhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // noLogin or an empty body means no login record came back, so the error is shown
                // and the form brought back.
                if (obj.toString().equals("noLogin")
                        || obj.toString().equals("")) {
                    CommFunClass.showShortToast(LoginActivity.this,
                            getString(R.string.str_login_error));
                    layout_process.setVisibility(View.GONE);
                    layout_form.setVisibility(View.VISIBLE);
                } else {
                    // Inputs are cleared before the reply is parsed, so a malformed reply also
                    // leaves them empty.
                    edtLoginID.setText("");
                    edtLoginPwd.setText("");
                    // Limit 11 keeps any further # inside the last field, so a valid record needs
                    // at least ten separators. Example: a#b#c gives 3 parts and takes the fail
                    // branch, while ten # signs give exactly 11 parts.
                    String[] slValue = obj.toString().split("#", 11);
                    if (slValue.length == 11) {
                        // The record is saved and loginIM broadcast before any navigation, so
                        // listeners learn of the login whichever screen opens next.
                        gApp.SaveLoginInfo(slValue, mobile);
                        // 发出登录广播
                        Intent intentIM = new Intent("android.intent.action.loginIM");
                        sendBroadcast(intentIM);

                        CommFunClass.showShortToast(LoginActivity.this, getString(R.string.str_login_success));
                        AppConfig appcon = gApp.GetAppConfig();
                        // IM registration runs only for members whose type is not 0 and whose IM
                        // state is 0; type 0 members skip it.
                        if (!appcon.getMemberType().equals("0") && appcon.getIMState().equals("0")) {
                            setIMRegUser();
                        }
                        // Routing order: member type 0 goes to ReginfoActivity with the system ID
                        // and user name, then a matching OpenActivity page, else MainActivity. An
                        // unmatched OpenActivity value opens nothing but the screen still
                        // finishes.
                        if (appcon.getMemberType().equals("0")) {
                            Intent intent = new Intent(LoginActivity.this,
                                    ReginfoActivity.class);// 新建一个跳转意图
                            intent.putExtra("pSysID", appcon.getSysID());
                            intent.putExtra("pName", appcon.getUserName());
                            startActivity(intent);// 执行跳转
                        }
                        else if(!CommFunClass.IsEmpty(openActivity))
                        {
                            if (openActivity.equals("Forum_MainForum"))
                            {
                                ForumHelper.OpenForum(LoginActivity.this);
                            } else if (openActivity.equals("Forum_MyFriend"))
                            {
                                ForumHelper.OpenFriend(LoginActivity.this);
                            } else if (openActivity.equals("Forum_MyShop"))
                            {
                                ForumHelper.OpenMyShop(LoginActivity.this);
                            }
                            else if (openActivity.equals("Forum_MyChat"))
                            {
                                ForumHelper.OpenMyChat(LoginActivity.this);
                            }
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                        // Finishes after every parsed success, so back does not return to the
                        // login form.
                        LoginActivity.this.finish();
                    } else {
                        CommFunClass.showShortToast(LoginActivity.this, getString(R.string.str_login_fail));
                        layout_process.setVisibility(View.GONE);
                        layout_form.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                layout_process.setVisibility(View.GONE);
                layout_form.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Back key exits the whole app through BaseApplication, then still passes the event on to the
     * default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseApplication.getInstance().exitApp(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    private void getAppLogin() {

        // Progress is shown before the thread starts; only the callback switches back to the form.
        layout_process.setVisibility(View.VISIBLE);
        layout_form.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                // Result codes posted in what: 1 for a 200 reply, -1 with no network, -4 for any
                // other status, -3 on any exception. obj stays noLogin unless a 200 body was read.
                int iReturnCode = -1;
                String getHttpObj = "noLogin";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        CommFunClass.PhoneInfo pInfo = BaseApplication.phoneinfo;
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        // Account and password are UTF-8 URL-encoded because they become part of
                        // the URL; DeviceId is added as given.
                        mapPost.put("LoginID", URLEncoder.encode(mobile, "utf-8"));
                        mapPost.put("Password", URLEncoder.encode(psw, "utf-8"));
                        mapPost.put("DeviceId", pInfo.DeviceId);
                        // getHttpRequestXML turns the map into the text appended after /AppLogin/,
                        // so every value travels in the URL and nothing is written to the POST
                        // body.
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/AppLogin/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        // 2.创建URL对象
                        URL url = new URL(urlstr);
                        // 3.打开URL对象,获取HttpURLConnection对象
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // 4.通过HttpURLConnection设置请求方式、超时
                        conn.setRequestMethod("POST");
                        // 读取超时
                        conn.setReadTimeout(5000);
                        // 6.判断请求码 是否成功 获取 字符串
                        int code = conn.getResponseCode();
                        // getResponseCode sends the request. Only status 200 counts; other
                        // statuses keep the noLogin body and give -4. A read taking over 5000 ms
                        // throws and gives -3.
                        if (code == 200) {
                            // 获取服务器返回的结果 数据流
                            InputStream inputStream = conn.getInputStream();
                            // 对流做操作
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                            getHttpObj = inputStr;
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
                // Every outcome, exceptions included, reaches this point, so exactly one message
                // is posted per request.
                Message httpMessage = loginhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                loginhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * IM增加用户的方法
     */
    private void setIMRegUser() {
        // Sends SysID to /IMRegUser/ and reads the status only to complete the request. The reply
        // is ignored and errors go only to the log. Nothing is sent when the cached network state
        // is offline.
        new Thread() {
            public void run() {
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<>();
                        mapPost.put("SysID", gApp.GetAppConfig().getSysID());
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/IMRegUser/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        // 2.创建URL对象
                        URL url = new URL(urlstr);
                        // 3.打开URL对象,获取HttpURLConnection对象
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        // 4.通过HttpURLConnection设置请求方式、超时
                        conn.setRequestMethod("POST");
                        // 读取超时
                        conn.setReadTimeout(5000);
                        try {
                            // getResponseCode makes the request go out; disconnect in finally
                            // releases the connection even if it throws.
                            conn.getResponseCode();
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}

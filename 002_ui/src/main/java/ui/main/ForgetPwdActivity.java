/*
 * Runs the forgotten-password flow: the user enters a mobile number, requests a verification code,
 * then submits that code to be checked. Both requests follow the same path: a click handler
 * validates the input, a worker thread sends a POST and puts a return code and the reply text into
 * a Message, and an HttpHandler callback reacts on the UI thread. The two requests go through
 * separate handlers, built in onCreate before any click can start a thread. A reply of anything
 * other than "noVerify" opens ModifyPwdActivity with the number.
 */
package ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.ButtonCountTimer;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ForgetPwdActivity extends BaseActivity {
    TextView tvBack;
    Button btnReg;
    EditText edtLoginmobile, edtVerifycode;
    Button btnGetVerify;
    /**
     * mobile and verifycode are written by the click handlers on the UI thread and read by the
     * worker thread in postVerifyCode. openType is the caller-supplied caption for the back and
     * submit controls.
     */
    String mobile, verifycode, openType;
    ButtonCountTimer counttimer;
    HttpHandler getverifycodehandler = null;  //获取验证码使用
    HttpHandler postreguserhandler = null;  //提交验证码使用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpwd);
        // The "openType" extra from the starting intent becomes the text of both tvBack and
        // btnReg.
        openType = getIntent().getStringExtra("openType");
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        btnReg = (Button) findViewById(R.id.btnReg);
        btnGetVerify = (Button) findViewById(R.id.btnGetVerify);
        edtLoginmobile = (EditText) findViewById(R.id.edtLoginmobile);
        edtVerifycode = (EditText) findViewById(R.id.edtVerifycode);
        btnReg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mobile = edtLoginmobile.getText().toString();
                verifycode = edtVerifycode.getText().toString();
                // The checks run in a fixed order: empty number, then number format, then empty
                // code. Only when all three pass is postVerifyCode started.
                if (mobile != null && !"".equals(mobile)) {
                    if (!CommFunClass.isMobile(mobile)) {
                        CommFunClass.showShortToast(ForgetPwdActivity.this, "手机号输入错误");
                    } else {
                        if (verifycode != null && !"".equals(verifycode)) {
                            postVerifyCode();
                        } else {
                            CommFunClass.showShortToast(ForgetPwdActivity.this, "验证码不能为空");
                        }
                    }
                } else {
                    CommFunClass.showShortToast(ForgetPwdActivity.this, "手机号不能为空");
                }
            }
        });
        tvBack.setText(openType);
        btnReg.setText(openType);

        // 验证码计时器
        counttimer = new ButtonCountTimer(60000, btnGetVerify, getString(R.string.from_reguser_getverify), getString(R.string.from_reguser_getverifytimer));
        btnGetVerify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mobile = edtLoginmobile.getText().toString();
                if (mobile != null && !"".equals(mobile)) {
                    if (!CommFunClass.isMobile(mobile)) {
                        CommFunClass.showShortToast(ForgetPwdActivity.this, "手机号输入错误");
                    } else {
                        // A click while the button is not clickable sends nothing, so no second
                        // request starts while it is in that state.
                        if (btnGetVerify.isClickable()) {
                            getVerifyCode();
                        }
                    }
                } else {
                    CommFunClass.showShortToast(ForgetPwdActivity.this, "手机号不能为空");
                }
            }
        });

        getverifycodehandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                String getValue = obj.toString();
                // The server reports errors as the plain strings "noMobile" and "Fail". Any other
                // reply is treated as a code that was sent.
                if (getValue.equals("noMobile")) {
                    CommFunClass.showShortToast(ForgetPwdActivity.this, "输入的手机号，没有注册");
                } else if (getValue.equals("Fail")) {
                    CommFunClass.showShortToast(ForgetPwdActivity.this, "获取验证码失败，请稍后再试");
                } else {
                    // The countdown starts only after the server has accepted the request, not
                    // when the button is clicked.
                    counttimer.start();
                }
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                if (ifHideProgress) {
                    hiddenProgress();
                }
            }
        });

        postreguserhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                String getValue = obj.toString();
                // "noVerify" is the only rejection recognised. Every other reply text counts as a
                // valid code.
                if (getValue.equals("noVerify")) {
                    CommFunClass.showShortToast(ForgetPwdActivity.this, "输入的验证码无效");
                } else {
                    // finish() does not stop this method, so the new activity is still started
                    // with the number that was checked as "pMobile".
                    finish();
                    Intent intent = new Intent(ForgetPwdActivity.this, ModifyPwdActivity.class);
                    intent.putExtra("pMobile", mobile);
                    startActivity(intent);
                }
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                if (ifHideProgress) {
                    hiddenProgress();
                }
            }
        });
    }

    /**
     * 提交验证码
     */
    private void postVerifyCode() {
        //提示正在提交申请
        showProgress(getString(R.string.Network_postpgstring));
        //创建提交申请线程，并执行
        new Thread() {
            @Override
            public void run() {
                // Return codes put into Message.what: 1 means the server replied 200, -4 means
                // another status, -1 means no cached network state, and -3 means an exception.
                int iReturnCode;
                String inputStr = null;
                try {
                    //判断网络
                    if (NetworkUtils.getCacheNetState()) {
                        //取出全局变量
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        //POST方法组装数据
                        HashMap<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("Mobile", mobile);
                        mapPost.put("VerifyCode", verifycode);
                        // The request parameters are not sent as a body. The output of
                        // getHttpRequestXML is appended to the "/ForgetVerifyCode/" path of the
                        // configured main URL.
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() +
                                "/ForgetVerifyCode/" + CommFunClass.getHttpRequestXML(mapPost);
                        //创建URL类
                        URL url = new URL(urlstr);
                        //创建HttpURLConnection类，并设置属性
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        // getResponseCode is the call that actually sends the request. The body is
                        // read only on a 200 reply; otherwise inputStr stays null.
                        if (conn.getResponseCode() == 200) {
                            //获取从服务器返回的字节文件流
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
                    // Any failure, such as a malformed URL, a connection error or a read timeout
                    // beyond 5000 ms, ends here with inputStr still null.
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                //绑定发送结果到引用的父类
                Message httpMessage = postreguserhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                postreguserhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        //提示正在提交申请
        showProgress(getString(R.string.Network_postpgstring));
        //创建提交申请线程，并执行
        new Thread() {
            @Override
            public void run() {
                int iReturnCode;
                String inputStr = null;
                try {
                    //判断网络
                    if (NetworkUtils.getCacheNetState()) {
                        //取出全局变量
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        //POST方法组装数据
                        HashMap<String, String> mapPost = new HashMap<String, String>();
                        // This reads the text field again when the thread runs, instead of using
                        // the mobile field that the click handler checked.
                        mapPost.put("Mobile", edtLoginmobile.getText().toString());
                        // This uses the same URL scheme as postVerifyCode, but with the
                        // "/getForgetVerifyCode/" path.
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() +
                                "/getForgetVerifyCode/" + CommFunClass.getHttpRequestXML(mapPost);
                        //创建URL类
                        URL url = new URL(urlstr);
                        //创建HttpURLConnection类，并设置属性
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            //获取从服务器返回的字节文件流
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
                //绑定发送结果到引用的父类
                Message httpMessage = getverifycodehandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                getverifycodehandler.sendMessage(httpMessage);
            }
        }.start();
    }
}

/*
 * Lets a newly registered user finish their profile by choosing enterprise or personal membership,
 * filling in the matching names, optionally choosing and cropping an avatar, and then logs them
 * in. A submit click validates the fields and calls postReginfo, whose worker thread posts its
 * outcome to postreginfohandler. On success, an avatar path stored in HeadIcon's tag is uploaded
 * first by setAddHeadIcon, and headIconhandler caches it and then calls getRegAppLogin; without an
 * avatar, login starts at once. Regloginhandler saves the login fields, starts IM login and opens
 * MainActivity, or falls back to LoginGuideActivity. The fields mt and pSysID and HeadIcon's tag
 * are written on the main thread and read by the worker threads.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.RoundImageView;

import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 完善个人信息
 */
public class ReginfoActivity extends BaseImageActivity {

    /**
     * initUserType shows the first two rows for enterprise members and only the third for personal
     * members.
     */
    LinearLayout layoutQc, layoutJc, layoutNc;//企业，个人视图

    View vWQc, vWJc, vWNc;//企业，个人间隔线

    TextView tvBack;//返回按钮

    EditText edtQc, edtJc, edtNc;//全称、简称、昵称输入；

    RoundImageView HeadIcon;//头像

    /**
     * It receives a message only after an avatar upload that returned "true", with the uploaded
     * image path as msg.obj.
     */
    Handler headIconhandler = null;//上传头像结果线程

    HttpHandler postreginfohandler = null;//提交信息

    HttpHandler Regloginhandler = null;//登录系统

    RadioGroup rgUserType;//用户类型

    RadioButton rdEtpinfo, rdPersonal;//用户类型

    Button btnReg;

    /**
     * All three come from the launching Intent's extras. pSysID identifies the user in the
     * registration, avatar and login requests, and pName pre-fills every name field.
     */
    String pHeadIcon, pSysID, pName;

    /**
     * These are captured on each submit click; mt is "2" for enterprise and "1" for personal, and
     * the postReginfo thread reads it when building the request.
     */
    String qc, jc, nc, mt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before initData, which writes pName into the inputs. initView
        // must run before initData, which dereferences the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reginfo);
        pSysID = getIntent().getStringExtra("pSysID");
        pName = getIntent().getStringExtra("pName");
        pHeadIcon = getIntent().getStringExtra("pHeadIcon");
        initView();
        initData();
        initHandler();
    }

    /**
     * 视图初始化
     */
    private void initView() {
        tvBack = (TextView) findViewById(R.id.tvBack);

        layoutQc = (LinearLayout) findViewById(R.id.layoutQc);
        layoutJc = (LinearLayout) findViewById(R.id.layoutJc);
        layoutNc = (LinearLayout) findViewById(R.id.layoutNc);

        vWQc = findViewById(R.id.vWQc);
        vWJc = findViewById(R.id.vWJc);
        vWNc = findViewById(R.id.vWNc);

        edtQc = (EditText) findViewById(R.id.edtQc);
        edtJc = (EditText) findViewById(R.id.edtJc);
        edtNc = (EditText) findViewById(R.id.edtNc);

        // Tapping the avatar starts camera or gallery selection. The two request codes route the
        // results to onTackPhotoSuccess or onPickPhotoSuccess.
        HeadIcon = (RoundImageView) findViewById(R.id.HeadIcon);
        HeadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择头像图片（拍照或相册）；
                SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon, GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon, 1);
            }
        });

        rdEtpinfo = (RadioButton) findViewById(R.id.rdEtpinfo);
        rdPersonal = (RadioButton) findViewById(R.id.rdPersonal);

        btnReg = (Button) findViewById(R.id.btnReg);
    }

    /**
     * 数据初始化
     */
    private void initData() {
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This exits the whole app instead of going back a screen, the same as the
                // hardware back key in onKeyUp.
                BaseApplication.getInstance().exitApp(ReginfoActivity.this);
            }
        });

        rgUserType = (RadioGroup) findViewById(R.id.rgUserType);
        // Each change of member type re-runs initUserType, so only the inputs for the checked type
        // stay visible.
        rgUserType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                initUserType();
            }
        });
        //根据用户类型初始化输入框；
        initUserType();
        //全称、简称、昵称
        edtQc.setText(pName);
        // All three inputs start with the same name, so a user who changes nothing submits pName
        // for every field.
        edtJc.setText(pName);
        edtNc.setText(pName);

        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are read at click time, including from hidden inputs, but only the
                // ones for the checked member type are sent.
                qc = edtQc.getText().toString();
                jc = edtJc.getText().toString();
                nc = edtNc.getText().toString();
                if (rdEtpinfo.isChecked()) {
                    mt = "2";//企業；
                } else {
                    mt = "1";//个人；
                }
                // A personal member's nickname is sent as both the full name and the short name.
                // For example, a nickname "Tom" posts QcName=Tom and JcName=Tom.
                if (mt.equals("1")) {//个人需要昵称；
                    if (nc != null && !"".equals(nc)) {
                        postReginfo(nc, nc);
                    } else {
                        CommFunClass.showShortToast(ReginfoActivity.this, "昵称不能为空");
                    }
                } else {//企业需要全称、简称；
                    // An enterprise member needs both names, and the full name is checked first.
                    // With full name "ABC Ltd" and short name "", the user sees the short-name
                    // toast and no request is sent.
                    if (qc != null && !"".equals(qc)) {
                        if (jc != null && !"".equals(jc)) {
                            postReginfo(qc, jc);
                        } else {
                            CommFunClass.showShortToast(ReginfoActivity.this, "简称不能为空");
                        }
                    } else {
                        CommFunClass.showShortToast(ReginfoActivity.this, "全称不能为空");
                    }
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        /**
         * 提交信息后返回结果，如果存在上传头像，先上传，在执行登录系统；
         */
        postreginfohandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                hiddenProgress();
                // Only a body of exactly "false" counts as a rejection; any other response body is
                // treated as success.
                if (obj.toString().equals("false")) {
                    CommFunClass.showShortToast(ReginfoActivity.this, "提交信息失败");
                } else {
                    CommFunClass.showShortToast(ReginfoActivity.this, "提交信息成功");
                    // HeadIcon's tag holds the path of the last cropped avatar, set in
                    // onCropPhotoSuccess. When it is present, login is started only from
                    // headIconhandler, after a successful upload.
                    if (HeadIcon.getTag() != null && !CommFunClass.IsEmpty(HeadIcon.getTag().toString())) {
                        setAddHeadIcon(HeadIcon.getTag().toString());
                    } else {
                        getRegAppLogin(pSysID);//开始登录系统；
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                // The progress dialog is hidden only when HttpHandler asks for it.
                if (ifHideProgress) {
                    hiddenProgress();
                }
            }
        });

        /**
         * 头像上传成功后缓存头像，再登入系统
         */
        headIconhandler = new Handler() {
            // This Handler is created in onCreate on the main thread, so this code runs on the
            // main thread even though the upload thread sends the message.
            @Override
            public void handleMessage(Message msg) {
                hiddenProgress();
                String imagePath = msg.obj.toString();//存储路径；
                String imageName = CommFunClass.getFileName(imagePath, true);
                // Two cache rows point at the same local file: one keyed by the image's own file
                // name, and one keyed by the user's ID. For example, pSysID "1001" gives
                // "friend/heads/1001_head.jpg_".
                RequestCacheDBUtil.getInstance(getBaseContext()).insert(null, null, imagePath, "friend/heads/" + imageName, 0, true);
                RequestCacheDBUtil.getInstance(getBaseContext()).insert(null, null, imagePath, "friend/heads/" + pSysID + "_head.jpg_", 0, false);
                getRegAppLogin(pSysID);//开始登录系统；
            }
        };

        /**
         * 登入系统返回结果
         */
        Regloginhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // "noLogin" is also the default that getRegAppLogin keeps when no body is read
                // (network off, non-200 status or an exception). Any such failure therefore clears
                // the saved login and sends the user to LoginGuideActivity.
                if (obj.toString().equals("noLogin") || obj.toString().equals("")) {
                    finish();
                    GlobalApp.getGlobalApp().ClearLoginInfo();
                    Intent intent = new Intent(ReginfoActivity.this, LoginGuideActivity.class);
                    startActivity(intent);
                } else {
                    GlobalApp gApp = GlobalApp.getGlobalApp();
                    // The limit of 11 means any '#' after the tenth stays inside the last field.
                    // Only exactly 11 fields are accepted; a shorter reply does nothing here
                    // except hide the progress, and the user stays on this screen.
                    String[] slValue = obj.toString().split("#", 11);
                    if (slValue.length == 11) {
                        gApp.SaveLoginInfo(slValue, "");
                        //先登录IM系统；
                        Intent intentIM = new Intent("android.intent.action.loginIM");
                        sendBroadcast(intentIM);
                        CommFunClass.showShortToast(ReginfoActivity.this, getString(R.string.str_login_success));//登录系统成功
                        //设置默认IM账号；
                        if (gApp.GetAppConfig().getIMState().equals("0")) {
                            setIMRegUser();
                        }
                        Intent intent = new Intent();
                        intent.setClass(ReginfoActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                // The progress dialog is hidden on every outcome, including the branch that
                // finishes the activity.
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                hiddenProgress();
            }
        });
    }

    /**
     * 根据用户类型，展示输入框
     */
    private void initUserType() {
        // The divider views follow the same visibility as their rows.
        if (rdEtpinfo.isChecked()) {//企业；
            layoutQc.setVisibility(View.VISIBLE);
            layoutJc.setVisibility(View.VISIBLE);
            layoutNc.setVisibility(View.GONE);

            vWQc.setVisibility(View.VISIBLE);
            vWJc.setVisibility(View.VISIBLE);
            vWNc.setVisibility(View.GONE);
        } else {
            layoutQc.setVisibility(View.GONE);
            layoutJc.setVisibility(View.GONE);
            layoutNc.setVisibility(View.VISIBLE);

            vWQc.setVisibility(View.GONE);
            vWJc.setVisibility(View.GONE);
            vWNc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 提交用户信息
     */
    private void postReginfo(final String qc, final String jc) {
        // The parameters shadow the fields qc and jc. The worker thread sets a code in msg.what: 1
        // with the body, -4 for a non-200 status, -1 when the cached network state is off, and -3
        // on any exception.
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            public void run() {

                int iReturnCode;
                String inputStr = null;

                try {
                    boolean netState = NetworkUtils.getCacheNetState();
                    if (netState) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", pSysID);
                        // Only the two names are URL-encoded as UTF-8; SysID and MemberType go in
                        // as they are. The text built from the map is appended after "/RegInfo/".
                        mapPost.put("QcName", URLEncoder.encode(qc, "utf-8"));
                        mapPost.put("JcName", URLEncoder.encode(jc, "utf-8"));
                        mapPost.put("MemberType", mt);

                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/RegInfo/" + CommFunClass.getHttpRequestXML(mapPost);

                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        try {
                            conn.setRequestMethod("POST");
                            // The read timeout is 5000 ms, so a server that stops replying ends in
                            // the -3 branch.
                            conn.setReadTimeout(5000);
                            int code = conn.getResponseCode();
                            if (code == 200) {
                                InputStream inputStream = conn.getInputStream();
                                inputStr = CommFunClass.getUTF8String(inputStream);
                                iReturnCode = 1;
                            } else {
                                iReturnCode = -4;
                            }
                        } finally {
                            // The connection is released even when reading the body throws.
                            conn.disconnect();
                        }
                    } else {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // A message is posted for every outcome, with obj left null when no body was read.
                Message httpMessage = postreginfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                postreginfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * 上传用户头像
     */
    private void setAddHeadIcon(final String imagePath) {
        // The upload request sends the image's file name, index "1" and the user's ID. Only a body
        // of exactly "true" gives code 1.
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            public void run() {
                int iReturnCode;
                try {
                    boolean netState = NetworkUtils.getCacheNetState();
                    if (netState) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("ImageName", CommFunClass.getFileName(imagePath, true));
                        mapPost.put("Index", "1");
                        mapPost.put("SysID", pSysID);

                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Friend/AddHeadIcon/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        try {
                            conn.setRequestMethod("POST");
                            conn.setReadTimeout(5000);
                            int code = conn.getResponseCode();
                            if (code == 200) {
                                InputStream inputStream = conn.getInputStream();
                                if (CommFunClass.getUTF8String(inputStream).equals("true")) {
                                    iReturnCode = 1;
                                } else {
                                    iReturnCode = 0;
                                }
                            } else {
                                iReturnCode = -4;
                            }
                        } finally {
                            conn.disconnect();
                        }
                    } else {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // Only a successful upload reaches headIconhandler, which caches the image and
                // starts login. Every other outcome only hides the progress.
                if (iReturnCode == 1) {
                    Message httpMessage = headIconhandler.obtainMessage();
                    httpMessage.what = 1;
                    httpMessage.obj = imagePath;
                    headIconhandler.sendMessage(httpMessage);
                } else {
                    hiddenProgress();
                }
            }
        }.start();
    }

    /**
     * 登入系统；
     */
    private void getRegAppLogin(final String sysid) {
        showProgress("登录系统...");
        new Thread() {
            public void run() {
                // This default is what Regloginhandler sees on every failure path, because only a
                // 200 reply overwrites it.
                String getHttpObj = "noLogin";
                int iReturnCode;
                try {
                    Map<String, String> mapPost;
                    boolean netState = NetworkUtils.getCacheNetState();
                    if (netState) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();

                        mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", sysid);

                        // The URL is built from the configured main URL, "/RegAppLogin/", and the
                        // text built from a map holding only the SysID.
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/RegAppLogin/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        try {
                            conn.setRequestMethod("POST");
                            conn.setReadTimeout(5000);

                            int code = conn.getResponseCode();
                            if (code == 200) {
                                InputStream inputStream = conn.getInputStream();
                                String inputStr = CommFunClass.getUTF8String(inputStream);
                                getHttpObj = inputStr;
                                iReturnCode = 1;
                            } else {
                                iReturnCode = -4;
                            }
                        } finally {
                            conn.disconnect();
                        }
                    } else {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // A message goes out on every path, so Regloginhandler always either logs in or
                // returns to the login guide.
                Message httpMessage = Regloginhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                Regloginhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * 设置IM默认账号
     */
    private void setIMRegUser() {
        // This fire-and-forget request uses the SysID from app config rather than pSysID.
        // getResponseCode is what sends the request, and its result is ignored.
        new Thread() {
            public void run() {
                try {
                    Map<String, String> mapPost;
                    boolean netState = NetworkUtils.getCacheNetState();
                    if (netState) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", gApp.GetAppConfig().getSysID());

                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/IMRegUser/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        conn.getResponseCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
        super.onPickPhotoSuccess(getImageList, requestCode);
        // Only gallery results with the avatar request code are cropped; other request codes are
        // left to the base class.
        if (requestCode == GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon) {
            // Each selected image starts its own crop with the same request code. Every crop
            // result replaces the avatar and deletes the file of the one before.
            for (int i = 0; i < getImageList.size(); i++) {
                Uri cropUri = Uri.fromFile(new File(getImageList.get(i)));
                // Crops to a 1:1 aspect at 200x200 into the friend/heads folder.
                CropPhoto(cropUri, 1, 1, 200, 200,
                        BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir, "friend/heads"), GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
            }
        }
    }

    @Override
    public void onTackPhotoSuccess(String getImage, int requestCode) {
        super.onTackPhotoSuccess(getImage, requestCode);
        if (requestCode == GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon) {
            // Camera shots go through the same 200x200 square crop into friend/heads as gallery
            // picks, under the same crop request code.
            Uri cropUri = Uri.fromFile(new File(getImage));
            CropPhoto(cropUri, 1, 1, 200, 200,
                    BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir, "friend/heads"), GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
        }
    }

    @Override
    public void onCropPhotoSuccess(String getImage, int requestCode) {
        super.onCropPhotoSuccess(getImage, requestCode);
        // The previous cropped file is deleted before the tag is replaced, so only the newest crop
        // stays on disk. The tag is the only place submit reads the avatar path from.
        if (requestCode == GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon) {
            //删除缓存图片；
            if (HeadIcon.getTag() != null && !CommFunClass.IsEmpty(HeadIcon.getTag().toString())) {
                File file = new File(HeadIcon.getTag().toString());
                if (file.exists()) {
                    file.delete();
                }
            }
            HeadIcon.setImageURI(Uri.fromFile(new File(getImage)));
            HeadIcon.setTag(getImage);
        }
    }

    @Override
    public void onPhotoFair(String exMessage, int requestCode) {
        // A failed pick, shot or crop is only logged, and the current avatar and tag stay
        // unchanged.
        super.onPhotoFair(exMessage, requestCode);
        CommFunClass.LogE(exMessage);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key exits the app, but super.onKeyUp still runs and its result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseApplication.getInstance().exitApp(this);
        }
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * Completes sign-up for a user who arrives from a third-party account. The Intent supplies the
 * registration type, the external id, a name and an icon URL; the name prefills the form and the
 * icon is downloaded into a local file. A register tap validates the fields and posts them to
 * RegUserOther on a background thread, and the reply is handed to postreginfohandler on the main
 * thread. A returned SysID leads either to reporting the chosen icon file through setAddHeadIcon
 * and then headIconhandler, or straight to getRegAppLogin. The login reply is saved as login info
 * before MainActivity opens, and the HeadIcon tag carries the local icon path between download,
 * crop and submit.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class ReginfoOtherActivity extends BaseImageActivity{
	/**
	 * Its tag holds the local path of the current head icon file. The download handler and the
	 * crop callback set it, and the register reply reads it to choose between the AddHeadIcon step
	 * and a direct login.
	 */
	RoundImageView HeadIcon;
	TextView tvBack;
	LinearLayout layoutQc;
    LinearLayout layoutJc;
    LinearLayout layoutNc;
	View vWQc;
	View vWJc;
	View vWNc;
	EditText edtLoginmobile;
	EditText edtQc;
	EditText edtJc;
	EditText edtNc;
	
	RadioButton rdEtpinfo;
	RadioButton rdPersonal;
	RadioGroup rgUserType;
	Button btnReg;
	
	String mobile;
	String qc;
	String jc;
	String nc;
	/**
	 * Member type sent to the server: "2" when rdEtpinfo is checked, otherwise "1". It is set on
	 * each register tap together with mobile, qc, jc and nc, and the background request thread
	 * reads mobile and mt from these fields.
	 */
	String mt; 
	
	Handler headIconhandler = null;
	
	HttpHandler postreginfohandler=null;
	HttpHandler Regloginhandler=null;
	
	Handler getURLImage=null;;
	
	String pRegType;//注册类别
	String pUserID;//第三方账号ID
	String pUserName;//用户名
	String pHeadIcon;
	/**
	 * Filled from a successful RegUserOther reply. It is used as SysID for AddHeadIcon, as part of
	 * one cached head icon key, and for the RegAppLogin request.
	 */
	String pSysID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reginfoother);
		pRegType   =getIntent().getStringExtra("pRegType");
		pUserID   =getIntent().getStringExtra("pUserId");
		pUserName   =getIntent().getStringExtra("pUserName");
		pHeadIcon   =getIntent().getStringExtra("pUserIcon");
		// initView must run before initData, whose listeners and initUserType use the views.
		// initHandler must run before getUrlImage, which would otherwise receive a null
		// getURLImage handler.
		initView();
		initData();
		initHandler();
		CommFunClass.getUrlImage(pHeadIcon, getURLImage);
	}
	     
	private void initView(){
		tvBack=(TextView)findViewById(R.id.tvBack);
		
		layoutQc=(LinearLayout)findViewById(R.id.layoutQc);
        layoutJc=(LinearLayout)findViewById(R.id.layoutJc); 
        layoutNc=(LinearLayout)findViewById(R.id.layoutNc); 
		
        vWQc=findViewById(R.id.vWQc);
        vWJc=findViewById(R.id.vWJc); 
        vWNc=findViewById(R.id.vWNc); 
		
		edtLoginmobile=(EditText)findViewById(R.id.edtLoginmobile);
		edtQc=(EditText)findViewById(R.id.edtQc); 
		edtJc=(EditText)findViewById(R.id.edtJc);
		edtNc=(EditText)findViewById(R.id.edtNc); 
		
		HeadIcon=(RoundImageView)findViewById(R.id.HeadIcon); 
		
		HeadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera and gallery results both lead to a crop.
				SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon,GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon,1);
			}
		});
		 
		rdEtpinfo=(RadioButton)findViewById(R.id.rdEtpinfo);
		rdPersonal=(RadioButton)findViewById(R.id.rdPersonal);
		btnReg=(Button)findViewById(R.id.btnReg);
	}
	
	private void initData(){
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().exitApp(ReginfoOtherActivity.this);
			}
		});
		rgUserType=(RadioGroup)findViewById(R.id.rgUserType);
		rgUserType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	initUserType();
            }
        });
		
		// Called once directly because the checked-change listener fires only on later changes, so
		// the rows must match the initial radio state.
		initUserType();
		
		// The third-party user name prefills all three name fields, so whichever rows initUserType
		// shows start filled.
		edtQc.setText(pUserName);
		edtJc.setText(pUserName);
		edtNc.setText(pUserName);
		
		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobile=edtLoginmobile.getText().toString();
				qc=edtQc.getText().toString();
			    jc=edtJc.getText().toString();
			    nc=edtNc.getText().toString();
			    
			    if(rdEtpinfo.isChecked()){//企业用户
					mt="2";
				}else{
					mt="1";
				}
			    
			    // An empty mobile passes; only a non-empty one must pass isMobile. For example, ""
			    // goes on to the name checks, while "123" would show the toast and send nothing if
			    // isMobile rejects it.
			    if(!CommFunClass.IsEmpty(mobile) && !CommFunClass.isMobile(mobile)){
			    	CommFunClass.showShortToast(ReginfoOtherActivity.this,"手机号输入错误");
			    }else{
			    	// Personal users send the nickname as both full and short name, so nc "Tom"
			    	// becomes postReginfoOther("Tom","Tom"). Enterprise users need both qc and jc,
			    	// and qc is checked first.
			    	if(mt.equals("1")){
				    	if(nc!=null && !"".equals(nc)){
				    		postReginfoOther(nc,nc);
				    	}else{
				    		CommFunClass.showShortToast(ReginfoOtherActivity.this, "昵称不能为空");
				    	}	
				    }else{
				    	if(qc!=null && !"".equals(qc)){
				    		if(jc!=null && !"".equals(jc)){
					    		postReginfoOther(qc,jc);
					    	}else{
					    		CommFunClass.showShortToast(ReginfoOtherActivity.this, "简称不能为空");
					    	}
				    	}else{
				    		CommFunClass.showShortToast(ReginfoOtherActivity.this, "全称不能为空");
				    	}
				    }
			    }
			}
		});
	}
	   
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		postreginfohandler=new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// The reply body is either ExistMobile, false, or the new SysID. Only the success
				// branch returns early and leaves the progress shown, because setAddHeadIcon or
				// getRegAppLogin shows its own progress and carries the flow on.
				String getValue=obj.toString();
				if(getValue.equals("ExistMobile")){
					CommFunClass.showShortToast(ReginfoOtherActivity.this, "该手机号已经被注册，请换一个号码试试");
				}else if(getValue.equals("false")){
					CommFunClass.showShortToast(ReginfoOtherActivity.this, "提交信息失败");
				}else{
					pSysID=getValue;
					CommFunClass.showShortToast(ReginfoOtherActivity.this, "提交信息成功");
					// When the tag holds a local icon path, the file name is reported first and
					// login follows from headIconhandler; otherwise login starts straight away.
					if(HeadIcon.getTag()!=null && !CommFunClass.IsEmpty(HeadIcon.getTag().toString())){
						setAddHeadIcon(HeadIcon.getTag().toString());
					}else{
						getRegAppLogin(pSysID);
					}
					return;
				}
				hiddenProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress){
					hiddenProgress();
				}
			}
		});
		
		//保存头像
		headIconhandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Reached only when setAddHeadIcon got "true". The same local path is cached under
				// its own file name and under a key built from pSysID, and then login continues.
				hiddenProgress();
				String imagePath=msg.obj.toString();
				//保存图片
				String imageName=CommFunClass.getFileName(imagePath, true);
				RequestCacheDBUtil.getInstance(getBaseContext()).insert(null,null, imagePath,"friend/heads/"+imageName, 0,true);
				RequestCacheDBUtil.getInstance(getBaseContext()).insert(null,null, imagePath,"friend/heads/"+pSysID+"_head.jpg_", 0,false);
				getRegAppLogin(pSysID);
			}
		};
		
		//获取图片
		getURLImage=new Handler(){
			@Override
			public void handleMessage(Message msg) {
			  // what 1 carries the downloaded Bitmap. It is saved to a file under friend/heads and
			  // that path becomes the tag, so a later submit reports this file unless the user
			  // crops another one.
			  if(msg.what==1){
				  Bitmap bitmap=(Bitmap)msg.obj;
				  String sPath=BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir,"friend/heads"); 
				  BitmapUtil.saveBitmap(bitmap, sPath);
				  HeadIcon.setImageURI(Uri.fromFile(new File(sPath)));
				  HeadIcon.setTag(sPath);
			  }
			}
		};
		
		Regloginhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// getRegAppLogin defaults the body to "noLogin", so no network, a non-200 status
				// or an exception all land here: login info is cleared and the login guide opens.
				if(obj.toString().equals("noLogin") || obj.toString().equals("")){
					finish(); 
					GlobalApp.getGlobalApp().ClearLoginInfo();
					Intent intent=new Intent(ReginfoOtherActivity.this, LoginGuideActivity.class);
					startActivity(intent);
				}else{
					GlobalApp gApp=GlobalApp.getGlobalApp();
					// The limit of 11 keeps any extra # inside the last element; twelve
					// #-separated fields ending "k#l" give an eleventh element "k#l". Fewer than
					// 11 pieces save nothing and leave the user on this screen with only the
					// progress hidden.
					String[] slValue = obj.toString().split("#",11);
					if (slValue.length==11) {
						gApp.SaveLoginInfo(slValue,"");
						Intent intentIM=new Intent("android.intent.action.loginIM");
						sendBroadcast(intentIM);
						CommFunClass.showShortToast(ReginfoOtherActivity.this,getString(R.string.str_login_success));
						// IM registration runs only when the config's IM state is "0", and only
						// after SaveLoginInfo has run.
						if(gApp.GetAppConfig().getIMState().equals("0")){
							setIMRegUser();
						}
						Intent intent=new Intent();
						intent.setClass(ReginfoOtherActivity.this,MainActivity.class); 
						startActivity(intent);
						finish();	
					}
				}
				hiddenProgress();
			}
		    @Override
		    public void mHandlerFair(boolean ifHideProgress) {
			   hiddenProgress();
		    }
	    });
		
	}
	
	private void initUserType(){
        // Enterprise shows the full and short name rows with vWQc and vWJc; personal shows only
        // the nickname row with vWNc.
        if(rdEtpinfo.isChecked()){//企业用户
            layoutQc.setVisibility(View.VISIBLE);
            layoutJc.setVisibility(View.VISIBLE);
            layoutNc.setVisibility(View.GONE); 
            
            vWQc.setVisibility(View.VISIBLE);
            vWJc.setVisibility(View.VISIBLE);
            vWNc.setVisibility(View.GONE);
        }else{
        	layoutQc.setVisibility(View.GONE);
            layoutJc.setVisibility(View.GONE);
            layoutNc.setVisibility(View.VISIBLE);
            
            vWQc.setVisibility(View.GONE);
            vWJc.setVisibility(View.GONE);
            vWNc.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Runs the request on a new thread and reports back through postreginfohandler. It uses what 1
	 * on HTTP 200, -1 with no network, -4 on another status and -3 on any exception, and obj stays
	 * null unless the body was read. The parameters qc and jc shadow the fields, while mobile and
	 * mt come from the fields set by the click.
	 */
	private void postReginfoOther(final String qc,final String jc){
		showProgress(getString(R.string.Network_postpgstring));
	    new Thread(){
	    	@Override
	    	public void run() {
	    		int iReturnCode = 1;
	    		String inputStr=null;
	    		try {
	    			if(NetworkUtils.getCacheNetState()){
						CommFunClass.PhoneInfo pInfo= BaseApplication.phoneinfo;
						GlobalApp gApp=GlobalApp.getGlobalApp();
    			   		Map<String, String> mapPost = new HashMap<String, String>();
    			   		mapPost.put("OtherType",pRegType);
    			   		// OtherID, UserName and ShortName are URL-encoded as UTF-8, while Mobile,
    			   		// MemberType and the device fields go in as they are.
    			   		mapPost.put("OtherID",URLEncoder.encode(pUserID, "utf-8"));
    			   		mapPost.put("Mobile",mobile);
						mapPost.put("UserName",URLEncoder.encode(qc, "utf-8")); 
						mapPost.put("ShortName",URLEncoder.encode(jc, "utf-8"));
						mapPost.put("MemberType",mt);
						mapPost.put("DeviceId",CommFunClass.getRegID(mobile,pInfo.DeviceId)); 
	    				mapPost.put("SDK",pInfo.SDK ); 
	    				mapPost.put("Model",pInfo.Model);
	    				mapPost.put("Release",pInfo.Release); 
	    			  	// The parameters are appended to the URL path through getHttpRequestXML;
	    			  	// nothing is written as a request body.
	    			  	String urlstr=gApp.GetAppConfig().getGetMainUrl()+"/RegUserOther/"+CommFunClass.getHttpRequestXML(mapPost);
	    				URL url=new URL(urlstr);
	    				HttpURLConnection conn=(HttpURLConnection)url.openConnection();
	    				conn.setRequestMethod("POST");
	    				conn.setReadTimeout(5000);
	    				int responseCode=conn.getResponseCode();
	    				if(responseCode== HttpURLConnection.HTTP_OK){
	    					InputStream inputStream =conn.getInputStream();
	    					inputStr= CommFunClass.getUTF8String(inputStream);
	    				}else{
	    					iReturnCode = -4;
	    				}
	    				conn.disconnect();
	    			}else{
	    				iReturnCode = -1;
	    			}
	    		}catch (Exception e) {
	    			iReturnCode = -3;
	    			e.printStackTrace();
	    		}
    			Message httpMessage = postreginfohandler.obtainMessage();
	    		httpMessage.what = iReturnCode;
	    		httpMessage.obj=inputStr;
	    		postreginfohandler.sendMessage(httpMessage);
	    	}
	    }.start();
	}
	
	/**
   	 *添加头像
   	 */
   	private void setAddHeadIcon(final String imagePath){
   	   showProgress(getString(R.string.Network_postpgstring));
   	   new Thread(){
   		  @Override
   		  public void run() {
   			  // This status reaches no handler. Only a "true" body gives code 1 and passes
   			  // imagePath to headIconhandler; any other outcome hides the progress, and no login
   			  // request follows.
   			  int iReturnCode=1;
    			  try {
   			      	if(NetworkUtils.getCacheNetState()){
     			  	Map<String, String> mapPost = new HashMap<String, String>();
   			  	    GlobalApp gApp=GlobalApp.getGlobalApp();
					// Only the file name of the local path is sent, with Index 1 and the SysID
					// from registration.
					mapPost.put("ImageName", CommFunClass.getFileName(imagePath, true));
   			  		mapPost.put("Index", "1"); 
   			  		mapPost.put("SysID",pSysID);
   			  		String urlstr=gApp.GetAppConfig().getGetMainUrl()+"Friend/AddHeadIcon/"+CommFunClass.getHttpRequestXML(mapPost);
   			  		URL url=new URL(urlstr);
   					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
   					conn.setRequestMethod("POST");
   					conn.setReadTimeout(5000);
   					int responseCode=conn.getResponseCode(); 
   					if(responseCode== HttpURLConnection.HTTP_OK){
   						InputStream inputStream=conn.getInputStream();
   						String result=CommFunClass.getUTF8String(inputStream);
   						if(result.equals("true")){
   						   iReturnCode=1;
   						}else{
   						   iReturnCode=0;
   						}
   					}else{
   					   iReturnCode=-4;
   					}
   					conn.disconnect();
   			     }else{
   					iReturnCode=-1;
   				}
   			  }catch (Exception e) {
   				  iReturnCode=-3;
   				  e.printStackTrace();
   			  }
   			  if(iReturnCode==1){
   				  Message							httpMessage=headIconhandler.obtainMessage();
   				  httpMessage.what=1;
   				  httpMessage.obj=imagePath;
   				  headIconhandler.sendMessage(httpMessage);
   			   }else{
   				 hiddenProgress();
   			   }
   		    }
       }.start(); 
   	}
   	
   	private void getRegAppLogin(final String sysid){
		showProgress("登录系统...");
		new Thread() {
			
			public void run() {
				int iReturnCode = 1;
				// Stays "noLogin" unless a 200 body is read, which sends every failure to the
				// login guide branch of Regloginhandler.
				String getHttpObj="noLogin";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID", sysid);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+ "/RegAppLogin/"+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						int responseCode = conn.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = conn.getInputStream();
							getHttpObj= CommFunClass.getUTF8String(inputStream);
						} else {
							iReturnCode = -4;
						}
						conn.disconnect();
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = Regloginhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				Regloginhandler.sendMessage(httpMessage);
			};

		}.start();
	}
	
	/**
	 * Fire-and-forget: the status is read to complete the request and then ignored, and failures
	 * are only printed.
	 */
	private void setIMRegUser(){
		new Thread(){
		    @Override
			public void run() {
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp=GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID",gApp.GetAppConfig().getSysID());
                        String urlstr=gApp.GetAppConfig().getGetMainUrl()+"/IMRegUser/"+CommFunClass.getHttpRequestXML(mapPost);
					    URL url = new URL(urlstr);
					    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					    conn.setRequestMethod("POST");
					    conn.setReadTimeout(5000);
				        conn.getResponseCode();
				        conn.disconnect();
				    }
			    }catch (Exception e) {
				    e.printStackTrace();
			    }
	        }
        }.start();
    }
	
	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		if(requestCode==GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon){
			// Every picked image starts its own crop. The crop is 1:1 and
			// outputs 200x200.
			for(int i=0;i<getImageList.size();i++){
				Uri cropUri=Uri.fromFile(new File(getImageList.get(i)));
				CropPhoto(cropUri,1,1,200,200,BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir,"friend/heads"),GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
			}
		}
	}
	
	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		// A taken photo is cropped the same way as a picked one: 1:1 at 200x200 into a file under
		// friend/heads, reported back with the crop request code.
		if(requestCode==GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon){
			Uri cropUri=Uri.fromFile(new File(getImage));
			CropPhoto(cropUri,1,1,200,200,BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir,"friend/heads"),GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
		}
	}
	
	@Override
	public void onCropPhotoSuccess(String getImage, int requestCode) {
		super.onCropPhotoSuccess(getImage, requestCode);
		if(requestCode==GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon){
			// The previous icon file, whether downloaded or cropped earlier, is deleted before the
			// tag moves to the new crop, so only the latest file stays referenced.
			if(HeadIcon.getTag()!=null && !CommFunClass.IsEmpty(HeadIcon.getTag().toString())){
				File file=new File(HeadIcon.getTag().toString());
				if(file.exists()){
					file.delete();
				}
			}
			HeadIcon.setImageURI(Uri.fromFile(new File(getImage)));
			HeadIcon.setTag(getImage);
		}
	}
	
	@Override
	public void onPhotoFair(String exMessage, int requestCode) {
		super.onPhotoFair(exMessage, requestCode);
		// Failures are only logged here; the head icon and its tag are left as they were.
		CommFunClass.LogE(exMessage);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back, like tvBack, calls exitApp, and the event is still passed on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			BaseApplication.getInstance().exitApp(this);
		}
		return super.onKeyUp(keyCode, event);
	}
}

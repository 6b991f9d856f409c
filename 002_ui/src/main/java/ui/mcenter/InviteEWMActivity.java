/*
 * Shows the current member's invite QR code, either an agent invite when EwmType is "1" or a
 * customer invite otherwise, along with the user name, member number and member type. The QR image
 * is cached in a file keyed by invite type and SysID. If that file is missing, a background thread
 * generates it with a size bounded by the screen width and then shows it on the UI thread. The
 * share button posts a share record to Share/PostShare. sharehandler turns the returned pid into a
 * share-page address and opens the share dialog with the title, text and cached image.
 */
package ui.mcenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import com.zaldevel.ewm.QRCodeUtil;
import app.calverio.ShareUtil;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 商家邀请二维码
 */
public class InviteEWMActivity extends BaseActivity {
	
	ImageView ivEwm;
	
	TextView tvMemberType;
	TextView tvMemberNo;
	TextView tvShortName;
	TextView tvDesc;
	
	TextView tvBack;
	TextView tvShare;
	
    GlobalApp gApp = GlobalApp.getGlobalApp();
    
    /**
     * Read from the intent; "1" selects the agent variant and any other value the customer
     * variant. equals is called on it, so it must be present.
     */
    String EwmType;
    
    String strTitle;
    String strContext;
    
    /**
     * Used by the generation thread, the display code and the share dialog.
     */
    String imagePath;
    
	HttpHandler sharehandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcenter_inviteewm);
		EwmType = getIntent().getStringExtra("EwmType");
		
		AppConfig appcon = gApp.GetAppConfig();
		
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
		
		tvShare = (TextView) findViewById(R.id.tvShare);
		tvShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// RelateType "5" marks an agent-invite share, and "6" marks a customer-invite
				// share.
				if(EwmType.equals("1")){
					postShare("5");					
				}else{
					postShare("6");					
				}



			}
		});
		
		tvShortName.setText(appcon.getUserName());
		tvMemberNo.setText(appcon.getMemberNo());
		
        
		// A member type of "1" shows as personal; any other value shows as enterprise.
		if(appcon.getMemberType().equals("1")){
			tvMemberType.setText("个人");
			
			
		}else{
			tvMemberType.setText("企业");
		
			
			
		}
		
		// "dls" or "kh" names the cache file and is also appended to the QR content.
		String buildType = "";
		if(EwmType.equals("1")){
			strTitle = getString(R.string.from_cmember_agent_yqdls);
			
			strContext = getString(R.string.from_cmember_agent_invite_dls);
			
			buildType = "dls";
		}else{
			strTitle = getString(R.string.from_cmember_agent_yqkl);
			
			strContext = getString(R.string.from_cmember_agent_invite_kh);
			
			buildType = "kh";
		}
		
		tvBack.setText(strTitle);
		
		tvDesc.setText(strContext);
		
		ivEwm = (ImageView) findViewById(R.id.ivEwm);
		
		
		// The file name is "ewm_" + buildType + "_" + SysID, so each invite type has its own
		// cached image per account. Once the file exists it is reused and not regenerated.
		imagePath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "mcenter/heads", "ewm_" + buildType + "_" + gApp.GetAppConfig().getSysID());
		
		File f = new File(imagePath);
		
		if(f.exists()){
			Bitmap image = BitmapFactory.decodeFile(imagePath);
			ivEwm.setImageBitmap(image);
			
			
		}else{
			
			// Final copy so the anonymous Runnable can read it.
			final String s = buildType;
			
			new Thread(new Runnable() {
				public void run() {
					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					// 屏幕宽度和高度的变量
					int ImageW = 800;
					// The size is square: 800 px, or the screen width minus 100 when the screen is
					// narrower. For example, 720 gives 620, and 1080 keeps 800.
					if (dm.widthPixels < ImageW) {
						ImageW = dm.widthPixels - 100;
					}
					// Encodes a fixed prefix plus buildType plus SysID, overlays the launcher icon
					// and writes the image to imagePath.
					boolean success = QRCodeUtil.createQRImage("http://t.cn/Rykn4go?a" + s + gApp.GetAppConfig().getSysID(),
							ImageW, ImageW, BitmapFactory.decodeResource(
									getResources(), com.zaldevel.locsdk.R.drawable.ic_launcher), imagePath);
					if (success) {
						// The image view is updated only on the UI thread. If generation fails,
						// nothing is shown and there is no retry.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Bitmap image = BitmapFactory.decodeFile(imagePath);
								
								ivEwm.setImageBitmap(image);
							
							}
						});
					}
				};
			}).start();
			
		}
		

		
		sharehandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();

				// A body of "false" or an empty body means failure; any other body is used as the
				// share pid.
				if(obj.toString().equals("false") || obj.toString().equals("")){
					CommFunClass.showShortToast("分享失败");
					
				}else{
					String pid = obj.toString();
					
		    		String url = String.format("http://portal.example/index.php/Home/Share/index/pid/%s.html", pid);
		    		
					ShareUtil.ShowShare(InviteEWMActivity.this, strTitle, url, strContext, imagePath);
				}
				
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress)
					hiddenProgress();
			}
		});
		
	}
	
	
	
	private void postShare(final String relateType){
		showProgress(getString(R.string.Network_postpgstring));
		
		new Thread(){
			@Override
			public void run() {
				int iReturnCode;
				String inputStr = null;
				try {
					if(NetworkUtils.getCacheNetState()){

						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						
						mapPost.put("RelateType", relateType);
						// Both RelateID and ShareID are the member's SysID.
						mapPost.put("RelateID", String.valueOf(gApp.GetAppConfig().getSysID()));
						
						mapPost.put("ShareID", String.valueOf(gApp.GetAppConfig().getSysID()));
						
						//生成网址
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Share/PostShare/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();

						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

							InputStream inputStream = conn.getInputStream();
							
							inputStr = CommFunClass.getUTF8String(inputStream);
							
							iReturnCode = 1;

						} else {
							iReturnCode = -4;
						}

					}else{
						iReturnCode = -1;
					}

				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}

				// Code 1 carries the body, -4 means a non-200 status, -1 means offline and -3
				// means an exception.
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				sharehandler.sendMessage(httpMessage);
			}
			
		}.start();

		
	}
	
	
	

}

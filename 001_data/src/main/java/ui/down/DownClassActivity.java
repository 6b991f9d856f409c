/*
 * Shows the download categories for one forum section and a menu to edit or share that section.
 * onCreate wires the search and menu views and builds three HttpHandler callbacks. It then starts
 * the section request, draws the categories already stored in the local database, and starts the
 * category refresh. Each network method runs on its own thread and posts a Message to its handler:
 * what is 1 on HTTP 200, -4 on other statuses, -1 without network and -3 on an exception, and obj
 * is the UTF-8 body or null. The section response sets ifForumAdmin, which the menu reads each
 * time it opens.
 */
package ui.down;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.ShareUtil;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;

import data.adapter.DownloadClassAdapter;
import data.database.DownCategoryDBUtil;
import data.database.SectionDBUtil;
import data.entity.DownCategoryORM;
import data.entity.SectionORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.main.ModifysectionActivity;

public class DownClassActivity extends BaseActivity {

	ListView lvDownClass;
	
	TextView tvSearch,tvMenu;
	
	HttpHandler updateclasshandler=null;
	
	DownCategoryDBUtil downClassDB;
	
	 /**
	  * Fixed section id used as the ForumID request field, as RelateID when sharing, as the extra
	  * for the modify screen and as the key for the local SectionORM lookup.
	  */
	 String ForumID="2";
	 
	 /**
	  * Stays false until the section response lists the current user as an admin, so a menu opened
	  * before that response hides the modify row.
	  */
	 boolean ifForumAdmin=false;
	 
	 HttpHandler showsectionhandler=null;
	 
	 HttpHandler sharehandler=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before anything else because loadLocalContext and the category callback both
		// read and write through it.
		downClassDB=DownCategoryDBUtil.getInstance(getBaseContext());
		setContentView(R.layout.down_downclass);
		tvSearch=(TextView)findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent DownSearch=new Intent(getBaseContext(),DownSearchActivity.class);
				DownSearch.putExtra("DownClass", "");
				startActivity(DownSearch);
			}
		});
		
		tvMenu=(TextView)findViewById(R.id.tvMenu);
		tvMenu.setOnClickListener(new OnClickListener() {	
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {	
				// The popup is inflated again on every tap, so the modify row always reflects the
				// current value of ifForumAdmin.
				LinearLayout layout = (LinearLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.main_bind_menusection, null);
				final  PopupWindow pPopwindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
				RelativeLayout ryModify = (RelativeLayout) layout.findViewById(R.id.ryModify);
				CheckBox ckbModify=(CheckBox) layout.findViewById(R.id.ckbModify);
				ckbModify.setText("修改信息");
				CheckBox ckbShareInfo=(CheckBox) layout.findViewById(R.id.ckbShareInfo);
				ckbShareInfo.setText("分享信息");
				if(ifForumAdmin){
					ryModify.setVisibility( View.VISIBLE);
					ckbModify.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {		
							Intent modifysection=new Intent(getBaseContext(),ModifysectionActivity.class);
							modifysection.putExtra("ForumID",ForumID);
							startActivity(modifysection);	
							pPopwindow.dismiss();
						}
					});
				}else{
					ryModify.setVisibility( View.GONE);
				}	
				ckbShareInfo.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View arg0) {
						// Passes "2" as the RelateType field; ForumID is sent separately as
						// RelateID.
						postShare("2");
						pPopwindow.dismiss();
					}
				});
				
				// Converts 160 dp to pixels and shifts the popup left of the anchor by that
				// amount; on a density-2 screen this is 320 px.
				int xoffInPixels = CommFunClass.dip2px(DownClassActivity.this, 160); 
				pPopwindow.setTouchable(true);
				pPopwindow.setOutsideTouchable(true);
				//设置一个背景，这样点击back按钮和popupwindow以外的地方会使popupwindow消失
				pPopwindow.setBackgroundDrawable(new BitmapDrawable());
				pPopwindow.showAsDropDown(v, -xoffInPixels, 0);
						
			}
		});
		
		lvDownClass=(ListView)findViewById(R.id.lvDownClass);
		
		// Parses records separated by '#', each with '%'-separated fields in the order id, name,
		// text, download count. For example, "5%Tools%a%12#6%Games%b%3" updates two rows. A body
		// of "noCategorys" or an empty body leaves the database and the list as they are.
		updateclasshandler=new HttpHandler(new HandlerCallback() {	
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if(!obj.toString().equals("noCategorys") && !obj.toString().equals("")){
					String[] slValueList=obj.toString().split("#");
					for(int i=0;i<slValueList.length;i++){
						String slValue[]=slValueList[i].split("%");
						DownCategoryORM dataORM=new DownCategoryORM();
						dataORM.setSysID(Integer.parseInt(slValue[0]));
						dataORM.setName(slValue[1]);
						dataORM.setFContext(slValue[2]);
						dataORM.setDownloadNum(Integer.parseInt(slValue[3]));		
						downClassDB.update(dataORM);
					}
					// The list is rebuilt once, after every record has been written, rather than
					// once per row.
					loadLocalContext();
				}			
				// Runs on both the parsed and the skipped path, so the progress view closes either
				// way.
				hiddenProgress();
			}	
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();	
			}	
		});
		
		// The body is the new share id; "false" or an empty body counts as a failure. Building the
		// share needs the section row that showsectionhandler stores, so sharing before that row
		// exists shows the failure toast.
		sharehandler=new HttpHandler(new HandlerCallback() {		
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				if(!obj.toString().equals("false") && !obj.toString().equals("")){
					SectionORM sectionORM=SectionDBUtil.getInstance(getBaseContext()).get(ForumID);
					if(sectionORM==null){
						CommFunClass.showShortToast("分享失败");
						return;
					}
					String pid=obj.toString();
					String url=String.format("http://share.example/index.php/Home/Share/index/pid/%s.html", pid);
					
					// Stays empty when the section has no image; otherwise the file name is
					// resolved under forum/flogo in the common SD-card directory.
					String imagepath="";
					if(!CommFunClass.IsEmpty(sectionORM.getImagePath())){
						imagepath=BitmapUtil.getOutputMediaFileAndExtend(BaseApplication.SDcardCommDir, "forum/flogo", sectionORM.getImagePath());
					}
					ShareUtil.ShareLocalImage(DownClassActivity.this, sectionORM.getForumName(),url, sectionORM.getFContext(),imagepath);
				}else{
					CommFunClass.showShortToast("分享失败");
				}			
			}	
			@Override
			public void mHandlerFair(boolean ifHideProgress) {		
				// Hides the progress view only when the handler asks for it.
				if(ifHideProgress) hiddenProgress();	
			}	
		});
		
		// Expects one '#'-separated record with eight fields, from forum id to admin name, and
		// stores it locally. Any exception, such as a short record, is caught, which leaves
		// ifForumAdmin and the remark unchanged.
		showsectionhandler=new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if(!obj.toString().equals("noSection") && !obj.toString().equals("")){
					try {
						String[] slValue=obj.toString().split("#");	
						SectionORM sectionORM=new SectionORM();
						sectionORM.setForumID(slValue[0]);
						sectionORM.setForumName(slValue[1]);
						sectionORM.setImagePath(slValue[2]);
						sectionORM.setFContext(slValue[3]);
						sectionORM.setForumType(slValue[4]);
						sectionORM.setForumAdmin(slValue[5]);
						sectionORM.setIfConcern(slValue[6]);
						sectionORM.setForumAdminName(slValue[7]);							
											
						SectionDBUtil.getInstance(getBaseContext()).update(sectionORM);
						
						// Wrapping both sides in commas makes this an exact member test. With
						// admin list "3,12" and user 12, ",3,12," contains ",12,", so the test is
						// true. User 1 does not match ",1," because the comma after 1 is required.
						if(("," + sectionORM.getForumAdmin() + ",").indexOf("," + GlobalApp.getGlobalApp().GetAppConfig().getSysID() + ",")>-1){
							ifForumAdmin=true;
						}
						
						// Turns emoji codes in the section text into images before it is shown.
						SpannableString spannableString=EmojiConversionUtil.getInstace().getExpressionString(getBaseContext(),sectionORM.getFContext()); 
						TextView tvRemark=(TextView)findViewById(R.id.tvRemark);
						tvRemark.setText(spannableString);
							
					} catch (Exception e) {
						
					} 
				}				
			}		
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}
		});
		// Both requests run in the background, so the cached categories appear at once. The
		// network refresh replaces the adapter later, when its response arrives.
		getShowSection();
		loadLocalContext();
		getDownClass();	
	}
	
	/**
	 * Builds a new adapter from the full stored list each time, so every call shows the whole
	 * table and not only changed rows.
	 */
	private void loadLocalContext(){	
		List<DownCategoryORM> mList=downClassDB.getList();
		DownloadClassAdapter classAdapter=new DownloadClassAdapter(this,mList);
		lvDownClass.setAdapter(classAdapter);		
	}

	
	/**
	 * Sends a POST whose parameters, here an empty map, are encoded into the URL path by
	 * getHttpRequestXML; no request body is written. The read timeout is 5 seconds.
	 */
	private void getDownClass(){
		
		new Thread() {
			public void run() {
				int iReturnCode = 0;
				String inputStr = null;		
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						
						Map<String, String> mapPost = new HashMap<String, String>();					
							
						String urlstr = appcon
								.getGetDownloadUrl() + "/getCategoryList/"
								+ CommFunClass.getHttpRequestXML(mapPost);

						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						try {
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();

								inputStr = CommFunClass.getUTF8String(inputStream);
								iReturnCode = 1;
							} else {
								iReturnCode = -4;
							}
						} finally {
							// Runs in finally, so the connection is released whether reading the
							// stream succeeded or threw.
							conn.disconnect();
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// The message is sent on every outcome, including failures with a null obj, so the
				// handler always gets a reply for each request.
				Message httpMessage = updateclasshandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;

				updateclasshandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * Uses the same transport and return codes as getDownClass, but sends the section id and the
	 * current user's SysID.
	 */
	private void getShowSection() {
		new Thread() {
			public void run() {
				int iReturnCode = 0;
				String inputStr = null;		
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ForumID", ForumID);
						mapPost.put("UserID", appcon.getSysID());
							
						String urlstr = appcon
								.getGetForumUrl() + "/getSection/"
								+ CommFunClass.getHttpRequestXML(mapPost);

						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						try {
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();

								inputStr = CommFunClass.getUTF8String(inputStream);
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
				Message httpMessage = showsectionhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;

				showsectionhandler.sendMessage(httpMessage);
			}
		}.start();
		
	}
	
	private void postShare(final String relateType) {

		// The progress view opens here on the UI thread; it is closed by sharehandler, not by this
		// method.
		showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				int iReturnCode = 0;
				String inputStr = null;
				try {
					if (NetworkUtils.getCacheNetState()) {	
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType",relateType);
						mapPost.put("RelateID",ForumID);
						// Concatenating with "" turns SysID into the String that the map requires.
						mapPost.put("ShareID", gApp.GetAppConfig().getSysID() + "");					
											
						
						String urlstr = gApp.GetAppConfig().getGetForumUrl()
								+ "/PostShare/"
								+ CommFunClass.getHttpRequestXML(mapPost);				
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						try {
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();

								inputStr = CommFunClass.getUTF8String(inputStream);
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
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;

				sharehandler.sendMessage(httpMessage);
			}

		}.start();

	}
	
}

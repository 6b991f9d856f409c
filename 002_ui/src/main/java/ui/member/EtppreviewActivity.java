/*
 * Shows one member enterprise's profile: text fields, a swipeable photo pager with dot indicators,
 * a grid of small images and a rating summary. The screen is first filled from an EtpInfo passed
 * in the intent or read from the local database. Four background GET requests then run, and each
 * reply arrives as a Message on its own HttpHandler. Each handler parses a '#'-separated body,
 * updates views, rewrites the matching local table and adds 25 to the progress bar. Image files
 * missing on disk are fetched from OSS into a per-member directory and bound to their views when
 * the download finishes. A popup menu either opens the edit screen, whose result rebuilds the
 * form, or posts a share request whose reply is passed to ShareUtil.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;
import app.entity.EtpInfo;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseFragmentActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.imagebrowser.ImageBrowserActivity;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.view.MyGridView;
import com.zaldevel.view.MyProgressBar;
import com.zaldevel.view.MyScollview;

import data.database.CitysDBUtil;
import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PhotoDBUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类功能描述：企业信息预览
 */
public class EtppreviewActivity extends BaseFragmentActivity {
	private TextView tvBack,tvMore;
	private TextView tvQymc,tvQyjc,tvQyzz,tvZczb,tvZcnf,tvSzcs;//企业名称、简称、资质、注册资本、注册年份、所在城市
	private TextView tvQyzy,tvWxgzh,tvJynr;//企业主页、微信公众号、经营内容
	private TextView tvQydz,tvQydh,tvQysj;//企业地址、电话、手机
	private TextView tvQyjjnr;//企业简介
	private TextView tvPjrs,tvPf;//评价人数、评分
	private RatingBar rvYhpf;//用户评分
    private ViewPager vpPic;//企业相册
    private LinearLayout viewGroup;//圆点指示
    private GridView gvZzry;//资质图片
    private MyScollview scroll;
    
	/**
	 * Pager adapter over picPageView; a change to that list shows only after notifyDataSetChanged
	 * is called.
	 */
	private MyPageAdapter picAdapter;
    /**
     * Pager pages; addPhoto tags each ImageView with its local file path, which getPicListString
     * and the download callback read back.
     */
    private ArrayList<View> picPageView = new ArrayList<View>();
    
	/**
	 * Backing list for saMenuItem; each map holds one "ItemImage" entry, a local file path ending
	 * in "s".
	 */
	private ArrayList<HashMap<String, Object>> zzryList = new ArrayList<HashMap<String, Object>>();//资质图片
	/**
	 * Bare image names from the grid reply, appended on each reply and used by getzzryListString
	 * to build remote keys.
	 */
	private List<String> zzrypicList = new ArrayList<String>();
	
    private RelativeLayout rlLxfs;
    /**
     * Record on screen; etpInfohandler updates it in place and onActivityResult replaces it.
     */
    public EtpInfo etpInfo;
    /**
     * Created in initMenu; it must exist before fillForm or addIntelligence call
     * notifyDataSetChanged on it.
     */
    SimpleAdapter saMenuItem;
    
    /**
     * Each of the four load handlers adds 25 in its success callback, so 4 × 25 = 100 once all
     * four have replied; toProgress is called only while startThread is false.
     */
    private MyProgressBar pBar;//进度条
	/**
	 * Local paths from the latest photo reply, replaced as a whole on each reply; sharehandler
	 * uses the first entry as the share image.
	 */
	List<String> list=new ArrayList<String>();
	
	/**
	 * Each handler receives the Message sent by its loader thread, so all five are assigned in
	 * onCreate before any loader starts.
	 */
	HttpHandler etpInfohandler = null;
	HttpHandler photohandler = null;
	HttpHandler intelligencehandler = null;
	HttpHandler evalhandler = null;
	HttpHandler sharehandler = null;
	
	/**
	 * Every bitmap decoded for a pager page is kept here so onDestroy can recycle it.
	 */
	private ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
	
	/**
	 * Binds views, picks the record, wires listeners, fills the form from local data, creates the
	 * handlers, and only then starts the four loaders.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_etppreview);
		
		//用户评分
		tvPjrs=(TextView)findViewById(R.id.tvPjrs);
		tvPf=(TextView)findViewById(R.id.tvPf);
		rvYhpf=(RatingBar)findViewById(R.id.rvYhpf);
		tvQyjjnr=(TextView)findViewById(R.id.tvQyjjnr);
		
		// Opens the evaluation list for the SysID in the app config, not the one stored in
		// etpInfo.
		tvPjrs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("EtpSysID", GlobalApp.getGlobalApp().GetAppConfig().getSysID());
				intent.setClass(EtppreviewActivity.this, EvalListActivity.class);
				startActivity(intent);			
			}			
		});
		
		// Fallback order: intent extra, then the local row for the config SysID, then an empty
		// EtpInfo, so later getters never run on a null record.
		etpInfo = (EtpInfo)getIntent().getSerializableExtra("etpInfo");
		
		if(etpInfo==null) {
			etpInfo = EtpInfoDBUtil.getInstance(this).get(GlobalApp.getGlobalApp().GetAppConfig().getSysID());
			if(etpInfo==null)
				etpInfo = new EtpInfo();
		}
		
		tvMore=(TextView)findViewById(R.id.tvMore);
		tvMore.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The menu is inflated from popup_menu, then ids 1 and 2 are appended; the switch
				// acts only on those two ids, and any other item just closes the popup.
				PopupMenu popup = new PopupMenu(EtppreviewActivity.this, tvMore);
				Menu menu = popup.getMenu();
				//add()方法的四个参数，依次是：1.组别，如果不分组的话就写Menu.NONE,2.Id，这个很重要，Android根据这个Id来确定不同的按钮,3.顺序，那个菜单现在在前面由这个参数的大小决定,4.文本，菜单的显示文本
				popup.getMenuInflater().inflate(R.menu.popup_menu, menu);
				menu.add(0, 1, 1, "编辑");
				menu.add(0, 2, 2, "分享");
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							Intent it=new Intent();
							it.putExtra("etpInfo", etpInfo);
							it.setClass(EtppreviewActivity.this, EtpinfoActivity.class);
							// onActivityResult reloads the edited record.
							startActivityForResult(it, GlobalConstants.ETPINFO_FOR_EDIT);
							break;	
						case 2:
							// Sharing starts only when the name is non-empty; "7" is sent as
							// RelateType.
							if(etpInfo!=null&&etpInfo.getEtpName()!=null&&!"".equals(etpInfo.getEtpName())) postShare("7");
							break;
						}
						return true;
					}
				});

				popup.show();
			}
		});
		
		//企业资质图片
		gvZzry=(MyGridView)findViewById(R.id.gvZzry);
		// Must run after gvZzry is bound and before fillForm, whose addIntelligence calls notify
		// saMenuItem.
		initMenu();
		
		tvQymc=(TextView)findViewById(R.id.tvQymc); 
		tvQyjc=(TextView)findViewById(R.id.tvQyjc); 
		tvQyzz=(TextView)findViewById(R.id.tvQyzz); 
		tvZczb = (TextView)findViewById(R.id.tvZczb); 
		tvZcnf = (TextView)findViewById(R.id.tvZcnf);
		tvQyzy = (TextView)findViewById(R.id.tvQyzy); 
		tvWxgzh = (TextView)findViewById(R.id.tvWxgzh); 
		tvJynr=(TextView)findViewById(R.id.tvJynr);  
		tvQydz=(TextView)findViewById(R.id.tvQydz); 
		tvQydh=(TextView)findViewById(R.id.tvQydh); 
		tvQysj=(TextView)findViewById(R.id.tvQysj); 
		tvSzcs=(TextView)findViewById(R.id.tvSzcs);
		pBar=(MyProgressBar)findViewById(R.id.pBar);
		rlLxfs=(RelativeLayout)findViewById(R.id.rlLxfs);
		rlLxfs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts the non-empty numbers, then fills the array phone first, mobile second.
				// Example: phone "" and mobile "B" give count 1 and numbers[0] = "B". With count 0
				// no dialog appears.
				int count = 0;
				final String qydh = etpInfo.getPhone();
				final String qysj = etpInfo.getMobile();
				if(qydh != null && !"".equals(qydh))
					count++;
				if(qysj != null && !"".equals(qysj))
					count++;
				
				if(count > 0) {
					int iLoc = 0;
					final String[] numbers = new String[count];
					if(qydh != null && !"".equals(qydh)) {
						numbers[iLoc] = qydh;
						iLoc++;
					}
					if(qysj != null && !"".equals(qysj)) {
						numbers[iLoc] = qysj;
					}								
					new AlertDialog.Builder(EtppreviewActivity.this).setItems(numbers,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The CALL action dials the chosen number directly instead of opening
							// the dialer.
							Intent intent =new Intent("android.intent.action.CALL", Uri.parse("tel:" + numbers[which]));  
							startActivity(intent);						
						}						
					}).show();
				}
			}
		});
		
		tvBack=(TextView)findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		scroll = (MyScollview)findViewById(R.id.scroll);
		viewGroup = (LinearLayout) this.findViewById(R.id.viewGroup);
        vpPic = (ViewPager) this.findViewById(R.id.vpPic);
        // The adapter is attached before fillForm because addPhoto and addDefaultPhoto notify
        // picAdapter.
        picAdapter = new MyPageAdapter(picPageView);
        vpPic.setAdapter(picAdapter);
        // Every pager callback scrolls the outer MyScollview back to (0, 0); onPageSelected also
        // moves the focused dot to the new page.
        vpPic.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				scroll.scrollTo(0, 0);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scroll.scrollTo(0, 0);
			}
			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
				scroll.scrollTo(0, 0);
			}
		});
       
        // Shows local data at once; the network replies overwrite it later.
        fillForm();
        // Posted so the reset runs after onCreate returns, once the filled content is in place.
        scroll.postDelayed(new Runnable() {			
			@Override
			public void run() {
				scroll.scrollTo(0, 0);
			}
		}, 1);
        
        // A successful reply body is an id; "false" or "" shows a failure toast. Otherwise the id
        // goes into the share link, and the first local photo is attached only if its file exists,
        // else the image path stays "".
        sharehandler = new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode){
				hiddenProgress();
				
				if(obj.toString().equals("false")|| obj.toString().equals("")){
					CommFunClass.showShortToast("分享失败");
				}else{	
					String pid = obj.toString();
					String imagePath ="";
					//判断是否有图片
					if(list != null &&list.size()>0){
						File file = new File(list.get(0));
						if(file.exists()){
							imagePath=list.get(0);
						}
					}
					String content = String.format("经营内容：%s\n企业地址：%s\n联系电话：%s", etpInfo.getEtpEngage(),etpInfo.getAddress(),etpInfo.getPhone());
					
					ShareUtil.ShowShare(EtppreviewActivity.this, etpInfo.getEtpName(), String.format("http://share.example/index.php/Home/Share/index/pid/%s.html",pid), content, imagePath);
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				if(ifHideProgress){
					hiddenProgress();
				}
			}
		});
		
		// "noEtpinfo" is loadForm's default body, so an offline, failed or empty reply skips
		// parsing, but the progress bar still advances.
		etpInfohandler = new HttpHandler(new HandlerCallback(){
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode){
				
				if(obj.toString().equals("noEtpinfo")|| obj.toString().equals("")){
				}else{	
					GlobalApp gApp = GlobalApp.getGlobalApp();
					// Fields are copied only when exactly 16 parts arrive; parts 0, 1 and 13 are
					// not used here. The reply has 18 fields (EtpSearchActivity reads the short
					// name and member number after the name), so the name ends at the next '#'.
					// With fewer parts, only the SysID is set, but the record is still written
					// back to the local database.
					String []slValue=obj.toString().split("#",16);
					etpInfo.setmSysID(gApp.GetAppConfig().getSysID());
		        	if(slValue.length == 16) {
						etpInfo.setEtpTypeDm(slValue[2]);
						etpInfo.setIntelligence(slValue[3]);
						etpInfo.setEtpRegCapital(slValue[4]);
						etpInfo.setEtpRegYear(slValue[5]);
						etpInfo.setEtpMainPage(slValue[6]);
						etpInfo.setEtpWeixin(slValue[7]);
						etpInfo.setEtpEngage(slValue[8]);
						etpInfo.setPhone(slValue[9]);
						etpInfo.setMobile(slValue[10]);
						etpInfo.setAddress(slValue[11]);
						etpInfo.seteContext(slValue[12]);
						etpInfo.setSzcs(slValue[14]);
						etpInfo.setEtpName(slValue[15].split("#")[0]);
		        	}
		        	// After the database update, only the text views are refreshed; pager pages
		        	// and the grid stay as they are.
		        	EtpInfoDBUtil.getInstance(EtppreviewActivity.this).update(etpInfo);
					fillFormText();
				}
				// Adds this reply's 25 to the 4 × 25 total.
				pBar.addCurprogress(25);
				if(!pBar.startThread)pBar.toProgress();

			}
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				
			}
		});		

		
		// The reply is '#'-separated file names. For each name, a local path is built under the
		// member/<SysID> directory and added to list. If that file is absent, it is downloaded
		// from key "member/<SysID>/<name>", and the page is added right away. Example:
		// "a.jpg#b.jpg" gives pages 0 and 1.
		photohandler = new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode){		
				if(obj.toString().equals("")){
				}else{	
					// Clears the old pages, including fillForm's placeholder, before this rebuild.
					picPageView.clear();
					GlobalApp gApp = GlobalApp.getGlobalApp();
					String mSysid = gApp.GetAppConfig().getSysID();
					String []slValue=obj.toString().split("#");
						
					// A fresh list replaces the field, so sharehandler sees only these paths.
					list=new ArrayList<String>();
		        	for (int i = 0; i < slValue.length; i++){
		        		final String filepath=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID())+slValue[i];
		        		list.add(filepath);
		        		final File f=new File(filepath);
		        		if(!f.exists()){
		        			OssHelper osshelper=  OssHelper.getOssHelper();
							OSSFile ossFile=osshelper.getOSSService().getOssFile(osshelper.getBucket(), "member/"+ mSysid+ "/" + slValue[i]);
							ossFile.downloadToInBackground(filepath, new GetFileCallback() {
								
								@Override
								public void onSuccess(String objectKey, String filePath) {
									// Posted through photohandler so the view update runs on that
									// handler's thread. It finds the page whose tag equals this
									// path, decodes the file, and keeps the bitmap for recycling.
									photohandler.post(new Runnable() {				
										@Override
										public void run() {
											for(int i=0;i<picPageView.size();i++){
												ImageView iv=(ImageView) picPageView.get(i);
												String ivUrl=(String) iv.getTag();
												if(filepath.equals(ivUrl)&&new File(ivUrl).exists()){
													Bitmap bitmap=BitmapUtil.getimage(ivUrl);
													iv.setImageBitmap(bitmap);
													bitmaps.add(bitmap);
												}
											}
										}
									});
								}

								@Override
								public void onFailure(String objectKey, OSSException ossException) {
									Log.d("OSSFile", "图片下载失败" + ossException.getMessage());
									// Removes a partial file so the existence check starts a new
									// download on a later reply.
									if(f.exists()) f.delete();
								}

								@Override
								public void onProgress(String objectKey, int byteCount, int totalSize) {
									
								}
							});
		        		}
		        		
		        		// The page is added even before the file exists; the download callback
		        		// fills in its bitmap later.
		        		addPhoto(filepath, i);
		        	}
		        	etpInfo.setPhotoList(list);	
					// Replaces this member's rows: delete by SysID, then insert the new path list.
					PhotoDBUtil.getInstance(EtppreviewActivity.this).delete(mSysid);
					PhotoDBUtil.getInstance(EtppreviewActivity.this).insert(etpInfo.getPhotoList(),mSysid);
		        }
				pBar.addCurprogress(25);
				if(!pBar.startThread)pBar.toProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				
			}
		});
		
		// Works like the photo handler, but both the remote key and the local file carry an extra
		// "s" suffix. The local list here hides the field, so the share image is not affected.
		intelligencehandler = new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode){
				
				if(obj.toString().equals("")){
				}else{	
					zzryList.clear();
					GlobalApp gApp = GlobalApp.getGlobalApp();
					String mSysid = gApp.GetAppConfig().getSysID();
					String []slValue=obj.toString().split("#");
					List<String>list=new ArrayList<String>();
		        	for (int i = 0; i < slValue.length; i++){
		        		// Bare names are kept for getzzryListString, which builds remote keys from
		        		// them.
		        		zzrypicList.add(slValue[i]);
		        		final String filepath=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID())+slValue[i];
		        		list.add(filepath);
		        		final File f=new File(filepath+"s");
		        		if(!f.exists()){
		        			OssHelper osshelper=  OssHelper.getOssHelper();
							OSSFile ossFile=osshelper.getOSSService().getOssFile(osshelper.getBucket(), "member/"+ mSysid+ "/" + slValue[i]+"s");
							ossFile.downloadToInBackground(filepath+"s", new GetFileCallback() {

								@Override
								public void onSuccess(String objectKey, String filePath) {
									// Notifying the adapter makes the grid rebind, and the view
									// binder then loads the newly downloaded file by URI.
									intelligencehandler.post(new Runnable() {
										
										@Override
										public void run() {
											saMenuItem.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onFailure(String objectKey, OSSException ossException) {
									Log.d("OSSFile", "图片下载失败" + ossException.getMessage());
									if(f.exists()) f.delete();
								}

								@Override
								public void onProgress(String objectKey, int byteCount, int totalSize) {
									
								}
		        			});
		        		}
		        		// Passes the path without "s"; addIntelligence adds the suffix, matching
		        		// the downloaded file. The stored list also lacks it, so fillForm's later
		        		// calls add it exactly once.
		        		addIntelligence(filepath);
		        	}
		        	etpInfo.setIntelligenceList(list);
					IntelligenceDBUtil.getInstance(EtppreviewActivity.this).delete(mSysid);
					IntelligenceDBUtil.getInstance(EtppreviewActivity.this).insert(etpInfo.getIntelligenceList(),mSysid);
		        }
				pBar.addCurprogress(25);
				if(!pBar.startThread)pBar.toProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				
			}
		});	
		
		// The body is "total#count"; the split limit of 2 keeps anything after the first '#' in
		// the count. The total is divided by 20 for the stars and formatted with "#.#". Example:
		// "90#12" gives "12人评价", rating 4.5 and "4.5分"; "100#3" gives 5.0, shown as "5分".
		evalhandler = new HttpHandler(new HandlerCallback(){
			@Override
			public void mHandlerSuccess(Object obj, int returnCode){
				
				if(obj.toString().equals("")){
				}else{
					String []slValue=obj.toString().split("#",2);
					tvPjrs.setText(slValue[1]+"人评价");
					DecimalFormat df = new DecimalFormat("#.#"); 
					Double total = Double.parseDouble(slValue[0]);
					total = total/20;
					rvYhpf.setRating(total.floatValue());
					tvPf.setText(df.format(total)+"分");
				}
				pBar.addCurprogress(25);
				if(!pBar.startThread)pBar.toProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress){
				
			}
		});	
		// The four loaders run on separate threads, so replies can arrive in any order; each
		// handler touches its own part of the screen.
		loadForm();
		loadPhoto();
		loadintelligence();
		loadEval();
	}
	
	//分享
	private void postShare(final String relateType) {
		// The progress dialog opens before the thread starts and is hidden in sharehandler.
		// inputStr stays null unless the server answers 200.
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				int iReturnCode;
				String inputStr = null;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String,String> mapPost=new HashMap<String,String>();
						mapPost.put("RelateType", relateType);
						mapPost.put("RelateID", etpInfo.getmSysID());
						mapPost.put("ShareID", gApp.GetAppConfig().getSysID()+"");

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Share/PostShare/" + 
								CommFunClass.getHttpRequestXML(mapPost);
						// 新建一个URL对象
						URL url = new URL(urlstr);
						// 打开一个HttpURLConnection连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						// 设置请求方式
						conn.setRequestMethod("GET");
						// 设置读取超时时间
						conn.setReadTimeout(5 * 1000);
						// 通过connection连接，获取输入流
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else
							iReturnCode = -4;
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
				// 利用消息机制调用handler
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				sharehandler.sendMessage(httpMessage);
			}

		}.start();
	}
	
	
	//取评价信息
	private void loadEval() {
		// Same loader pattern as the others. what is 1 on HTTP 200, -4 on any other status, -1
		// when the cached network state is offline, and -3 on any exception. The body stays ""
		// unless the status is 200.
		new Thread() {
			public void run() {
				int iReturnCode;
				String getHttpObj = "";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String,String> mapPost=new HashMap<String,String>();
						mapPost.put("MSysID", gApp.GetAppConfig().getSysID());

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getEtpTotal/" + 
								CommFunClass.getHttpRequestXML(mapPost);
						// 新建一个URL对象
						URL url = new URL(urlstr);
						// 打开一个HttpURLConnection连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						// 设置请求方式
						conn.setRequestMethod("GET");
						// 设置读取超时时间
						conn.setReadTimeout(5 * 1000);
						// 通过connection连接，获取输入流
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else
							iReturnCode = -4;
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
				// 利用消息机制调用handler
				Message httpMessage = evalhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				evalhandler.sendMessage(httpMessage);
			}

		}.start();
	}
	
	/**
	 * Requests the photo name list for the config SysID and sends the body to photohandler, with
	 * the same return codes as loadEval.
	 */
	private void loadPhoto() {
		new Thread() {
			public void run() {
				int iReturnCode;
				String getHttpObj = "";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String,String> mapPost=new HashMap<String,String>();
						mapPost.put("MSysID", gApp.GetAppConfig().getSysID());

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getPhoto/" + 
								CommFunClass.getHttpRequestXML(mapPost);

						// 新建一个URL对象
						URL url = new URL(urlstr);
						// 打开一个HttpURLConnection连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						// 设置请求方式
						conn.setRequestMethod("GET");
						// 设置读取超时时间
						conn.setReadTimeout(5 * 1000);
						// 通过connection连接，获取输入流
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else
							iReturnCode = -4;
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
				// 利用消息机制调用handler
				Message httpMessage = photohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				photohandler.sendMessage(httpMessage);
			}

		}.start();
	}
	
	/**
	 * Requests the grid image name list and sends the body to intelligencehandler, with the same
	 * return codes as loadEval.
	 */
	private void loadintelligence() {
		new Thread() {
			public void run() {
				int iReturnCode;
				String getHttpObj = "";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String,String> mapPost=new HashMap<String,String>();
						mapPost.put("MSysID", gApp.GetAppConfig().getSysID());

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getIntelligence/" + 
								CommFunClass.getHttpRequestXML(mapPost);

						// 新建一个URL对象
						URL url = new URL(urlstr);
						// 打开一个HttpURLConnection连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						// 设置请求方式
						conn.setRequestMethod("GET");
						// 设置读取超时时间
						conn.setReadTimeout(5 * 1000);
						// 通过connection连接，获取输入流
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else
							iReturnCode = -4;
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
				// 利用消息机制调用handler
				Message httpMessage = intelligencehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				intelligencehandler.sendMessage(httpMessage);
			}

		}.start();
	}

	//取信息
	private void loadForm() {
		// Defaults the body to "noEtpinfo" rather than "", so etpInfohandler's check also covers
		// offline and error cases.
		new Thread() {
			public void run() {
				int iReturnCode;
				String getHttpObj = "noEtpinfo";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String,String> mapPost=new HashMap<String,String>();
						mapPost.put("MSysID", gApp.GetAppConfig().getSysID());

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getEtpInfo/" + 
								CommFunClass.getHttpRequestXML(mapPost);

						// 新建一个URL对象
						URL url = new URL(urlstr);
						// 打开一个HttpURLConnection连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						// 设置请求方式
						conn.setRequestMethod("GET");
						// 设置读取超时时间
						conn.setReadTimeout(5 * 1000);
						// 通过connection连接，获取输入流
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else
							iReturnCode = -4;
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
				// 利用消息机制调用handler
				Message httpMessage = etpInfohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				etpInfohandler.sendMessage(httpMessage);
			}

		}.start();
	}
    
	/**
	 * Recycles each collected bitmap that is not already recycled; onDestroy calls this before
	 * super.onDestroy.
	 */
	private void destoryBitmap(){		
		if(bitmaps.size()>0){
			for(int i=0;i<bitmaps.size();i++){
				Bitmap bm=bitmaps.get(i);
				if(bm!=null && !bm.isRecycled()){
					bm.recycle();
				}
			}
		}
	}
	
	//添加默认相册
	private void addDefaultPhoto(){
		// Placeholder page with no tag and no click listener, used by fillForm when the record has
		// no photos.
		ImageView imageView = new ImageView(EtppreviewActivity.this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));	
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageResource(R.drawable.pictures_default);
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
		
	}

	//添加相册
	private void addPhoto(String url,final int index){
		// Decodes the file only if it exists, tags the view with its path, and on click opens
		// ImageBrowserActivity with all page paths joined and this page's index. Each call
		// rebuilds the dots for the current page count.
		ImageView imageView = new ImageView(EtppreviewActivity.this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));	
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);			
		
		if(new File(url).exists()) {
			Bitmap bitmap = BitmapUtil.getimage(url);
			imageView.setImageBitmap(bitmap);
			bitmaps.add(bitmap);
		}
		
		imageView.setTag(url);
		imageView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("imgs", getPicListString());
				intent.putExtra("index", index);
				intent.setClass(EtppreviewActivity.this, ImageBrowserActivity.class);
				startActivity(intent);
			}
		});
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
		// initPoint focuses the last dot, then selectPoint(0) moves focus to the first. Example:
		// after the third photo, three dots exist and dot 0 is focused.
		initPoint(picPageView.size());
        selectPoint(0);
	}

	//添加资质图片
	private void addIntelligence(String url){
		// Adds the "s" suffix to the given path, so callers pass the plain path.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", url+"s");
		zzryList.add(map);
		saMenuItem.notifyDataSetChanged();
	}
	
	//赋值
	private void fillFormText(){
		// Refreshes text only, after a server reply. tvQymc comes from the config user name, not
		// from etpInfo. The city name is looked up by code in CitysDBUtil; if no row is found,
		// tvSzcs keeps its old text.
		tvQymc.setText(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
		tvQyzz.setText(etpInfo.getIntelligence());
		// The suffix is added only when the value is not null; null shows an empty field.
		tvZczb.setText(etpInfo.getEtpRegCapital()==null?"":etpInfo.getEtpRegCapital()+"万");
		tvZcnf.setText(etpInfo.getEtpRegYear()==null?"":etpInfo.getEtpRegYear()+"年");
		tvQyzy.setText(etpInfo.getEtpMainPage());
		tvWxgzh.setText(etpInfo.getEtpWeixin());
		tvJynr.setText(etpInfo.getEtpEngage());
		tvQydz.setText(etpInfo.getAddress());
		tvQydh.setText(etpInfo.getPhone());
		tvQysj.setText(etpInfo.getMobile());
		tvQyjjnr.setText(etpInfo.geteContext());
		if(etpInfo.getSzcs()!=null&&!"".equals(etpInfo.getSzcs())){
			Map<String, Object> map = CitysDBUtil.getInstance(this).get(etpInfo.getSzcs());
			if(map!=null)tvSzcs.setText((String) map.get("SHORTNAME"));
		}
	}
	
	//赋值
	private void fillForm(){
		// Unlike fillFormText, it also sets tvQyjc from the config short name and rebuilds the
		// pager pages and grid from the record's stored lists.
		tvQymc.setText(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
		tvQyjc.setText(GlobalApp.getGlobalApp().GetAppConfig().getShortName());
		tvQyzz.setText(etpInfo.getIntelligence());
		tvZczb.setText(etpInfo.getEtpRegCapital()==null?"":etpInfo.getEtpRegCapital()+"万");
		tvZcnf.setText(etpInfo.getEtpRegYear()==null?"":etpInfo.getEtpRegYear()+"年");
		tvQyzy.setText(etpInfo.getEtpMainPage());
		tvWxgzh.setText(etpInfo.getEtpWeixin());
		tvJynr.setText(etpInfo.getEtpEngage());
		tvQydz.setText(etpInfo.getAddress());
		tvQydh.setText(etpInfo.getPhone());
		tvQysj.setText(etpInfo.getMobile());
		if(etpInfo.getSzcs()!=null&&!"".equals(etpInfo.getSzcs())){
			Map<String, Object> map = CitysDBUtil.getInstance(this).get(etpInfo.getSzcs());
			if(map!=null)tvSzcs.setText((String) map.get("SHORTNAME"));
		}
		tvQyjjnr.setText(etpInfo.geteContext());
		
		picPageView.clear();
		// One page per stored photo path, in order, so each page's index matches its position in
		// the list.
		if(etpInfo.getPhotoList()!=null&&etpInfo.getPhotoList().size()>0){
			for(int i=0;i<etpInfo.getPhotoList().size();i++){
				String url= etpInfo.getPhotoList().get(i);
				addPhoto(url, i);
			}
		}else{
			addDefaultPhoto();		
			picAdapter.notifyDataSetChanged();
			// Clears the dots so the placeholder page shows no indicator.
			viewGroup.removeAllViews();
		}
		// The grid list is cleared here; when no grid paths are stored, the adapter is still
		// notified so the grid shows empty.
		zzryList.clear();
		if(etpInfo.getIntelligenceList()!=null&&etpInfo.getIntelligenceList().size()>0){
			for(int i=0;i<etpInfo.getIntelligenceList().size();i++){
				String url= etpInfo.getIntelligenceList().get(i);
				addIntelligence(url);
			}
		}else{
			saMenuItem.notifyDataSetChanged();
		}
		
	}
	
	private void initMenu(){
		// Binds "ItemImage" to HeadIcon. The binder sets the image from the parsed path and
		// returns true, so SimpleAdapter skips its own binding.
		saMenuItem = new SimpleAdapter(EtppreviewActivity.this, zzryList, R.layout.item_menu,new String[] { "ItemImage" }, new int[] { R.id.HeadIcon });
		saMenuItem.setViewBinder(new SimpleAdapter.ViewBinder() {	
			@Override
			public boolean setViewValue(View view, Object data,String textRepresentation) {
				ImageView iv = (ImageView) view;
				iv.setImageURI(Uri.parse((String) data));
				return true;
			}
		});
		gvZzry.setAdapter(saMenuItem);
		gvZzry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Passes the storage root, the comma-joined remote keys and the tapped position as
				// a string.
				ImagePlayerActivity
				.OpenImagePlay(
						EtppreviewActivity.this,
						GlobalApp.SDcardCommDir,
						getzzryListString(),
						position+ "");
			}
		});
	}
	
	//获得列表的字符串，  “，”分割。
	private String getPicListString(){
		// Joins page tags with commas and drops the trailing one. Example: tags "p1" and "p2" give
		// "p1,p2"; no pages give "".
		String allImagList="";
		for(int i=0;i<picPageView.size();i++){
			allImagList+=(String)((ImageView)picPageView.get(i)).getTag();
			allImagList+=",";
		}
		if(allImagList.length()>0)allImagList=allImagList.substring(0, allImagList.length()-1);
		return allImagList;
	}

	//获得列表的字符串，  “，”分割。
	private String getzzryListString(){
		// Prefixes each stored name with "member/<SysID>/". Example: names "x" and "y" with SysID
		// "S" give "member/S/x,member/S/y"; names carry no "s" suffix.
		String allImagList="";
		for(int i=0;i<zzrypicList.size();i++){
			allImagList+="member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID()+"/";
			allImagList+=zzrypicList.get(i);
			allImagList+=",";
		}
		if(allImagList.length()>0)allImagList=allImagList.substring(0, allImagList.length()-1);
		return allImagList;
	}
	
	/**
     * 选择点
     */
    private void selectPoint(int index) {
    	// Focuses the dot at index and unfocuses the rest; an index outside the range leaves every
    	// dot unfocused.
    	for (int i = 0; i < viewGroup.getChildCount(); i++) {
    		ImageView imageView=(ImageView)viewGroup.getChildAt(i);
    		if (i == index) {
    			imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			}
    		else{
    			imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
    		}		
    	}
    }
    
    /**
     * Only RESULT_OK results are handled, and super is called only in that case. An edit result
     * replaces the record with the returned extra, clears the pager views, and rebuilds everything
     * through fillForm.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == RESULT_OK) {		
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case GlobalConstants.ETPINFO_FOR_EDIT://基本信息编辑返回
				etpInfo = (EtpInfo)data.getSerializableExtra("etpInfo");
				vpPic.removeAllViews();
				fillForm();
				break;
				
			default:
				break;
			}
		}
	}
    
  //初始圆点提示
    private void initPoint(int length){
    	// Rebuilds length dots of 32 × 32 px with 15 px side margins; the last dot starts focused.
    	viewGroup.removeAllViews();          
    	for(int i=1;i<=length;i++){
    		ImageView imageView = new ImageView(EtppreviewActivity.this);
    		imageView.setLayoutParams(new ViewGroup.LayoutParams(32,32));
    		if(i==length){
    			imageView.setBackgroundResource(R.drawable.img_indicator_focused);
    		}else{
    			imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
    		}
    		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        	layoutParams.leftMargin=15;
        	layoutParams.rightMargin=15;
    		viewGroup.addView(imageView,layoutParams);
    	}
    }
    
    /**
     * Recycles the decoded page bitmaps before the activity is torn down.
     */
    @Override
	protected void onDestroy() {		
		destoryBitmap();
		super.onDestroy();
	}
}

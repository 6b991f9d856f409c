/*
 * Shows one product's detail screen: photos in a swipeable pager, price, brand, remarks and the
 * owner's contact rows, filled first from Intent extras and then from background requests.
 * onCreate builds one HttpHandler per request. loadPro, loadEtp or loadPsl, and loadPhoto each run
 * a thread that posts a return code and the response body to its handler. Each handler's callback
 * parses '#'-separated text into pro, etp or psl and refreshes the views through fillFormText. The
 * member type extra picks the EtpInfo or PersonalInfo branch throughout, and the three loaders
 * advance the shared progress bar by 30, 30 and 40. Photos are cached on the SD card and
 * downloaded from OSS when missing, and the menu sends favorite and share requests.
 */
package ui.product;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;
import app.entity.EtpInfo;
import app.entity.PersonalInfo;
import app.entity.ProductInfo;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.imagebrowser.ImageBrowserActivity;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.MyProgressBar;
import com.zaldevel.view.MyScollview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.member.EtpSearchActivity;
import ui.member.PslSearchActivity;

public class ProductSearchActivity extends BaseActivity{
	/**
	 * memberType "2" selects the EtpInfo branch in onCreate, fillFormText, the share text, the
	 * owner link and the contact dialog; any other value, null included, takes the PersonalInfo
	 * branch.
	 */
	String memberType;
	String mName;
	/**
	 * Rating read from the "total" extra, 0 when absent; shown on the RatingBar and appended to
	 * the ProID sent by browse and favorit.
	 */
	Float total;
	String proId;
	String etpId,pslId;
	/**
	 * Member id copied from etp or psl in onCreate; the handlers write it back into pro, etp and
	 * psl, and it names the folder in the OSS photo key.
	 */
	String mSysID;
	private ProductInfo pro;
	private EtpInfo etp;
	private PersonalInfo psl;
	
	private RelativeLayout rlLxfs;
	private LinearLayout viewGroup,llQydz;
	private ViewPager vpPic;
	private RatingBar rvYhpf;
	private MyProgressBar pBar;
	private MyScollview scroll;
	
	private TextView tvBack;
	private TextView tvCpmc,tvCpjg,tvDw,tvPp,tvQymc,tvQydz,tvQydh,tvQysj,tvCpsm;
	private TextView tvPf;
	private TextView tvMore;
	private MyPageAdapter picAdapter;
	private ArrayList<View> picPageView = new ArrayList<View>();
	/**
	 * Local paths of the product photos, replaced on each photo response; the share handler uses
	 * its first entry as the share image when that file exists.
	 */
	List<String> list   =   new  ArrayList<String>();
	HttpHandler prohandler=null;
	HttpHandler etphandler=null;
	HttpHandler pslhandler=null;
	HttpHandler photohandler=null;
	HttpHandler sharehandler=null;
	HttpHandler favoriteshandler = null;
	/**
	 * Parses the validity date field of the product response; it is only used in prohandler's
	 * callback.
	 */
	@SuppressLint("SimpleDateFormat") 
	DateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Every bitmap set on a pager page, kept so onDestroy can recycle them.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_search);
		Intent intent=getIntent();
		memberType = intent.getStringExtra("mType");
		mName = intent.getStringExtra("name");
		total = intent.getFloatExtra("total", 0);
		proId = intent.getStringExtra("proID");
		etpId = intent.getStringExtra("etpID");
		pslId = intent.getStringExtra("pslID");
		pro = (ProductInfo) intent.getSerializableExtra("proInfo");
		// Without a ProductInfo extra, an empty one carries only the proID extra (if non-empty),
		// which is all loadPro and loadPhoto send to the server.
		if(pro==null){
			pro=new ProductInfo();
			if(proId!=null&&!"".equals(proId))
				pro.setProductID(proId);
		}
		// The member gets the same fallback: an empty EtpInfo or PersonalInfo holding only the
		// etpID or pslID extra, so mSysID is null when both the object and the id are missing.
		if("2".equals(memberType)){
			etp = (EtpInfo)intent.getSerializableExtra("etpInfo");
			if(etp==null){
				etp = new EtpInfo();
				if(etpId!=null&&!"".equals(etpId))
					etp.setmSysID(etpId);
			}
			mSysID = etp.getmSysID();
		}else{
			psl = (PersonalInfo)intent.getSerializableExtra("pslInfo");
			if(psl==null){
				psl = new PersonalInfo();
				if(pslId!=null&&!"".equals(pslId))
					psl.setmSysID(pslId);
			}
			mSysID = psl.getmSysID();
		}
		init();
		// The adapter wraps picPageView itself, so later adds and clears followed by
		// notifyDataSetChanged change the pager's pages.
		picAdapter=new MyPageAdapter(picPageView);
		vpPic.setAdapter(picAdapter);
		// Every page event scrolls the outer MyScollview back to the top; onPageSelected also
		// moves the indicator dot to the selected page.
		vpPic.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageSelected(int arg0) {
				selectPoint(arg0);
				scroll.scrollTo(0, 0);
			}
		});
		// Posting the reset runs it after onCreate has returned, so the screen opens scrolled to
		// the top.
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, 0);
			}
		}, 1);
		// Result of favorit: it hides the progress dialog, then shows the failure toast for a body
		// of "false" or an empty body and the success toast for anything else.
		favoriteshandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				String msg = "";
				if(obj.toString().equals("false")||obj.toString().equals(""))
					msg = "收藏失败";
				else
					msg = "收藏成功";
				CommFunClass.showShortToast(msg);
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress)
					hiddenProgress();
			}

		});
		// Result of postShare: the body is the share id, inserted into the share link. The text
		// lists price, brand and, depending on memberType, the EtpInfo phone or the PersonalInfo
		// mobile. A "false" or empty body shows the failure toast instead.
		sharehandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				if(obj.toString().equals("false")||obj.toString().equals("")){
					CommFunClass.showShortToast("分享失败");
				}else{
					String pid = obj.toString();
					String imagePath = "";
					if(list!=null&&list.size()>0){
						File file = new File(list.get(0));
						if(file.exists()){
							imagePath = list.get(0);
						}
					}
					String phone = "";
					if("2".equals(memberType))
						phone = etp.getPhone();
					else
						phone = psl.getMobile();
					String content = String.format("价格：%s\n品牌：%s\n联系电话：%s",
							pro.getProductPrice(),pro.getProductBrand(),phone);
					ShareUtil.ShowShare(ProductSearchActivity.this, 
							pro.getProductName(), 
							String.format("http://share.example/index.php/Home/Share/index/pid/%s.html",pid), 
							content, 
							imagePath);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress)
					hiddenProgress();
			}

		});
		// Product response: split with limit 11 yields at most 11 pieces, and any further '#'
		// stays inside the last piece. Fields are copied only when exactly 11 arrive: slot 1 is
		// the type, 2 the id, 3 the name, 4 the class, 5 the price, 6 the brand, 7 the date, 8 the
		// unit, 9 the remark and 10 the publish date. The body "noProinfo", which loadPro also
		// posts on failure, and an empty body skip filling and browse(), but the bar still
		// advances.
		prohandler=new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noProinfo")&&!obj.toString().equals("")) {
					String[] slValue = obj.toString().split("#",11);
					pro.setmSysID(mSysID);
					if(slValue.length==11){
						pro.setProductType(slValue[1]);
						pro.setProductID(slValue[2]);
						pro.setProductName(slValue[3]);
						pro.setClassID(slValue[4]);
						pro.setProductPrice(slValue[5]);
						pro.setProductBrand(slValue[6]);
						// An empty or unparsable date leaves validTime as it was; a ParseException
						// is only logged.
						if(slValue[7]!=null&&!"".equals(slValue[7])){
							try {
								Date date = dateFormat.parse(slValue[7]);
								pro.setValidTime(date.getTime());
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						pro.setProductUnit(slValue[8]);
						pro.setRemark(slValue[9]);
						pro.setPublishDate(slValue[10]);
					}
					// Fills the views with whatever has arrived so far, then reports the view to
					// the server through browse on its own thread.
					fillFormText();//填充数据
					//记录浏览记录
					browse();
				}
				// The three loaders add 30 + 30 + 40 = 100. The first response to arrive starts
				// the bar's animation through toProgress, unless startThread shows that it is
				// already running.
				pBar.addCurprogress(30);
				if(!pBar.startThread)
					pBar.toProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		// Enterprise response: split with limit 16, and fields are copied only when exactly 16
		// pieces come back. Slots 2 to 12, 14 and 15 are read, with 15 holding the name.
		// "noEtpinfo", which loadEtp posts on any failure, or an empty body leaves etp unchanged.
		etphandler=new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noEtpinfo")&&!obj.toString().equals("")) {
					String[] slValue = obj.toString().split("#",16);
					etp.setmSysID(mSysID);
					if(slValue.length==16){
						etp.setEtpTypeDm(slValue[2]);
						etp.setIntelligence(slValue[3]);
						etp.setEtpRegCapital(slValue[4]);
						etp.setEtpRegYear(slValue[5]);
						etp.setEtpMainPage(slValue[6]);
						etp.setEtpWeixin(slValue[7]);
						etp.setEtpEngage(slValue[8]);
						etp.setPhone(slValue[9]);
						etp.setMobile(slValue[10]);
						etp.setAddress(slValue[11]);
						etp.seteContext(slValue[12]);
						etp.setSzcs(slValue[14]);
						etp.setEtpName(slValue[15]);
					}
					fillFormText();//填充数据
				}
				pBar.addCurprogress(30);
				if(!pBar.startThread)
					pBar.toProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		// Personal response: split with limit 17, and fields are copied only with exactly 17
		// pieces. The name comes from slot 16 and the rest from slots 2 to 11 and 13 to 15.
		pslhandler=new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noPslinfo")&&!obj.toString().equals("")) {
					String[] slValue = obj.toString().split("#",17);
					psl.setmSysID(mSysID);
					if(slValue.length==17){
						 psl.setXm(slValue[16]);
						 psl.setXb(slValue[2]);
						 psl.setCsny(slValue[3]);
						 psl.setGxqm(slValue[4]);
						 psl.setZy(slValue[5]);
						 psl.setGs(slValue[6]);
						 psl.setByyx(slValue[7]);
						 psl.setQq(slValue[8]);
						 psl.setXx(slValue[9]);
						 psl.setXqah(slValue[10]);
						 psl.setGrsm(slValue[11]);
						 psl.setSzcs(slValue[13]);
						 psl.setPhone(slValue[14]);
						 psl.setMobile(slValue[15]);
					}
					fillFormText();//填充数据
				}
				pBar.addCurprogress(30);
				if(!pBar.startThread)
					pBar.toProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		// Photo response: '#'-separated file names. Each name becomes a path under the SD card
		// folder product/<app user's sysID>, and names whose canonical path leaves that folder are
		// skipped. Missing files are fetched in the background from the OSS bucket at
		// product/<mSysID>/<name>. addPhoto adds a page for each name right away, and that page
		// stays blank until the file exists. An empty body shows only the default picture.
		photohandler=new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("")) {
					// Clearing the pages first makes a second response replace the pager content
					// rather than add to it.
					picPageView.clear();
					// The member id is copied to a final local so the download callbacks below can
					// read it.
					final String mSysid = mSysID;
					String[] slValue = obj.toString().split("#");
					list   =   new  ArrayList<String>();  
					for(int i=0;i<slValue.length;i++){
						String photoDir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID());
						final String filepath = photoDir+slValue[i];
						// If photoDir were /sd/product/7/, the name ../x.jpg would resolve to
						// /sd/product/x.jpg, which does not start with /sd/product/7/, so that
						// name is neither listed, shown nor downloaded.
						if(!isInsideDir(photoDir, filepath))
							continue;
						list.add(filepath);
						final File f = new File(filepath);
						if(!f.exists()){
							OssHelper osshelper=OssHelper.getOssHelper();
							OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "product/"+mSysid+"/"+slValue[i]);
							ossFile.downloadToInBackground(filepath, new GetFileCallback() {
								
								@Override
								public void onSuccess(String arg0, String arg1) {
									// The view update goes through photohandler.post so it runs on
									// that handler's looper thread. The page is found by matching
									// its tag to this path, because the pages are plain ImageViews
									// with no other link to the file.
									photohandler.post(new Runnable() {
										@Override
										public void run() {
											for(int i=0;i<picPageView.size();i++){
												ImageView iv = (ImageView)picPageView.get(i);
												String ivUrl = (String) iv.getTag();
												if(filepath.equals(ivUrl)&&new File(ivUrl).exists()){
													Bitmap bitmap  = BitmapUtil.getimage(ivUrl);
													iv.setImageBitmap(bitmap);
													bitmaps.add(bitmap);
												}
											}
										}
									});
								}
								
								@Override
								public void onProgress(String arg0, int arg1, int arg2) {
									
								}
								
								@Override
								public void onFailure(String arg0, OSSException arg1) {
									Log.d("OSSFile", "图片下载失败" + arg1.getMessage());
									// A failed download deletes any partial file, so the exists
									// check triggers a new download the next time photos load.
									if(f.exists())
										f.delete();
								}
							});
						}
						addPhoto(filepath, i);
					}
					// pro's photo list is the same list object the share handler reads for its
					// image.
					pro.setPhotoList(list);//填充数据
				}else{
					addDefaultPhoto();
				}
				pBar.addCurprogress(40);
				if(!pBar.startThread)
					pBar.toProgress();
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		loadPro();
		if("2".equals(memberType))
			loadEtp();
		else
			loadPsl();
		loadPhoto();
	}

	/**
	 * Canonicalizes both paths, which resolves .. and symbolic links, and requires the target to
	 * lie strictly below dir. A path equal to dir fails, because base plus the separator is not a
	 * prefix of it. An IOException during resolution counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends a GET to Forum/addBrowse with each parameter wrapped as <Name>value</Name> in the URL
	 * path; tag order follows HashMap iteration and is not fixed. ProID is
	 * productID#memberType#name#total#mSysID, URL-encoded as one value. For example, product 5,
	 * type 2, name A, total 4.5 and member 9 give 5#2#A#4.5#9 before encoding. The response body
	 * is not read, and errors are only logged.
	 */
	private void browse() {
		new Thread() {
			public void run() {
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						String proid = pro.getProductID();
						proid+="#" + memberType;
						proid+="#" + mName;
						proid+="#" + total;
						mapPost.put("ProID", URLEncoder.encode(proid+"#"+mSysID,"utf-8"));
						mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
						mapPost.put("RelateType", "2");
						mapPost.put("Title", URLEncoder.encode(pro.getProductName(),"utf-8"));
						//定义传入传出参数
						String sRequest = "";
						for (String mapName : mapPost.keySet()){
							sRequest += String.format("<%s>%s</%s>", mapName,mapPost.get(mapName),mapName);
						}
						sRequest="<?xmlData=<postXml>" + sRequest + "</postXml>";
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+"Forum/addBrowse/"+sRequest;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							conn.getInputStream().close();
					    }
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Builds the same request as browse but sends it to Forum/addFavorit with POST, and reports to
	 * favoriteshandler. what is 1 with the body on status 200, -4 for another status, -1 without
	 * network and -3 on any exception; the body is empty in every non-200 case.
	 */
	private void favorit() {
		new Thread() {
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						String proid = pro.getProductID();
						proid+="#" + memberType;
						proid+="#" + mName;
						proid+="#" + total;
						proid+="#" + mSysID;
						mapPost.put("ProID", URLEncoder.encode(proid,"utf-8"));
						mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
						mapPost.put("RelateType", "2");
						mapPost.put("Title", URLEncoder.encode(pro.getProductName(),"utf-8"));
						//定义传入传出参数
						String sRequest = "";
						for (String mapName : mapPost.keySet()){
							sRequest += String.format("<%s>%s</%s>", mapName,mapPost.get(mapName),mapName);
						}
						sRequest="<?xmlData=<postXml>" + sRequest + "</postXml>";
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+"Forum/addFavorit/"+sRequest;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						} else
							iReturnCode = -4;
					} else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = favoriteshandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				favoriteshandler.sendMessage(httpMessage);
			};
		}.start();
	}
	
	/**
	 * Redraws the whole form from pro after an edit returns a new ProductInfo. Without photos it
	 * shows the default picture and removes all indicator dots; otherwise each stored path becomes
	 * a page through addPhoto.
	 */
	private void fillForm(){
		fillFormText();
		picPageView.clear();
		if(pro.getPhotoList()==null||pro.getPhotoList().size()<=0){
			addDefaultPhoto();
			picAdapter.notifyDataSetChanged();
			viewGroup.removeAllViews();
		}else{
			for(int i=0;i<pro.getPhotoList().size();i++){
				String url = pro.getPhotoList().get(i);
				addPhoto(url, i);
			}
		}
	}

	/**
	 * Placeholder page with no tag and no click handler; no indicator dots are added for it.
	 */
	private void addDefaultPhoto() {
		ImageView imageView =new ImageView(this);
		ViewGroup.LayoutParams lParams =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageResource(R.drawable.pictures_default);
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
	}

	/**
	 * Every response handler calls this, so fields not yet loaded show whatever pro, etp or psl
	 * currently hold. The name row always shows mName from the Intent rather than the loaded name.
	 * The address row stays visible only in the EtpInfo branch.
	 */
	private void fillFormText() {
		tvCpmc.setText(pro.getProductName());
		tvCpjg.setText("￥"+pro.getProductPrice());
		tvDw.setText(pro.getProductUnit());
		tvPp.setText("品牌:"+pro.getProductBrand());
		tvCpsm.setText(pro.getRemark());
		tvQymc.setText(mName);
		if("2".equals(memberType)){
			if(etp!=null){
				tvQydz.setText(etp.getAddress());
				tvQydh.setText(etp.getPhone());
				tvQysj.setText(etp.getMobile());
			}
		}else{
			if(psl!=null){
				// Personal members have no address row, so it is hidden.
				llQydz.setVisibility(View.GONE);
				tvQydh.setText(psl.getPhone());
				tvQysj.setText(psl.getMobile());
			}
		}
	}

	/**
	 * Recycles every bitmap collected by addPhoto and the download callbacks. It runs in onDestroy
	 * before super, and after it those bitmaps can no longer be drawn.
	 */
	private void destoryBitmap(){
		if(bitmaps.size()>0){
			for(int i=0;i<bitmaps.size();i++){
				Bitmap bm = bitmaps.get(i);
				if(bm!=null && !bm.isRecycled()){
					bm.recycle();	//回收图片所占的内存
				}
			}
		}
	}
	
	/**
	 * Builds one pager page for a local path. The bitmap is decoded only if the file already
	 * exists; otherwise the download callback fills the page later by matching the tag, which is
	 * why the tag is set in both cases. A tap opens ImageBrowserActivity with all page paths and
	 * this page's index. Each call rebuilds the indicator dots for the new page count and
	 * highlights the first.
	 */
	private void addPhoto(String url, final int index) {
		ImageView imageView =new ImageView(this);
		ViewGroup.LayoutParams lParams =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(new File(url).exists()){
			Bitmap bitmap = BitmapUtil.getimage(url);
			imageView.setImageBitmap(bitmap);
			bitmaps.add(bitmap);
		}
		imageView.setTag(url);
		imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("imgs", getPicListString());
				intent.putExtra("index", index);
				intent.setClass(ProductSearchActivity.this,ImageBrowserActivity.class);
				startActivity(intent);
			}
			
		});
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
		initPoint(picPageView.size());
		selectPoint(0);
	}

	/**
	 * Joins the page tags with commas and drops the trailing one. For example, tags a.jpg and
	 * b.jpg give "a.jpg,b.jpg," and then "a.jpg,b.jpg"; with no pages the result is "".
	 */
	private String getPicListString(){
		String allImagList="";
		for(int i=0;i<picPageView.size();i++){
			allImagList+=(String)((ImageView)picPageView.get(i)).getTag();
			allImagList+=",";
		}
		if(allImagList.length()>0)
			allImagList=allImagList.substring(0,allImagList.length()-1);
		return allImagList;
	}
	
	/**
	 * Looks up every view and wires the click handlers; the rating is set here because total is
	 * already known before any request returns.
	 */
	private void init() {
		vpPic=(ViewPager) findViewById(R.id.vpPic);
		rlLxfs=(RelativeLayout) findViewById(R.id.rlLxfs);
		viewGroup=(LinearLayout) findViewById(R.id.viewGroup);
		llQydz=(LinearLayout) findViewById(R.id.llQydz);
		scroll=(MyScollview) findViewById(R.id.scroll);
		rvYhpf=(RatingBar) findViewById(R.id.rvYhpf);
		tvPf=(TextView) findViewById(R.id.tvPf);
		rvYhpf.setRating(total);
		tvPf.setText(total+"分");
		tvBack=(TextView) findViewById(R.id.tvBack);
		
		tvCpmc=(TextView) findViewById(R.id.tvCpmc);
		tvCpjg=(TextView) findViewById(R.id.tvCpjg);
		tvDw=(TextView) findViewById(R.id.tvDw);
		tvPp=(TextView) findViewById(R.id.tvPp);
		tvQymc=(TextView) findViewById(R.id.tvQymc);
		tvQydz=(TextView) findViewById(R.id.tvQydz);
		tvQydh=(TextView) findViewById(R.id.tvQydh);
		tvQysj=(TextView) findViewById(R.id.tvQysj);
		tvCpsm=(TextView) findViewById(R.id.tvCpsm);
		pBar=(MyProgressBar) findViewById(R.id.pBar);
		
		tvMore = (TextView) findViewById(R.id.tvMore);
		tvMore.setOnClickListener(new View.OnClickListener(){

			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// 获取popupmenu
				PopupMenu popup = new PopupMenu(ProductSearchActivity.this,tvMore);
				// Items with ids 1 and 2 are added after the XML menu, and the switch below
				// dispatches on those ids.
				Menu menu = popup.getMenu();
				// 使用xml填充menu布局
				popup.getMenuInflater().inflate(R.menu.popup_menu,menu);
				// 动态添加菜单项
				menu.add(0, 1, 1, "收藏");
				menu.add(0, 2, 2, "分享");

				// 注册菜单项的点击事件
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							favorit();
							break;
						case 2: // 分享：
							// A share needs a product name for its title, so it is sent only once
							// pro has one, either from the extra or from the product response.
							if(pro!=null&&pro.getProductName()!=null&&!"".equals(pro.getProductName()))
								postShare("8");
							break;
						default:
							break;
						}
						return true;
					}
				});
				// 显示该PopupMenu
				popup.show();
			}
		});
		
		// Opens the owner's page, EtpSearchActivity for memberType "2" and PslSearchActivity
		// otherwise, passing mSysID and mName.
		tvQymc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("mSysId", mSysID);
				intent.putExtra("mName", mName);
				if("2".equals(memberType))
					intent.setClass(ProductSearchActivity.this, EtpSearchActivity.class);
				else
					intent.setClass(ProductSearchActivity.this, PslSearchActivity.class);
				startActivity(intent);
			}
		});
		rlLxfs.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Lists only the non-empty numbers, phone first. With phone empty and mobile set,
				// count is 1 and items[0] is the mobile; with neither, no dialog appears. Picking
				// a number starts ACTION_CALL, which dials at once and needs the CALL_PHONE
				// permission.
				String qydh,qysj;
				int count=0;
				if("2".equals(memberType)){
					qydh = etp.getPhone();
					qysj = etp.getMobile();
				}else{
					qydh = psl.getPhone();
					qysj = psl.getMobile();
				}
				if(qydh!=null&&!"".equals(qydh))
					count++;
				if(qysj!=null&&!"".equals(qysj))
					count++;
				if(count>0){
					String[] items = new String[count];
					int iLoc = 0;
					if(qydh!=null&&!"".equals(qydh)){
						items[iLoc] = qydh;
						iLoc++;
					}
					if(qysj!=null&&!"".equals(qysj)){
						items[iLoc] = qysj;
					}
					final String[] numbers = items;
					new AlertDialog.Builder(ProductSearchActivity.this)
		            .setItems(numbers, new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface arg0, int arg1) {
		                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ numbers[arg1]));
		                startActivity(intent); 
		              }
		          }).show();
				}
			}
		});
		tvBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * Gives the dot at index the focused background and all others the unfocused one; an index
	 * past the last dot leaves none focused.
	 */
	private void selectPoint(int index){
		for(int i=0;i<viewGroup.getChildCount();i++){
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			if(i==index){
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			}else{
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
		}
	}
    
	/**
	 * Sends a share request to Share/PostShare with RelateType, the product id and the app user's
	 * sysID. The progress dialog shown here is hidden by sharehandler. On any failure the posted
	 * body stays null.
	 */
	private void postShare(final String relateType){
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					//判断当前网络状态
					if (NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType", relateType);
						mapPost.put("RelateID", pro.getProductID());
						mapPost.put("ShareID",String.valueOf(gApp.GetAppConfig().getSysID()));
						//定义传入传出参数
						String urlstr=gApp.GetAppConfig().getGetMainUrl()+"Share/PostShare/"+CommFunClass.getHttpRequestXML(mapPost); 
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode()==200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						}else {
							iReturnCode = -4;
						}
					}else{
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
			};
		}.start();
	}
	
	/**
	 * loadPro, loadEtp, loadPsl and loadPhoto follow one pattern. On a background thread each
	 * checks the cached network state, sends a GET with parameters built by getHttpRequestXML, and
	 * posts the return code and body to its own handler. Each starts with a default body
	 * ("noProinfo", "noEtpinfo", "noPslinfo" or empty) that its handler treats as nothing to show,
	 * so a failure keeps the screen's current data.
	 */
	private void loadPro() {
		new Thread() {
			public void run() {
				String getHttpObj="noProinfo";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ProductID", pro.getProductID());
						//定义传入传出参数
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Product/getProInfo/"+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");//设置编码
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						}else
							iReturnCode = -4;
					}else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = prohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				prohandler.sendMessage(httpMessage);
			};
		}.start();
	}
	
	/**
	 * Queries by etp's mSysID, which came from the etpInfo extra or the etpID extra.
	 */
	private void loadEtp() {
		new Thread() {
			public void run() {
				String getHttpObj="noEtpinfo";
				int iReturnCode;
				try {
					//判断当前网络状态
					if (NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", etp.getmSysID());
						//定义传入传出参数
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+ "Member/getEtpInfo/"+CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");//设置编码
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						}else
							iReturnCode = -4;
					}else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = etphandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				etphandler.sendMessage(httpMessage);
			};
		}.start();
	}
	
	/**
	 * Queries by psl's mSysID, which came from the pslInfo extra or the pslID extra.
	 */
	private void loadPsl() {
		new Thread() {
			public void run() {
				String getHttpObj="noPslinfo";
				int iReturnCode;
				try {
					//判断当前网络状态
					if (NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", psl.getmSysID());
						//定义传入传出参数
						String urlstr = gApp.GetAppConfig().getGetMainUrl()+ "Member/getPersonalInfo/"+CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");//设置编码
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						}else
							iReturnCode = -4;
					}else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = pslhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				pslhandler.sendMessage(httpMessage);
			};
		}.start();
	}
	
	/**
	 * The body is the '#'-separated list of photo file names that photohandler reads.
	 */
	private void loadPhoto() {
		new Thread() {
			public void run() {
				String getHttpObj="";
				int iReturnCode;
				try {
					//判断当前网络状态
					if (NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ProductID", pro.getProductID());
						//定义传入传出参数
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Product/getPhoto/"+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");//设置编码
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
							getHttpObj = inputStr;
						}else
							iReturnCode = -4;
					}else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = photohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				photohandler.sendMessage(httpMessage);
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass is called only for RESULT_OK. The product-edit result replaces pro with the returned
		// product and expects data to be non-null.
		if(resultCode==RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case GlobalConstants.PRODUCT_FOR_EDIT:
				pro = (ProductInfo)data.getSerializableExtra("proInfo");
				// The pager's child views are dropped before fillForm refills picPageView.
				vpPic.removeAllViews();
				fillForm();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Creates size dots with 15-pixel side margins; the LinearLayout params passed to addView
	 * replace the 32x32 ones set earlier. The last dot is focused here, but addPhoto then calls
	 * selectPoint(0), which moves the focus to the first dot.
	 */
	private void initPoint(int size){
		viewGroup.removeAllViews();
		for(int i=1;i<=size;i++){
			ImageView imageView=new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(32,32));
			if(i==size){
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			}else{
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
			LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin =15;
			layoutParams.rightMargin = 15;
			viewGroup.addView(imageView,layoutParams);
		}
	}

	@Override
	protected void onDestroy() {
		destoryBitmap();
		super.onDestroy();
	}
}

/*
 * Shows one member enterprise's profile page. On creation it starts six background HTTP requests
 * keyed by the mSysId extra, and each posts its reply string to its own HttpHandler. Each
 * handler's callback splits the '#'- or ','-delimited reply and fills text views, a photo pager, a
 * thumbnail grid or one of two lists. Image files missing from the member's folder under
 * BaseApplication.SDcardCommDir are downloaded from OSS storage, and each finished download
 * refreshes the matching page or adapter. The etpInfo object is the shared state: it comes from
 * the intent or starts empty, the profile reply fills it, and the call dialog, favorite, share and
 * view-recording requests read it.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;
import app.entity.EtpInfo;
import app.entity.ProductInfo;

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
import com.zaldevel.view.MyListView;
import com.zaldevel.view.MyProgressBar;
import com.zaldevel.view.MyScollview;

import data.adapter.SearchDynamicAdapter;
import data.adapter.SearchProAdapter;
import data.database.CitysDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.product.ProductSearchActivity;

public class EtpSearchActivity extends BaseFragmentActivity {

	private TextView tvBack;
	private TextView tvMore;
	private TextView tvQymc;
	private RelativeLayout rlLxfs;
	private TextView tvExh;
	private TextView tvQyjc;
	private TextView tvQyzz;
	private TextView tvZczb;
	private TextView tvZcnf;
	private TextView tvQyzy;
	private TextView tvWxgzh;
	private TextView tvJynr;
	private TextView tvQydz;
	private TextView tvQydh;
	private TextView tvQysj;
	private GridView gvZzry;
	private LinearLayout viewGroup;
	private ViewPager vpPic;
	private MyPageAdapter picAdapter;
	/**
	 * Pages of the photo pager, shared by reference with picAdapter. Each page from addPhoto is an
	 * ImageView tagged with its local file path; the download callback and getPicListString both
	 * read that tag back.
	 */
	private ArrayList<View> picPageView = new ArrayList<View>();
	private TextView tvQyjjnr;
	public EtpInfo etpInfo;
	private MyScollview scroll;
	/**
	 * Local paths of the photos in the latest photo reply, in reply order. Each reply replaces the
	 * whole list. The share callback attaches only the first entry, and only if that file exists.
	 */
	private List<String> list = new ArrayList<String>();
	private String mSysId;
	/**
	 * Backing rows of saMenuItem; each map holds a single "ItemImage" path that already ends in
	 * the thumbnail suffix "s".
	 */
	private ArrayList<HashMap<String, Object>> zzryList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Bare file names from the intelligence reply; getzzryListString turns them into storage keys
	 * for the full-size image player.
	 */
	private List<String> zzrypicList=new ArrayList<String>();
	private String mName;
	private TextView tvPjrs;
	private TextView tvPf;
	private RatingBar rvYhpf;
	private LinearLayout llList;
	private SearchProAdapter proAdapter;
	/**
	 * Rows for proAdapter, one map per product with ProductName, ProductPrice, ProductUnit,
	 * ProductType, ProductID and PhotoPath.
	 */
	private List<Map<String, String>> prolist = new ArrayList<Map<String, String>>();
	/**
	 * One HttpHandler per request. Each worker thread sends its Message to the matching field, so
	 * all of them must be assigned before the load methods run.
	 */
	HttpHandler etpInfohandler = null;
	HttpHandler photohandler = null;
	HttpHandler intelligencehandler = null;
	HttpHandler evalhandler = null;
	HttpHandler prohandler = null;
	HttpHandler dthandler = null;
	SimpleAdapter saMenuItem;
	private MyListView lvPro;
	/**
	 * Rows for dynAdapter, one map per entry with DynamicID, MTitle, Date and PhotoPath.
	 */
	private List<Map<String, String>> dtlist = new ArrayList<Map<String, String>>();
	private SearchDynamicAdapter dynAdapter;
	private MyListView lvDt;
	private LinearLayout llDtList;
	private TextView tvSzcs;
	private MyProgressBar pBar;
	HttpHandler sharehandler = null;
	HttpHandler favoriteshandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.member_etpsearch);
		
		tvPjrs= (TextView) findViewById(R.id.tvPjrs);
		tvPf= (TextView) findViewById(R.id.tvPf);
		rvYhpf= (RatingBar) findViewById(R.id.rvYhpf);
		tvQyjjnr= (TextView) findViewById(R.id.tvQyjjnr);
		llList= (LinearLayout) findViewById(R.id.llList);
		lvPro= (MyListView) findViewById(R.id.lvPro);
		llDtList= (LinearLayout) findViewById(R.id.llDtList);
		lvDt= (MyListView) findViewById(R.id.lvDt);
		tvMore= (TextView) findViewById(R.id.tvMore);
		tvMore.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) { 
				PopupMenu popup = new PopupMenu(EtpSearchActivity.this, tvMore);
				Menu menu = popup.getMenu();
				// The inflated R.menu.popup_menu items come first. The two added items use ids 1
				// and 2, which the switch below maps to favorite and share.
				popup.getMenuInflater().inflate(R.menu.popup_menu, menu);
				menu.add(0, 1, 1, "收藏");
				menu.add(0, 2, 2, "分享");
				
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() { 
					@Override 
					public boolean onMenuItemClick(MenuItem item) { 
						switch(item.getItemId()){
						case 1:
							favorit();
							break;
						case 2:
							// Sharing needs a non-empty enterprise name because that name goes to
							// ShareUtil. The string "7" is sent as RelateType.
							if(etpInfo!=null&&etpInfo.getEtpName()!=null&&!"".equals(etpInfo.getEtpName()))
								postShare("7");
							break;
						}
						return true; 
					}});
				popup.show();
			}
		});

		// Opens the evaluation list for this enterprise; note that the extra key here is
		// "EtpSysID", not "mSysId".
		tvPjrs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("EtpSysID", mSysId);
				intent.setClass(EtpSearchActivity.this,EvalListActivity.class);
				startActivity(intent);
			}
		});
		
		// mSysId keys every request below. mName is shown only by fillForm and is passed on to
		// product pages. A missing etpInfo extra becomes an empty EtpInfo, so later getters are
		// never called on null.
		Intent intent = this.getIntent();
		mSysId = intent.getStringExtra("mSysId");
		mName = intent.getStringExtra("mName");
		etpInfo = (EtpInfo) intent.getSerializableExtra("etpInfo");
		if(etpInfo==null){
			etpInfo=new EtpInfo();
		}
		
		// Must be looked up before initMenu, which attaches saMenuItem to this grid.
		gvZzry = (MyGridView) findViewById(R.id.gvZzry);
		initMenu();

		tvQymc = (TextView) findViewById(R.id.tvQymc);
		tvExh = (TextView) findViewById(R.id.tvExh);
		tvQyjc = (TextView) findViewById(R.id.tvQyjc);
		tvQyzz = (TextView) findViewById(R.id.tvQyzz);
		tvZczb = (TextView) findViewById(R.id.tvZczb);
		tvZcnf = (TextView) findViewById(R.id.tvZcnf);
		tvQyzy = (TextView) findViewById(R.id.tvQyzy);
		tvWxgzh = (TextView) findViewById(R.id.tvWxgzh);
		tvJynr = (TextView) findViewById(R.id.tvJynr);
		tvQydz = (TextView) findViewById(R.id.tvQydz);
		tvQydh = (TextView) findViewById(R.id.tvQydh);
		tvQysj = (TextView) findViewById(R.id.tvQysj);
		tvSzcs = (TextView) findViewById(R.id.tvSzcs);
		pBar= (MyProgressBar) findViewById(R.id.pBar);
		rlLxfs = (RelativeLayout) findViewById(R.id.rlLxfs);
		rlLxfs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String qydh = etpInfo.getPhone();
				String qysj = etpInfo.getMobile();
				// Counts the non-empty numbers, then fills an array of exactly that size with the
				// landline first. For example, if only the mobile is set, count is 1 and items
				// holds just the mobile. If neither is set, no dialog opens.
				int count=0;
				if(qydh!=null&&!"".equals(qydh)){
					count++;
				}
				if(qysj!=null&&!"".equals(qysj)){
					count++;
				}
				if(count>0){
					String[] items=new String[count];
					int iLoc=0;
					if(qydh!=null&&!"".equals(qydh)){
						items[iLoc]=qydh;
						iLoc++;
					}
					if(qysj!=null&&!"".equals(qysj)){
						items[iLoc]=qysj;
					}
					final String[] numbers=items;
					new AlertDialog.Builder(EtpSearchActivity.this).setItems(items,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// ACTION_CALL places the call directly instead of opening the dialer,
							// so the tapped index picks the number from the same array that was
							// shown.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + numbers[arg1]));
							startActivity(intent);
						}
					}).show();
				}
			}
		});

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 初始化scrollView
		scroll = (MyScollview) findViewById(R.id.scroll);
		// 初始化预览
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		vpPic = (ViewPager) findViewById(R.id.vpPic);
		picAdapter = new MyPageAdapter(picPageView);
		vpPic.setAdapter(picAdapter);
		// Each pager event scrolls the outer scroll view back to the top. A page selection also
		// moves the focused indicator dot.
		vpPic.setOnPageChangeListener(new OnPageChangeListener() {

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
		// Runs after the first layout pass so the scroll view starts at the top once its content
		// has been measured.
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 在这里执行让scrollview滚动到顶部的代码
				scroll.scrollTo(0, 0); 

			}
		}, 1);
		
		favoriteshandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				// A reply of "false" or an empty string counts as failure; any other text counts
				// as success.
				if (obj.toString().equals("false")||obj.toString().equals("")) {
					CommFunClass.showShortToast("收藏失败");
				} else {
					CommFunClass.showShortToast("收藏成功");
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress) {
					hiddenProgress();
				}
			}
		});
		
		sharehandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				if (obj.toString().equals("false")||obj.toString().equals("")) {
					CommFunClass.showShortToast("分享失败");
				} else {
					// On success the reply text is an id that goes into the share link. The image
					// is the first downloaded photo, or none if that file is not on disk yet.
					String pid=obj.toString();
					String imagePath="";
					if(list!=null&&list.size()>0){
						File file=new File(list.get(0));
						if(file.exists()){
							imagePath=list.get(0);
						}

					}
					String content=String.format("经营内容：%s\n企业地址：%s\n联系电话：%s", etpInfo.getEtpEngage(),etpInfo.getAddress(),etpInfo.getPhone());
					ShareUtil.ShowShare(EtpSearchActivity.this, etpInfo.getEtpName(), 
							String.format("http://app.example/index.php/Home/Share/index/pid/%s.html",pid), content, imagePath);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress) {
					hiddenProgress();
				}
			}
		});
		
		etpInfohandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				// "noEtpinfo" is both the server's no-data reply and loadForm's starting value
				// when the request fails. In that case nothing is filled and no view is recorded,
				// but the progress bar still advances.
				if (obj.toString().equals("noEtpinfo")||obj.toString().equals("")) {

				} else {
					// With a limit of 18, a reply containing at least 17 '#' separators yields
					// exactly 18 parts, and any extra '#' stays inside the last part. A reply with
					// fewer parts leaves every field except mSysID unchanged, yet fillFormText and
					// browse still run. Parts 0, 1 and 13 are not read.
					String[] slValue = obj.toString().split("#", 18);
					etpInfo.setmSysID(mSysId);
					if(slValue.length==18){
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
						etpInfo.setEtpName(slValue[15]);
						etpInfo.setShortName(slValue[16]);
						etpInfo.setMemberNo(slValue[17]);
					}

					fillFormText();
					
					browse();
				}
				// The profile, photo, intelligence and evaluation handlers each add 25 here, so
				// all four replies together make 100. The product and dynamic handlers do not add
				// anything.
				pBar.addCurprogress(25); 
				if(!pBar.startThread){
					pBar.toProgress();
				}

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		photohandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// An empty reply shows the default picture page instead of photos.
				if (obj.toString().equals("")) {
					addDefaultPhoto();
				} else {
					picPageView.clear();
					final String mSysid=mSysId;
					String[] slValue = obj.toString().split("#");
					// A new list is assigned rather than cleared, and etpInfo receives this same
					// instance below.
					list=new ArrayList<String>();
					for (int i = 0; i < slValue.length; i++) {

						final String filedir = BitmapUtil.getOutputMediaFileDir(
								BaseApplication.SDcardCommDir, "/member/"+mSysId);
						final String filepath = filedir
								+ slValue[i];
						list.add(filepath);
						final File f = new File(filepath);
						// Downloads only when the file is absent and the resolved path stays
						// inside the member folder. A name containing ".." that resolves outside
						// filedir is skipped, although its page is still added.
						if (!f.exists() && isUnderDir(filedir, filepath)) {
							OssHelper osshelper=OssHelper.getOssHelper();
							OSSFile ossFile= osshelper.getOSSService().getOssFile(osshelper.getBucket(),"member/"+mSysid+"/"+slValue[i]);
							ossFile.downloadToInBackground(filepath, new GetFileCallback() {
								
								@Override
								public void onSuccess(String arg0, String arg1) {

									// The OSS callback hands the refresh to photohandler, so the
									// ImageView update runs on that handler's thread.
									photohandler.post(new Runnable() {
										@Override
										public void run() {
											// Finds the page by its tag path. The new bitmap is
											// also recorded in bitmaps so that onDestroy recycles
											// it.
											for(int i=0;i<picPageView.size();i++){
												ImageView iv=	(ImageView) picPageView.get(i);
												String ivUrl=(String) iv.getTag();
												if(filepath.equals(ivUrl)){
													if(new File(ivUrl).exists()){
														Bitmap bitmap=BitmapUtil.getimage(ivUrl);
														iv.setImageBitmap(bitmap);
														bitmaps.add(bitmap);
													}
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
									Log.d("OSSFile", "图片下载失败"+arg1.getMessage());
									// Removes any partial file, so the next reply tries the
									// download again instead of treating a broken file as cached.
									if(f.exists()){
										f.delete();
									}
								}
							});
						}
						// The page is added at once, even while its download is still pending. It
						// stays blank until the success callback fills it.
						addPhoto(filepath,i);
					}
					etpInfo.setPhotoList(list);
				}
				pBar.addCurprogress(25); 
				if(!pBar.startThread){
					pBar.toProgress();
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		intelligencehandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (obj.toString().equals("")) {

				} else {
					zzryList.clear();
					final String mSysid=mSysId;
					String[] slValue = obj.toString().split("#");
					// This local list shadows the field of the same name, so intelligence paths go
					// only into etpInfo and never into the photo list used by sharing.
					List<String> list=new ArrayList<String>();
					for (int i = 0; i < slValue.length; i++) {
						
						zzrypicList.add(slValue[i]);
						String filedir = BitmapUtil.getOutputMediaFileDir(
								BaseApplication.SDcardCommDir, "/member/"+mSysId);
						String filepath = filedir
								+ slValue[i];
						list.add(filepath);
						// The grid shows thumbnails: both the local file and the storage key carry
						// an extra "s" after the reply's file name.
						final File f=new File(filepath+"s");
						if (!f.exists() && isUnderDir(filedir, filepath+"s")) {
							OssHelper osshelper=OssHelper.getOssHelper();
							OSSFile ossFile= osshelper.getOSSService().getOssFile(osshelper.getBucket(),"member/"+mSysid+"/"+slValue[i]+"s");
							ossFile.downloadToInBackground(filepath+"s", new GetFileCallback() {
								
								@Override
								public void onSuccess(String arg0, String arg1) {
									intelligencehandler.post(new Runnable() {
										@Override
										public void run() {
											// Rebinds the whole grid, so the ViewBinder reloads
											// the thumbnail that just arrived from its local path.
											saMenuItem.notifyDataSetChanged();
										}
									});
								}
								
								@Override
								public void onProgress(String arg0, int arg1, int arg2) {
									
								}
								
								@Override
								public void onFailure(String arg0, OSSException arg1) {
									Log.d("OSSFile", "图片下载失败"+arg1.getMessage());
									if(f.exists()){
										f.delete();
									}
								}
							});
						}
						// Passes the path without the suffix; addIntelligence appends "s" itself.
						addIntelligence(filepath);
					}
					etpInfo.setIntelligenceList(list);
				}
				pBar.addCurprogress(25); 
				if(!pBar.startThread){
					pBar.toProgress();
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		evalhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if(!obj.toString().equals("")){
					// The reply is "score#count", and the score is divided by 20 for the star bar.
					// For example, "90#12" gives 4.5 stars, "4.5分" and "12人评价"; DecimalFormat
					// "#.#" keeps at most one decimal place.
					String[] slValue = obj.toString().split("#", 2);
					tvPjrs.setText(slValue[1]+"人评价");
					DecimalFormat   df=new   DecimalFormat("#.#"); 
					Double total=Double.parseDouble(slValue[0]);
					total=total/20d;
					rvYhpf.setRating(total.floatValue());
					tvPf.setText(df.format(total)+"分");
				}
				pBar.addCurprogress(25); 
				if(!pBar.startThread){
					pBar.toProgress();
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		//动态
		dynAdapter = new SearchDynamicAdapter(this, dtlist);
		lvDt.setAdapter(dynAdapter);
		lvDt.setVisibility(View.GONE);
		// Every tap opens the full dynamic list for this member; the tapped position is not used.
		lvDt.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
				intent.putExtra("MSysID", mSysId);
				intent.setClass(EtpSearchActivity.this,DynamicListActivity.class);
				startActivity(intent);
			}
		});
		
		proAdapter = new SearchProAdapter(this, prolist);
		lvPro.setAdapter(proAdapter);
		lvPro.setVisibility(View.GONE);
		lvPro.setOnItemClickListener(new OnItemClickListener(){
		 
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Passes a ProductInfo that holds only the ID, plus a fresh EtpInfo that holds
				// only mSysID. The current star rating goes along as a float extra.
				String proID=prolist.get(arg2).get("ProductID");
				ProductInfo pro=new ProductInfo();
				pro.setProductID(proID);
				Intent intent=new Intent();
				intent.putExtra("proInfo", pro);
				intent.putExtra("mType", "2");
				intent.putExtra("name", mName);
				intent.putExtra("total", rvYhpf.getRating());
				EtpInfo etp = new EtpInfo();
				etp.setmSysID(mSysId);
				intent.putExtra("etpInfo", etp);
				intent.setClass(EtpSearchActivity.this, ProductSearchActivity.class);
				startActivity(intent);
			}
		});
		
		prohandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (obj.toString().equals("")) {

				} else {
					// Products are separated by ',', and each product's fields by '#' (limit 8).
					// Fields 1 to 6 are read: the ID, then name, price, unit and type, and the
					// image file name in field 6.
					String[] pros = obj.toString().split(",");
					if (pros.length > 0) {
						for (int j = 0; j < pros.length; j++) {
							String[] pro = pros[j].split("#", 8);
							Map<String, String> promap = new HashMap<String, String>();
							promap.put("ProductName", pro[2]);// 产品名称
							promap.put("ProductPrice", pro[3]);// 产品单价
							promap.put("ProductUnit", pro[4]);// 计价单位
							promap.put("ProductType", pro[5]);// 产品分类
							promap.put("ProductID", pro[1]);// 产品ID
							prolist.add(promap);

							String filedir = BitmapUtil.getOutputMediaFileDir(
									BaseApplication.SDcardCommDir, "/product/"+mSysId);
							String filepath = filedir
									+ pro[6];
							// The map is already in prolist, so adding PhotoPath afterwards still
							// reaches the adapter through the same reference.
							promap.put("PhotoPath", filepath);
							final File sf = new File(filepath + "s");
							if (!sf.exists() && isUnderDir(filedir, filepath + "s")) {
								OssHelper osshelper = OssHelper.getOssHelper();
								OSSFile ossFile = osshelper.getOSSService()
										.getOssFile(osshelper.getBucket(),
												"product/" + mSysId + "/" + pro[6]
														+ "s");
								ossFile.downloadToInBackground(filepath + "s",
										new GetFileCallback() {

											@Override
											public void onSuccess(String arg0,
													String arg1) {

												prohandler.post(new Runnable() {
													@Override
													public void run() {
														proAdapter
																.notifyDataSetChanged();
													}
												});
											}

											@Override
											public void onProgress(String arg0,
													int arg1, int arg2) {

											}

											@Override
											public void onFailure(String arg0,
													OSSException arg1) {
												Log.d("OSSFile", "图片下载失败"
														+ arg1.getMessage());
												if (sf.exists()) {
													sf.delete();
												}
											}
										});

							}
						}
						lvPro.setVisibility(View.VISIBLE);
						proAdapter.notifyDataSetChanged();
						// The container is sized to 70 dp per row, converted to pixels. For
						// example, 3 products at density 2.0 give 3 × 140 = 420 px.
						int height=prolist.size()*CommFunClass.dip2px(EtpSearchActivity.this, 70);
						ViewGroup.LayoutParams lp = llList.getLayoutParams();
						lp.height=height;
						llList.setLayoutParams(lp);
					}
				}
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		
		
		dthandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (obj.toString().equals("")) {
				} else {
					String[] dyns = obj.toString().split(",");
					if (dyns.length > 0) {
						for (int j = 0; j < dyns.length; j++) {
							// Each entry splits into at most 5 fields: 0 is the ID, 1 the title, 3
							// the date and 4 the image file name; field 2 is not read.
							String[] dyn = dyns[j].split("#", 5);
							Map<String, String> map = new HashMap<String, String>();
							map.put("DynamicID", dyn[0]);
							map.put("MTitle", dyn[1]);
							map.put("Date", dyn[3]);
							dtlist.add(map);

							String filedir = BitmapUtil.getOutputMediaFileDir(
									BaseApplication.SDcardCommDir, "/dynamic/"+mSysId);
							String filepath = filedir
									+ dyn[4];
							map.put("PhotoPath", filepath);
							final File sf = new File(filepath+ "s");
							if (!sf.exists() && isUnderDir(filedir, filepath + "s")) {
								OssHelper osshelper = OssHelper.getOssHelper();
								OSSFile ossFile = osshelper.getOSSService()
										.getOssFile(osshelper.getBucket(),
												"dynamic/" + mSysId + "/" + dyn[4]
														+ "s");
								ossFile.downloadToInBackground(filepath+ "s",
										new GetFileCallback() {

											@Override
											public void onSuccess(String arg0,
													String arg1) {
												// The refresh is posted through prohandler, so it
												// runs on that handler's thread.
												prohandler.post(new Runnable() {
													
													@Override
													public void run() {
														dynAdapter
														.notifyDataSetChanged();
													}
												});
												

											}

											@Override
											public void onProgress(String arg0,
													int arg1, int arg2) {

											}

											@Override
											public void onFailure(String arg0,
													OSSException arg1) {
												Log.d("OSSFile", "图片下载失败"
														+ arg1.getMessage());
												if (sf.exists()) {
													sf.delete();
												}
											}
										});

							}
						}
						lvDt.setVisibility(View.VISIBLE);
						dynAdapter.notifyDataSetChanged();
						// Same sizing rule as the product list: 70 dp per entry.
						int height=dtlist.size()*CommFunClass.dip2px(EtpSearchActivity.this, 70);
						ViewGroup.LayoutParams lp = llDtList.getLayoutParams();
						lp.height=height;
						llDtList.setLayoutParams(lp);
					}
				}

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		// All six requests run at the same time, so replies can arrive in any order. That is why
		// each handler only touches its own views and lists.
		loadForm();
		loadPhoto();
		loadintelligence();
		loadEval();
		loadPro();
		loadDt();

	}

	/**
	 * Records this enterprise as a favorite of the current user and reports the result through
	 * favoriteshandler. The Message code is 1 for HTTP 200, -4 for any other status, -1 when there
	 * is no network, and -3 for an exception.
	 */
	private void favorit(){
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						mapPost.put("CreateID", gApp.GetAppConfig()
								.getSysID());
						mapPost.put("RelateType", "1");
						// A null enterprise name makes this encode call throw inside the try,
						// which is then reported as code -3.
						mapPost.put("Title", URLEncoder.encode(etpInfo.getEtpName(),"utf-8"));

						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Forum/addFavorit/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						// The parameters travel in the URL path, built by getHttpRequestXML, even
						// though the method is POST.
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = favoriteshandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				favoriteshandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	private void postShare(final String relateType) {
		// The progress dialog opens before the thread starts; sharehandler's callbacks close it.
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			@Override
			public void run() {
				// Starts as null rather than "", so a failed request sends a null obj to
				// sharehandler.
				String getHttpObj = null;
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType", relateType);
						mapPost.put("RelateID", etpInfo.getmSysID());
						mapPost.put("ShareID", gApp.GetAppConfig().getSysID()
								+ "");

						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Share/PostShare/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							getHttpObj = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				sharehandler.sendMessage(httpMessage);
			}
		}.start();
	}

	
	/**
	 * Records one view of this enterprise without waiting for a result. No handler is involved,
	 * and all errors are only printed.
	 */
	private void browse(){
		new Thread() {
			@Override
			public void run() {
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						mapPost.put("CreateID", gApp.GetAppConfig()
								.getSysID());
						mapPost.put("RelateType", "1");
						mapPost.put("Title", URLEncoder.encode(etpInfo.getEtpName(),"utf-8"));

						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Forum/addBrowse/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							// The body is not read; the stream is closed and the connection
							// released right away.
							conn.getInputStream().close();
						}
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	
	/**
	 * Template shared by all the load methods: check the cached network state, GET mainUrl plus an
	 * endpoint plus the encoded MSysID, read the body as UTF-8 when the status is 200, then send
	 * the return code and text to this request's handler. The dynamic request sends its reply to
	 * dthandler.
	 */
	private void loadDt() {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getDynamicByEtp5/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = dthandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				dthandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * Same request pattern as loadDt; the product rows go to prohandler.
	 */
	private void loadPro() {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Product/getProInfoByMSysID/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = prohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				prohandler.sendMessage(httpMessage);
			}
		}.start();
	}

	
	/**
	 * Same request pattern; the reply is the "score#count" pair handled by evalhandler.
	 */
	private void loadEval() {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getEtpTotal/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = evalhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				evalhandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Same request pattern; the reply lists the photo file names, separated by '#', for
	 * photohandler.
	 */
	private void loadPhoto() {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getPhoto/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = photohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				photohandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Same request pattern; the reply lists the file names, separated by '#', for
	 * intelligencehandler.
	 */
	private void loadintelligence() {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getIntelligence/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = intelligencehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				intelligencehandler.sendMessage(httpMessage);
			}
		}.start();
	}

	private void loadForm() {
		new Thread() {
			@Override
			public void run() {
				// Starting from "noEtpinfo" means every failure path reaches etpInfohandler
				// looking the same as the server's no-data reply.
				String getHttpObj = "noEtpinfo";
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysId);
						String strHttpXml = CommFunClass
								.getHttpRequestXML(mapPost);
						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getEtpInfo/" + strHttpXml;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");
						conn.setReadTimeout(5 * 1000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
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
				Message httpMessage = etpInfohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				etpInfohandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Every bitmap decoded for the photo pages, kept so that onDestroy can recycle them.
	 */
	private ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the check. Any
	 * IOException counts as not inside.
	 */
	private static boolean isUnderDir(String dir, String path) {
		try {
			String base = new File(String.valueOf(BaseApplication.SDcardCommDir)).getCanonicalPath();
			String parent = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that sibling prefixes do not match. For example,
			// "/sd/app2/x" does not count as under "/sd/app". The directory must be strictly below
			// the common SD directory, and the target strictly below the directory.
			return parent.startsWith(base + File.separator)
					&& target.startsWith(parent + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Recycles each bitmap that is non-null and not already recycled. The list itself is kept as
	 * it is.
	 */
	private void destoryBitmap(){
		if(bitmaps.size()>0){
			for(int i=0;i<bitmaps.size();i++){
				Bitmap bm=bitmaps.get(i);
				if(bm!=null&&!bm.isRecycled()){
					bm.recycle();  
				}
			}
		}
	}
	
	private void addPhoto(String url,final int index){
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		// A file that is still downloading leaves the page empty; photohandler's download callback
		// fills it later, matching on the tag set below.
		if(new File(url).exists()){
			Bitmap bitmap=BitmapUtil.getimage(url);
			imageView.setImageBitmap(bitmap);
			bitmaps.add(bitmap);
		}
		imageView.setTag(url);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The browser receives every page path joined by commas, and the index of the
				// tapped page.
				intent.putExtra("imgs", getPicListString());
				intent.putExtra("index", index);
				intent.setClass(EtpSearchActivity.this, ImageBrowserActivity.class);
				startActivity(intent);
				
			}
		});
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
		// Rebuilds all dots for the new page count, and then focuses the first dot, because
		// initPoint focuses the last one.
		initPoint(picPageView.size());
		selectPoint(0);
	}
	
	private void addIntelligence(String url){
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Appends the thumbnail suffix, so the grid reads the same file name that the intelligence
		// download writes.
		map.put("ItemImage", url+"s");
		zzryList.add(map);
		saMenuItem.notifyDataSetChanged();
	}
	
	private void fillFormText() {
		tvExh.setText(etpInfo.getMemberNo());
		tvQyjc.setText(etpInfo.getShortName());
		tvQymc.setText(etpInfo.getEtpName());
		tvQyzz.setText(etpInfo.getIntelligence());
		// Appends the units only when a value is present. For example, capital "500" shows as
		// "500万", year "10" as "10年", and null shows as an empty string.
		tvZczb.setText((etpInfo.getEtpRegCapital()==null)? "":etpInfo.getEtpRegCapital()+"万");
		tvZcnf.setText((etpInfo.getEtpRegYear()==null)? "":etpInfo.getEtpRegYear()+"年");
		tvQyzy.setText(etpInfo.getEtpMainPage());
		tvWxgzh.setText(etpInfo.getEtpWeixin());
		tvJynr.setText(etpInfo.getEtpEngage());
		tvQydz.setText(etpInfo.getAddress());
		tvQydh.setText(etpInfo.getPhone());
		tvQysj.setText(etpInfo.getMobile());
		tvQyjjnr.setText(etpInfo.geteContext());
		if(etpInfo.getSzcs()!=null&&!"".equals(etpInfo.getSzcs())){
			// Maps the city code to a row in the local city database and shows its SHORTNAME. An
			// unknown code leaves tvSzcs unchanged.
			Map<String, Object> map = CitysDBUtil.getInstance(this).get(etpInfo.getSzcs());
			if(map!=null){
				tvSzcs.setText((String) map.get("SHORTNAME"));
			}
		}
	}
	
	private void fillForm() {
		// Unlike fillFormText, the name comes from the mName extra, and the photo pages and grid
		// rows are rebuilt from the lists held in etpInfo.
		tvQymc.setText(mName);
		tvExh.setText(etpInfo.getMemberNo());
		tvQyjc.setText(etpInfo.getShortName());
		tvQyzz.setText(etpInfo.getIntelligence());
		tvZczb.setText((etpInfo.getEtpRegCapital()==null)? "":etpInfo.getEtpRegCapital()+"万");
		tvZcnf.setText((etpInfo.getEtpRegYear()==null)? "":etpInfo.getEtpRegYear()+"年");
		tvQyzy.setText(etpInfo.getEtpMainPage());
		tvWxgzh.setText(etpInfo.getEtpWeixin());
		tvJynr.setText(etpInfo.getEtpEngage());
		tvQydz.setText(etpInfo.getAddress());
		tvQydh.setText(etpInfo.getPhone());
		tvQysj.setText(etpInfo.getMobile());
		tvQyjjnr.setText(etpInfo.geteContext());
		if(etpInfo.getSzcs()!=null&&!"".equals(etpInfo.getSzcs())){
			Map<String, Object> map = CitysDBUtil.getInstance(this).get(etpInfo.getSzcs());
			if(map!=null){
				tvSzcs.setText((String) map.get("SHORTNAME"));
			}
		}

		// Clears the pages before rebuilding; each addPhoto then notifies the adapter and redraws
		// the dots.
		picPageView.clear();
		if (etpInfo.getPhotoList() != null && etpInfo.getPhotoList().size() > 0) {
			for (int i = 0; i < etpInfo.getPhotoList().size(); i++) {
				String url = etpInfo.getPhotoList().get(i);
				addPhoto(url,i);
			}
		} else {
			// With no photos, one default page is shown and the indicator dots are removed.
			addDefaultPhoto();
			picAdapter.notifyDataSetChanged();
			viewGroup.removeAllViews();
		}
		
		zzryList.clear();
		if (etpInfo.getIntelligenceList() != null && etpInfo.getIntelligenceList().size() > 0) {
			for (int i = 0; i < etpInfo.getIntelligenceList().size(); i++) {
				String url = etpInfo.getIntelligenceList().get(i);
				addIntelligence(url);
			}
		} else {
			saMenuItem.notifyDataSetChanged();
		}
	}

	// 默认显示图片添加方法
	private void addDefaultPhoto() {
		// The default page has no tag and no click listener, so it never opens the image browser.
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setImageResource(R.drawable.pictures_default);
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();
	}

	private void initMenu() {
		saMenuItem = new SimpleAdapter(this, zzryList, R.layout.item_menu,
				new String[] { "ItemImage" },
				new int[] { R.id.HeadIcon });
		// Binds "ItemImage" by loading the local thumbnail path as a URI. Returning true stops
		// SimpleAdapter from binding the view itself.
		saMenuItem.setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				ImageView iv = (ImageView) view;
				iv.setImageURI(Uri.parse((String) data));
				return true;
			}
		});
		gvZzry.setAdapter(saMenuItem);
		gvZzry
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Passes storage keys rather than local paths, and the tapped position as
						// a string.
						ImagePlayerActivity.OpenImagePlay(EtpSearchActivity.this, GlobalApp.SDcardCommDir, getzzryListString(),arg2+"");
					}

				});
	}

	/**
	 * Joins the page tags with commas and drops the trailing comma. For example, tags "a" and "b"
	 * give "a,b", and no pages give "".
	 */
	private String getPicListString() {
		String allImagList = "";
		for (int i = 0; i < picPageView.size(); i++) {
			allImagList += (String) ((ImageView) picPageView.get(i)).getTag();
			allImagList += ",";
		}
		if (allImagList.length() > 0)
			allImagList = allImagList.substring(0, allImagList.length() - 1);
		return allImagList;
	}
	
	/**
	 * Builds "member/<mSysId>/<name>" for each stored name, joined by commas. For example, names x
	 * and y give "member/ID/x,member/ID/y".
	 */
	private String getzzryListString() {
		String allImagList = "";
		for (int i = 0; i < zzrypicList.size(); i++) {
			allImagList +="member/"+ mSysId+"/"+zzrypicList.get(i);
			allImagList += ",";
		}
		if (allImagList.length() > 0)
			allImagList = allImagList.substring(0, allImagList.length() - 1);
		return allImagList;
	}

	/**
	 * Marks the dot at index as focused and every other dot as unfocused. Every child of viewGroup
	 * is taken to be an ImageView.
	 */
	private void selectPoint(int index) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				ImageView imageView = (ImageView) viewGroup.getChildAt(i);
				if (i == index) {
					imageView.setBackgroundResource(R.drawable.img_indicator_focused);
				} else {
					imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored entirely, and the superclass is not called for
		// them.
		if(resultCode==RESULT_OK)
		{
			// 调用父类方法
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode)
			{
				// This result carries a replacement etpInfo, and the pager is cleared before
				// fillForm rebuilds its pages.
				case GlobalConstants.ETPINFO_FOR_EDIT:
					etpInfo=(EtpInfo) data.getSerializableExtra("etpInfo");
					vpPic.removeAllViews();
					fillForm();
					
					break;
			}
		}
	}

	
	/**
	 * Replaces all dots with size new 32-pixel dots, each with margins of 15 on the left and
	 * right. The last dot starts focused, so callers that want a different focus call selectPoint
	 * afterwards.
	 */
	private void initPoint(int size) {
		viewGroup.removeAllViews();
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LayoutParams(32, 32));
			if (i == size) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 15;
			layoutParams.rightMargin = 15;
			viewGroup.addView(imageView, layoutParams);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Recycles the page bitmaps before the superclass tears the activity down.
		destoryBitmap();
		super.onDestroy();
	}
	

}

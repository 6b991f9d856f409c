/*
 * Shows one product in a detail screen: a swipeable photo pager with indicator dots, the product
 * text, the owner's contact details and a rating. onCreate reads the product and owner from the
 * Intent, binds the views and fills the form from that local data. It then starts background
 * threads that fetch product info, owner info (enterprise or personal, chosen by memberType),
 * photos and rating. Each thread posts its string result to a matching HttpHandler, whose callback
 * parses '#'-separated fields, writes them to the local database, refills the form and advances a
 * shared progress bar. A popup menu offers edit, share and republish, and the contact row dials a
 * number.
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
import android.widget.Toast;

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

import data.database.EtpInfoDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.ProPhotoDBUtil;
import data.database.ProductDBUtil;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 产品信息表单
 */
public class ProductViewActivity extends BaseActivity {
	private MyProgressBar pBar;
	private ViewPager vpPic;
	/**
	 * Pages shown by vpPic. picAdapter wraps this same list, so every add or clear is followed by
	 * notifyDataSetChanged. Each photo page is an ImageView whose tag holds its local file path,
	 * and both the download callback and getPicListString rely on that tag.
	 */
	private ArrayList<View> picPageView = new ArrayList<View>();
	private ProductInfo pro;//产品信息对象
	private EtpInfo etp;//企业信息对象
	private PersonalInfo psl;//个人信息对象
	private MyPageAdapter picAdapter;
	private RelativeLayout rlLxfs;
	private LinearLayout viewGroup;
	private MyScollview scroll;
	private TextView tvMore;
	/**
	 * Local paths of the current photos, rebuilt by the photo callback; the share callback uses
	 * its first entry as the share image.
	 */
	List<String> list=new ArrayList<String>();  
	/**
	 * Each handler receives the result Message of one background loader below. All are assigned in
	 * onCreate before the loaders start, because the threads read these fields to post their
	 * results.
	 */
	HttpHandler prohandler = null;
	HttpHandler etphandler = null;
	HttpHandler pslhandler = null;
	HttpHandler photohandler = null;
	HttpHandler evalhandler = null;//评价handler
	HttpHandler sharehandler = null;
	/**
	 * Used only inside prohandler's callback, to parse the product's valid time in the
	 * "yyyy-MM-dd" pattern.
	 */
	@SuppressLint("SimpleDateFormat")
	DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
	private TextView tvCpjg;
	private TextView tvDw;
	private TextView tvPp;
	private TextView tvCpsm;
	private TextView tvCpmc;
	private TextView tvBack;
	private LinearLayout llQydz;
	private TextView tvQymc;
	private TextView tvQydz;
	private TextView tvQydh;
	private TextView tvQysj;
	private RatingBar rvYhpf;//用户评分
	private TextView tvPf;//分数
	/**
	 * Every bitmap decoded into a page is kept here so onDestroy can recycle them.
	 */
	private ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
	/**
	 * Read once when the activity object is built. "2" selects the enterprise path (etp) and any
	 * other value selects the personal path (psl) everywhere in the class.
	 */
	String memberType = GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_view);
        Intent intent = getIntent();
        // A missing extra falls back to an empty ProductInfo, so later getters are never called on
        // null.
        pro = (ProductInfo) intent.getSerializableExtra("proInfo");
        if (pro == null) {
        	pro = new ProductInfo();
        }
        //如果是企业
        if ("2".equals(memberType)) {
        	etp = (EtpInfo) intent.getSerializableExtra("etpInfo");
        	if (etp == null) {
        		etp = new EtpInfo();
			}
        }
        else {//否则为个人
        	psl = (PersonalInfo) intent.getSerializableExtra("pslInfo");
        	if (psl == null) {
        		psl = new PersonalInfo();
			}
		}
        // init must run first: it binds vpPic, scroll and the other views used by the adapter, the
        // page listener and fillForm.
        init();
        // The adapter must exist before fillForm, because addPhoto and addDefaultPhoto call
        // picAdapter.notifyDataSetChanged.
        picAdapter = new MyPageAdapter(picPageView);
        vpPic.setAdapter(picAdapter);
        // Every pager event resets the outer scroll view to the top; selecting a page also moves
        // the focused indicator dot.
        vpPic.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
				scroll.scrollTo(0, 0);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				scroll.scrollTo(0, 0);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				scroll.scrollTo(0, 0);
			}
		});
        fillForm();
        // Repeats the scroll-to-top from the UI thread's queue, so it runs after onCreate has
        // returned and the form has been filled.
        scroll.postDelayed(new Runnable(){  
		 @Override  
		 public void run() {  
			 scroll.scrollTo(0, 0);
		    } 
		}, 1);
        // Handles the reply of postShare: the server returns a share ID, or "false" or an empty
        // string on failure. The link embeds the returned ID. The image is the first local photo
        // only if that file exists; otherwise an empty path is passed.
        sharehandler=new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int flag) {
				hiddenProgress();
				if (obj.toString().equals("false") || obj.toString().equals("")) {
					CommFunClass.showShortToast("分享失败");
				}
				else {
					String pid = obj.toString();
					String imgurl = "";
					if (list != null && list.size() > 0) {
						File file = new File(list.get(0));
						if (file.exists()) {
							imgurl = list.get(0);
						}
					}
					String qysj = "";
					if ("2".equals(memberType)) {
						qysj = etp.getPhone();
					}
					else {
						qysj = psl.getMobile();
					}
					// Price, brand and a contact number each go on their own labelled line; the
					// number is the enterprise phone or the personal mobile.
					String contneti = String.format("价格：%s\n品牌：%s\n联系电话：%s", pro.getProductPrice(),pro.getProductBrand(),qysj);
					String url = String.format("http://share.example/index.php/Home/Share/index/pid/%s.html", pid);
					ShareUtil.ShowShare(ProductViewActivity.this, pro.getProductName(), url, contneti, imgurl);
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress) hiddenProgress();
			}
		});
        // Parses the product reply split on '#' with limit 11, so any '#' inside the last field
        // stays in the publish date. Only a reply with exactly 11 parts overwrites fields, and
        // index 0 is not read. A reply with another count still stamps mSysID, saves the product
        // and refreshes the text.
        prohandler=new HttpHandler(new HandlerCallback(){
		 @Override
		 public  void mHandlerSuccess(Object obj,int flag){
			 if(!obj.toString().equals("noProinfo") && !obj.toString().equals("")){
				 GlobalApp gApp=GlobalApp.getGlobalApp();
				 String[] slValue = obj.toString().split("#",11);
				 String mSysid = gApp.GetAppConfig().getSysID();
				 pro.setmSysID(mSysid);
				 if (slValue.length == 11) {
					pro.setProductType(slValue[1]);
					pro.setProductID(slValue[2]);
					pro.setProductName(slValue[3]);
					pro.setClassID(slValue[4]);
					pro.setProductPrice(slValue[5]);
					pro.setProductBrand(slValue[6]);
					// The valid time is stored as epoch milliseconds; an empty value or a parse
					// failure leaves the previous valid time in place.
					if (slValue[7] != null && !"".equals(slValue[7])) {
						try {
							Date date = df.parse(slValue[7]);
							pro.setValidTime(date.getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					pro.setProductUnit(slValue[8]);
					pro.setRemark(slValue[9]);
					pro.setPublishDate(slValue[10]);
				}
				 ProductDBUtil.getInstance(ProductViewActivity.this).update(pro);
				 fillFormText();
			}
		 	// Each of the four loads reporting success adds its share to pBar: 20 for the product,
		 	// 20 for the owner, 40 for photos and 20 for the rating, 100 in all. toProgress is
		 	// started only if the bar's thread is not already running.
		 	pBar.addCurprogress(20);
			if (!pBar.startThread) {
				pBar.toProgress();
			}
		}
		@Override
		public  void mHandlerFair(boolean ifHideProgress){
		}       	
      });
      // Enterprise reply, split with limit 16. Only a 16-part reply sets fields, and indices 0, 1
      // and 13 are not read. As with the product, the object is saved and the text refilled even
      // when the count does not match.
      etphandler=new HttpHandler(new HandlerCallback(){  
		 @Override
		 public  void mHandlerSuccess(Object obj,int flag){
			if(!obj.toString().equals("noEtpinfo") && !obj.toString().equals("")){
				 GlobalApp gApp=GlobalApp.getGlobalApp();
				 String[] slValue = obj.toString().split("#",16);
				 String mSysid = gApp.GetAppConfig().getSysID();
				 etp.setmSysID(mSysid);
				 if (slValue.length == 16) {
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
				 EtpInfoDBUtil.getInstance(ProductViewActivity.this).update(etp);
				 fillFormText();
			}
		 	pBar.addCurprogress(20);
			if (!pBar.startThread) {
				pBar.toProgress();
			}
        }
		@Override
		public  void mHandlerFair(boolean ifHideProgress){
		}       	
      });
      // Personal reply, split with limit 17. Only a 17-part reply sets fields: the name comes from
      // the last part (index 16), and indices 0, 1 and 12 are not read.
      pslhandler=new HttpHandler(new HandlerCallback(){
		 @Override
		 public  void mHandlerSuccess(Object obj,int flag){
			if(!obj.toString().equals("noPslinfo") && !obj.toString().equals("")){
				 GlobalApp gApp=GlobalApp.getGlobalApp();
				 String[] slValue = obj.toString().split("#",17);
				 String mSysid = gApp.GetAppConfig().getSysID();
				 psl.setmSysID(mSysid);
				 if (slValue.length == 17) {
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
				 PersonalInfoDBUtil.getInstance(ProductViewActivity.this).update(psl);
				 fillFormText();
			}
		 	pBar.addCurprogress(20);
			if (!pBar.startThread) {
				pBar.toProgress();
			}
        }
		@Override
		public  void mHandlerFair(boolean ifHideProgress){
		}       	
      });
        // Rebuilds the photo pager from a '#'-separated list of file names. Each name maps to a
        // path under the product photo directory for this sysID. A missing file is downloaded from
        // OSS in the background while its page is added at once without an image; the download
        // callback later fills the page whose tag matches the path. The accepted paths then
        // replace the product's photo list and its rows in ProPhotoDBUtil.
        photohandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int flag) {
				 if(!obj.toString().equals("")){
					 // The pages are cleared first because fillForm may already have added local
					 // or default pages; an empty reply leaves them untouched.
					 picPageView.clear();
					 GlobalApp gApp=GlobalApp.getGlobalApp();
					 final String mSysid = gApp.GetAppConfig().getSysID();
					 String[] slValue = obj.toString().split("#");
					 list=new ArrayList<String>();  
					 String photoDir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID());
					 for (int i = 0; i < slValue.length; i++) {
						 final String filepath = photoDir+slValue[i];
						 // Names that resolve outside photoDir after canonicalisation, such as one
						 // containing "../", are skipped, so list and the pages hold only paths
						 // inside that directory.
						 if (!isInsideDir(photoDir, filepath)) {
							 continue;
						 }
						 // Taken before the add, so it equals both the path's position in list and
						 // the page's position in picPageView; the image browser uses it as its
						 // start index.
						 int photoIndex = list.size();
						 list.add(filepath);
						 final File f = new File(filepath);
				         if (!f.exists()) {
				        	 OssHelper osshelper = OssHelper.getOssHelper();
				        	 OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "product/" + mSysid + "/"+slValue[i]);
				        	 ossFile.downloadToInBackground(filepath, new GetFileCallback() {
								
								@Override
								public void onSuccess(String objectKey, String filePath) {
									// The view update is posted through photohandler rather than
									// run in the callback. The page is found by comparing each tag
									// with this path, since the path is the only link between the
									// download and its page.
									photohandler.post(new Runnable() {
										
										@Override
										public void run() {
											 for (int i = 0; i < picPageView.size(); i++) {
												 ImageView iv = (ImageView) picPageView.get(i);
												 String ivUrl = (String) iv.getTag();
												if (filepath.equals(ivUrl)) {
													 if(new File(ivUrl).exists()){
										                  Bitmap bitmap= BitmapUtil.getimage(ivUrl);
										            	  iv.setImageBitmap(bitmap);
										            	  bitmaps.add(bitmap);
										              }
												}

											}
										}
									});
								}
								
								@Override
								public void onProgress(String objectKey, int byteCount, int totalSize) {
								}
								
								@Override
								public void onFailure(String objectKey, OSSException ossException) {
									Log.d("OSSFile", "图片下载失败" + ossException.getMessage());
									// A failed download deletes any partial file, so a later
									// addPhoto does not find it and decode it.
									if (f.exists()) {
										f.delete();
									}
								}
							});
						  }
						addPhoto(filepath, photoIndex);
					 }
					 pro.setPhotoList(list);
				 	 // Delete then insert, so the stored photo rows match exactly the accepted
				 	 // list for this product ID.
				 	 ProPhotoDBUtil.getInstance(ProductViewActivity.this).delete(pro.getProductID());
				 	 ProPhotoDBUtil.getInstance(ProductViewActivity.this).insert(pro.getPhotoList(), pro.getProductID());
				 }
				 pBar.addCurprogress(40);
				 if (!pBar.startThread) {
						pBar.toProgress();
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
        // Rating reply: the first '#'-separated part is a total divided by 20 to give stars. For
        // example, "90" gives 4.5, shown as a 4.5 rating and "4.5分", while "80" gives 4.0, which
        // the "#.#" pattern prints as "4分".
        evalhandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int flag) {
				if(!obj.toString().equals("")){
					String[] slValue = obj.toString().split("#",2);
					DecimalFormat df=new DecimalFormat("#.#");
					Double total = Double.parseDouble(slValue[0]);
					total = total /20;
					rvYhpf.setRating(total.floatValue());
					tvPf.setText(df.format(total) +"分");
				}
			 	pBar.addCurprogress(20);
				if (!pBar.startThread) {
					pBar.toProgress();
				}
			}
			
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
        // The loaders start only after every handler above is assigned, because each thread posts
        // to its handler field. Only one of loadEtp and loadPsl runs, matching memberType.
        loadPro();
        if ("2".equals(memberType)) {
        	loadEtp();
		}
        else {
        	loadPsl();
		}
        loadPhoto();
        loadEval();
    }
    
    /**
     * Fetches the rating total for this member's sysID with a GET whose parameters are appended to
     * the path as request XML. The Message code is 1 with the body on HTTP 200, -4 on another
     * status, -1 when the cached network state is offline and -3 on any exception. In the
     * non-success cases the body stays empty. The result is posted to evalhandler.
     */
    private void loadEval() {
    	new Thread() {
			public void run() {
				String getHttpObj = "";
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("MSysID",gApp.GetAppConfig().getSysID());
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Member/getEtpTotal/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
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
				Message httpMessage = evalhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				evalhandler.sendMessage(httpMessage);
			}
    	}.start();
	}
    
    /**
     * Fills the text, then rebuilds the pages from the product's stored photo paths. With no
     * paths, a single default picture is shown and the indicator dots are removed.
     */
    private void fillForm()
    {  
        //*====================填充文本===================*
    	fillFormText();
    	//*=====填充图片====================*
        picPageView.clear();
        if (pro.getPhotoList() != null && pro.getPhotoList().size() > 0) {
		     for(int i=0;i<pro.getPhotoList().size();i++){  
		            String url=pro.getPhotoList().get(i);
		            addPhoto(url, i);
		    } 
		}
        else {
           addDefaultPhoto();
           picAdapter.notifyDataSetChanged();
           viewGroup.removeAllViews();
		}
    }
    
    /**
     * Compares canonical paths, which resolves "." and ".." segments. Appending the separator
     * keeps a sibling such as "/a/bc" from matching base "/a/b", and the directory itself does not
     * count as inside. An IOException counts as outside.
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
     * The default page has no tag and no click listener, so it never opens the image browser.
     */
    private void addDefaultPhoto() {
		// 创建一个View，简单起见，直接添加一个ImageView
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.pictures_default);
        // 将View添加到ArrayList容器中
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();
    } 
    
    /**
     * Rewrites every text field from pro and from etp or psl; it runs at start and after each
     * product or owner reply. The name field shows the logged-in user name from the app config,
     * not a name from etp or psl. For personal members the address row is hidden.
     */
    private void fillFormText(){
		//===========填充文本======================
    	tvCpmc.setText(pro.getProductName());
    	tvCpjg.setText("￥" + pro.getProductPrice());
    	tvDw.setText(pro.getProductUnit());
    	tvPp.setText("品牌:" + pro.getProductBrand());
    	tvCpsm.setText(pro.getRemark());
    	tvQymc.setText(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
    	if ("2".equals(memberType)) {
    		if (etp != null) {
    			tvQydz.setText(this.etp.getAddress());
            	tvQydh.setText(this.etp.getPhone());
            	tvQysj.setText(this.etp.getMobile());
			}
		}
    	else {
    		if (psl != null) {
    			llQydz.setVisibility(View.GONE);
    			tvQydh.setText(this.psl.getPhone());
            	tvQysj.setText(this.psl.getMobile());
			}
		}
    }
    
    /**
     * Recycles each collected bitmap that is non-null and not yet recycled. It runs from
     * onDestroy, after which these bitmaps must not be drawn again.
     */
    private void destoryBitmap(){
	 	if(bitmaps.size()>0){
	      for (int i = 0; i < bitmaps.size(); i++) {
	    	  Bitmap bm=bitmaps.get(i);
	    	  if (bm != null &&!bm.isRecycled()) {
	    		  bm.recycle();
	    	 }
	      }
	    }
	 }
    
    /**
     * Adds one page for a local path. The bitmap is decoded only if the file already exists, but
     * the path is stored as the tag either way, so a later download can fill the page. Tapping the
     * page opens ImageBrowserActivity with all paths and this page's index.
     */
    private void addPhoto(String url, final int index){
        // 创建一个View，简单起见，直接添加一个ImageView
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (new File(url).exists()) {
        	Bitmap bitmap = BitmapUtil.getimage(url);
        	imageView.setImageBitmap(bitmap);
        	bitmaps.add(bitmap);
		}
        imageView.setTag(url);
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
                intent.putExtra("imgs", getPicListString());
                intent.putExtra("index", index);
                intent.setClass(ProductViewActivity.this, ImageBrowserActivity.class);
                startActivity(intent);
			}
		});
        // 将View添加到ArrayList容器中
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();
        // initPoint rebuilds the dots for the new page count with the last one focused;
        // selectPoint(0) then moves the focus to the first dot.
        initPoint(picPageView.size());
        selectPoint(0);
        
    }
    
    /**
     * Joins the page tags with commas and drops the trailing comma. For example, tags "/p/a.jpg"
     * and "/p/b.jpg" give "/p/a.jpg,/p/b.jpg"; with no pages the result is empty.
     */
    private String getPicListString(){
        String allImagList="";  
          for(int i=0;i<picPageView.size();i++){    	  
        	 allImagList+=(String)((ImageView)(picPageView.get(i))).getTag(); 
        	 allImagList+=","; 
        }
        if (allImagList.length()>0) {
        	 allImagList=allImagList.substring(0, allImagList.length()-1); 
        }
        
        return allImagList;
    }
    
    /**
     * Binds the views and attaches the click listeners for the more menu, the contact row and
     * back.
     */
    private void init(){
    	vpPic = (ViewPager)findViewById(R.id.vpPic);
    	rlLxfs = (RelativeLayout)findViewById(R.id.rlLxfs);
    	viewGroup= (LinearLayout)findViewById(R.id.viewGroup);
    	llQydz = (LinearLayout)findViewById(R.id.llQydz);
        scroll=(MyScollview)findViewById(R.id.scroll);
        
        rvYhpf = (RatingBar)findViewById(R.id.rvYhpf);
        tvPf = (TextView)findViewById(R.id.tvPf);
        tvBack = (TextView)findViewById(R.id.tvBack);
        tvCpmc = (TextView)findViewById(R.id.tvCpmc);
        tvCpjg = (TextView)findViewById(R.id.tvCpjg);
        tvDw = (TextView)findViewById(R.id.tvDw);
        tvPp = (TextView)findViewById(R.id.tvPp);
        tvQymc = (TextView)findViewById(R.id.tvQymc);
        tvQydz = (TextView)findViewById(R.id.tvQydz);
        tvQydh = (TextView)findViewById(R.id.tvQydh);
        tvQysj = (TextView)findViewById(R.id.tvQysj);
        tvCpsm = (TextView)findViewById(R.id.tvCpsm);
    	pBar = (MyProgressBar) findViewById(R.id.pBar);
    	tvMore = (TextView)findViewById(R.id.tvMore);
    	tvMore.setOnClickListener(new View.OnClickListener() {
    		
    		@SuppressLint("NewApi")
			@Override
    		public void onClick(View v) {
    			PopupMenu popup = new PopupMenu(ProductViewActivity.this, tvMore);
    			Menu menu = popup.getMenu();
    			popup.getMenuInflater().inflate(R.menu.popup_menu, menu);
    			// Item IDs 1 to 3 are added in code on top of the inflated popup_menu, and only
    			// these IDs are handled below.
    			menu.add(0,1,1, "编辑");
    			menu.add(0,2,2, "分享");
    			menu.add(0,3,3, "重新发布");
    			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@SuppressLint("SimpleDateFormat")
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							Intent it = new Intent();
							it.putExtra("proInfo", pro);
							it.setClass(ProductViewActivity.this, ProductActivity.class);
							// The edit screen returns the changed product under "proInfo", which
							// onActivityResult reads for PRODUCT_FOR_EDIT.
							startActivityForResult(it, GlobalConstants.PRODUCT_FOR_EDIT);
							break;
						case 2:
							// Share is sent only for a product with a non-empty name, since that
							// name becomes the share title.
							if (pro != null && pro.getProductName() != null && !"".equals(pro.getProductName())) {
								postShare("8");
							}
							break;
						case 3:
							// Republish sets the publish date locally at once and queues the
							// server request in RequestCacheDBUtil instead of sending it now. The
							// toast therefore appears without waiting for any server reply.
							SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
							pro.setPublishDate(f.format(new Date()));
							ProductDBUtil.getInstance(ProductViewActivity.this).update(pro);
							//刷新服务器
							Map<String,String> map = new HashMap<String,String>();
					        map.put("ProductID",pro.getProductID());
					        String xml = CommFunClass.getHttpRequestXML(map);
					        String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl()+"Product/rePublish/";
					        RequestCacheDBUtil.getInstance(ProductViewActivity.this).insert(xml, url,null, null, null, true);
					        Toast.makeText(ProductViewActivity.this, "发布完成" ,Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
						}
						return true;
					}
				});
    			
    			popup.show();
    		}
		});
    	// Offers up to two numbers to call, the phone first and then the mobile, skipping null or
    	// empty ones. For example, only a mobile gives a one-item list, and with neither number no
    	// dialog is shown. Picking an item starts ACTION_CALL with a "tel:" URI.
    	rlLxfs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int count = 0;
				String qydh = "";
				String qysj = "";
				
				if ("2".equals(memberType)) {
					qydh = etp.getPhone();
					qysj = etp.getMobile();
				}
				else {
					qydh = psl.getPhone();
					qysj = psl.getMobile();
				}
				if (qydh != null && !"".equals(qydh)) {
					count++;
				}
				if (qysj != null && !"".equals(qysj)) {
					count++;
				}
				if (count > 0) {
					int iLoc = 0;
					String[] items = new String[count];
					if (qydh != null && !"".equals(qydh)) {
						items[iLoc] = qydh;
						iLoc++;
					}
					if (qysj != null && !"".equals(qysj)) {
						items[iLoc] = qysj;
					}
					final String[] numbers = items;
	                new AlertDialog.Builder(ProductViewActivity.this)  
	                .setItems(numbers, new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + numbers[which]));  
	                    	startActivity(intent); 
	                    }  
	                })  
	                .show();
				}
			}
		});
    	tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProductViewActivity.this.finish();
			}
		});
    }
    
    /**
     * Shows a progress dialog, then requests a share ID from a thread. relateType and the product
     * ID identify the shared item, and the sysID identifies the sharer. Return codes match
     * loadEval. The body is posted to sharehandler, whose success callback hides the progress.
     */
    private void postShare(final String relateType) {
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("RelateType",relateType);
					mapPost.put("RelateID", pro.getProductID());
					mapPost.put("ShareID", gApp.GetAppConfig().getSysID()+"");
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Share/PostShare/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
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
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				sharehandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Gives the dot at index the focused background and every other dot the unfocused one; an
	 * index beyond the dot count leaves all dots unfocused.
	 */
	private void selectPoint(int index){
	   // 遍历ViewGroup中的每一个ImageView，设置ImageView选中和未选中时的背景图片
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
        ImageView imageView = (ImageView) viewGroup.getChildAt(i);
        if (i == index) {
            // 如果是当前View，则设置选中的颜色
            imageView.setBackgroundResource(R.drawable.img_indicator_focused);
        } else {
            // 如果不是当前View，则设置未选中的颜色
            imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
        }
        } 
    }
    
    /**
     * Same request pattern as loadEval, keyed by product ID. The body defaults to "noProinfo", so
     * every failure path carries the value the product callback skips.
     */
    private void loadPro() {
		new Thread() {
			public void run() {
				String getHttpObj = "noProinfo";
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("ProductID",pro.getProductID());
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Product/getProInfo/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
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
				Message httpMessage = prohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				prohandler.sendMessage(httpMessage);
			}
		}.start();
	}
    
    /**
     * Enterprise info keyed by sysID; the default "noEtpinfo" is the value etphandler skips.
     */
    private void loadEtp(){
    	new Thread() {
			public void run() {
				String getHttpObj = "noEtpinfo";
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("MSysID",gApp.GetAppConfig().getSysID());
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Member/getEtpInfo/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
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
				Message httpMessage = etphandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				etphandler.sendMessage(httpMessage);
			}
		}.start();
    }
    
    /**
     * Personal info keyed by sysID; the default "noPslinfo" is the value pslhandler skips.
     */
    private void loadPsl(){
    	new Thread() {
			public void run() {
				String getHttpObj = "noPslinfo";
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("MSysID",gApp.GetAppConfig().getSysID());
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Member/getPersonalInfo/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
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
				Message httpMessage = pslhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				pslhandler.sendMessage(httpMessage);
			}
		}.start();
    }
    
    /**
     * Photo name list keyed by product ID. The default is empty, which photohandler treats as no
     * reply, leaving the current pages in place.
     */
    private void loadPhoto(){
    	new Thread() {
			public void run() {
				String getHttpObj = "";
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
					GlobalApp gApp=GlobalApp.getGlobalApp();
					Map<String,String> mapPost=new HashMap<String,String>();
					mapPost.put("ProductID",pro.getProductID());
					String urlstr = gApp.GetAppConfig().getGetMainUrl()
							+ "Product/getPhoto/"
							+ CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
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
				Message httpMessage = photohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				photohandler.sendMessage(httpMessage);
			}
		}.start();
    } 
    
    /**
     * Only RESULT_OK results are handled, and super is called only for those. After an edit, the
     * returned product replaces pro, the pager's child views are removed and fillForm rebuilds the
     * text, pages and dots from the edited data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode==RESULT_OK)
        {
            super.onActivityResult(requestCode, resultCode, data);

            switch(requestCode)
            {
                case GlobalConstants.PRODUCT_FOR_EDIT://编辑产品信息返回
                {
                	pro=(ProductInfo) data.getSerializableExtra("proInfo");
                	vpPic.removeAllViews();
                	fillForm();
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Replaces the dots with size new ones, each with 15-pixel left and right margins, and focuses
     * the last. For example, size 3 gives two unfocused dots followed by a focused one.
     */
    private void initPoint(int size){
        // 在每次初始化底部导航点时，先移除所有的View    
        viewGroup.removeAllViews();
       	// 添加"点"
        for (int i = 1; i <= size; i++) {
        	 ImageView imageView = new ImageView(this);
        	 imageView.setLayoutParams(new ViewGroup.LayoutParams(32, 32));
        	
        	 if (i == size) {
        		//最后一个点设为选中颜色
                 imageView.setBackgroundResource(R.drawable.img_indicator_focused);
             } else {
                //未选中颜色
                 imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
            }
        	 
        	 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
             layoutParams.leftMargin = 15;
             layoutParams.rightMargin = 15;
             // 将小圆点添加到底部导航栏
        	 viewGroup.addView(imageView, layoutParams);   
        }
    }
     	
    @Override 
    protected void onDestroy() { 
		// The collected bitmaps are recycled before super.onDestroy runs.
		destoryBitmap();
		super.onDestroy();
     }

}

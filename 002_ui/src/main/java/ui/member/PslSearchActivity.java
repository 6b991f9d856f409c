/*
 * Shows one member's profile page for the member id passed in the launching intent: personal
 * fields, a photo pager with indicator dots, up to a list of products, a list of dynamics and an
 * evaluation score. onCreate binds the views, creates one HttpHandler per request, and then starts
 * six worker threads. Each thread sends a GET, and its handler callback parses the '#'- and
 * ','-separated text reply and updates the views. Images are cached under per-member directories
 * on external storage and fetched from the OSS bucket when missing; finished downloads refresh the
 * views through handler posts. The shared PersonalInfo psl is filled by the info reply and read by
 * the share, favorite and browse requests, so those depend on that reply having arrived.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;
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

/**
 * Every request method runs on its own new Thread and reports back only through its matching
 * HttpHandler field, so view work stays in the handler callbacks. Every request sends mSysId as
 * MSysID, so it must be set before any load starts.
 */
public class PslSearchActivity extends BaseActivity {

    private TextView tvBack;
    private TextView tvMore;
    private TextView tvXm;
    private TextView tvXb;
    private TextView tvCsny;
    private TextView tvGxqm;
    private TextView tvZy;
    private TextView tvGs;
    private TextView tvByyx;
    private TextView tvQq;
    private TextView tvXx;
    private TextView tvXqah;
    private TextView tvGrsm;
    private TextView tvSzcs;
    private TextView tvPhone;
    private TextView tvMobile;
    /**
     * Advanced by 40 from the info reply and by 60 from the photo reply, so it only reaches 100
     * when both of those succeed.
     */
    private MyProgressBar pBar;
    /**
     * Holds one indicator dot per pager page; initPoint rebuilds it each time a photo page is
     * added.
     */
    private LinearLayout viewGroup;
    private ViewPager vpPic;
    private TextView tvYxh;

    /**
     * Forwarded unchanged to ProductSearchActivity as the name extra; nothing else in this class
     * reads it.
     */
    private String mName;
    /**
     * Shows how many of the 15 profile items are filled, as counted by getNotNull.
     */
    private TextView tvSrx;
    /**
     * Member id from the launching intent. It is the MSysID of every request and the directory and
     * OSS key segment for this member's cached images.
     */
    private String mSysId;
    /**
     * Profile shown on screen. It starts from the intent extra or an empty object, is overwritten
     * field by field by the info reply or wholesale by an edit result, and is read by share,
     * favorite and browse.
     */
    private PersonalInfo psl;
    /**
     * Outer scroll view that the pager listener keeps scrolled to the top.
     */
    private MyScollview scroll;

    private TextView tvPf;
    private TextView tvPjrs;
    private RatingBar rvYhpf;
    private MyListView lvPro;
    /**
     * Adapter over dtlist; refreshed by the dynamic reply and by each finished thumbnail download.
     */
    private SearchDynamicAdapter dynAdapter;
    private LinearLayout llList;
    /**
     * Adapter over prolist; refreshed by the product reply and by each finished thumbnail
     * download.
     */
    private SearchProAdapter proAdapter;
    private LinearLayout llDtList;
    private MyListView lvDt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_pslsearch);
        // Extras arrive under the keys mSysId, mName and personalInfo. A missing personalInfo is
        // replaced with an empty object so the handlers below can call setters and getters on psl
        // without a null check.
        Intent intent = getIntent();
        mSysId = intent.getStringExtra("mSysId");
        mName = intent.getStringExtra("mName");
        psl = (PersonalInfo) intent.getSerializableExtra("personalInfo");
        if (psl == null)
            psl = new PersonalInfo();
        // init must run before the handlers and loads: it binds every view and creates the
        // adapters that the reply handlers write to.
        init();

        // Receives favorit's reply. A body of "false" or an empty body shows the failure toast,
        // and any other body shows the success toast.
        favoriteshandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                hiddenProgress();
                if (obj.toString().equals("false") || obj.toString().equals("")) {
                    CommFunClass.showShortToast("收藏失败");
                } else {
                    CommFunClass.showShortToast("收藏成功");
                }

            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                // The progress view is hidden only when the handler asks for it.
                if (ifHideProgress) hiddenProgress();
            }
        });

        // Puts the raw body from loadNo into tvYxh. "noNo" is the value loadNo keeps when no body
        // was read, and that value or an empty body leaves the view as it was.
        mNohandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                if (obj.toString().equals("noNo") || obj.toString().equals("")) {
                    return;
                }
                String slValue = obj.toString();
                tvYxh.setText(slValue);
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });

        // Handles postShare's reply, which hides the progress opened by postShare. A body of
        // "false" or an empty body means failure; otherwise the body is the share id placed in the
        // share link.
        sharehandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                hiddenProgress();
                if (obj.toString().equals("false") || obj.toString().equals("")) {
                    CommFunClass.showShortToast("分享失败");
                } else {
                    // The first cached photo is attached only if its file already exists on disk;
                    // if not, or if there are no photos, an empty image path is passed.
                    String pid = obj.toString();
                    String imagePath = "";
                    if (list != null && list.size() > 0) {
                        File file = new File(list.get(0));
                        if (file.exists()) {
                            imagePath = list.get(0);
                        }
                    }

                    // The share text carries the mobile number, and the title passed to ShareUtil
                    // is the member's name from psl.
                    String content = String.format("联系电话：%s", psl.getMobile());
                    String url = String.format("http://app.example/index.php/Home/Share/index/pid/%s.html", pid);
                    ShareUtil.ShowShare(PslSearchActivity.this, psl.getXm(), url, content, imagePath);
                }

            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                if (ifHideProgress) hiddenProgress();
            }
        });

        // Parses loadForm's reply into psl. "noEtpinfo" is loadForm's default when nothing was
        // read, so that value and an empty body skip the parse, the form refresh and browse.
        infohandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                if (obj.toString().equals("noEtpinfo") || obj.toString().equals("")) {
                } else {
                    // The split limit of 17 keeps any extra '#' inside the last field at index 16.
                    // With fewer than 17 parts no field is copied, yet the form is still redrawn
                    // and browse still runs. Indexes 0, 1 and 12 are not read here.
                    String[] slValue = obj.toString().split("#", 17);
                    // The id is stored before the length check, so it is set even when the field
                    // count does not match.
                    psl.setmSysID(mSysId);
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
                        psl.setXm(slValue[16]);
                    }

                    // Redraws the text views from the values just copied in and recounts the
                    // filled items.
                    fillFormText();
                    // browse runs only after a parsed reply because it sends the member name from
                    // psl as its Title.
                    browse();
                }
                // This 40 plus the 60 from the photo reply makes 100. toProgress is only started
                // while startThread is false, so the second reply to arrive does not start it
                // again.
                pBar.addCurprogress(40);
                if (!pBar.startThread)
                    pBar.toProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });

        // Rebuilds the photo pager from loadPhoto's reply, a '#'-separated list of file names.
        photohandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // An empty body adds the placeholder page; picPageView is not cleared in this
                // branch, and list and psl's photos stay as they were.
                if (obj.toString().equals("")) {
                    addDefaultPhoto();
                } else {
                    picPageView.clear();
                    String mSysid = mSysId;
                    String[] slValue = obj.toString().split("#");
                    // list is replaced rather than appended to, so it holds only this reply's
                    // paths; the share handler reads its first entry.
                    list = new ArrayList<String>();
                    // Each name is resolved inside this member's own cache directory. dirInside
                    // also confirms that this directory lies under the shared member directory,
                    // since mSysId is part of the path.
                    String memberDir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/member/" + mSysId);
                    boolean dirInside = isInsideDir(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/member"), memberDir);
                    for (int i = 0; i < slValue.length; i++) {
                        final String filepath = memberDir + slValue[i];
                        // A name whose canonical path leaves memberDir, for example one containing
                        // '..', is skipped and gets neither a list entry nor a page.
                        if (!dirInside || !isInsideDir(memberDir, filepath)) {
                            continue;
                        }
                        list.add(filepath);
                        final File f = new File(filepath);
                        // A missing file is fetched from the OSS bucket under member/<id>/<name>
                        // into the same local path. The page is still added right away, empty, and
                        // is filled when the download finishes.
                        if (!f.exists()) {
                            OssHelper osshelper = OssHelper.getOssHelper();
                            OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(),
                                    "member/" + mSysid + "/" + slValue[i]);

                            ossFile.downloadToInBackground(filepath, new GetFileCallback() {

                                @Override
                                public void onProgress(String arg0, int arg1, int arg2) {
                                }

                                @Override
                                public void onFailure(String arg0, OSSException arg1) {
                                    Log.d("OSSFile", "图片下载失败" + arg1.getMessage());
                                    // A partly written file is removed so that a later visit sees
                                    // it as missing and downloads it again.
                                    if (f.exists()) f.delete();
                                }

                                @Override
                                public void onSuccess(String arg0, String arg1) {
                                    // The download callback runs off the UI path, so the view work
                                    // is posted through the handler. It finds the page whose tag
                                    // equals this file's path and decodes the file into it.
                                    photohandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < picPageView.size(); i++) {
                                                ImageView iv = (ImageView) picPageView.get(i);
                                                String ivUrl = (String) iv.getTag();
                                                if (filepath.equals(ivUrl)) {
                                                    if (new File(ivUrl).exists()) {
                                                        Bitmap bitmap = BitmapUtil.getimage(ivUrl);
                                                        iv.setImageBitmap(bitmap);
                                                        // Kept in bitmaps so that onDestroy recycles it.
                                                        bitmaps.add(bitmap);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        // The index is this photo's position in list. It matches the page position
                        // because the pager was cleared above and every kept name adds exactly one
                        // page. Example: names a, ../x, b give a at 0 and b at 1, with ../x
                        // skipped.
                        addPhoto(filepath, list.size() - 1);
                    }

                    // Stores the paths in psl and recounts the filled items, since a non-empty
                    // photo list is one of the 15.
                    psl.setPhotoList(list);
                    getNotNull();
                }
                // Adds the remaining 60; see the 40 added by the info reply.
                pBar.addCurprogress(60);
                if (!pBar.startThread)
                    pBar.toProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });


        // Parses loadPro's reply: records are separated by ',' and fields by '#'.
        prohandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                if (obj.toString().equals("")) {

                } else {

                    String[] pros = obj.toString().split(",");
                    if (pros.length > 0) {
                        String productDir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product/" + mSysId);
                        boolean dirInside = isInsideDir(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product"), productDir);
                        for (int j = 0; j < pros.length; j++) {
                            // Field 1 is the product id, fields 2 to 5 are the name, price, unit
                            // and type, and field 6 is the photo file name. The limit of 8 keeps
                            // any extra '#' inside the last part.
                            String[] pro = pros[j].split("#", 8);
                            final String filepath = productDir + pro[6];
                            // The cached thumbnail is the photo path with an 's' suffix, so that
                            // is the path checked. Records resolving outside productDir are
                            // dropped and never reach the list.
                            if (!dirInside || !isInsideDir(productDir, filepath + "s")) {
                                continue;
                            }
                            Map<String, String> promap = new HashMap<String, String>();
                            promap.put("ProductName", pro[2]);
                            promap.put("ProductPrice", pro[3]);
                            promap.put("ProductUnit", pro[4]);
                            promap.put("ProductType", pro[5]);
                            promap.put("ProductID", pro[1]);
                            // The map is added before PhotoPath is put. It still ends up holding
                            // PhotoPath because the list keeps the same map object.
                            prolist.add(promap);

                            // PhotoPath holds the base path without the 's' suffix, while the file
                            // written and checked on disk carries the suffix.
                            promap.put("PhotoPath", filepath);

                            // A missing thumbnail is downloaded from product/<id>/<name>s. On
                            // success the adapter is refreshed through the handler so the row can
                            // show the new file.
                            final File sf = new File(filepath + "s");
                            if (!sf.exists()) {
                                OssHelper osshelper = OssHelper.getOssHelper();
                                OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(),
                                        "product/" + mSysId + "/" + pro[6] + "s");
                                ossFile.downloadToInBackground(filepath + "s", new GetFileCallback() {

                                    @Override
                                    public void onSuccess(String arg0, String arg1) {
                                        prohandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                proAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(String arg0, int arg1, int arg2) {
                                    }

                                    @Override
                                    public void onFailure(String arg0, OSSException arg1) {
                                        Log.d("OSSFile", "图片下载失败" + arg1.getMessage());
                                        // Removes a partial thumbnail so that it is fetched again
                                        // next time.
                                        if (sf.exists()) sf.delete();
                                    }
                                });
                            }
                        }

                        // The list is shown only once records were parsed; init leaves it hidden.
                        lvPro.setVisibility(View.VISIBLE);
                        proAdapter.notifyDataSetChanged();
                        // The container height is rows times 70dp; for example, 3 records give the
                        // pixel size of 210dp. prolist is appended to and never cleared here, so
                        // the count covers every record added so far.
                        int height = prolist.size() * CommFunClass.dip2px(PslSearchActivity.this, 70);
                        ViewGroup.LayoutParams lp = llList.getLayoutParams();
                        lp.height = height;
                        llList.setLayoutParams(lp);
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });


        // Parses loadDt's reply the same way as the product reply: ',' between records and '#'
        // between fields, with a split limit of 5.
        dthandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                if (obj.toString().equals("")) {

                } else {

                    String[] dyns = obj.toString().split(",");
                    if (dyns.length > 0) {
                        String dynamicDir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/dynamic/" + mSysId);
                        boolean dirInside = isInsideDir(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/dynamic"), dynamicDir);
                        for (int j = 0; j < dyns.length; j++) {
                            // Field 0 is the dynamic id, field 1 the title, field 3 the date and
                            // field 4 the photo file name; field 2 is not read.
                            String[] dyn = dyns[j].split("#", 5);
                            final String filepath = dynamicDir + dyn[4];
                            // As with products, the thumbnail path with its 's' suffix must stay
                            // inside this member's dynamic directory, or the record is dropped.
                            if (!dirInside || !isInsideDir(dynamicDir, filepath + "s")) {
                                continue;
                            }
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("DynamicID", dyn[0]);
                            map.put("MTitle", dyn[1]);
                            map.put("Date", dyn[3]);
                            dtlist.add(map);

                            map.put("PhotoPath", filepath);

                            // A missing thumbnail is downloaded from dynamic/<id>/<name>s and
                            // refreshes the adapter through the handler when done; a failed
                            // download deletes any partial file.
                            final File sf = new File(filepath + "s");
                            if (!sf.exists()) {
                                OssHelper osshelper = OssHelper.getOssHelper();
                                OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(),
                                        "dynamic/" + mSysId + "/" + dyn[4] + "s");
                                ossFile.downloadToInBackground(filepath + "s", new GetFileCallback() {

                                    @Override
                                    public void onSuccess(String arg0, String arg1) {
                                        dthandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                dynAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(String arg0, int arg1, int arg2) {
                                    }

                                    @Override
                                    public void onFailure(String arg0, OSSException arg1) {
                                        Log.d("OSSFile", "图片下载失败" + arg1.getMessage());
                                        if (sf.exists()) sf.delete();
                                    }
                                });
                            }
                        }

                        lvDt.setVisibility(View.VISIBLE);
                        dynAdapter.notifyDataSetChanged();
                        // Sized like the product list at 70dp per row, counting every entry in
                        // dtlist.
                        int height = dtlist.size() * CommFunClass.dip2px(PslSearchActivity.this, 70);
                        ViewGroup.LayoutParams lp = llDtList.getLayoutParams();
                        lp.height = height;
                        llDtList.setLayoutParams(lp);
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });


        // Reads loadEval's reply in the form "total#count", where the count feeds the
        // number-of-ratings label.
        evalhandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                if (obj.toString().equals("")) {

                } else {

                    String[] slValue = obj.toString().split("#", 2);
                    tvPjrs.setText(slValue[1] + "人评价");
                    DecimalFormat df = new DecimalFormat("#.#");
                    Double total = Double.parseDouble(slValue[0]);
                    // The total is divided by 20 to give the star rating. A total of 90 gives 4.5
                    // stars and "4.5分"; a total of 80 gives 4.0 stars, shown as "4分" because the
                    // "#.#" pattern drops a trailing zero.
                    total = total / 20;
                    rvYhpf.setRating(total.floatValue());
                    tvPf.setText(df.format(total) + "分");
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });


        // The loads start only now, after every handler exists, because each worker thread calls
        // obtainMessage on its handler field. The six requests run in parallel and their replies
        // may arrive in any order.
        loadForm();
        loadPhoto();
        loadNo();
        loadPro();
        loadDt();
        loadEval();
    }

    /**
     * One handler per request, each created in onCreate. A worker thread hands it the result code
     * in what and the body in obj.
     */
    HttpHandler infohandler = null;
    HttpHandler photohandler = null;
    HttpHandler mNohandler = null;
    HttpHandler prohandler = null;
    HttpHandler dthandler = null;
    HttpHandler evalhandler = null;

    HttpHandler sharehandler = null;
    HttpHandler favoriteshandler = null;

    /**
     * Backing lists of the product and dynamic adapters; each row is a map keyed by the names the
     * adapters read, including PhotoPath.
     */
    private List<Map<String, String>> prolist = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> dtlist = new ArrayList<Map<String, String>>();

    /**
     * Asks the server to record a share of this member under relateType, with psl's id as RelateID
     * and the current user's id as ShareID. The reply goes to sharehandler, which opens the share
     * sheet.
     */
    private void postShare(final String relateType) {
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            public void run() {
                String inputStr = null;
                // Result codes used by every request here: 1 for a 200 reply, -4 for any other
                // status, -1 when the cached network state says offline, -3 when anything in the
                // try throws.
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("RelateType", relateType);
                        mapPost.put("RelateID", psl.getmSysID());
                        mapPost.put("ShareID",
                                String.valueOf(gApp.GetAppConfig().getSysID()));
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
                // The message is sent after both the normal and the exception path, so the
                // progress shown above gets a reply to react to.
                Message httpMessage = sharehandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                sharehandler.sendMessage(httpMessage);
            }
        }.start();
    }


    /**
     * Fetches the evaluation total and count for evalhandler; the body stays empty on any failure,
     * which that handler skips.
     */
    private void loadEval() {
        new Thread() {
            public void run() {
                String getHttpObj = "";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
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
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = evalhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                evalhandler.sendMessage(httpMessage);
            }
        }.start();
    }


    /**
     * Fetches the photo file names for photohandler; on any failure the body stays empty, which
     * leads to the placeholder page.
     */
    private void loadPhoto() {
        new Thread() {
            public void run() {
                String getHttpObj = "";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "Member/getPhoto/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = photohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                photohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches the member number for mNohandler; "noNo" stays as the body unless a 200 reply
     * replaces it.
     */
    private void loadNo() {
        new Thread() {
            public void run() {
                String getHttpObj = "noNo";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "/getMemberNoByMSysID/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = mNohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                mNohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches the profile fields for infohandler; "noEtpinfo" stays as the body unless a 200 reply
     * replaces it.
     */
    private void loadForm() {
        new Thread() {
            public void run() {
                String getHttpObj = "noEtpinfo";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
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
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = infohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                infohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Compares canonical paths so that '..' segments are resolved before the prefix test. Example:
     * dir /sd/member/42 and path /sd/member/42/../43/a give target /sd/member/43/a, which fails.
     * Appending the separator keeps /sd/member/420 from counting as inside /sd/member/42. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recycles every bitmap decoded for the pager, skipping null or already recycled entries; the
     * images must not be drawn afterwards.
     */
    private void destoryBitmap() {
        if (bitmaps.size() > 0) {
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bm = bitmaps.get(i);
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }
    }

    /**
     * Adds one pager page for the local file at url and rebuilds the dots. The tag holds url so
     * that a finished download can find this page and getPicListString can list all paths. A file
     * not yet on disk gives an empty page.
     */
    private void addPhoto(String url, final int index) {
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ScaleType.CENTER_CROP);
        if (new File(url).exists()) {
            Bitmap bitmap = BitmapUtil.getimage(url);
            imageView.setImageBitmap(bitmap);
            bitmaps.add(bitmap);
        }

        imageView.setTag(url);
        imageView.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Opens the image browser with every page path joined by commas and this page's
                // index as the starting image.
                intent.putExtra("imgs", getPicListString());
                intent.putExtra("index", index);
                intent.setClass(PslSearchActivity.this, ImageBrowserActivity.class);
                startActivity(intent);
            }
        });
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();

        // Dots are rebuilt for the new page count. initPoint focuses the last dot, and
        // selectPoint(0) then moves the focus to the first one.
        initPoint(picPageView.size());
        selectPoint(0);
    }

    /**
     * Joins the page tags with commas and drops the trailing comma; for example, pages tagged /p/a
     * and /p/b give "/p/a,/p/b", and no pages give "".
     */
    private String getPicListString() {
        String allImagList = "";
        for (int i = 0; i < picPageView.size(); i++) {
            allImagList += (String) ((ImageView) picPageView.get(i)).getTag();
            allImagList += ",";
        }
        if (allImagList.length() > 0) {
            allImagList = allImagList.substring(0, allImagList.length() - 1);
        }
        return allImagList;
    }


    /**
     * Wraps picPageView itself, so each add to or clear of that list must be followed by
     * notifyDataSetChanged.
     */
    private MyPageAdapter picAdapter;
    /**
     * Pager pages in display order; photo pages carry their file path as the tag.
     */
    private ArrayList<View> picPageView = new ArrayList<View>();
    /**
     * Every bitmap decoded for the pager, kept so that onDestroy can recycle them.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Local paths of the member's photos from the last photo reply, in page order; the share
     * handler reads its first entry.
     */
    List<String> list = new ArrayList<String>();

    /**
     * Copies psl into the text views. The city code is looked up in the local city table and its
     * SHORTNAME shown; an empty code or one with no match leaves tvSzcs unchanged.
     */
    private void fillFormText() {
        tvXm.setText(psl.getXm());
        tvXb.setText(psl.getXb());
        tvCsny.setText(psl.getCsny());
        tvGxqm.setText(psl.getGxqm());
        tvZy.setText(psl.getZy());
        tvGs.setText(psl.getGs());
        tvByyx.setText(psl.getByyx());
        tvQq.setText(psl.getQq());
        tvXx.setText(psl.getXx());
        tvXqah.setText(psl.getXqah());
        tvGrsm.setText(psl.getGrsm());
        tvPhone.setText(psl.getPhone());
        tvMobile.setText(psl.getMobile());
        if (psl.getSzcs() != null && !"".equals(psl.getSzcs())) {
            Map<String, Object> map = CitysDBUtil.getInstance(this).get(psl.getSzcs());
            if (map != null)
                tvSzcs.setText((String) map.get("SHORTNAME"));
        }
        getNotNull();
    }

    /**
     * Redraws the text and rebuilds every photo page from psl's photo list. A missing or empty
     * list shows the placeholder page with no dots. Used after an edit result replaces psl.
     */
    private void fillForm() {
        fillFormText();

        picPageView.clear();
        if (psl.getPhotoList() == null || psl.getPhotoList().size() == 0) {
            addDefaultPhoto();
            picAdapter.notifyDataSetChanged();
            viewGroup.removeAllViews();
        } else {
            for (int i = 0; i < psl.getPhotoList().size(); i++) {
                final int index = i;
                String url = psl.getPhotoList().get(index);
                addPhoto(url, index);
            }
        }
        getNotNull();
    }

    /**
     * Adds a page with the built-in placeholder image; it has no tag and no click listener, and
     * its image is not added to bitmaps.
     */
    private void addDefaultPhoto() {
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.pictures_default);
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Binds every view, wires the click and page listeners, and creates the pager, product and
     * dynamic adapters over the shared lists.
     */
    private void init() {
        tvPf = (TextView) findViewById(R.id.tvPf);
        tvPjrs = (TextView) findViewById(R.id.tvPjrs);
        // Tapping the ratings count opens the evaluation list for this member, passed as EtpSysID.
        tvPjrs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("EtpSysID", mSysId);
                intent.setClass(PslSearchActivity.this, EvalListActivity.class);
                startActivity(intent);
            }
        });

        rvYhpf = (RatingBar) findViewById(R.id.rvYhpf);
        llList = (LinearLayout) findViewById(R.id.llList);
        lvPro = (MyListView) findViewById(R.id.lvPro);
        llDtList = (LinearLayout) findViewById(R.id.llDtList);
        lvDt = (MyListView) findViewById(R.id.lvDt);

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });
        tvMore = (TextView) findViewById(R.id.tvMore);
        tvMore.setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi")
            public void onClick(View arg0) {
                // Items 1 and 2 are added in code on top of the inflated menu; their ids are what
                // the switch below matches.
                PopupMenu popup = new PopupMenu(PslSearchActivity.this, tvMore);
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.popup_menu, menu);
                // 使用add()方法动态添加
                menu.add(Menu.NONE, 1, 1, "收藏");
                menu.add(Menu.NONE, 2, 2, "分享");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                favorit();
                                break;
                            case 2:
                                // A share is only posted once psl has a non-empty name, which the
                                // info reply supplies; otherwise the tap does nothing.
                                if (psl != null) {
                                    if (psl.getXm() != null && !"".equals(psl.getXm())) {
                                        // "7" is the same relate type that browse and favorit
                                        // send.
                                        postShare("7");
                                    }
                                }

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
        tvXm = (TextView) findViewById(R.id.tvXm);
        tvXb = (TextView) findViewById(R.id.tvXb);
        tvCsny = (TextView) findViewById(R.id.tvCsny);
        tvGxqm = (TextView) findViewById(R.id.tvGxqm);
        tvZy = (TextView) findViewById(R.id.tvZy);
        tvGs = (TextView) findViewById(R.id.tvGs);
        tvByyx = (TextView) findViewById(R.id.tvByyx);
        tvQq = (TextView) findViewById(R.id.tvQq);
        tvXx = (TextView) findViewById(R.id.tvXx);
        tvXqah = (TextView) findViewById(R.id.tvXqah);
        tvGrsm = (TextView) findViewById(R.id.tvGrsm);

        tvYxh = (TextView) findViewById(R.id.tv_yxh);
        tvSrx = (TextView) findViewById(R.id.tv_srx);
        tvSzcs = (TextView) findViewById(R.id.tvSzcs);

        tvPhone = (TextView) findViewById(R.id.tvPhone);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        pBar = (MyProgressBar) findViewById(R.id.pBar);

        viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
        vpPic = (ViewPager) findViewById(R.id.vpPic);

        scroll = (MyScollview) findViewById(R.id.scroll);

        picAdapter = new MyPageAdapter(picPageView);
        vpPic.setAdapter(picAdapter);
        // Every pager event scrolls the outer view back to the top, and a page change also moves
        // the focused dot.
        vpPic.setOnPageChangeListener(new OnPageChangeListener() {

            public void onPageScrollStateChanged(int arg0) {
                scroll.scrollTo(0, 0);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
                scroll.scrollTo(0, 0);
            }

            public void onPageSelected(int arg0) {
                selectPoint(arg0);
                scroll.scrollTo(0, 0);
            }
        });

        // Posted with a 1 ms delay, so the reset runs after onCreate has returned rather than
        // during it.
        scroll.postDelayed(new Runnable() {

            @Override
            public void run() {
                scroll.scrollTo(0, 0);
            }
        }, 1);

        // Both lists start hidden and are shown by their reply handlers only when records arrive.
        dynAdapter = new SearchDynamicAdapter(this, dtlist);
        lvDt.setAdapter(dynAdapter);
        lvDt.setVisibility(View.GONE);
        // Any row opens the member's full dynamic list; the row position is not used.
        lvDt.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("MSysID", mSysId);
                intent.setClass(PslSearchActivity.this, DynamicListActivity.class);
                startActivity(intent);
            }
        });

        proAdapter = new SearchProAdapter(this, prolist);
        lvPro.setAdapter(proAdapter);
        lvPro.setVisibility(View.GONE);
        lvPro.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the product id, the member name, the shown rating and a PersonalInfo
                // holding just the member id are passed on. The local psl here hides the field of
                // the same name.
                String proID = prolist.get(position).get("ProductID");
                ProductInfo pro = new ProductInfo();
                pro.setProductID(proID);

                Intent intent = new Intent();
                intent.putExtra("proInfo", pro);
                intent.putExtra("mType", "1");
                intent.putExtra("name", mName);
                intent.putExtra("total", rvYhpf.getRating());
                PersonalInfo psl = new PersonalInfo();
                psl.setmSysID(mSysId);
                intent.putExtra("pslInfo", psl);

                intent.setClass(PslSearchActivity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Records a view of this member by the current user, sending the member id, the user id,
     * relate type 7 and the URL-encoded name. No handler hears the outcome. A null name makes
     * URLEncoder.encode throw, the catch prints it, and nothing is sent.
     */
    private void browse() {
        new Thread() {
            public void run() {
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        mapPost.put("RelateType", "7");
                        mapPost.put("Title", URLEncoder.encode(psl.getXm(), "utf-8"));
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "Forum/addBrowse/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            // Only the status matters here; the body is opened and closed unread.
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
     * Adds this member to the current user's favorites with the same fields as browse. The outcome
     * goes to favoriteshandler with the codes listed at postShare; on failure the body stays
     * empty.
     */
    private void favorit() {
        new Thread() {
            public void run() {
                String getHttpObj = "";
                int iReturnCode = 0;

                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        mapPost.put("RelateType", "7");
                        // The name must be set before this runs; a null name throws here and is
                        // reported as code -3.
                        mapPost.put("Title", URLEncoder.encode(psl.getXm(), "utf-8"));
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "Forum/addFavorit/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = favoriteshandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                favoriteshandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches the member's dynamics for dthandler; an empty body on failure leaves the dynamic
     * list hidden.
     */
    private void loadDt() {
        new Thread() {
            public void run() {
                String getHttpObj = "";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "Member/getDynamicByEtp5/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = dthandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                dthandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches the member's products for prohandler; an empty body on failure leaves the product
     * list hidden.
     */
    private void loadPro() {
        new Thread() {
            public void run() {
                String getHttpObj = "";
                int iReturnCode = 0;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysId);
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "Product/getProInfoByMSysID/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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
                Message httpMessage = prohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                prohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Counts the filled profile items: the photo list when it is non-empty, plus each of 14 text
     * fields that is neither null nor empty, for at most 15. Example: a name, a mobile number and
     * two photos give "3/15".
     */
    private void getNotNull() {
        int count = 0;
        if (psl.getPhotoList() != null && psl.getPhotoList().size() > 0) {
            count++;
        }
        if (psl.getPhone() != null && !"".equals(psl.getPhone())) {
            count++;
        }
        if (psl.getMobile() != null && !"".equals(psl.getMobile())) {
            count++;
        }
        if (psl.getXm() != null && !"".equals(psl.getXm())) {
            count++;
        }
        if (psl.getQq() != null && !"".equals(psl.getQq())) {
            count++;
        }
        if (psl.getXx() != null && !"".equals(psl.getXx())) {
            count++;
        }
        if (psl.getXb() != null && !"".equals(psl.getXb())) {
            count++;
        }
        if (psl.getCsny() != null && !"".equals(psl.getCsny())) {
            count++;
        }
        if (psl.getGxqm() != null && !"".equals(psl.getGxqm())) {
            count++;
        }
        if (psl.getZy() != null && !"".equals(psl.getZy())) {
            count++;
        }
        if (psl.getGs() != null && !"".equals(psl.getGs())) {
            count++;
        }
        if (psl.getByyx() != null && !"".equals(psl.getByyx())) {
            count++;
        }
        if (psl.getXqah() != null && !"".equals(psl.getXqah())) {
            count++;
        }
        if (psl.getGrsm() != null && !"".equals(psl.getGrsm())) {
            count++;
        }
        if (psl.getSzcs() != null && !"".equals(psl.getSzcs())) {
            count++;
        }
        tvSrx.setText(String.valueOf(count) + "/15");
    }

    /**
     * Marks the dot at index as focused and every other dot as unfocused; an index past the last
     * dot leaves all of them unfocused.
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

    /**
     * Replaces all dots with size new ones and focuses the last. The 32x32 params set first are
     * replaced by the wrap-content params passed to addView, which add 15px margins on each side.
     */
    private void initPoint(int size) {
        viewGroup.removeAllViews();
        for (int i = 1; i <= size; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(32, 32));

            if (i == size) {
                imageView.setBackgroundResource(R.drawable.img_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 15;
            layoutParams.rightMargin = 15;

            viewGroup.addView(imageView, layoutParams);
        }
    }


    /**
     * super is only called for RESULT_OK; any other result is ignored entirely.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case GlobalConstants.PERSONALINFO_FOR_EDIT:
                    // This request returns an edited PersonalInfo; it replaces psl and the whole
                    // form, photos included, is redrawn.
                    psl = (PersonalInfo) data.getSerializableExtra("personalInfo");
                    fillForm();
                    break;
            }

        }
    }

    /**
     * Bitmaps are recycled before the base class finishes tearing down.
     */
    @Override
    protected void onDestroy() {
        destoryBitmap();
        super.onDestroy();
    }
}

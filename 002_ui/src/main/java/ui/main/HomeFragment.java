/*
 * Builds the home screen: an auto-rotating advertisement pager with indicator dots, a news list
 * and a dynamics list switched by two tabs, four shortcut tiles, a search box and a city label.
 * Each network load runs a plain HTTP GET on a worker thread and sends the return code and
 * response text to one of three HttpHandler callbacks. Those callbacks parse comma-separated
 * records of #-separated fields into maps for a SimpleAdapter or into pager pages. Startup work is
 * chained through delays on the main-thread httphandler: ads and news after two seconds, and the
 * city label or city picker later. The chosen city id lives in GlobalApp, and each change to it
 * reloads the ads.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.locsdk.BaiduLocHelper;
import com.zaldevel.locsdk.GetLocInterface;
import com.zaldevel.view.MyListView;

import data.database.AdvertiseDBUtil;
import data.database.CitysDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ui.app.CityActivity;
import ui.member.EtpSearchActivity;
import ui.product.ProductListActivity;

public class HomeFragment extends Fragment {
    private Context context;
    private ViewPager viewPager;
    private LinearLayout viewGroup;
    private EditText etSearch;
    private LinearLayout llSbcz;
    private LinearLayout llJccs;
    private LinearLayout llQzqg;
    private LinearLayout llZrzh;
    /** 新闻列表 **/
    private MyListView lvNews;
    private MyListView lvDyn;
    private RelativeLayout rlSearch;
    private TextView tvNews;
    private TextView tvCity;
    /**
     * Written only from the city picker result; updateUICity declares a local of the same name and
     * never reads this field.
     */
    String cityCode;
    private TextView tvDyn;
    /**
     * Replaced with a new list on each successful news load, and the item click reads this field,
     * so a click position indexes the same list that backs the current adapter.
     */
    private List<Map<String,String>> newsList = new ArrayList<Map<String,String>>();
    private List<Map<String,String>> dynList = new ArrayList<Map<String,String>>();
    HttpHandler advhandler=null;
    HttpHandler newshandler=null;
    HttpHandler dynhandler=null;
    private SimpleAdapter newsAdapter;
    private SimpleAdapter dynAdapter;
    private MyPageAdapter picAdapter;
    /**
     * Pages shared by the pager adapter, ViewPagerTask, vphandler and the ad download callback;
     * each ad page is an ImageView tagged with its local file path, which lets a finished download
     * find its page.
     */
    private ArrayList<View> picPageView = new ArrayList<View>();
    private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
    /**
     * Index of the page to show next; ViewPagerTask advances it on the executor thread and
     * vphandler reads it on the handler thread.
     */
    private int currentItem  = 0;
    Handler httphandler = null;  //请求连接Hadler

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Advances the page index with wrap-around, so with three pages it goes 0, 1, 2, 0, and then
     * asks vphandler to show it, because the pager may only be changed on its own thread.
     */
    private class ViewPagerTask implements Runnable{
        @Override
        public void run() {
            if(currentItem < picPageView.size()-1){
                currentItem++;
            }else{
                currentItem = 0;
            }
            vphandler.obtainMessage().sendToTarget();
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler vphandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The page list can shrink between the task's increment and this message, for example
            // when an ad reload clears it, so an index past the end is skipped instead of passed
            // to the pager.
            if(currentItem < picPageView.size()) {
                viewPager.setCurrentItem(currentItem);
            }
        }
    };

    /**
     * 启动后自动加载数据
     */
    Runnable updateUILoad = new Runnable() {
        @Override
        public void run() {
            // An empty city id means no city is chosen yet, so only the news is loaded; the ads
            // request needs the id as its CityID parameter.
            if(!"".equals(GlobalApp.getGlobalApp().getCity())) {
                loadAdvertise();
            }
            loadNews();
        }
    };

	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.main_home,
                container, false);
	    // Kept for later callbacks, dialogs and intents, all of which run after this fragment is
	    // attached.
	    context = this.getActivity();
        init(convertView);

        // Created on the thread running onCreateView, so the runnables posted to it by openCity
        // and initLoad from worker threads run on that thread; it must exist before those two
        // calls.
        httphandler = new Handler();
        openCity();
        // Offers to switch city only when the located name maps to a city id, a city is already
        // chosen (not empty and not "0"), the member number lies outside the open range
        // MemberStart to MemberEnd, and the located id differs from the stored one. A member
        // number that fails to parse throws and is swallowed, so no prompt appears.
        GetLocInterface getData = new GetLocInterface() {
            /**
            * 定位结果
            * @param Latitude
            * @param Longitude
            * @param CityNo
            * @param CityName
            * @param AddStr
            */
            @Override
            public void onGetBaiduLoc(double Latitude, double Longitude, String CityNo, String CityName, String AddStr) {
                if(CityName!=null&&!"".equals(CityName)){
                    final String city = CityName;
                    String cityid=GlobalApp.getGlobalApp().getCity();
                    final Integer id= CitysDBUtil.getInstance(context).getIdByName(CityName);
                    if(id!=null&&cityid!=null){
                        if(!cityid.equals("")&&!cityid.equals("0")) {
                            try {
                                int iMemberNo = Integer.parseInt(GlobalApp.getGlobalApp().GetAppConfig().getMemberNo());
                                if (!(iMemberNo > BaseConstants.MemberStart && iMemberNo < BaseConstants.MemberEnd)) {
                                    if (!cityid.equals(id.toString())) {
                                        new AlertDialog.Builder(context).setTitle("提示").setMessage("检测到当前定位城市为 " + CityName + " 是否切换？").setPositiveButton("切换", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming stores the located id in GlobalApp and
                                                // shows the located name, then reloads the ads for
                                                // the new city.
                                                tvCity.setText(city);
                                                GlobalApp.getGlobalApp().setCity(id.toString());
                                                if (!"".equals(GlobalApp.getGlobalApp().getCity())) {
                                                    loadAdvertise();
                                                }
                                            }
                                        }).setNegativeButton("不", null).show();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        };
        bdLocHelper = new BaiduLocHelper(context);
        bdLocHelper.init(getData);

        //图片轮转部分
        picAdapter = new MyPageAdapter(picPageView);
        viewPager.setAdapter(picAdapter);
        // Only selection matters here: each page change moves the focused indicator dot to the
        // page's position.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                selectPoint(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Fills the pager from the cached ad rows before any server request, so the banner shows
        // something while the first load is pending.
        loadLocalAdvertise();  //从本地取
        advhandler=new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
            @Override
            public void mHandlerSuccess(Object obj,int returnCode) {
                // On any response the cached ad rows, pages and dots are all cleared first, so the
                // server list fully replaces the local copy.
                AdvertiseDBUtil.getInstance(context).delete("1");//先清除
                picPageView.clear();
                viewPager.removeAllViews();
                picAdapter.notifyDataSetChanged();
                viewGroup.removeAllViews();
                // The worker thread leaves "noAdvertise" in place when there is no network, an
                // error status or an exception, so each failed load also ends with the default
                // image.
                if(obj.toString().equals("noAdvertise")||obj.toString().equals("")){
                    addDefaultPhoto();
                }else {
                    // The response is comma-separated records of link#file, for example
                    // "L1#a.jpg,L2#b.png" gives two ads; the split limit of 2 keeps any further #
                    // inside the file name, and each record must hold a # or reading spro[1]
                    // fails.
                    final String[] pList=obj.toString().split(",");
                    if(pList!=null&&pList.length>0) {
                        for (int i=0;i<pList.length;i++) {
                            Map<String, String> map = new HashMap<>();
                            final String[] spro=pList[i].split("#",2);
                            map.put("AdType", "1");
                            map.put("AdUrl", spro[0]);
                            String advDir=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/advertise");
                            String filepath=advDir+spro[1];
                            // The file name is joined to the ad directory, and any name whose
                            // canonical path falls outside that directory is dropped without a row
                            // or a page.
                            if(!isInsideDir(advDir, new File(filepath))){
                                continue;
                            }
                            map.put("PhotoName", filepath);
                            // The row is stored before the image exists, so a later
                            // loadLocalAdvertise lists every accepted ad, downloaded or not.
                            AdvertiseDBUtil.getInstance(context).insert(map);
                            final File f= new File(filepath);
                            //从OSS服务器下载图片
                            if(!f.exists()) {
                                OssHelper osshelper= OssHelper.getOssHelper();
                                // The remote key is the same file name under "advertise/" in the
                                // helper's bucket; the download only starts when no local copy
                                // exists, so a cached file is reused as it is.
                                final OSSFile ossFile =osshelper.getOSSService().getOssFile(osshelper.getBucket(), "advertise/"+spro[1]);
                                final String finalFilepath = filepath;
                                ossFile.downloadToInBackground(filepath, new GetFileCallback() {
                                    public void onSuccess(String requestId, final String filePath) {
                                        // The refresh is posted through advhandler so the
                                        // ImageViews are touched on the handler's thread, not on
                                        // the download callback's thread.
                                        advhandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Every page whose tag equals the downloaded path
                                                // reloads its image, because addPhoto already
                                                // created the page from a path that did not exist
                                                // yet.
                                                for(int i=0,size=picPageView.size();i<size;i++){
                                                    ImageView iv=(ImageView)(picPageView.get(i));
                                                    String ivUrl=(String)iv.getTag();
                                                    if(finalFilepath.equals(ivUrl)){//扫描到下载文件相同
                                                        iv.setImageURI(Uri.parse(finalFilepath));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    public void onProgress(String requestId, int currentSize, int totalSize) {

                                    }
                                    public void onFailure(String requestId, OSSException exception) {
                                        Log.d("OSSFile","图片下载失败"+exception.getMessage());
                                        // Deleting a partial file makes f.exists() false on the
                                        // next load, so the download is tried again rather than
                                        // the broken file being shown.
                                        if(f.exists()){
                                            f.delete();//失败时删除清空 照片
                                        }
                                    }
                                });
                            }
                            // The page is added whether or not the image is already on disk; the
                            // download callback fills it in later.
                            addPhoto(filepath,spro[0]);
                        }
                    }
                }
            }

        });
        newshandler=new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }

            public void mHandlerSuccess(Object obj,int returnCode) {
                // On "noNews" or an empty reply the previous newsList stays, and the adapter below
                // is rebuilt over it, so a failed refresh keeps the old items on screen.
                if(obj.toString().equals("noNews")||obj.toString().equals("")){

                }else{
                    newsList=new ArrayList<>();
                    String news[]=obj.toString().split(",");
                    for (int i=0;news.length>i;i++){
                        // Each record is Seq#SysID#Title#time; with limit 4 any further # stays in
                        // the time field, and a record with fewer than four fields throws here.
                        String[] newstr=news[i].split("#",4);
                        Map<String,String> map=new HashMap<>();
                        map.put("Seq",newstr[0]);
                        map.put("SysID",newstr[1]);
                        map.put("Title",newstr[2]);
                        String datestr=newstr[3];
                        if(datestr!=null&&!"".equals(datestr)){
                            // A time that parses with the pattern below shows only its clock time,
                            // such as 09:30, when it falls on today's local day, and month-day
                            // otherwise; a time that fails to parse is shown as received.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date d=dateFormat.parse(datestr);
                                Date now= new Date();
                                if(d.getYear()==now.getYear()&&d.getMonth()==now.getMonth()&&d.getDate()==now.getDate()) {
                                    datestr=CommFunClass.getDateFarmat(d,"HH:mm");
                                }else{
                                    datestr=CommFunClass.getDateFarmat(d,"MM-dd");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        map.put("CreateTime", datestr);
                        newsList.add(map);
                    }
                }
                // The item layout is shared with the dynamics list: Seq, Title and CreateTime fill
                // tvSeq, tvTitle and tvType.
                newsAdapter=new SimpleAdapter(context, newsList, R.layout.item_news, new String[] { "Seq", "Title","CreateTime"}, new int[] { R.id.tvSeq, R.id.tvTitle, R.id.tvType });
                lvNews.setAdapter(newsAdapter);
                newsAdapter.notifyDataSetChanged();
            }
        });
        dynhandler=new HttpHandler(new HandlerCallback() {
            public void mHandlerFair(boolean ifHideProgress) {

            }

            public void mHandlerSuccess(Object obj,int returnCode) {
                // As with news, a failed or empty reply keeps the previous dynList.
                if(obj.toString().equals("noDyn")||obj.toString().equals("")){

                }else{
                    dynList=new ArrayList<>();
                    String dyns[]=obj.toString().split(",");
                    for (int i=0;dyns.length>i;i++){
                        // Each record is Seq#DynamicID#MSysID#MTitle#UserName#ShortName; with
                        // limit 6 the last field keeps any extra #, and fewer than six fields
                        // throws.
                        String[] newstr=dyns[i].split("#",6);
                        Map<String,String> map=new HashMap<>();
                        map.put("Seq",newstr[0]);
                        map.put("DynamicID",newstr[1]);
                        map.put("MSysID",newstr[2]);
                        map.put("MTitle",newstr[3]);
                        map.put("UserName",newstr[4]);
                        map.put("ShortName",newstr[5]);
                        dynList.add(map);
                    }
                }
                // Only Seq, MTitle and ShortName are shown; MSysID and UserName stay in the map
                // for the click handler.
                dynAdapter=new SimpleAdapter(context, dynList, R.layout.item_news, new String[] { "Seq", "MTitle","ShortName" }, new int[] { R.id.tvSeq, R.id.tvTitle, R.id.tvType });
                lvDyn.setAdapter(dynAdapter);
                dynAdapter.notifyDataSetChanged();
            }
        });
        initLoad();
		return convertView;
	}

    /**
     * 初始化
     * @param view
     */
    private void init(View view){
        // Binds views and wires every click listener; onCreateView calls it before any loading,
        // since the handlers and runnables all use these fields.
        lvNews=(MyListView)view.findViewById(R.id.lvNews);
        lvDyn=(MyListView)view.findViewById(R.id.lvDyn);
        tvNews=(TextView)view.findViewById(R.id.tvNews);
        tvDyn=(TextView)view.findViewById(R.id.tvDyn);
        rlSearch=(RelativeLayout)view.findViewById(R.id.rlSearch);
        viewGroup=(LinearLayout) view.findViewById(R.id.viewGroup);
        // The two tabs are exclusive: the tapped one turns black and its list shows, the other
        // turns gray and hides, and the shown list reloads from the server on each tap.
        tvNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvNews.setTextColor(v.getResources().getColor(com.zaldevel.commutils.R.color.black));
                tvDyn.setTextColor(v.getResources().getColor(R.color.gray));
                lvNews.setVisibility(View.VISIBLE);
                lvDyn.setVisibility(View.GONE);
                loadNews();
            }
        });
        tvDyn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDyn.setTextColor(v.getResources().getColor(com.zaldevel.commutils.R.color.black));
                tvNews.setTextColor(v.getResources().getColor(R.color.gray));
                lvDyn.setVisibility(View.VISIBLE);
                lvNews.setVisibility(View.GONE);
                loadDyn();
            }
        });
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        // Disabling focus and cursor keeps the keyboard from opening, so the field acts as a
        // button that opens the product list with Main set and the current city text.
        etSearch.setCursorVisible(false);
        etSearch.setFocusable(false);
        etSearch.setFocusableInTouchMode(false);
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Main", "1");
                intent.putExtra("City",tvCity.getText().toString());
                intent.setClass(context, ProductListActivity.class);
                startActivity(intent);
            }
        });
        tvCity=(TextView)view.findViewById(R.id.tvCity);
        viewPager=(ViewPager) view.findViewById(R.id.viewPager);
        // Both product tiles pass the city label text and a fixed ProType value to
        // ProductListActivity; the other two tiles open forum sections "3" and "4".
        llSbcz = (LinearLayout) view.findViewById(R.id.llSbcz);
        llSbcz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("ProType", "出租");
                intent.putExtra("City",tvCity.getText().toString());
                intent.setClass(context, ProductListActivity.class);
                startActivity(intent);
            }
        });
        llJccs= (LinearLayout) view.findViewById(R.id.llJccs);
        llJccs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("ProType", "出售");
                intent.putExtra("City",tvCity.getText().toString());
                intent.setClass(context, ProductListActivity.class);
                startActivity(intent);
            }
        });
        llQzqg= (LinearLayout) view.findViewById(R.id.llQzqg);
        llQzqg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumHelper.OpenSubForum(context,"3");
            }
        });
        llZrzh= (LinearLayout) view.findViewById(R.id.llZrzh);
        llZrzh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumHelper.OpenSubForum(context,"4");
            }
        });
        // The picker result comes back through onActivityResult under PICK_CITY.
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent cityintent =new Intent();
            cityintent.setClass(context, CityActivity.class);
            startActivityForResult(cityintent, GlobalConstants.PICK_CITY);
            }
        });
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SysID from the tapped row is put into the news page address, which
                // OpenWeburlActivity loads from the pushurl extra.
                Map<String,String> info=newsList.get(position);
                String SysID=info.get("SysID");

                String url = String.format("http://app.example/index.php/Admin/AppWeb/shownews/pid/%s.html", SysID);
                Intent intent=new Intent();
                intent.putExtra("pushurl", url);
                intent.setClass(context, OpenWeburlActivity.class);
                startActivity(intent);
            }
        });
        lvDyn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped record's MSysID and UserName to EtpSearchActivity.
                Map<String,String> map=dynList.get(position);
                String mSysId=map.get("MSysID");
                String mName=map.get("UserName");
                Intent intent=new Intent();
                intent.putExtra("mSysId", mSysId);
                intent.putExtra("mName", mName);
                intent.setClass(context, EtpSearchActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a confirmed pick is handled; a cancelled picker changes nothing.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GlobalConstants.PICK_CITY:
                    String cityName=data.getStringExtra("cityName");
                    String cityId=data.getStringExtra("cityId");
                    // When the picker gives only a name, the id is looked up in the city table; a
                    // missing id or 0 shows a toast and returns without changing the city.
                    if(cityId==null||"".equals(cityId)){
                        Integer id= CitysDBUtil.getInstance(context).getIdByName(cityName);
                        if(id==null||id.intValue()==0){
                            Toast.makeText(context,"未找到当前城市",Toast.LENGTH_SHORT).show();
                            return;
                        }else{
                            cityId=id.toString();
                        }
                    }
                    // The id goes to GlobalApp first, because loadAdvertise reads the city from
                    // there when it builds the request.
                    GlobalApp.getGlobalApp().setCity(cityId);
                    cityCode=cityId;
                    tvCity.setText(cityName);
                    if(!"".equals(GlobalApp.getGlobalApp().getCity())) {
                        loadAdvertise();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 加载本地的广告
     */
    private void loadLocalAdvertise(){
        // Reads the cached rows of ad type "1" written by the last server load; when there are
        // none the pager gets the single default image.
        list= AdvertiseDBUtil.getInstance(context).getList("1");
        if(list.size()==0) {
            addDefaultPhoto();
        }else{
            for(int i=0;i<list.size();i++){
                Map<String,String> map=list.get(i);
                addPhoto(map.get("PhotoName"),map.get("AdUrl"));
            }
        }
    }

    /**
     * 百度定位对像
     */
    BaiduLocHelper bdLocHelper;

    /**
     * 启动初始化加载数据
     */
    private void initLoad(){
        // The thread only posts updateUILoad to httphandler with a two second delay, so loading
        // starts on httphandler's thread after the first layout.
        new Thread(){
            @Override
            public void run() {
                httphandler.postDelayed(updateUILoad, 2000);
            }
        }.start();
    }

    /**加载动态**/
    private void loadDyn(){
        new Thread(){
            public void run() {
                // Return codes: 1 for a 200 reply, -4 for any other status, -1 when no network is
                // cached as available, and -3 for any exception; the text stays "noDyn" unless a
                // 200 body was read.
                int iReturnCode=0;
                String getHttpObj="noDyn";//默认为无动态
                HttpURLConnection conn = null;
                try {
                    if(NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Member/getHomeDynamic/";
                        URL url = new URL(urlstr);
                        conn = (HttpURLConnection) url.openConnection();
                        // A 5000 ms read timeout bounds the wait for the reply body; no connect
                        // timeout is set here.
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        } else {
                            iReturnCode = -4;//网关错误
                        }
                    }else{
                        iReturnCode=-1;//没有可用网络
                    }
                } catch (Exception e) {
                    iReturnCode=-3;//远程连接失败
                    e.printStackTrace();
                } finally {
                    // The connection is released on every path, including an exception, before the
                    // result is sent.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // The code goes in what and the text in obj; dynhandler's callback only reads obj,
                // so each failure arrives as "noDyn".
                Message httpMessage = dynhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                dynhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**加载新闻**/
    private void loadNews(){
        new Thread(){
            public void run() {
                int iReturnCode=0;
                // Same request flow and return codes as loadDyn, with "noNews" as the text for any
                // failure.
                String getHttpObj="noNews";
                HttpURLConnection conn = null;
                try {
                    if(NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Member/getHomeNews/";
                        URL url = new URL(urlstr);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        } else {
                            iReturnCode = -4;//网关错误
                        }
                    }else{
                        iReturnCode=-1;//没有可用网络
                    }
                } catch (Exception e) {
                    iReturnCode=-3;//远程连接失败
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                Message httpMessage = newshandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                newshandler.sendMessage(httpMessage);
            }
        }.start();
    }

	/**
	 * Same flow as loadDyn, but the request carries AdType "1" and the current CityID, encoded by
	 * getHttpRequestXML and appended to the path.
	 */
	private void loadAdvertise(){
		//从后台取列表
        new Thread(){
            public void run() {
                int iReturnCode=0;
                String getHttpObj="noAdvertise";//无广告
                HttpURLConnection conn = null;
                try {
                    if(NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("AdType", "1");
                        mapPost.put("CityID", GlobalApp.getGlobalApp().getCity());
                        //GET方式读取远程网络结果
                        String urlstr = gApp.GetAppConfig().getGetMainUrl() + "/getAdvertise/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        } else {
                            iReturnCode = -4;//网关错误
                        }
                    }else{
                        iReturnCode=-1;//没有可用网络
                    }
                } catch (Exception e) {
                    iReturnCode=-3;//远程连接失败
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                Message httpMessage = advhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                advhandler.sendMessage(httpMessage);
            }
        }.start();
	}

    /**
     * Compares canonical paths, so ".." and links are resolved first; with base "/x/advertise",
     * "/x/advertise/a.jpg" passes, while "/x/advertise2/a.jpg" and "/x/advertise/../a.jpg" fail.
     * The added separator is what rejects the sibling "advertise2".
     */
    private boolean isInsideDir(String dir, File file){
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * Focuses the dot at position and unfocuses the rest; a position with no dot leaves all dots
     * unfocused.
     */
    private void selectPoint(int position){
        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            ImageView imageView = (ImageView)viewGroup.getChildAt(i);
            if (i == position) {
                imageView.setBackgroundResource(com.zaldevel.commutils.R.drawable.img_indicator_focuseds);
            } else {
                imageView.setBackgroundResource(com.zaldevel.commutils.R.drawable.img_indicator_unfocuseds);
            }
        }
    }
    /**
     * Rebuilds count dots, one per page, and focuses the last; addPhoto then calls selectPoint(0),
     * so with three pages the first dot ends up focused.
     */
    private void initPoint(int count){
        viewGroup.removeAllViews();
        for (int i = 1; i <= count; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LayoutParams(16, 16));
            if (i == count) {
                imageView.setBackgroundResource(com.zaldevel.commutils.R.drawable.img_indicator_focuseds);
            } else {
                imageView.setBackgroundResource(com.zaldevel.commutils.R.drawable.img_indicator_unfocuseds);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            viewGroup.addView(imageView, layoutParams);
        }
    }

    /**
     * Adds a stretched placeholder page without dots; callers clear or find the page list empty
     * first, so it is the only page.
     */
    private void addDefaultPhoto(){
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.advertise_no);
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Tags the page with its file path so the download callback can find it, and routes a tap to
     * OpenWeburlActivity with the ad link as pushurl.
     */
    private void addPhoto(String photoUrl,String url){
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setImageURI(Uri.parse(photoUrl));
        imageView.setTag(photoUrl);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("pushurl", url);
                intent.setClass(context,OpenWeburlActivity.class);
                startActivity(intent);
           }
        });
        picPageView.add(imageView);
        picAdapter.notifyDataSetChanged();
        // Dots are rebuilt after every page is added, so their count always matches the page list.
        initPoint(picPageView.size());
        selectPoint(0);
    }

    @Override
    public void onStart() {
        // A new executor is created on each start, because an executor that was shut down cannot
        // take new tasks; the first switch comes five seconds after start.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 5, 5, TimeUnit.SECONDS);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops the rotation while the fragment is not visible; onStart creates a fresh executor.
        scheduledExecutorService.shutdown();
        super.onStop();
    }


    Runnable updateUICity = new Runnable(){
        @Override
        public void run(){
            try{
                // Nothing happens until the city table exists; any exception, such as a missing
                // row for the stored id, is swallowed and the label keeps its text.
                if(CitysDBUtil.getInstance(getActivity()).isExists()) {
                    String cityCode= GlobalApp.getGlobalApp().getCity();
                    // An empty id or "0" means no city is chosen, so the city picker opens.
                    if("".equals(cityCode)||"0".equals(cityCode)){
                        Intent cityintent =new Intent();
                        cityintent.setClass(context, CityActivity.class);
                        startActivityForResult(cityintent, GlobalConstants.PICK_CITY);
                    }else{
                        Map<String,Object> cityMap=CitysDBUtil.getInstance(context).get(cityCode);
                        // Shows the SHORTNAME column of the stored city's row.
                        tvCity.setText((String)cityMap.get("SHORTNAME"));
                    }
                }
            }catch(Exception e){

            }
        }
    };

    /**
     * 延时显示当前城市，未设置城市时打开城市选择
     */
    private void openCity() {
        new Thread() {
            @Override
            public void run() {
                // A logged-in user sees the city label after five seconds, others after one
                // hundred seconds.
                if (ifLogin()) {
                    httphandler.postDelayed(updateUICity, 5000);
                } else {
                    httphandler.postDelayed(updateUICity, 100000);
                }
            }
        }.start();
    }

    private boolean ifLogin(){
        AppConfig appcon= GlobalApp.getGlobalApp().GetAppConfig();
        // Logged in means the configured SysID is not the empty string.
        return !appcon.getSysID().equals("");
    }
}

/*
 * Lists the signed-in member's own products, showing the local database copy first and then
 * replacing it with the server's list. onCreate wires the views, fills the adapter from
 * ProductDBUtil and starts a background GET whose reply reaches prohandler. That handler rewrites
 * the product and photo tables, starts OSS downloads for missing images and reloads the list from
 * the database. The shared data list is the adapter's backing list, so each reload clears and
 * refills it in place. Adding a product first asks the server for the member's product count
 * through addProhandler, and republishing queues a request in RequestCacheDBUtil instead of
 * sending it.
 */
package ui.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.entity.EtpInfo;
import app.entity.PersonalInfo;
import app.entity.ProductInfo;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.ProductAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyListActivity extends BaseActivity {
    /**
     * Rebuilt around the same data list by reselfList on every create, resume and republish; its
     * delete mode is reset to off each time.
     */
    ProductAdapter adapter;
    private TextView tvBack;
    private TextView tvAdd;
    private TextView tvDel;
    private TextView tvPublish;
    private PullToRefreshListView lvMyList;
    /**
     * Receives the product-list reply from loadProductList's worker thread; it is also used to
     * post image-download completions back for a list refresh.
     */
    HttpHandler prohandler=null;
    /**
     * Receives the product-count reply from AddProduct's worker thread.
     */
    HttpHandler addProhandler=null;
    /**
     * Backing list shared with adapter: getLocalData clears and refills it in place, so
     * notifyDataSetChanged is enough to show new rows.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Read once when the activity is constructed; every database query, OSS key and local photo
     * folder in this class uses this id.
     */
    String mSysid= GlobalApp.getGlobalApp().GetAppConfig().getSysID();
    String memberType=GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_mylist);
        init();
        // Cached rows are shown before the network load starts, so the list is not empty while the
        // request is in flight.
        getLocalData();
        reselfList();
        showProgress("正在加载。。。");

        prohandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int what) {
                // The worker thread leaves the reply at the sentinel noProinfo when it reads no
                // body, so both that and an empty reply keep the existing cache.
                if(!(obj.toString().equals("noProinfo")) && !(obj.toString().equals(""))) {
                    //删除原有产品缓存
                    ProductDBUtil.getInstance(MyListActivity.this).delete(mSysid);

                    // The reply is comma-separated records, and each record is split on '#' into
                    // at most eight fields: owner id, product id, name, price, unit, type, photo
                    // file name and publish date. With the limit of 8, any further '#' stays
                    // inside the publish date field.
                    String[] pList = obj.toString().split(",");
                    if(pList != null && pList.length > 0) {
                        for(int i=0;i<pList.length;i++) {
                            ProductInfo pro = new ProductInfo();
                            String[] spro =  pList[i].split("#", 8);
                            pro.setmSysID(spro[0]);
                            pro.setProductID(spro[1]);
                            pro.setProductName(spro[2]);
                            pro.setProductPrice(spro[3]);
                            pro.setProductUnit(spro[4]);
                            pro.setProductType(spro[5]);
                            pro.setPublishDate(spro[7]);
                            ProductDBUtil.getInstance(MyListActivity.this).insert(pro);

                            //产品图片信息
                            ProPhotoDBUtil.getInstance(MyListActivity.this).delete(pro.getProductID());
                            // A photo row is stored only when the record names a file and both
                            // that name and the name plus 's' resolve inside this member's product
                            // folder; for example, a name of ../x.jpg resolves one level up and is
                            // skipped.
                            if(spro[6] != null && !"".equals(spro[6])
                                    && isFileInDir(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+mSysid), spro[6])) {
                                List<String> photo = new ArrayList<String>();
                                String filepath=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+mSysid)+spro[6];
                                photo.add(filepath);
                                ProPhotoDBUtil.getInstance(MyListActivity.this).insert(photo,pro.getProductID());

                                // The photo row points at the bare file path, while the download
                                // below is started when that bare path is absent and writes to the
                                // path plus 's', fetched from the object key with the same suffix.
                                final File f=new File(filepath);
                                if (!f.exists()){
                                    OssHelper osshelper=OssHelper.getOssHelper();
                                    OSSFile ossFile=osshelper.getOSSService().getOssFile(osshelper.getBucket(),"product/"+mSysid+"/"+spro[6]+"s");
                                    ossFile.downloadToInBackground(filepath+"s",new GetFileCallback() {
                                        @Override
                                        public void onSuccess(String s, final String s1) {
                                            // OSS calls back off the UI thread, so the adapter
                                            // refresh is posted through prohandler.
                                            prohandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(String s, OSSException e) {
                                            Log.d("OSSFile","图片下载失败"+e.getMessage());
                                            // Removes the partly written suffixed file so no
                                            // truncated image stays on disk.
                                            File partial=new File(f.getPath()+"s");
                                            if (partial.exists()){
                                                partial.delete();
                                            }
                                        }

                                        @Override
                                        public void onProgress(String s, int i, int i1) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // Runs for every reply, including the sentinel, so the pull-to-refresh spinner and
                // the progress dialog close; the list is then reloaded from the database the parse
                // just rewrote.
                lvMyList.onRefreshComplete();
                getLocalData();
                adapter.notifyDataSetChanged();
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean AutoHideProgress) {
                // On failure the cached list stays as it is; only the spinner and the progress
                // dialog are closed.
                lvMyList.onRefreshComplete();
                hiddenProgress();
            }

        });
        // Started once prohandler exists: the worker thread posts its result to it.
        loadProductList();

        addProhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int what) {
                // The reply is the member's current product count; AddProduct sends 0 as the body
                // when it has no server reply.
                if(CommFunClass.IsEmpty(obj.toString()) == false) {
                    try {
                        // A non-numeric reply throws and shows the load-failed toast. The add
                        // screen opens only below five products: a count of 4 opens
                        // ProductActivity, while 5 or more shows the limit toast.
                        int proNum = Integer.parseInt(obj.toString());
                        if(proNum >= 5) {
                            CommFunClass.showLongToast("最多只能添加5条产品信息");
                        }
                        else {
                            Intent intent = new Intent();
                            intent.setClass(MyListActivity.this, ProductActivity.class);
                            startActivity(intent);
                        }
                    }
                    catch(Exception e) {
                        CommFunClass.showLongToast("加载数据失败");
                    }
                }
                else {
                    CommFunClass.showLongToast("加载数据失败");
                }
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean AutoHideProgress) {
                hiddenProgress();
            }

        });

    }

    /**
     * Returns true only when dir+name and dir+name+'s' both canonicalise to paths under dir's
     * canonical path plus a separator; name is appended with no separator inserted. Example: dir
     * /sd/product/7/ with name a.jpg gives /sd/product/7/a.jpg and passes, while ../b.jpg gives
     * /sd/product/b.jpg and fails. Any IOException while resolving counts as outside.
     */
    private static boolean isFileInDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            String path = dir + name;
            return new File(path).getCanonicalPath().startsWith(base)
                    && new File(path + "s").getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears data first, so a null result from the database leaves the list empty rather than
     * stale.
     */
    private void getLocalData(){
        data.clear();
        List<Map<String, String>> localdata=ProductDBUtil.getInstance(this).listByMSysID(mSysid);
        if (localdata!=null){
            data.addAll(ProductDBUtil.getInstance(this).listByMSysID(mSysid));
        }
    }

    /**
     * Each call replaces the adapter and the refresh listener; a pull from the top reloads from
     * the server and leaves delete mode.
     */
    private void reselfList(){
        adapter = new ProductAdapter(this, data);
        lvMyList.setAdapter(adapter);
        lvMyList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadProductList();
                adapter.setDel(false);
                tvDel.setText("删除");
            }
        });
    }

    private void init(){
        lvMyList = (PullToRefreshListView) findViewById(R.id.lvMyList);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvDel = (TextView) findViewById(R.id.tvDel);
        tvPublish=(TextView)findViewById(R.id.tvPublish);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MyListActivity.this)
                .setTitle("提示")
                .setMessage("是否确认重新发布所有产品？")
                .setPositiveButton("是的",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local publish dates are updated at once; the server call, with the
                        // member id as XML and the rePublishAll URL, is written to
                        // RequestCacheDBUtil rather than sent here.
                        ProductDBUtil.getInstance(MyListActivity.this).updateAllPublishDate(mSysid);
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("MSysID", mSysid);
                        String xml = CommFunClass.getHttpRequestXML(map);
                        String Url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Product/rePublishAll/";
                        RequestCacheDBUtil.getInstance(MyListActivity.this).insert(xml,Url,null,null,null,true);
                        getLocalData();
                        reselfList();
                        adapter.setDel(false);
                        tvDel.setText("删除");
                        Toast.makeText(MyListActivity.this,"发布完成",Toast.LENGTH_SHORT).show();

                    }
                }).setNegativeButton("不", null)
                .show();
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddProduct();
            }
        });

        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the adapter's delete mode and swaps the button text between the delete
                // and cancel labels to match.
                if(adapter.isDel()) {
                    adapter.setDel(false);
                    tvDel.setText("删除");
                }
                else {
                    adapter.setDel(true);
                    tvDel.setText("取消");
                }
                adapter.notifyDataSetChanged();
            }
        });

        lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are one higher than data indexes, so position 1 maps to data index 0.
                // The row's SysID loads the full product, and its photo paths are attached only
                // when it is found.
                Map<String, String> map = data.get(position - 1);
                ProductInfo pro = ProductDBUtil.getInstance(MyListActivity.this).get(map.get("SysID"));
                if(pro != null) {
                    pro.setPhotoList(ProPhotoDBUtil.getInstance(MyListActivity.this).getList(pro.getProductID()));
                }
                Intent intent = new Intent();
                intent.putExtra("proInfo", pro);
                // For memberType 2 the owner's EtpInfo goes along with the product; any other
                // value sends PersonalInfo instead, both looked up by mSysid.
                if("2".equals(memberType)) {
                    EtpInfo etp = EtpInfoDBUtil.getInstance(MyListActivity.this).get(mSysid);
                    intent.putExtra("etpInfo", etp);
                }
                else {
                    PersonalInfo psl = PersonalInfoDBUtil.getInstance(MyListActivity.this).get(mSysid);
                    intent.putExtra("pslInfo", psl);
                }
                intent.setClass(MyListActivity.this, ProductViewActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and after returning from the add or view
        // screens, so the list is reread from the database and delete mode is reset each time.
        getLocalData();
        reselfList();
        adapter.setDel(false);
        tvDel.setText("删除");
    }

    /**
     * Performs a GET with the member id as XML appended to the URL path and a 5-second read
     * timeout. The message's what is 1 on HTTP 200, -4 for other status codes, -1 when
     * NetworkUtils reports no connection and -3 on any exception; obj stays noProinfo unless a
     * body was read.
     */
    private void loadProductList() {
        new Thread() {
            @Override
            public void run() {
                int iReturnCode = 0;
                String getHttpObj = "noProinfo";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", gApp.GetAppConfig().getSysID());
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
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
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

                // The message is sent whatever the outcome, so prohandler always gets to close the
                // progress shown by onCreate.
                Message httpMessage = prohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                prohandler.sendMessage(httpMessage);
            }
        }.start();

    }

    /**
     * Uses the same request shape as loadProductList but against getProductNum; the reply goes to
     * addProhandler, which hides the progress shown here.
     */
    private void AddProduct() {
        showProgress("数据加载中...");
        new Thread() {
            @Override
            public void run() {
                int iReturnCode = 0;
                String getHttpObj = "0";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", gApp.GetAppConfig().getSysID());
                        String urlstr = gApp.GetAppConfig().getGetMainUrl()
                            + "Product/getProductNum/"
                            + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        conn.setRequestMethod("GET");
                        conn.setReadTimeout(5000);

                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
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

                Message httpMessage = addProhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                addProhandler.sendMessage(httpMessage);
            }
        }.start();

    }
}

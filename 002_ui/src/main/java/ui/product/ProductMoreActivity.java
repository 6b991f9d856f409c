/*
 * Shows another member's products, chosen by the MSysID, MName, MMemberType and MJfValue intent
 * extras, loaded only from the server with nothing stored locally. loadProductList fetches the
 * list on a worker thread and posts it to prohandler. That handler parses each record into a row
 * map, starts OSS downloads for photos not yet on disk, and replaces both data and the adapter.
 * Tapping a row hands the product id and the owner's details to ForumHelper.OpenProSearch.
 */
package ui.product;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.GlobalApp;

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
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.ProductMoreAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductMoreActivity extends BaseActivity {
    TextView tvBack;
    PullToRefreshListView lvMyList;
    ProductMoreAdapter adapter;
    /**
     * Replaced by a new list on each successful parse; the item listener reads this field, and the
     * adapter is rebuilt from it at the same point, so the two match.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    String mSysID;
    String mName;
    String mMemberType;
    String mJfValue;
    HttpHandler prohandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_more);

        // mSysID selects whose products are requested and also names the local photo folder and
        // the OSS key prefix.
        mSysID = getIntent().getStringExtra("MSysID");
        mName = getIntent().getStringExtra("MName");
        mMemberType = getIntent().getStringExtra("MMemberType");
        mJfValue = getIntent().getStringExtra("MJfValue");

        lvMyList = (PullToRefreshListView) findViewById(R.id.lvMyList);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Pull-down reloads from the server, while pull-up has no load of its own. Both end the
        // spinner through FinishRefresh, not when loading finishes.
        lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadProductList();
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new FinishRefresh().execute();
            }
        });

        lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are one above data indexes. The string joins product id, member type,
                // name, JfValue and member id with '#', for example 12#2#Shop#30#7.
                String mProductID = data.get(position - 1).get("ProductID");
                String str = mProductID + "#"
                        + mMemberType + "#"
                        + mName + "#"
                        + mJfValue + "#"
                        + mSysID;
                ForumHelper.OpenProSearch(ProductMoreActivity.this, str);
            }
        });

        prohandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int what) {
                // Uses the same record format as the owner's list: comma-separated records of up
                // to eight '#' fields, with field 0 unused here. A noProinfo or empty reply keeps
                // the current data.
                if(!(obj.toString().equals("noProinfo")) && !(obj.toString().equals(""))) {
                    String[] pList = obj.toString().split(",");
                    if(pList != null && pList.length > 0) {
                        data = new ArrayList<Map<String, String>>();
                        for(int i=0;i<pList.length;i++) {
                            String[] spro =  pList[i].split("#", 8);

                            Map<String, String> mapData = new HashMap<String, String>();
                            mapData.put("ProductID", spro[1]);
                            mapData.put("ProductName", spro[2]);
                            mapData.put("ProductPrice", spro[3]);
                            mapData.put("ProductUnit", spro[4]);
                            mapData.put("ProductType", spro[5]);
                            // PhotoPath is set only for a named file whose name and suffixed name
                            // both resolve inside this member's product folder. When the bare path
                            // is absent, the download fetches the 's'-suffixed key to the
                            // 's'-suffixed path.
                            if(spro[6] != null && !"".equals(spro[6])
                                    && isFileInDir(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+mSysID), spro[6])) {
                                String filepath=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+mSysID)+spro[6];
                                mapData.put("PhotoPath",filepath);
                                final File f=new File(filepath);
                                if (!f.exists()){
                                    OssHelper osshelper=OssHelper.getOssHelper();
                                    OSSFile ossFile=osshelper.getOSSService().getOssFile(osshelper.getBucket(),"product/"+mSysID+"/"+spro[6]+"s");
                                    ossFile.downloadToInBackground(filepath+"s",new GetFileCallback() {
                                        @Override
                                        public void onSuccess(String s, final String s1) {
                                            // Posted through prohandler because OSS invokes its
                                            // callbacks off the UI thread.
                                            prohandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(String s, OSSException e) {
                                            // Deletes the partly written suffixed file after a
                                            // failed download.
                                            File part = new File(f.getPath() + "s");
                                            if (part.exists()){
                                                part.delete();
                                            }
                                        }

                                        @Override
                                        public void onProgress(String s, int i, int i1) {

                                        }
                                    });

                                }
                            }
                            mapData.put("PublishDate", spro[7]);
                            data.add(mapData);
                        }
                    }
                }

                // A new adapter is built even when parsing was skipped, so the list shows data as
                // it currently stands.
                adapter = new ProductMoreAdapter(ProductMoreActivity.this, data);
                lvMyList.setAdapter(adapter);
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean closeProgress) {
                hiddenProgress();
            }
        });
        // Started once prohandler exists: the worker thread posts its result to it.
        loadProductList();
    }

    /**
     * Sends the same GET as the owner's list, but for mSysID from the intent. The message's what
     * is 1, -4, -1 or -3 for HTTP 200, another status, no network and an exception; obj stays
     * noProinfo unless a body was read. Progress is shown on each call, including pull-down
     * refreshes.
     */
    private void loadProductList() {
        showProgress("正在加载数据...");
        new Thread() {
            @Override
            public void run() {
                int iReturnCode = 0;
                String getHttpObj = "noProinfo";
                try {
                    if(NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", mSysID);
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
                        }
                        else {
                            iReturnCode = -4;
                        }
                    }
                    else {
                        iReturnCode = -1;
                    }
                }
                catch (Exception e) {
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
     * True only when dir+name and dir+name+'s' both canonicalise under dir's canonical path plus a
     * separator. For example, a.jpg passes, while ../b.jpg resolves to the parent folder and
     * fails. An IOException counts as outside.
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
     * doInBackground does nothing, and onPostExecute runs on the UI thread after the refresh
     * callback has returned, ending the spinner there.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            lvMyList.onRefreshComplete();
        }
    }

}

/*
 * Shows a paged, pull-to-refresh list of friends' dynamic posts for the current member (SysID).
 * loadDynamicList fetches a page on a worker thread and sends the reply text to an HttpHandler.
 * That handler parses the text into maps in dynamicList, which DynamicAdapter displays. For each
 * missing photo it starts a background OSS download, and when a download finishes it refreshes the
 * adapter. pageNo is shared between the refresh listener, which resets or reuses it, and the
 * handler, which advances it after a non-empty page. A comment written in another activity comes
 * back through onActivityResult, is appended to the local row and is stored in the request cache.
 */
package ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.DynamicAdapter;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 名称：朋友动态
 */
public class FriendDynamicActivity extends BaseActivity {
    private PullToRefreshListView lvMyList;

    HttpHandler handler = null;
    /**
     * This is the same list object handed to DynamicAdapter, so changing it and calling
     * notifyDataSetChanged updates the view. It is only changed on the UI thread.
     */
    private List<Map<String, String>> dynamicList = new ArrayList<Map<String, String>>();
    private DynamicAdapter adapter;
    /**
     * mSysid is captured when the activity is built. onResume compares it with the current SysID
     * to detect a change of account.
     */
    String mSysid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
    /**
     * pageNo is the next page to request. It starts at 1, and page 1 means the list is replaced
     * rather than extended.
     */
    private int pageSize = 10, pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_yellowpage);
        // init must run first, because reselfList uses lvMyList.
        init();
        reselfList();
        handler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Page 1 replaces the list. It is cleared before parsing, even when the reply
                // turns out to be empty.
                if (pageNo == 1) {
                    dynamicList.clear();
                }
                // "noDynamic" is both the server's no-data reply and the default text
                // loadDynamicList sends when the request fails.
                if (!obj.toString().equals("noDynamic") && !obj.toString().equals("")) {
                    String[] dyList = obj.toString().split(",");
                    if (dyList != null && dyList.length > 0) {
                        for (int i = 0; i < dyList.length; i++) {
                            // Records are separated by ',' and each must have 17 '#'-separated
                            // fields. The limit of 17 keeps any further '#' inside the last field
                            // (MName). Fields 0–4 describe the post, 5–9 the evaluations, 10–13
                            // the praise and 14–16 the author.
                            String[] dy = dyList[i].split("#", 17);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("DynamicID", dy[0]);
                            map.put("MTitle", dy[1]);
                            map.put("MContext", dy[2]);
                            map.put("CreateDate", dy[3]);
                            map.put("Photos", dy[4]);
                            map.put("MSysID", dy[14]);
                            map.put("MType", dy[15]);
                            map.put("MName", dy[16]);
                            map.put("EvalSysID", dy[5]);
                            map.put("EvalMSysID", dy[6]);
                            map.put("EvalMName", dy[7]);
                            map.put("EvalMType", dy[8]);
                            map.put("EvalContent", dy[9]);
                            map.put("PraiseMSysID", dy[10]);
                            map.put("PraiseMName", dy[11]);
                            map.put("PraiseMType", dy[12]);
                            map.put("PraiseCount", dy[13]);
                            dynamicList.add(map);
                            if (dy[4] != null && !"".equals(dy[4])) {
                                // Photo names are separated by ';'. Each is stored locally as
                                // name+"s" under dynamic/<MSysID>, and the OSS object key uses the
                                // same relative path.
                                String[] photos = dy[4].split(";");
                                String dynamicDir = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, "/dynamic/");
                                for (int j = 0; j < photos.length; j++) {
                                    String photo = photos[j];
                                    String photopath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir,
                                            "/dynamic/" + dy[14]) + photo + "s";
                                    final File pfile = new File(photopath);
                                    // Photos whose path resolves outside the dynamic directory,
                                    // for example a name containing "..", are neither checked nor
                                    // downloaded.
                                    if (!isInsideDir(pfile, dynamicDir)) {
                                        continue;
                                    }
                                    // A download starts only when the local file is missing, so
                                    // photos already on the SD card are reused.
                                    if (!pfile.exists()) {
                                        OssHelper osshelper = OssHelper.getOssHelper();
                                        OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "dynamic/" + dy[14] + "/" + photo + "s");
                                        ossFile.downloadToInBackground(photopath, new GetFileCallback() {
                                            @Override
                                            public void onSuccess(String objectKey, String localPath) {
                                                // The download callback is not assumed to run on the
                                                // UI thread, so the adapter refresh is posted
                                                // through the handler.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });

                                            }

                                            @Override
                                            public void onFailure(String objectKey, OSSException exception) {
                                                Log.d("OSSFile", "图片下载失败" + exception.getMessage());
                                                // A partly written file is deleted so that the next
                                                // parse finds it missing and tries the download
                                                // again.
                                                if (pfile.exists()) {
                                                    pfile.delete();
                                                }
                                            }

                                            @Override
                                            public void onProgress(String objectKey, int currentSize, int totalSize) {
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    // pageNo advances only when data came back. An empty or failed reply leaves it
                    // unchanged, so the next pull-up asks for the same page again.
                    pageNo++;
                }
                lvMyList.onRefreshComplete();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                lvMyList.onRefreshComplete();
            }
        });
        // This starts only after handler is assigned, because the worker thread sends its result
        // through handler.
        loadDynamicList();
    }

    private void init() {
        lvMyList = (PullToRefreshListView) findViewById(R.id.lvMyList);
    }

    /**
     * Returns true only when the canonical path of file lies strictly below dir. For example,
     * /sd/x/dynamic/ab/p.jpgs passes for dir /sd/x/dynamic, but /sd/x/dynamic2/p fails. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator stops a sibling directory that shares the prefix from
            // matching, and stops the base directory itself from matching.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 加载朋友动态
     */
    private void loadDynamicList() {
        // With no SysID nothing is requested, but the refresh still has to be completed so that
        // the pull indicator stops.
        if (GlobalApp.getGlobalApp().GetAppConfig().getSysID() != null &&
                !"".equals(GlobalApp.getGlobalApp().GetAppConfig().getSysID())) {
            new Thread() {
                @Override
                public void run() {
                    // The default "noDynamic" means the no-data branch of the handler runs when
                    // there is no network, on a non-200 reply or on an exception.
                    String getHttpObj = "noDynamic";
                    int iReturnCode;
                    try {
                        //判断网络
                        if (NetworkUtils.getCacheNetState()) {
                            //取出全局变量
                            GlobalApp gApp = GlobalApp.getGlobalApp();
                            //组装请求数据
                            HashMap<String, String> mapPost = new HashMap<String, String>();
                            mapPost.put("MSysID", mSysid);
                            // The paging parameters come from the current fields, so the page
                            // requested is whatever pageNo is when the thread runs.
                            mapPost.put("PageSize", pageSize + "");
                            mapPost.put("PageNo", pageNo + "");
                            String urlstr = gApp.GetAppConfig().getGetMainUrl() +
                                    "Member/getDynamic/" + CommFunClass.getHttpRequestXML(mapPost);
                            //创建URL类
                            URL url = new URL(urlstr);
                            //创建HttpURLConnection类，并设置属性
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                            conn.setRequestMethod("GET");
                            conn.setReadTimeout(5000);
                            if (conn.getResponseCode() == 200) {
                                //获取从服务器返回的字节文件流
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
                    //绑定发送结果到引用的父类
                    Message httpMessage = handler.obtainMessage();
                    httpMessage.what = iReturnCode;
                    httpMessage.obj = getHttpObj;
                    handler.sendMessage(httpMessage);
                }
            }.start();
        } else {
            // Posting the call defers it to the list's message queue, so completing the refresh
            // works even when this runs inside the refresh listener.
            lvMyList.post(new Runnable() {
                @Override
                public void run() {
                    lvMyList.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A change of account since the last load resets paging and reloads from page 1.
        if (!GlobalApp.getGlobalApp().GetAppConfig().getSysID().equals(mSysid)) {
            mSysid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
            pageNo = 1;
            loadDynamicList();
        }
    }

    /**
     * 设置列表的适配器；
     * 设置列表的监听事件；
     */
    private void reselfList() {
        adapter = new DynamicAdapter(this, dynamicList);
        lvMyList.setAdapter(adapter);
        // In BOTH mode, pull-down resets to page 1 and pull-up requests the current pageNo, which
        // the handler has already advanced.
        lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
        lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNo = 1;
                loadDynamicList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDynamicList();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // The superclass handler is called only for RESULT_OK results.
            super.onActivityResult(requestCode, resultCode, intent);
            switch (requestCode) {
                // This request returns a new comment, the index of the row it belongs to, and
                // "content". Blank or whitespace-only content is ignored.
                case GlobalConstants.INPUT_PL:
                    String content = intent.getStringExtra("content");
                    if (content != null && content.trim().length() > 0) {
                        // fposition defaults to 0 and must be a valid index into dynamicList.
                        int index = intent.getIntExtra("fposition", 0);
                        Map<String, String> map = dynamicList.get(index);
                        // A new random UUID identifies the comment, both in the local row and in
                        // the cached request.
                        String uuid = UUID.randomUUID().toString();
                        String dynamicID = map.get("DynamicID");
                        String msid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
                        String mnme = GlobalApp.getGlobalApp().GetAppConfig().getShortName();
                        String mtye = GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
                        String evalSysID = map.get("EvalSysID");
                        String newesid, newemsid, newemn, newemt, newec;
                        // Evaluation fields are parallel lists joined by ';', and the new comment
                        // is appended at the same position in each. For example, EvalSysID "a;b"
                        // becomes "a;b;<uuid>". With no earlier comments, the new values stand
                        // alone.
                        if (evalSysID != null && !"".equals(evalSysID)) {
                            newesid = evalSysID + ";" + uuid;
                            newemsid = map.get("EvalMSysID") + ";" + msid;
                            newemn = map.get("EvalMName") + ";" + mnme;
                            newemt = map.get("EvalMType") + ";" + mtye;
                            newec = map.get("EvalContent") + ";" + content;
                        } else {
                            newesid = uuid;
                            newemsid = msid;
                            newemn = mnme;
                            newemt = mtye;
                            newec = content;
                        }
                        map.put("EvalSysID", newesid);
                        map.put("EvalMSysID", newemsid);
                        map.put("EvalMName", newemn);
                        map.put("EvalMType", newemt);
                        map.put("EvalContent", newec);
                        // The request carries only the new comment, not the joined lists.
                        Map<String, String> xmlmap = new HashMap<String, String>();
                        xmlmap.put("EvalSysID", uuid);
                        xmlmap.put("DynamicID", dynamicID);
                        xmlmap.put("MSysID", msid);
                        try {
                            // Name and content are URL-encoded for the request only. The local row
                            // keeps the raw text. If encoding throws, those two keys are left out.
                            xmlmap.put("MName", URLEncoder.encode(mnme, "utf-8"));
                            xmlmap.put("Content", URLEncoder.encode(content, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        xmlmap.put("MType", mtye);
                        String xml = CommFunClass.getHttpRequestXML(xmlmap);
                        String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/dynamicEval/";
                        // No connection is opened here. The request XML and the dynamicEval URL
                        // are handed to the request cache database.
                        RequestCacheDBUtil.getInstance(this).insert(xml, url, null, null, null, true);
                        // The comment shows in the list at once, from the updated local map.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }
}

/*
 * Shows the signed-in user's friend list from a local database and refreshes it from the friend
 * server. A worker thread fetches a '#'-separated, '%'-delimited reply and posts it to an
 * HttpHandler. The handler's success callback checks the reply, rebuilds the local table and
 * rebinds the list. The list is then re-read from the database on pull-down, on a one-minute
 * delayed refetch, and on every search keystroke. A pending-request banner counts friend requests;
 * it is refreshed on create, on resume, and whenever the broadcast receiver's static handler gets
 * a message.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.service.BootBroadcastReceiver;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.adapter.MyFriendListAdapter;
import data.database.AddFriendDBUtil;
import data.database.MyFriendDBUtil;
import data.entity.MyFriendORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFriendActivity extends BaseActivity {

    TextView tvBack;
    TextView tvAddFriend;
    PullToRefreshListView lvMyFriendList;
    EditText edtSearch;

    /**
     * Receives the result code and body from getMyFriendList's worker thread and also runs the
     * delayed updateMyFriend task, so it must exist before either is used; initHandler creates it.
     */
    HttpHandler myfriendlisthandler = null;

    MyFriendDBUtil myFriendDB;
    /**
     * Published through the static BootBroadcastReceiver field so the receiver can ask this screen
     * to re-count pending friend requests.
     */
    Handler mLoadAddFriendhandler;

    /**
     * Posted once, one minute after a non-empty cached list is shown; onDestroy removes it so it
     * cannot fire after the screen is gone.
     */
    Runnable updateMyFriend = new Runnable() {
        @Override
        public void run() {
            // 开始执行
            getMyFriendList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myFriendDB = MyFriendDBUtil.getInstance(getBaseContext());
        setContentView(R.layout.friend_myfriend);

        GlobalApp gApp = GlobalApp.getGlobalApp();
        final AppConfig appcon = gApp.GetAppConfig();

        // Views, handlers and list loading are set up only for a signed-in user; otherwise the
        // screen keeps its layout but binds nothing.
        if (ForumHelper.IsLoginFriend(getBaseContext(), appcon.getSysID())) {
            initView();
            initHandler();
            loadLocalContent();
            loadAddFriendNum();
        }
        // Runs even when the login check fails, in which case the static field is set to null.
        BootBroadcastReceiver.loadAddFriendhandler = mLoadAddFriendhandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAddFriendNum();
    }

    @Override
    protected void onDestroy() {
        // Clears the static handler only if it is still this instance's, so a newer instance that
        // has since registered its own handler keeps it.
        if (BootBroadcastReceiver.loadAddFriendhandler == mLoadAddFriendhandler) {
            BootBroadcastReceiver.loadAddFriendhandler = null;
        }
        if (myfriendlisthandler != null) {
            myfriendlisthandler.removeCallbacks(updateMyFriend);
        }
        super.onDestroy();
    }

    private void initView() {
        // 实例化控件
        lvMyFriendList = (PullToRefreshListView) findViewById(R.id.lvMyFriendList);
        lvMyFriendList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // 下拉刷新操作
                        loadServerContent();
                        // The empty background task only hops back to the UI thread to close the
                        // refresh indicator; it does not wait for the network load.
                        new FinishRefresh().execute();

                    }

                    // Pull-up loads nothing more; it only closes the indicator.
                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // 上拉加载操作
                        new FinishRefresh().execute();
                    }
                });

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvAddFriend = (TextView) findViewById(R.id.tvAddFriend);
        tvAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyFriendActivity.this,
                        AddFriendActivity.class);
                startActivity(intent);
            }
        });

        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                GlobalApp gApp = GlobalApp.getGlobalApp();
                final AppConfig appcon = gApp.GetAppConfig();
                // Each keystroke rebuilds the adapter from the database: non-empty text uses the
                // filtered query with the typed text, and cleared text restores the full list for
                // the current user.
                if (s.length() != 0) {
                    // 设置数据
                    List<MyFriendORM> mList = myFriendDB.getList(appcon.getSysID(), s.toString());
                    final MyFriendListAdapter adapter = new MyFriendListAdapter(
                            MyFriendActivity.this, mList);
                    lvMyFriendList.setAdapter(adapter);
                } else {
                    // 设置数据
                    List<MyFriendORM> mList = myFriendDB.getList(appcon.getSysID());
                    final MyFriendListAdapter adapter = new MyFriendListAdapter(MyFriendActivity.this, mList);
                    lvMyFriendList.setAdapter(adapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // 加载数据
        myfriendlisthandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(final Object obj, int returnCode) {
                // The literal reply "noFriend" means the server has no friends for this user; the
                // stored list and adapter are then left unchanged.
                if (!obj.toString().equals("noFriend")) {
                    // 每条记录以#分隔，字段以%分隔：好友ID%昵称%签名%创建时间
                    final String[] slValueList = obj.toString().split("#");

                    // Validation pass before any write. For a reply such as
                    // "7%Li%hi%<date>#9%Wu%hey%<date>", both records have four fields and numeric
                    // IDs, so processing continues. One bad record returns from the callback and
                    // drops the whole reply.
                    for (int i = 0; i < slValueList.length; i++) {
                        String[] slValue = slValueList[i].split("%");
                        if (slValue.length < 4) {
                            return;
                        }
                        try {
                            Integer.parseInt(slValue[0]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }

                    GlobalApp gApp = GlobalApp.getGlobalApp();
                    final AppConfig appcon = gApp.GetAppConfig();
                    // Runs only after every record passed the checks above, so a malformed reply
                    // never empties the stored list.
                    myFriendDB.delete();

                    // 数据管家
                    if (!appcon.getSysID().equals("2")) {
                        // A fixed entry with friend ID 2 and a fixed creation time is inserted
                        // first. It is skipped when the current user's own ID is "2", so that
                        // account does not list itself.
                        MyFriendORM dataGJORM = new MyFriendORM();
                        dataGJORM.setMSysID(Integer.parseInt(appcon.getSysID()));
                        dataGJORM.setFriendID(2);
                        dataGJORM.setShortName("e讯管家");
                        dataGJORM.setSignature("建筑人交朋友、找资源、接业务平台");
                        dataGJORM.setCreateDate(CommFunClass.getDateFarmat("2015-10-10 12:30:30", "yyyy-MM-dd HH:mm:ss").getTime());
                        myFriendDB.updateFriend(dataGJORM);
                    }
                    for (int i = 0; i < slValueList.length; i++) {
                        // Each record must hold four fields: ID, name, signature and a "yyyy-MM-dd
                        // HH:mm:ss" date. A reply with a record that has fewer fields, or a
                        // non-numeric ID, is rejected above. A trailing "#" adds no empty record, because split drops
                        // trailing empty strings.
                        String[] slValue = slValueList[i].split("%");
                        MyFriendORM dataORM = new MyFriendORM();
                        dataORM.setMSysID(Integer.parseInt(appcon.getSysID()));
                        dataORM.setFriendID(Integer.parseInt(slValue[0]));
                        dataORM.setShortName(slValue[1]);
                        dataORM.setSignature(slValue[2]);
                        dataORM.setCreateDate(CommFunClass.getDateFarmat(slValue[3], "yyyy-MM-dd HH:mm:ss").getTime());
                        myFriendDB.updateFriend(dataORM);
                    }
                    // The list is re-read from the database rather than built from the parsed
                    // array, so the fixed entry and the query's ordering apply.
                    List<MyFriendORM> mList = myFriendDB.getList(appcon.getSysID());
                    final MyFriendListAdapter adapter = new MyFriendListAdapter(MyFriendActivity.this, mList);
                    lvMyFriendList.setAdapter(adapter);

                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        // Any message, whatever its what value, only triggers a recount of pending requests.
        mLoadAddFriendhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                loadAddFriendNum();
            }
        };
    }

    /**
     * Reads the pending-request count for the current user. When the count is above zero, the
     * banner is shown with the number and opens the verification screen on tap; when it is zero or
     * below, the banner is hidden. It looks up its own views, so it works even when initView did
     * not run.
     */
    private void loadAddFriendNum() {
        LinearLayout layoutAddFriend = (LinearLayout) findViewById(R.id.layoutAddFriend);
        GlobalApp gApp = GlobalApp.getGlobalApp();
        AppConfig appcon = gApp.GetAppConfig();
        //判断申请添加好友数量
        AddFriendDBUtil addFriendDB = AddFriendDBUtil.getInstance(getBaseContext());
        int iAddFriendNum = addFriendDB.getAddFriendNum(appcon.getSysID());
        if (iAddFriendNum > 0) {
            layoutAddFriend.setVisibility(View.VISIBLE);
            layoutAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            MyFriendActivity.this,
                            AuditVerifyActivity.class);
                    startActivity(intent);
                }
            });

            TextView tvAddNum = (TextView) findViewById(R.id.tvAddNum);
            tvAddNum.setText(iAddFriendNum + "");
        } else {
            layoutAddFriend.setVisibility(View.GONE);
        }
    }

    private void loadLocalContent() {
        GlobalApp gApp = GlobalApp.getGlobalApp();
        final AppConfig appcon = gApp.GetAppConfig();
        // 设置数据
        List<MyFriendORM> mList = myFriendDB.getList(appcon.getSysID());
        // An empty local table triggers an immediate server fetch. A non-empty one is shown at
        // once and refetched after 60,000 ms (1 × 60 × 1000).
        if (mList.size() == 0) {
            getMyFriendList();
        } else {
            final MyFriendListAdapter adapter = new MyFriendListAdapter(MyFriendActivity.this, mList);
            lvMyFriendList.setAdapter(adapter);

            this.myfriendlisthandler.postDelayed(updateMyFriend, 1 * 60 * 1000);
        }
    }

    private void loadServerContent() {
        getMyFriendList();
    }

    /**
     * Runs the request on a new thread and reports back through myfriendlisthandler. The codes are
     * 1 for an HTTP 200 with the body, -1 for no network by the cached state, -4 for a non-200
     * status, -3 for any exception, and -2 if none of these is reached.
     */
    private void getMyFriendList() {
        new Thread() {
            @Override
            public void run() {
                int iReturnCode = -2;
                String inputStr = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("UserID", appcon.getSysID());
                        // The user ID travels in the URL path, encoded by getHttpRequestXML after
                        // the "/getFriendList/" segment, even though the method is POST.
                        String urlstr = appcon.getGetFriendUrl() + "/getFriendList/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // Only the read timeout is set, to 5 seconds; connecting uses the platform
                        // default.
                        conn.setReadTimeout(5000);

                        if (conn.getResponseCode() == 200) {
                            // 获取响应的输入流对象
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

                // Sent on every outcome; obj stays null unless the status was 200.
                Message httpMessage = myfriendlisthandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                myfriendlisthandler.sendMessage(httpMessage);

            }
        }.start();
    }

    /**
     * Used only to call onRefreshComplete on the UI thread after the current refresh callback has
     * returned.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            lvMyFriendList.onRefreshComplete();
        }
    }
}

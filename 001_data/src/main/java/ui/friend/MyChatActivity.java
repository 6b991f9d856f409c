package ui.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.forum.R;

import data.adapter.MyChatListAdapter;
import data.database.MyChatDBUtil;

/**
 * 我的对话: one row per friend with the latest message, unread first. The list is read from the local
 * FriendMessage table on every resume, so it is current again when a chat opened from it closes.
 */
public class MyChatActivity extends BaseActivity {

    TextView tvBack;
    ListView lvMyChats;
    String UserSysID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_mychat);

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvMyChats = (ListView) findViewById(R.id.lvMyChats);

        GlobalApp gApp = GlobalApp.getGlobalApp();
        AppConfig appcon = gApp.GetAppConfig();
        // Without a login the main app's login is asked for (it opens this screen again) and the list stays empty.
        if (ForumHelper.IsLoginMyChat(getBaseContext(), appcon.getSysID()))
            UserSysID = appcon.getSysID();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserSysID != null)
            lvMyChats.setAdapter(new MyChatListAdapter(MyChatActivity.this,
                    MyChatDBUtil.getInstance(getBaseContext()).getList(UserSysID)));
    }
}

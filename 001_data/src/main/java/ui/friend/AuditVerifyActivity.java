/*
 * Shows the friend requests stored in the local database for the current user, and marks them as
 * read each time the list is loaded. AuditFriendAdapter reports row decisions to mHandler. When
 * obj reads "true", the id in msg.what goes to updateAuditState and the list is reloaded. The top
 * bar leads back or to AddFriendActivity.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.forum.R;

import data.adapter.AuditFriendAdapter;
import data.database.AddFriendDBUtil;
import data.entity.AddFriendORM;

import java.util.List;

public class AuditVerifyActivity extends BaseActivity {
	
	ListView lvAddFriends;
	TextView tvBack;
	TextView tvAddFriend;
	Handler mHandler;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_auditverify);		
		
		lvAddFriends = (ListView)findViewById(R.id.lvSearchNotes); 
		
		tvBack = (TextView)findViewById(R.id.tvBack); 
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tvAddFriend = (TextView)findViewById(R.id.tvAddFriend); 
		tvAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AuditVerifyActivity.this, AddFriendActivity.class);  
				startActivity(intent);  
			}
		});

		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(msg.obj.toString().equals("true")){
					AddFriendDBUtil.getInstance(getBaseContext()).updateAuditState(String.valueOf(msg.what));
					loadAuditFriend();
				}
			}
		};
		
		loadAuditFriend();
	}
	
	private void loadAuditFriend(){
		GlobalApp gApp = GlobalApp.getGlobalApp();
		
		AppConfig appcon = gApp.GetAppConfig();
		
		// Marks the rows read before reading them with getList, which is a different query from
		// the getAuditList used by AddFriendActivity.
		AddFriendDBUtil.getInstance(this).updateReadState(appcon.getSysID());
		List<AddFriendORM> mList = AddFriendDBUtil.getInstance(this).getList(appcon.getSysID());
		
		AuditFriendAdapter adapter = new AuditFriendAdapter(this,mHandler,mList);
		lvAddFriends.setAdapter(adapter);
	}

}

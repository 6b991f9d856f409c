/*
 * Shows the locally stored message list, read through MessageWarnDBUtil under
 * GlobalApp.SDcardCommDir and bound through MessageListAdapter.
 */
package ui.about;

import android.os.Bundle;
import android.widget.ListView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.forum.R;

import data.adapter.MessageListAdapter;
import data.database.MessageWarnDBUtil;
import data.entity.MessageWarnORM;

import java.util.List;

/**
 * 我的消息
 *
 */
public class MyMessageActivity extends BaseActivity {
	
	ListView lvMyMessage;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_mymessage);
		
		lvMyMessage = (ListView)findViewById(R.id.lvMyMessage);		
		
		LoadContext();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up messages stored while the activity was in the background. On
		// first start, LoadContext runs twice: once from onCreate and once here.
		LoadContext();
	}
	
	private void LoadContext(){
		List<MessageWarnORM> mList=MessageWarnDBUtil.getInstance(getBaseContext(), GlobalApp.SDcardCommDir).getList();
		MessageListAdapter adapter = new MessageListAdapter(getBaseContext(),mList);
		lvMyMessage.setAdapter(adapter);
		
	}	

}

/*
 * Lists message-warning records as about_bind_list rows and marks unread ones with a different
 * background. A row's tag holds "MSysID,SysID". Tapping it opens a note screen picked by MType,
 * then marks the record read through MessageWarnDBUtil. After that it may broadcast a MessageClose
 * action. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.forum.R;

import data.database.MessageWarnDBUtil;
import data.entity.MessageWarnORM;

import java.util.List;

import ui.main.ShownoteActivity;
import ui.main.ShownotelistActivity;

/**
 * 收件箱列表适配器
 *
 */
public class MessageListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MessageWarnORM> mData;
	private Context context;

	public MessageListAdapter(Context pcontext, List<MessageWarnORM> pData) {
		mInflater = LayoutInflater.from(pcontext);
		mData = pData;
		context = pcontext;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ViewHolder holder = null;
		// Inflates and caches view lookups only when no recycled row is offered.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.about_bind_list, null);
			holder.layoutMain = (LinearLayout) convertView
					.findViewById(R.id.layoutMain);

			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvTypeName = (TextView) convertView
					.findViewById(R.id.tvTypeName);
			holder.tvCreateDate = (TextView) convertView
					.findViewById(R.id.tvCreateDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// ReadState 0 gets the section background and any other value gets white. Both branches
		// set the colour because a recycled row may still carry the previous message's colour.
		if (mData.get(position).getReadState() == 0) {
			holder.layoutMain.setBackgroundResource(R.color.forum_section_bg);
		} else {
			holder.layoutMain.setBackgroundResource(com.zaldevel.ewm.R.color.white);
		}

		// Declared final so the anonymous click listeners can use them. getInstance is called on
		// every bind with GlobalApp.SDcardCommDir.
		final MessageWarnDBUtil MessageWarnDB = MessageWarnDBUtil.getInstance(
				context, GlobalApp.SDcardCommDir);
		final GlobalApp gApp = GlobalApp.getGlobalApp();

		holder.tvTitle.setText(mData.get(position).getTitle());
		// Builds the pair the handlers split at click time: MSysID 88 and SysID 5 give "88,5". [0]
		// is the id to open and [1] is the record marked read. A comma inside MSysID would shift
		// both parts.
		holder.layoutMain.setTag(mData.get(position).getMSysID() + ","
				+ mData.get(position).getSysID());
		// MType "hf" opens ShownotelistActivity, while "nc" and "rc" open ShownoteActivity.
		if (mData.get(position).getMType().equals("hf")) {// 回复话题
			holder.tvTypeName.setText("回复话题");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] slValue = v.getTag().toString().split(",");

					Intent intent = new Intent(context,
							ShownotelistActivity.class);
					intent.putExtra("SysID", slValue[0]);
					intent.putExtra("IfAdmin", "0");
					// NEW_TASK lets startActivity succeed even when context is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

					// Runs after the screen is launched. If getMessageReadState then returns
					// false, the MessageClose action is broadcast through the application object.
					MessageWarnDB.readState(slValue[1]);

					if (!MessageWarnDB.getMessageReadState()) {
						Intent intentMessage = new Intent(
								"android.intent.action.MessageClose");
						gApp.sendBroadcast(intentMessage);
					}
				}
			});
		} else if (mData.get(position).getMType().equals("nc")) {// 评论主题
			holder.tvTypeName.setText("评论主题");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] slValue = v.getTag().toString().split(",");

					Intent intent = new Intent(context, ShownoteActivity.class);
					// NoteType "0" here and "1" in the rc branch are the only differences between
					// the two ShownoteActivity handlers.
					intent.putExtra("NoteType", "0");
					intent.putExtra("SysID", slValue[0]);
					intent.putExtra("NoteShow", "0");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

					MessageWarnDB.readState(slValue[1]);

					if (!MessageWarnDB.getMessageReadState()) {
						Intent intentMessage = new Intent(
								"android.intent.action.MessageClose");
						gApp.sendBroadcast(intentMessage);
					}
				}
			});
		} else if (mData.get(position).getMType().equals("rc")) {// 评论回复
			holder.tvTypeName.setText("评论回复");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] slValue = v.getTag().toString().split(",");

					Intent intent = new Intent(context, ShownoteActivity.class);
					intent.putExtra("NoteType", "1");
					intent.putExtra("SysID", slValue[0]);
					intent.putExtra("NoteShow", "0");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

					MessageWarnDB.readState(slValue[1]);

					if (!MessageWarnDB.getMessageReadState()) {
						Intent intentMessage = new Intent(
								"android.intent.action.MessageClose");
						gApp.sendBroadcast(intentMessage);
					}
				}
			});
		}

		// CreateDate is taken as a value from the record and passed straight to getDateFarmat,
		// with no string parsing as in the map-based adapters.
		holder.tvCreateDate.setText(CommFunClass.getDateFarmat(
				mData.get(position).getCreateDate(), "yyyy-MM-dd"));
		return convertView;
	}

	// 记录控件的Holder
	public final class ViewHolder {
		public LinearLayout layoutMain;
		public TextView tvTitle;
		public TextView tvTypeName;
		public TextView tvCreateDate;
	}
}

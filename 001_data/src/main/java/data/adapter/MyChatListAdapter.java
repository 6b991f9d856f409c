/*
 * Binds a list of MyChatORM records to rows of friend_bind_friendlist, keeping the row's views in
 * a ViewHolder stored as the view's tag so recycled rows skip findViewById. Each bind writes the
 * name, a message preview, a date or time and a read-state background, and puts the record in the
 * row layout's tag. One shared click listener reads that tag and starts ChatFriendActivity with
 * the friend's ID and name.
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

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.forum.R;

import data.entity.MyChatORM;

import java.util.Date;
import java.util.List;

import ui.friend.ChatFriendActivity;

/**
 * 好友-我的对话-绑定: the friend's name, the latest message and its time; an unread row has the section colour.
 * A tap opens the chat with that friend.
 */
public class MyChatListAdapter extends BaseAdapter
{
	/** Shown for a media message, by MessageType (the ordinal of EMMessage.Type: TXT, IMAGE, VIDEO, LOCATION, VOICE). */
	private static final String[] TYPE_WORDS = { null, "[图片]", "[视频]", "[位置]", "[语音]" };
	/**
	 * Created once from the constructor's context and reused for every row.
	 */
	private LayoutInflater mInflater;
	/**
	 * Held by reference, so the rows follow whatever the caller's list holds when the ListView
	 * next asks.
	 */
	private List<MyChatORM> mData;
	private Context context;
	/** A message of today shows "HH:mm", an older one "MM-dd", as in the friend list. */
	private String strDay=CommFunClass.getDateFarmat(new Date(),"yyyyMMdd");

	public MyChatListAdapter( Context pcontext , List<MyChatORM> pData )
	{
		this.mInflater = LayoutInflater.from( pcontext );
		this.mData = pData;
		this.context =pcontext;
	}

	public int getCount()
	{
		// Rows are counted from the list passed in.
		return this.mData.size();
	}

	public Object getItem( int position )
	{
		return null;
	}

	public long getItemId( int position )
	{
		return 0;
	}

	@SuppressLint("InflateParams") public View getView( final int position , View convertView , ViewGroup parent )
	{
		ViewHolder holder = null;
		// A new row gets its views looked up once and cached in a holder; a recycled row reads the
		// holder back from its tag.
		if ( convertView == null )
		{
			holder = new ViewHolder();
			// Inflated with no parent, so the ListView sets the row's layout params when it adds
			// the row.
			convertView = this.mInflater.inflate( R.layout.friend_bind_friendlist , null );
			holder.layoutUser  =(LinearLayout) convertView.findViewById( R.id.layoutUser );
			holder.tvFriendName =(TextView) convertView.findViewById( R.id.tvFriendName );
			holder.tvLastDatetime =(TextView) convertView.findViewById( R.id.tvLastDatetime );
			holder.tvLastMessage =(TextView) convertView.findViewById( R.id.tvLastMessage );
			convertView.setTag( holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		MyChatORM dataORM = mData.get(position);
		holder.tvFriendName.setText( dataORM.getFriendName() );
		// Type 0 shows the stored text; any other type shows its label, so type 4 shows "[语音]".
		holder.tvLastMessage.setText( dataORM.getMessageType() == 0 ? dataORM.getSignature() : TYPE_WORDS[dataORM.getMessageType()] );
		// Both dates are formatted as yyyyMMdd strings, so equal strings mean the same calendar
		// day: 20240105 against 20240105 gives "HH:mm", anything else "MM-dd".
		if(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"yyyyMMdd").equals(strDay))
			holder.tvLastDatetime.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"HH:mm"));
		else
			holder.tvLastDatetime.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"MM-dd"));
		// Read state 0 gets the section colour and every other value white, so a recycled row
		// never keeps the previous row's colour.
		holder.layoutUser.setBackgroundResource(dataORM.getReadState() == 0 ? R.color.forum_section_bg : R.color.white);
		// The tag carries the record, so one shared listener serves every row.
		holder.layoutUser.setTag(dataORM);
		holder.layoutUser.setOnClickListener(openChat);
		return convertView;
	}

	/**
	 * Shared by all rows; it reads the record from the tapped view's tag, so it needs no position.
	 */
	private View.OnClickListener openChat=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyChatORM dataORM = (MyChatORM) v.getTag();
			Intent intent = new Intent(context, ChatFriendActivity.class);
			// Appending "" turns the ID into a String extra.
			intent.putExtra("FriendID", dataORM.getFriendID() + "");
			intent.putExtra("FriendName", dataORM.getFriendName());
			context.startActivity(intent);
		}
	};

	/**
	 * Caches the row's four views; created only when a row is first inflated.
	 */
	public final class ViewHolder
	{
		public LinearLayout layoutUser;
		public TextView tvFriendName;
		public TextView tvLastDatetime;
		public TextView tvLastMessage;
	}

}

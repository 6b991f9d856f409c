/*
 * Binds post summaries to rows showing a title, author, city, read and reply counts, a create time
 * and three flag icons, and opens the post screen on tap. getView reuses rows through ViewHolder
 * and attaches a fresh click listener on each bind; that listener reads the post SysID back from
 * the row tag. The admin flag given at construction is passed to every opened post as the IfAdmin
 * extra.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.forum.R;

import data.entity.NoteListORM;

import java.util.Date;
import java.util.List;

import ui.main.ShownotelistActivity;

/**
 * 主页-帖子浏览
 *
 */
public class NoteListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private List<NoteListORM> mData;
	private Context context;
	/**
	 * Today's date as yyyyMMdd, taken at construction; a post from that day shows HH:mm, and a
	 * post from any other day shows MM-dd.
	 */
	private String strDay=CommFunClass.getDateFarmat(new Date(),"yyyyMMdd");
	private boolean ifforumadmin=false;
	
	public NoteListAdapter( Context pcontext , List<NoteListORM> pData,boolean ifForumAdmin )
	{
		this.mInflater = LayoutInflater.from( pcontext );
		this.mData = pData;
		this.context =pcontext;
		this.ifforumadmin=ifForumAdmin;
	}

	public int getCount()
	{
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
		if ( convertView == null )
		{
			holder = new ViewHolder();
			convertView = this.mInflater.inflate( R.layout.main_bind_notelist , null );
			holder.layoutMain  =(LinearLayout) convertView.findViewById( R.id.layoutMain );
			holder.tvTitle =(TextView) convertView.findViewById( R.id.tvTitle );
			holder.iv_IsImage =(ImageView) convertView.findViewById( R.id.iv_IsImage );
			holder.iv_IsEssence =(ImageView) convertView.findViewById( R.id.iv_IsEssence );
			holder.iv_IsTop =(ImageView) convertView.findViewById( R.id.iv_IsTop );			
			holder.tvUserName =(TextView) convertView.findViewById( R.id.tvTypeName );
			holder.tvLocation =(TextView) convertView.findViewById( R.id.tvLocation );
			holder.tvReadNum =(TextView) convertView.findViewById( R.id.tvReadNum );
			holder.tvReplyNum =(TextView) convertView.findViewById( R.id.tvReplyNum );			
			holder.tvCreateDate =(TextView) convertView.findViewById( R.id.tvCreateDate );
			convertView.setTag( holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvTitle.setText( mData.get(position).getTitle() );
		// The listener reads SysID from the tag at click time, so a recycled row opens the post it
		// currently shows.
		holder.layoutMain.setTag(mData.get(position).getSysID());
		holder.layoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShownotelistActivity.class);
				intent.putExtra("SysID",v.getTag().toString());//Intent传递页面标识
				// The admin flag is sent as the string 1 or 0, not as a boolean extra.
				if(ifforumadmin)
					intent.putExtra("IfAdmin","1");
				else
					intent.putExtra("IfAdmin","0");
				context.startActivity(intent);
			}
		});
		
		holder.tvUserName.setText( mData.get(position).getCreater() );
		holder.tvLocation.setText( mData.get(position).getCityName() );
		// Each count is concatenated with a fixed suffix for reads and for replies.
		holder.tvReadNum.setText( mData.get(position).getReadNum() + "阅读" );
		holder.tvReplyNum.setText( mData.get(position).getReplyNum() + "回复" );
		
		if(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"yyyyMMdd").equals(strDay))
			holder.tvCreateDate.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"HH:mm"));
		else
			holder.tvCreateDate.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"MM-dd"));
		// Each flag is compared with the string 1 and must not be null. Every bind sets visibility
		// both ways, so a recycled row never keeps an icon from the post it showed before.
		if( mData.get(position).getIsImage().equals("1"))
			holder.iv_IsImage.setVisibility( View.VISIBLE);
		else
			holder.iv_IsImage.setVisibility( View.GONE );
		if( mData.get(position).getIsEssence().equals("1"))
			holder.iv_IsEssence.setVisibility( View.VISIBLE);
		else
			holder.iv_IsEssence.setVisibility( View.GONE );
		if( mData.get(position).getIsTop().equals("1"))
			holder.iv_IsTop.setVisibility(View.VISIBLE );
		else
			holder.iv_IsTop.setVisibility( View.GONE );
		return convertView;
	}
	
	/**
	 * Caches the row's child views in the convertView tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public final class ViewHolder
	{
		public LinearLayout layoutMain;
		public TextView  tvTitle;
		public ImageView iv_IsImage;
		public ImageView iv_IsEssence;
		public ImageView iv_IsTop;
		public TextView tvUserName;
		public TextView tvLocation;
		public TextView tvReadNum;
		public TextView tvReplyNum;
		public TextView tvCreateDate;
	}
}

/*
 * Binds friend records to rows that show a name, a signature, a time stamp and a round head image,
 * and opens the friend screen when a row or its image is tapped. getView reuses rows through
 * ViewHolder and fills the texts. It takes the head image from a file on the SD card when the file
 * exists; otherwise it clears the image and starts a background OSS download into that same path.
 * A single openFriend listener serves every row and learns which friend was tapped only from the
 * view tag that getView writes.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import data.entity.MyFriendORM;

import java.io.File;
import java.util.Date;
import java.util.List;

import ui.friend.ShowFriendActivity;

/**
 * 好友-我的朋友-绑定
 *
 */
public class MyFriendListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<MyFriendORM> mData;
	private Context context;
	/**
	 * Today's date as yyyyMMdd, fixed when the adapter is built; every row is compared against
	 * this one value.
	 */
	private String strDay=CommFunClass.getDateFarmat(new Date(),"yyyyMMdd");
	
	public MyFriendListAdapter( Context pcontext , List<MyFriendORM> pData )
	{
		this.mInflater = LayoutInflater.from( pcontext );
		this.mData = pData;
		this.context =pcontext;
	}

	public int getCount()
	{
		// Reads the caller's list directly, so a caller that changes it must call
		// notifyDataSetChanged.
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
			convertView = this.mInflater.inflate( R.layout.friend_bind_friendlist , null );
			holder.layoutUser  =(LinearLayout) convertView.findViewById( R.id.layoutUser );
			holder.rivIcon =(RoundImageView) convertView.findViewById( R.id.rivIcon );
			holder.tvFriendName =(TextView) convertView.findViewById( R.id.tvFriendName );
			holder.tvLastDatetime =(TextView) convertView.findViewById( R.id.tvLastDatetime );
			holder.tvLastMessage =(TextView) convertView.findViewById( R.id.tvLastMessage );
			convertView.setTag( holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvFriendName.setText( mData.get(position).getShortName() );
		holder.tvLastMessage.setText( mData.get(position).getSignature() );
		// Example: a friend created on the adapter's day at 09:05 shows 09:05, and one from any
		// other day shows its month and day in MM-dd form.
		if(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"yyyyMMdd").equals(strDay))
			holder.tvLastDatetime.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"HH:mm"));
		else
			holder.tvLastDatetime.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(),"MM-dd"));
		String filedir=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads" );
		 // The local name is the friend ID plus _head.jpg_, so friend 42 gives 42_head.jpg_ in the
		 // heads folder; downloadOss writes to this same path, which makes the exists check below
		 // the cache test.
		 String filepath=filedir+ mData.get(position).getFriendID()+"_head."+"jpg"+"_";
         final File f = new File(filepath);
         RoundImageView riv=holder.rivIcon;
         if(!f.exists()){
             // Clearing the image keeps a recycled row from showing the previous friend's head
             // while the file is fetched.
             holder.rivIcon.setImageDrawable(null);
             downloadOss(f,riv,""+mData.get(position).getFriendID(),filepath);
         }
         else{
             BitmapFactory.Options options=new BitmapFactory.Options();
             // Decodes at half width and height, so a 200x200 file becomes a 100x100 bitmap using
             // a quarter of the memory.
             options.inSampleSize=2;
             Bitmap bm=BitmapFactory.decodeFile(filepath,options);
             holder.rivIcon.setImageBitmap(bm);
         }
         // The tag format is friendID,shortName; openFriend splits it on the comma, so both
         // tappable views carry the same tag.
         holder.layoutUser.setTag(mData.get(position).getFriendID()+","+mData.get(position).getShortName());
         holder.layoutUser.setOnClickListener(openFriend);
         holder.rivIcon.setTag(mData.get(position).getFriendID()+","+mData.get(position).getShortName());
         holder.rivIcon.setOnClickListener(openFriend);
		return convertView;
	}

	private View.OnClickListener openFriend=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ShowFriendActivity.class);
			String[] slValue=v.getTag().toString().split(",");
			intent.putExtra("FriendID",slValue[0]);//Intent传递页面标识
			intent.putExtra("FriendName",slValue[1]);//Intent传递页面标识
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};

	private void downloadOss(final File f,RoundImageView riv,String friendid,String imagePath){
		OssHelper osshelper=OssHelper.getOssHelper();
		// The object key mirrors the local file name under friend/heads/.
		OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/" + friendid+"_head.jpg_");
		ossFile.downloadToInBackground(imagePath,new GetFileCallback() {
			// Nothing is redrawn on success; the saved file is shown the next time this row is
			// bound.
			@Override
			public void onSuccess(String objectKey, String filename) {
			}

			@Override
			public void onProgress(String objectKey, int byteCount, int totalSize) {

			}

			@Override
			public void onFailure(String objectKey, OSSException ossException) {
				// Removing a partial file makes the next getView find no file and try the download
				// again, instead of decoding a broken file.
				if(f.exists())
					f.delete();
			}

		});
	}
	
	public final class ViewHolder
	{
		public LinearLayout layoutUser;
		public RoundImageView rivIcon;
		public TextView tvFriendName;
		public TextView tvLastDatetime;
		public TextView tvLastMessage;
	}

}

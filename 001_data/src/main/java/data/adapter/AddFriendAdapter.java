/*
 * Fills a list of friends with a name, signature and round head image, and opens the friend's page
 * when the row or image is tapped. getView reuses row views through ViewHolder and loads the head
 * from a local cache file when one exists. Otherwise it downloads the head from the storage bucket
 * with downloadOss, which posts the decoded image back to the row. Both tap targets share one
 * listener that reads the friend's sys ID from the tapped view's tag.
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
import java.util.List;

import ui.friend.ShowFriendActivity;

public class AddFriendAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MyFriendORM> mData;
	private Context context;

	public AddFriendAdapter(Context pcontext, List<MyFriendORM> pData) {
		this.mInflater = LayoutInflater.from(pcontext);
		this.mData = pData;
		this.context = pcontext;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns null here and 0 below; rows are identified by view tags, not by item or id.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The sys ID tag is set in getView; FLAG_ACTIVITY_CLEAR_TOP reuses an open ShowFriendActivity
	 * in the task and clears the activities above it.
	 */
	private View.OnClickListener openFriend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ShowFriendActivity.class);
			intent.putExtra("FriendID", v.getTag().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row keeps its holder in the tag, so the findViewById lookups run once per
		// inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.friend_bind_addfriend,
					null);
			holder.layoutUser = (LinearLayout) convertView
					.findViewById(R.id.layoutUser);

			holder.rivIcon = (RoundImageView) convertView
					.findViewById(R.id.rivIcon);
			holder.tvFriendName = (TextView) convertView
					.findViewById(R.id.tvFriendName);
			holder.tvLastMessage = (TextView) convertView
					.findViewById(R.id.tvLastMessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvFriendName.setText(mData.get(position).getShortName());
		holder.tvLastMessage.setText(mData.get(position).getSignature());
		holder.rivIcon.setImageResource(R.drawable.zfb);// 把头像先还原一下，防止之前的数据干扰

		String filedir = BitmapUtil.getOutputMediaFileDir(
				BaseApplication.SDcardCommDir, "friend/heads");
		// The cache name is the directory followed directly by sysID + "_head.jpg_", e.g. sys ID
		// 42 gives <dir>42_head.jpg_; downloadOss writes to the same path.
		String filepath = filedir + mData.get(position).getSysID()
				+ "_head.jpg_";
		File f = new File(filepath);
		final RoundImageView riv = holder.rivIcon;
		if (f.exists() == false) {
			downloadOss(f, riv, mData.get(position).getSysID() + "",
					filepath);// 从网络上下载图片
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and height, a quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(filepath, options);
			holder.rivIcon.setImageBitmap(bm);
		}

		holder.layoutUser.setTag(mData.get(position).getSysID());
		holder.layoutUser.setOnClickListener(openFriend);

		// This tag is what downloadOss checks before applying a late download.
		holder.rivIcon.setTag(mData.get(position).getSysID());
		holder.rivIcon.setOnClickListener(openFriend);

		return convertView;
	}

	/**
	 * The bucket key is friend/heads/<id>_head.jpg_, matching the local name, and the download
	 * writes straight to imagePath.
	 */
	private void downloadOss(final File f, final RoundImageView riv,
			final String friendid, String imagePath) {
		OssHelper osshelper = OssHelper.getOssHelper();
		OSSFile ossFile = osshelper.getOSSService().getOssFile(
				osshelper.getBucket(), "friend/heads/" + friendid + "_head.jpg_");
		ossFile.downloadToInBackground(imagePath, new GetFileCallback() {
			@Override
			public void onProgress(String filename, int getlength, int filelength) {

			}

			@Override
			public void onFailure(String filename, OSSException ossEx) {
				// Removing a partial file makes the next getView for this friend try the download
				// again instead of decoding a broken cache.
				if (f.exists()) {
					f.delete();
				}
			}

			@Override
			public void onSuccess(String filename, String filepath) {
				CommFunClass.LogE(filename + "," + filepath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				final Bitmap bm = BitmapFactory.decodeFile(filepath, options);
				// The callback runs on the storage service's thread.
				riv.post(new Runnable() {
					@Override
					public void run() {
						// The row may have been recycled for another friend during the download;
						// String.valueOf turns the tag set in getView into text for the
						// comparison, and a mismatch drops the bitmap.
						if (friendid.equals(String.valueOf(riv.getTag()))) {
							riv.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	public final class ViewHolder {
		public LinearLayout layoutUser;
		public RoundImageView rivIcon;
		public TextView tvFriendName;
		public TextView tvLastMessage;
	}
}

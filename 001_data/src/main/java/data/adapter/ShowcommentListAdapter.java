/*
 * Binds a list of comment records, each a map of fields, to rows of a list view. For each row it
 * shows the author's short name, a creation time shown as HH:mm when the comment was made on the
 * adapter's current day or as MM-dd otherwise, and the comment text with emoji codes turned into
 * images. The author's avatar comes from a local cache file; when that file is missing, a
 * background download from OSS is started under the same name. Tapping the avatar opens the friend
 * screen for that author's CreateID.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ui.friend.ShowFriendActivity;

@SuppressLint("HandlerLeak")
public class ShowcommentListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Each map must hold ShortName, CreateDate, FContext and CreateID. getView calls toString on
	 * each, so a missing key throws a NullPointerException.
	 */
	private List<Map<String, Object>> mData;
	private Context context;
	/**
	 * Computed once when the adapter is built, so "today" stays the construction day even if the
	 * list lives past midnight.
	 */
	private String strDay = CommFunClass.getDateFarmat(new Date(), "yyyyMMdd");
	public ShowcommentListAdapter(Context pcontext,List<Map<String, Object>> pData){
		super();
		this.mInflater = LayoutInflater.from(pcontext);
		this.mData=pData;
		this.context=pcontext;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row keeps its holder in the view tag, which avoids repeating the findViewById
		// lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_bind_showcomment, null);
			holder.rivImage = (RoundImageView) convertView
					.findViewById(R.id.rivImage);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tvTypeName);
			holder.tvCreateInfo =  (TextView) convertView
					.findViewById(R.id.tvCreateInfo);
			holder.tvContext =  (TextView) convertView
					.findViewById(R.id.tvContext);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvUserName.setText(mData.get(position).get("ShortName").toString());
		// CreateDate is parsed with the pattern yyyy-MM-dd HH:mm:ss and reduced to epoch
		// milliseconds. This lets it be reformatted below.
		Long lCreateDate =CommFunClass.getDateFarmat(mData.get(position).get("CreateDate").toString(), "yyyy-MM-dd HH:mm:ss").getTime();
		// For example, a comment made at 09:05 on strDay's day shows "09:05", while one from any
		// earlier day shows only its month and day.
		if(CommFunClass.getDateFarmat(lCreateDate, "yyyyMMdd").equals(strDay))
		{
			holder.tvCreateInfo.setText(CommFunClass.getDateFarmat(lCreateDate,"HH:mm"));
		}else
		{
			holder.tvCreateInfo.setText(CommFunClass.getDateFarmat(lCreateDate,"MM-dd"));
		}

		SpannableString spannableString= EmojiConversionUtil.getInstace().getExpressionString(context,
				mData.get(position).get("FContext").toString()+" ");
		holder.tvContext.setText(spannableString);
		
		String filedir=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads");
		// The cache name is the author id followed by "_head.jpg_". downloadOss uses the same name
		// under "friend/heads/" as the OSS object key.
		String filepath= filedir+mData.get(position).get("CreateID").toString() + "_head." + "jpg"+"_";
		File f = new File(filepath);
		final RoundImageView riv = holder.rivImage;
		if(!f.exists()) {
			// Clearing the image stops a recycled row from showing the previous author's avatar
			// while the download runs.
			riv.setImageDrawable(null);
			downloadOss(f, riv,mData.get(position).get("CreateID").toString() , filepath);
		}
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes the image at half its width and height, which is a
			// quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(filepath, options);
			holder.rivImage.setImageBitmap(bm);
		}
		// The click listener reads the author id back from this tag, not from position.
		holder.rivImage.setTag(mData.get(position).get("CreateID").toString());
		holder.rivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 =new Intent(context, ShowFriendActivity.class);
				intent2.putExtra("FriendID", v.getTag().toString());
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent2);
			}
		});
		
		return convertView;
	}
	/**
	 * Starts an asynchronous OSS download of the avatar straight to imagePath. The row is not
	 * updated here; the file is only used the next time getView binds a row for that author.
	 */
	private void downloadOss(final File f, final RoundImageView riv, final String friendid, final String imagePath) {
		OssHelper osshelper = OssHelper.getOssHelper();
		OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/" + friendid + "_head."+"jpg"+"_");
		// 使用以下方法下载文件
		ossFile.downloadToInBackground(imagePath, new GetFileCallback() {
			@Override
			public void onSuccess(String objectKey, String filePath) {
			}

			@Override
			public void onFailure(String objectKey, OSSException ossException) {
				// Removing a partial file makes the next getView see no cache and try the download
				// again.
				if (f.exists())
					f.delete();
			}

			@Override
			public void onProgress(String objectKey, int byteCount, int totalSize) {
			}
		});
	}
	public final class ViewHolder {
		public RoundImageView rivImage;
		public TextView tvUserName;
		public TextView tvCreateInfo;
		public TextView tvContext;
	}
}

/*
 * Lists incoming friend requests with a name, remark and head image, and lets the user accept or
 * refuse a pending one. Rows with read state 2 show a state label; the others get an audit button
 * whose tag carries the request IDs, and the dialog it opens hands them to auditFriend.
 * auditFriend posts the decision on a new thread and reports back through the Handler given to the
 * constructor, using the request's sys ID as the message code. Head images come from a local cache
 * file or from downloadOss.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import data.entity.AddFriendORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.friend.ShowFriendActivity;

public class AuditFriendAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AddFriendORM> mData;
	/**
	 * Receives one message per audit: what is the request's sys ID, and obj is the response body
	 * or an empty string.
	 */
	private Handler mHandler;

	private Context context;

	public AuditFriendAdapter(Context pcontext, Handler pHandler,
			List<AddFriendORM> pData) {
		this.mInflater = LayoutInflater.from(pcontext);
		this.mData = pData;
		this.mHandler = pHandler;
		this.context = pcontext;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.friend_bind_auditfriend,
					null);
			holder.layoutUser = (LinearLayout) convertView
					.findViewById(R.id.layoutUser);

			holder.rivIcon = (RoundImageView) convertView
					.findViewById(R.id.rivIcon);
			holder.tvFriendName = (TextView) convertView
					.findViewById(R.id.tvFriendName);
			holder.tvRemark = (TextView) convertView
					.findViewById(R.id.tvRemark);
			holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
			holder.btnAudit = (Button) convertView.findViewById(R.id.btnAudit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Read state 2 hides the button and shows the state label; any other state offers the
		// audit button.
		if (mData.get(position).getReadState() == 2)
		{
			holder.tvState.setVisibility(View.VISIBLE);
			holder.btnAudit.setVisibility(View.GONE);
		} else {
			holder.tvState.setVisibility(View.GONE);
			holder.btnAudit.setVisibility(View.VISIBLE);
			// Packs three IDs as "sysID,friendID,mSysID", e.g. "7,15,3", for the click handler to
			// split.
			holder.btnAudit.setTag(mData.get(position).getSysID()
					+ ","
					+ mData.get(position).getFriendID()
					+ ","
					+ mData.get(position).getMSysID());
			holder.btnAudit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For that example the split gives ["7","15","3"]; indexes 0, 1 and 2 are
					// passed in that order as auditFriend's first three arguments.
					final String[] slValue = v.getTag().toString().split(",");
					// The positive button is labelled "否" and sends state "2"; the negative
					// button, labelled "是", sends state "1".
					new AlertDialog.Builder(context)
							.setTitle("审核")
							.setMessage("是否通过添加好友吗？")
							.setPositiveButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											auditFriend(slValue[0], slValue[1],
													slValue[2], "2");
										}
									})
							.setNegativeButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											auditFriend(slValue[0], slValue[1],
													slValue[2], "1");
										}
									}).show();

				}

			});

		}

		holder.tvFriendName.setText(mData.get(position).getFriendName());
		holder.tvRemark.setText(mData.get(position).getRemark());

		String filedir = BitmapUtil.getOutputMediaFileDir(
				BaseApplication.SDcardCommDir, "friend/heads");
		String filepath = filedir + mData.get(position).getFriendID()
				+ "_head.jpg_";
		File f = new File(filepath);
		final RoundImageView riv = holder.rivIcon;
		// The tag is set as a String before the download starts, so the plain equals in
		// downloadOss can match it.
		riv.setTag(mData.get(position).getFriendID() + "");
		if (f.exists() == false) {
			downloadOss(f, riv, mData.get(position).getFriendID() + "",
					filepath);// 从网络上下载图片
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Half width and height on decode.
			options.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(filepath, options);
			holder.rivIcon.setImageBitmap(bm);
		}

		// A new listener is made on each bind; it reads the friend ID from the row's tag to open
		// ShowFriendActivity.
		holder.layoutUser.setTag(mData.get(position).getFriendID());
		holder.layoutUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowFriendActivity.class);
				intent.putExtra("FriendID", v.getTag().toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Each call runs the request on a new thread; state is "1" or "2", as chosen in the dialog.
	 */
	private void auditFriend(final String sysid, final String msysid,
			final String friendid, final String state) {
		new Thread() {
			@Override
			public void run() {
				String getHttpObj = "";
				try {
					// With no network per the cached state, no request is made and an empty body
					// is reported.
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", msysid);
						mapPost.put("FriendID", friendid);
						mapPost.put("State", state);

						// The parameters are encoded by CommFunClass.getHttpRequestXML and
						// appended to the URL path after /auditAddFriend/.
						String urlstr = gApp.GetAppConfig().getGetFriendUrl()
								+ "/auditAddFriend/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
						conn.setRequestMethod("POST");
						// Each read waits at most 5000 ms; a timeout throws, is caught below and
						// leaves the body empty.
						conn.setReadTimeout(5000);
						// Only the body of a 200 response is read; any other code leaves
						// getHttpObj as "".
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							getHttpObj = CommFunClass
									.getUTF8String(inputStream);
						}
						} finally {
							// Disconnects whether or not reading succeeded.
							conn.disconnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// the result is reported even when the request failed
				Message httpMessage = mHandler.obtainMessage();
				// The sys ID becomes the message code, so the handler can tell which request was
				// answered.
				httpMessage.what = Integer.parseInt(sysid);
				httpMessage.obj = getHttpObj;
				mHandler.sendMessage(httpMessage);
			}

		}.start();
	}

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
				// Deleting a partial file makes a later bind retry the download.
				if (f.exists()) {
					f.delete();
				}
			}

			@Override
			public void onSuccess(String filename, String filepath) {
				CommFunClass.LogE(filename + "," + filepath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				// The bitmap is decoded before posting, so the UI thread only has to set it.
				final Bitmap bm = BitmapFactory.decodeFile(filepath, options);
				// The callback runs on the storage service's thread.
				riv.post(new Runnable() {
					@Override
					public void run() {
						// Applied only if the row still shows this friend; a recycled row carries
						// a different tag.
						if (friendid.equals(riv.getTag())) {
							riv.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	/**
	 * Per-row view references, cached in the row's tag by getView.
	 */
	public final class ViewHolder {
		public LinearLayout layoutUser;
		public RoundImageView rivIcon;
		public TextView tvFriendName;
		public TextView tvRemark;
		public TextView tvState;
		public Button btnAudit;
	}
}

/*
 * Fills a list with review rows built from string maps, in two row shapes: the first row shows the
 * overall score and the rest show single reviews. Each getView call either inflates item_evallist
 * once and caches its child views in a ViewHolder stored as the view's tag, or reuses the holder
 * from a recycled view. Because one layout holds both shapes, the row kind is chosen only by which
 * block is visible. Photo thumbnails are read from local files, and tapping one opens
 * ImagePlayerActivity with the joined list of that review's photo paths and the tapped index.
 */
package data.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.view.RoundImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Suppresses deprecation warnings for the whole adapter; the data list must hold the summary map
 * at index 0 and a review map at every later index.
 */
@SuppressWarnings("deprecation")
public class EvalAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Held by reference, so changes the caller makes to this list show up after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> mData;
	/**
	 * Kept for the click listeners, which start the image player from this context.
	 */
	private Context context;

	/**
	 * Holds the views of both row shapes, because one inflated layout contains the summary block
	 * (llMain) and the review block (llItem).
	 */
	public final class ViewHolder {
		public LinearLayout llMain;
		public LinearLayout llItem;
		public TextView tvTotal;
		public TextView tvPjrs;
		public RatingBar rvTotal;
		public ProgressBar pbFw;
		public ProgressBar pbJg;
		public ProgressBar pbZl;

		public TextView tvMName;
		public TextView tvDate;
		public RatingBar rvMTotal;
		public TextView tvContent;
		public RoundImageView rivIcon;
		public ImageView iv1;
		public ImageView iv2;
		public ImageView iv3;
	}

	/**
	 * Hidden so the adapter can only be built with a context and a data list.
	 */
	@SuppressWarnings("unused")
	private EvalAdapter() {
	}

	public EvalAdapter(Context context, List<Map<String, String>> mData) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mData = mData;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end returns null rather than throwing.
		return mData != null && mData.size() > position ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// findViewById runs only when a new row is inflated; recycled rows get their holder back
		// from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_evallist, null);

			holder.llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
			holder.llItem = (LinearLayout) convertView.findViewById(R.id.llItem);
			holder.tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
			holder.tvPjrs = (TextView) convertView.findViewById(R.id.tvPjrs);
			holder.tvMName = (TextView) convertView.findViewById(R.id.tvMName);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.rvTotal = (RatingBar) convertView.findViewById(R.id.rvTotal);
			holder.rvMTotal = (RatingBar) convertView.findViewById(R.id.rvMTotal);
			holder.pbFw = (ProgressBar) convertView.findViewById(R.id.pbFw);
			holder.pbJg = (ProgressBar) convertView.findViewById(R.id.pbJg);
			holder.pbZl = (ProgressBar) convertView.findViewById(R.id.pbZl);

			holder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
			holder.iv2 = (ImageView) convertView.findViewById(R.id.iv2);
			holder.iv3 = (ImageView) convertView.findViewById(R.id.iv3);

			holder.rivIcon = (RoundImageView) convertView.findViewById(R.id.rivIcon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads mData directly, so the list must be non-null and the position valid whenever
		// getView is called.
		Map<String, String> map = mData.get(position);
		// 首行显示汇总评分
		if (position == 0) {
			holder.llMain.setVisibility(View.VISIBLE);
			holder.llItem.setVisibility(View.GONE);
			String total = map.get("Total");
			String pjrs = map.get("Pjrs");
			String fwf = map.get("Fwf");
			String jgf = map.get("Jgf");
			String zlf = map.get("Zlf");
			holder.tvTotal.setText(total);
			holder.tvPjrs.setText(pjrs + "人评价");
			// The total string is parsed as a float, so "4.5" shows four and a half stars; a
			// missing or non-numeric value makes parseFloat throw.
			holder.rvTotal.setRating(Float.parseFloat(total));
			// Sub-scores are rounded for the integer progress bar, e.g. "3.6" becomes 4 and "3.4"
			// becomes 3.
			holder.pbFw.setProgress(Math.round(Float.parseFloat(fwf)));
			holder.pbJg.setProgress(Math.round(Float.parseFloat(jgf)));
			holder.pbZl.setProgress(Math.round(Float.parseFloat(zlf)));
		} else {
			holder.llMain.setVisibility(View.GONE);
			holder.llItem.setVisibility(View.VISIBLE);
			String mname = map.get("MName");
			String mtotal = map.get("MTotal");
			String date = map.get("Date");
			String content = map.get("Content");
			String photostr = map.get("Photos");
			String sfnm = map.get("Sfnm");// 是否匿名，1为是
			String ico = map.get("Icon");
			// A review marked "1" always shows the anonymous name and default head, whatever Icon
			// holds.
			if ("1".equals(sfnm)) {
				holder.tvMName.setText("匿名用户");
				holder.rivIcon.setImageResource(R.drawable.nohead);
			} else {
				// Icon is a local file path; a path that no longer exists on disk falls back to
				// the default head.
				if (ico != null && !"".equals(ico)) {
					File f = new File(ico);
					if (!f.exists()) {
						holder.rivIcon.setImageResource(R.drawable.nohead);
					} else {
						holder.rivIcon.setImageURI(Uri.parse(ico));
					}
				}
				holder.tvMName.setText(mname);
			}
			holder.rvMTotal.setRating(Float.parseFloat(mtotal));
			holder.tvDate.setText(date);
			holder.tvContent.setText(content);
			// All three thumbnails are hidden first so a recycled row never keeps the photos of
			// the review it showed before.
			holder.iv1.setVisibility(View.GONE);
			holder.iv2.setVisibility(View.GONE);
			holder.iv3.setVisibility(View.GONE);
			if (photostr != null && photostr.length() > 0) {
				// Photos holds file names separated by semicolons.
				String[] photos = photostr.split(";");
				String ossPath = "";
				String photopath;
				for (int i = 0; i < photos.length; i++) {
					String strPath = photos[i];
					String etpSysId = map.get("EtpSysID");
					// Each thumbnail is the stored file name plus an "s" suffix, inside the local
					// eval folder for this EtpSysID.
					photopath = BitmapUtil.getOutputMediaFileDir(
							BaseApplication.SDcardCommDir, "/eval/" + etpSysId)
							+ strPath + "s";

					// Builds the comma-joined path list passed to the player, e.g. photos
					// "a.jpg;b.jpg" with EtpSysID 7 give "eval/7/a.jpg,eval/7/b.jpg,".
					ossPath = ossPath + "eval/" + etpSysId + "/" + strPath
							+ ",";
					// Only indices 0 to 2 have a view, but later photos still go into ossPath
					// through the line above.
					switch (i) {
					case 0:
						holder.iv1.setVisibility(View.VISIBLE);
						if (photopath != null && !"".equals(photopath)) {
							File f = new File(photopath);
							if (!f.exists()) {
								// The placeholder is stretched to fill the view; real photos are
								// centre-cropped instead.
								holder.iv1.setScaleType(ScaleType.FIT_XY);
								holder.iv1.setImageResource(R.drawable.pictures_no);
							} else {
								holder.iv1.setScaleType(ScaleType.CENTER_CROP);
								holder.iv1.setImageURI(Uri.parse(photopath));
							}
						}
						break;
					case 1:
						holder.iv2.setVisibility(View.VISIBLE);
						if (photopath != null && !"".equals(photopath)) {
							File f = new File(photopath);
							if (!f.exists()) {
								holder.iv2.setScaleType(ScaleType.FIT_XY);
								holder.iv2.setImageResource(R.drawable.pictures_no);
							} else {
								holder.iv2.setScaleType(ScaleType.CENTER_CROP);
								holder.iv2.setImageURI(Uri.parse(photopath));
							}
						}
						break;
					case 2:
						holder.iv3.setVisibility(View.VISIBLE);
						if (photopath != null && !"".equals(photopath)) {
							File f = new File(photopath);
							if (!f.exists()) {
								holder.iv3.setScaleType(ScaleType.FIT_XY);
								holder.iv3.setImageResource(R.drawable.pictures_no);
							} else {
								holder.iv3.setScaleType(ScaleType.CENTER_CROP);
								holder.iv3.setImageURI(Uri.parse(photopath));
							}
						}
						break;
					default:
						break;
					}
				}
				// 点击事件
				final String ossPathTmp = ossPath;
				// Each thumbnail passes its own index ("0", "1", "2") so the player opens at that
				// photo within ossPathTmp.
				holder.iv1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImagePlayerActivity.OpenImagePlay(context,
								BaseApplication.SDcardCommDir, ossPathTmp, "0");
					}
				});

				holder.iv2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImagePlayerActivity.OpenImagePlay(context,
								BaseApplication.SDcardCommDir, ossPathTmp, "1");
					}
				});
				holder.iv3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImagePlayerActivity.OpenImagePlay(context,
								BaseApplication.SDcardCommDir, ossPathTmp, "2");
					}
				});
			}
		}
		return convertView;
	}
}

/*
 * Shows downloadable files as rows of down_bind_downlist, each with a file-type icon, title,
 * download count, uploader and time. getView ignores convertView and inflates a new row on every
 * call, so no state from an earlier row can carry over. Tapping a row opens DownFileActivity with
 * the file's SysID, which is read back from the row's tag.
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

import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import data.entity.DownListORM;

import java.util.List;

import ui.down.DownFileActivity;

/**
 * 下载信息适配器
 *
 */
@SuppressLint({ "DefaultLocale", "ViewHolder" })
public class DownloadListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DownListORM> mData;
	private Context context;

	public DownloadListAdapter(Context pcontext,
			List<DownListORM> pData) {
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
		ViewHolder holder = new ViewHolder();

		// Each call starts from a fresh inflate, so a file name that matches none of the
		// extensions below keeps the layout's default icon with no reset needed.
		View view = mInflater
				.inflate(R.layout.down_bind_downlist, null);
		holder.layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);
		holder.rivIcon = (RoundImageView) view.findViewById(R.id.rivIcon);
		holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		holder.tvDownloadNum = (TextView) view.findViewById(R.id.tvDownloadNum);
		holder.tvCreater = (TextView) view.findViewById(R.id.tvCreater);
		holder.tvCreatetime = (TextView) view.findViewById(R.id.tvCreatetime);

		// 文件图标
		if (mData.get(position).getFileName().toLowerCase().indexOf(".doc") > 0) {
			// Reached when ".doc" occurs past index 0 of the lowercased name. The chain tests doc,
			// xls, pdf, rar, zip and ppt in that order, and the first hit wins. Because of "> 0",
			// ".doc" alone gets no icon, while "a.doc" (index 1) does. "report.docx" and
			// "a.doc.zip" also get the doc icon.
			holder.rivIcon.setImageResource(R.drawable.file_doc);
		} else if (mData.get(position).getFileName().toLowerCase()
				.indexOf(".xls") > 0) {
			holder.rivIcon.setImageResource(R.drawable.file_xls);
		} else if (mData.get(position).getFileName().toLowerCase()
				.indexOf(".pdf") > 0) {
			holder.rivIcon.setImageResource(R.drawable.file_pdf);
		} else if (mData.get(position).getFileName().toLowerCase()
				.indexOf(".rar") > 0) {
			holder.rivIcon.setImageResource(R.drawable.file_rar);
		} else if (mData.get(position).getFileName().toLowerCase()
				.indexOf(".zip") > 0) {
			holder.rivIcon.setImageResource(R.drawable.file_zip);
		} else if (mData.get(position).getFileName().toLowerCase()
				.indexOf(".ppt") > 0) {
			holder.rivIcon.setImageResource(R.drawable.file_ppt);
		}

		holder.tvTitle.setText(mData.get(position).getTitle());

		// The count is string-concatenated, so a null value shows as "null" rather than throwing.
		holder.tvDownloadNum.setText("下载:"
				+ mData.get(position).getDownloadNum() + "次");
		holder.tvCreater.setText("上传者:" + mData.get(position).getCreater());
		holder.tvCreatetime.setText("时间:" + mData.get(position).getCreateDate());

		// The click handler takes SysID from this tag, not from position.
		holder.layoutMain.setTag(mData.get(position).getSysID());
		holder.layoutMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,
						DownFileActivity.class);
				intent.putExtra("SysID", v.getTag().toString());
				// CLEAR_TOP reuses an existing DownFileActivity in the task and closes the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		return view;
	}

	// 记录控件的Holder
	public final class ViewHolder {
		public LinearLayout layoutMain;
		public RoundImageView rivIcon;
		public TextView tvTitle;
		public TextView tvDownloadNum;
		public TextView tvCreater;
		public TextView tvCreatetime;
	}
}

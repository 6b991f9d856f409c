/*
 * Shows download categories as rows of down_bind_classlist, each with a name, FContext text and a
 * download count. Recycled rows are reused through the ViewHolder kept in the view's tag. Only the
 * FContext text is clickable: its tag carries "SysID,Name", and tapping it opens DownListActivity
 * with that string as the DownClass extra.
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

import data.entity.DownCategoryORM;

import java.util.List;

import ui.down.DownListActivity;

/**
 * 下载适配器
 *
 */
public class DownloadClassAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DownCategoryORM> mData;
	private Context context;

	public DownloadClassAdapter(Context pcontext,
			List<DownCategoryORM> pData) {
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
		if (convertView == null) {
			holder = new ViewHolder();

			// Inflated only when no recycled row is offered. The holder is attached with setTag so
			// later calls skip the lookups.
			convertView = mInflater.inflate(R.layout.down_bind_classlist, null);

			holder.layoutMain = (LinearLayout) convertView
					.findViewById(R.id.layoutMain);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvFContext = (TextView) convertView.findViewById(R.id.tvFContext);
			holder.tvDownloadNum = (TextView) convertView
					.findViewById(R.id.tvDownloadNum);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTitle.setText(mData.get(position).getName());
		holder.tvFContext.setText(mData.get(position).getFContext());
		// getDownloadNum returns an object that toString is called on, so a null count throws
		// NullPointerException.
		holder.tvDownloadNum.setText(mData.get(position).getDownloadNum().toString());
		
		// Joins id and name with a comma: SysID 12 and name "Manuals" give "12,Manuals". A name
		// that holds its own comma adds a further field for whatever splits the string.
		holder.tvFContext.setTag(mData.get(position).getSysID()+","+mData.get(position).getName());
		// Each bind replaces the earlier listener on this recycled view. The listener reads the
		// tag at click time, so it follows the current row.
		holder.tvFContext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,
						DownListActivity.class);
				intent.putExtra("DownClass", v.getTag().toString());
				// CLEAR_TOP brings an existing DownListActivity in the task to the front and
				// closes the activities above it, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	// 记录控件的Holder
	public final class ViewHolder {
		public LinearLayout layoutMain;
		public TextView tvTitle;
		public TextView tvFContext;
		public TextView tvDownloadNum;
	}
}

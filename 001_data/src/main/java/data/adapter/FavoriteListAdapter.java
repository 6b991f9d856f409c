/*
 * Binds string-keyed maps to about_bind_list rows that show a title, a type label and a date,
 * reusing recycled rows through a ViewHolder in the view's tag. RelateType picks both the label
 * and the click action, and type 5 opens DownFileActivity. Every click handler reads the RelateID
 * stored on layoutMain at tap time, so recycled rows follow their current data. Each map must hold
 * non-null Title, RelateID, RelateType and CreateDate values.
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
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.forum.R;

import java.util.List;
import java.util.Map;

import ui.down.DownFileActivity;
import ui.main.ShownotelistActivity;

/**
 * 收藏（关注）列表适配器
 *
 */
public class FavoriteListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept as the caller's own list, and getCount and getView read it on each call.
	 */
	private List<Map<String, Object>> mData;
	private Context context;

	public FavoriteListAdapter(Context pcontext, List<Map<String, Object>> pData) {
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
		// A new holder and row are made only when no recycled view is offered. Otherwise the
		// holder saved with setTag is reused.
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

		holder.tvTitle.setText(mData.get(position).get("Title").toString());

		// The handlers below read this RelateID back from the view when tapped, not from position.
		holder.layoutMain.setTag(mData.get(position).get("RelateID")
				.toString());
		// Compared as text, so a RelateType of 6 stored as Integer still matches "6" through
		// toString.
		String RelateType = mData.get(position).get("RelateType").toString();

		// Types 6, 1, 7, 2 and 5 set a label and a listener. A row of any other type
		// clears both.
		if (RelateType.equals("6")) {// 论坛
			holder.tvTypeName.setText("论坛话题");
			// Opens ShownotelistActivity with RelateID as SysID and IfAdmin "0".
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ShownotelistActivity.class);
					intent.putExtra("SysID", v.getTag().toString());
					intent.putExtra("IfAdmin", "0");
					context.startActivity(intent);
				}
			});
		} else if (RelateType.equals("1")) {// 企业
			holder.tvTypeName.setText("企业信息");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumHelper.OpenEtpSearch(context, v.getTag().toString());
				}
			});
		} else if (RelateType.equals("7")) {// 个人
			holder.tvTypeName.setText("个人信息");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumHelper.OpenPrlSearch(context, v.getTag().toString());
				}
			});
		} else if (RelateType.equals("2")) {// 产品
			holder.tvTypeName.setText("产品信息");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ForumHelper.OpenProSearch(context, v.getTag().toString());
				}
			});
		} else if (RelateType.equals("5")) {// 资料
			holder.tvTypeName.setText("资料信息");
			holder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This launch sends only SysID. It has no IfAdmin extra, unlike type 6, and
					// sets no flags.
					Intent intent = new Intent(context, DownFileActivity.class);
					intent.putExtra("SysID", v.getTag().toString());
					context.startActivity(intent);
				}
			});
		} else {
			holder.tvTypeName.setText("");
			// Clearing the listener matters because a recycled row may still hold the handler
			// bound for its previous item.
			holder.layoutMain.setOnClickListener(null);
		}

		// CreateDate must parse as a long, such as "1500000000000"; otherwise
		// NumberFormatException is thrown during binding.
		holder.tvCreateDate.setText(CommFunClass.getDateFarmat(Long
				.parseLong(mData.get(position).get("CreateDate").toString()),
				"yyyy-MM-dd"));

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

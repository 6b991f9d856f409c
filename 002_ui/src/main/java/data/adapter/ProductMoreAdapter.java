/*
 * Shows a read-only product list with the same item_product layout as the editable list, but
 * without the delete area or its listener. getView inflates a row once, caches its child views in
 * a ViewHolder stored as the tag, and rebinds name, price, unit, date, type label and thumbnail
 * from the row's map on every call.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldevel.jzplatform.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The caller's list is read but never changed here.
 */
public class ProductMoreAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;

	public final class ViewHolder {
		public ImageView ivPic;
		public TextView tvName;
		public TextView tvPrice;
		public TextView tvUnit;
		public TextView tvType;
		public TextView tvDate;
	}

	/**
	 * The context is used only to get the inflater and is not stored.
	 */
	public ProductMoreAdapter(Context context, List<Map<String, String>> mData) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = mData;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData != null && mData.size() > position ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are inflated with a null parent, which this annotation allows without a lint warning.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Looks up child views only for a newly inflated row; recycled rows reuse the holder from
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_product, null);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.tvUnit);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads mData directly, so the list must be non-null when rows are drawn.
		Map<String, String> map = mData.get(position);
		String pic = map.get("PhotoPath");
		String name = map.get("ProductName");
		String price = map.get("ProductPrice");
		String unit = map.get("ProductUnit");
		String type = map.get("ProductType");
		String date = map.get("PublishDate");
		// Loads the "s"-suffixed thumbnail next to PhotoPath, or the placeholder if that file is
		// missing or when PhotoPath is empty.
		if (pic != null && !"".equals(pic)) {
			File f = new File(pic + "s");
			if (!f.exists()) {
				holder.ivPic.setImageResource(R.drawable.pictures_no);
			} else {
				holder.ivPic.setImageURI(Uri.parse(pic + "s"));
			}
		} else {
			holder.ivPic.setImageResource(R.drawable.pictures_no);
		}
		holder.tvName.setText(name);
		// The price is shown after a currency sign exactly as stored, e.g. "120" shows as ￥120.
		holder.tvPrice.setText("￥" + price);
		holder.tvUnit.setText(unit);
		holder.tvDate.setText(date);
		// Type codes: 1 rent, 2 sale, 3 both. Other values clear the text.
		if ("1".equals(type)) {
			holder.tvType.setText("出租");
		} else if ("2".equals(type)) {
			holder.tvType.setText("出售");
		} else if ("3".equals(type)) {
			holder.tvType.setText("出租/出售");
		} else {
			holder.tvType.setText("");
		}
		return convertView;
	}
}

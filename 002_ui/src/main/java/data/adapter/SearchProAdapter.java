/*
 * Fills the product list nested inside a search result row, one row per product map read through
 * PhotoPath, ProductName, ProductPrice, ProductUnit and ProductType. Row views are looked up once
 * and cached in a ViewHolder on the recycled view's tag. Each bind sets the thumbnail, name,
 * price, unit and a sale-type label from the map.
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

public class SearchProAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;
	private boolean isDel=false;
	
	private SearchProAdapter() {
	}

	/**
	 * The list is kept, not copied, so it is the same ProList object the outer row holds.
	 */
	public SearchProAdapter(Context context, List<Map<String, String>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
	}


	public boolean isDel() {
		return isDel;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	@Override
	public int getCount() {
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches views only for a new row. A recycled row reuses its holder, and the
		// values set below replace the previous product's.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_search_pro, null);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.tvUnit);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, String> map=mData.get(position);
		String pic =map.get("PhotoPath");
		String name=map.get("ProductName");
		String price =map.get("ProductPrice");
		String unit=map.get("ProductUnit");
		String type =map.get("ProductType");
		
		// The thumbnail is read from the photo path with "s" appended, so a path /x/a.jpg loads
		// /x/a.jpgs. When that file does not exist, a placeholder drawable is shown instead.
		if(pic!=null&&!"".equals(pic)) {
			File file = new File(pic+"s");
			if (!file.exists()){
				holder.ivPic.setImageResource(R.drawable.pictures_no);
			}else {
				holder.ivPic.setImageURI(Uri.parse(pic+"s"));
			}
		}		
		holder.tvName.setText(name);
		// The price is shown after the currency sign, and unit and name are set as given.
		holder.tvPrice.setText("￥"+price);
		holder.tvUnit.setText(unit);
		// Types "1", "2" and "3" map to a rent, sale or rent-and-sale label. Any other value
		// clears it.
		if("1".equals(type)) {
			holder.tvType.setText("出租");
		}else if("2".equals(type)) {
			holder.tvType.setText("出售");
		}else if("3".equals(type)) {
			holder.tvType.setText("出租/出售");
		}else {
			holder.tvType.setText("");
		}

		return convertView;
	}
	/**
	 * Views of one product row, kept in the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView ivPic;
		public TextView tvName;
		public TextView tvPrice;
		public TextView tvUnit;
		public TextView tvType;
	}
}

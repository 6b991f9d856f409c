/*
 * Fills a product list from string maps and adds an optional delete mode. setDel switches the flag
 * that makes each row's delete area visible on its next bind. A tap on that area asks for
 * confirmation, then deletes the product from the local product table and stores a delProduct
 * request through RequestCacheDBUtil. After that it removes the row from the shared list and
 * refreshes the view. Rows reuse a cached ViewHolder and show a local thumbnail or a placeholder.
 */
package data.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.jzplatform.R;

import data.database.ProductDBUtil;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mData is the caller's list, and it shrinks when a row is deleted here.
 */
public class ProductAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;
	/**
	 * Read on every bind; setDel only changes the flag, so rows already on screen update after
	 * notifyDataSetChanged.
	 */
	private boolean isDel = false;
	private Context context;

	public final class ViewHolder {
		public ImageView ivPic;
		public TextView tvName;
		public TextView tvPrice;
		public TextView tvUnit;
		public TextView tvType;
		public TextView tvDate;
		public LinearLayout lldel;
		public ImageView ivdel;
	}

	@SuppressWarnings("unused")
	private ProductAdapter() {
	}

	public ProductAdapter(Context context, List<Map<String, String>> mData) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = mData;
		this.context = context;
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

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// Final so it could be captured by the anonymous listeners below.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_product, null);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.tvUnit);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.lldel = (LinearLayout) convertView.findViewById(R.id.lldel);
			holder.ivdel = (ImageView) convertView.findViewById(R.id.ivdel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The delete area shows or hides on every bind, so recycled rows match the current mode.
		if (isDel) {
			holder.lldel.setVisibility(View.VISIBLE);
		} else {
			holder.lldel.setVisibility(View.GONE);
		}
		Map<String, String> map = mData.get(index);
		String pic = map.get("PhotoPath");
		final String name = map.get("ProductName");
		String price = map.get("ProductPrice");
		String unit = map.get("ProductUnit");
		String type = map.get("ProductType");
		String date = map.get("PublishDate");
		// Captured by the dialog callback, so the product deleted is the one bound at the moment
		// the dialog opens.
		final String productid = map.get("ProductID");
		// A new listener is attached on each bind, so a recycled row never deletes the product it
		// showed before.
		holder.lldel.setOnClickListener(new OnClickListener() { // 删除事件
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context)
								.setTitle("提示")
								.setMessage("确认删除名称为" + name + "的产品?")
								.setPositiveButton("删除",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The local row is deleted before the request is
												// stored, and both run on the dialog's click
												// callback.
												ProductDBUtil
														.getInstance(context)
														.delByProductID(
																productid);
												// 插入删除缓存
												Map<String, String> m = new HashMap<String, String>();
												m.put("ProductID", productid);
												String requestXML = CommFunClass
														.getHttpRequestXML(m);
												// The endpoint is the configured main URL followed
												// by "Product/delProduct/".
												String url = GlobalApp
														.getGlobalApp()
														.GetAppConfig()
														.getGetMainUrl()
														+ "Product/delProduct/";
												RequestCacheDBUtil
														.getInstance(
																ProductAdapter.this.context)
														.insert(requestXML,
																url, null,
																null, null,
																true);
												// 删除数组
												mData.remove(index);
												ProductAdapter.this
														.notifyDataSetChanged();
											}
										}).setNegativeButton("取消", null).show();
					}
				});
		if (pic != null && !"".equals(pic)) {
			// Uses the "s"-suffixed thumbnail next to PhotoPath and falls back to the placeholder
			// if that file is missing.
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
		// The price string is shown after a currency sign with no number formatting.
		holder.tvPrice.setText("￥" + price);
		holder.tvUnit.setText(unit);
		holder.tvDate.setText(date);
		// Type codes: 1 rent, 2 sale, 3 both. Any other value clears the text.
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

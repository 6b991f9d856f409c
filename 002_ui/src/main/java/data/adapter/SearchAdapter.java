/*
 * Lists search results as one row per member, each showing name, rank, score and a rating bar,
 * with a nested ListView of that member's products filled by SearchProAdapter. Each row is a Map
 * read by the keys Name, Total, Rank, Type, SysID, Mobile, ProList and Show. Tapping the row opens
 * a member search screen, and tapping a nested product opens the product screen. The more row
 * expands the product list by writing Show into the shared data and redrawing. In check mode each
 * row shows a checkbox, and ticked members are collected in checkList, capped at five, which
 * callers read through getCheckList.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.entity.EtpInfo;
import app.entity.PersonalInfo;
import app.entity.ProductInfo;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.jzplatform.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.member.EtpSearchActivity;
import ui.member.PslSearchActivity;
import ui.product.ProductSearchActivity;

public class SearchAdapter extends BaseAdapter {
	/**
	 * Ticked members, each stored as a new map with MSysID, Name and Mobile keys. The listener
	 * keeps it at five entries at most and adds no second entry for an MSysID already present.
	 */
	private List<Map<String, String>> checkList = new ArrayList<Map<String, String>>();
	/**
	 * Read in getView, so a change only shows on rows once they are redrawn.
	 */
	private boolean isCheck=false;
	private Context context;
	private SearchAdapter() {
	}

	/**
	 * The data list is kept, not copied, so the more-row click writes Show into the caller's own
	 * maps.
	 */
	public SearchAdapter(Context context, List<Map<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mData = data;
	}
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;


	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
		// Leaving check mode drops every selection, so a later return to check mode starts with no
		// boxes ticked.
		if(!isCheck) checkList.clear();
	}

	/**
	 * Returns the live list, so edits made through it change which boxes getView ticks.
	 */
	public List<Map<String, String>> getCheckList() {
		return checkList;
	}

	/**
	 * The given list becomes the selection store that getView reads and the checkbox listener adds
	 * to and removes from.
	 */
	public void setCheckList(List<Map<String, String>> checkList) {
		this.checkList = checkList;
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
		// Views are looked up once per inflated row and cached in its tag. Recycled rows reuse
		// them, so every value set below replaces what the previous row left there.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_search, null);
			holder.rlMain = (RelativeLayout) convertView.findViewById(R.id.rlMain);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvPf = (TextView) convertView.findViewById(R.id.tvPf);
			holder.tvRank = (TextView) convertView.findViewById(R.id.tvRank);
			// Saves the layout's own rank colors so that a recycled row tinted for a special rank
			// can be reset to them.
			holder.rankColors = holder.tvRank.getTextColors();
			holder.tvMore=(TextView)convertView.findViewById(R.id.tvMore);
			holder.rvYhpf =(RatingBar)convertView.findViewById(R.id.rvYhpf);
			holder.llPro=(LinearLayout)convertView.findViewById(R.id.llPro);
			holder.llMore=(LinearLayout)convertView.findViewById(R.id.llMore);
			holder.lvPro=(ListView)convertView.findViewById(R.id.lvPro);
			holder.cb=(CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Map<String, Object> map=mData.get(position);
		final String name=(String) map.get("Name");
		final String pf=(String) map.get("Total");
		final String rank=(String) map.get("Rank");
		final List<Map<String, String>> prolist=(List<Map<String, String>>) map.get("ProList");
		final String show=(String) map.get("Show");
		holder.tvRank.setText(rank);
		// Two rank strings get their own colors. Any other rank, null included, falls back to the
		// saved defaults.
		if("[钻石]".equals(rank)) {
			holder.tvRank.setTextColor(context.getResources().getColor(R.color.vip_color3));
		}
		else if("[白金]".equals(rank)) {
			holder.tvRank.setTextColor(context.getResources().getColor(R.color.vip_color2));
		}
		else {
			holder.tvRank.setTextColor(holder.rankColors);
		}
		holder.tvName.setText(name);
		holder.tvPf.setText(pf+"分");
		// The score text also drives the rating bar and is passed as the total extra. A null or
		// non-numeric Total makes parseFloat throw, so Total must be a number string.
		final Float ipf=Float.parseFloat(pf);
		holder.rvYhpf.setRating(ipf);
		
		final String mType=(String) map.get("Type");
		final String mSysId=(String) map.get("SysID");
		final String mobile=(String) map.get("Mobile");
		holder.rlMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("mSysId", mSysId);
				intent.putExtra("mName", name);
				// Type "2" opens EtpSearchActivity. Any other Type, null included, opens
				// PslSearchActivity, and both screens receive the member's id and name.
				if("2".equals(mType)) {
					intent.setClass(context, EtpSearchActivity.class);
				}else {
					intent.setClass(context, PslSearchActivity.class);
				}
				
				context.startActivity(intent);
			}
		});
		
		  
		// The listener is detached before the box is set for this row. Otherwise setChecked would
		// fire the recycled view's old listener and change checkList for a different member.
		holder.cb.setOnCheckedChangeListener(null);
		// The tag carries this row's id, which the listener compares with each stored MSysID.
		holder.cb.setTag(mSysId);
		if(isCheck) {
			holder.cb.setVisibility(View.VISIBLE);
			boolean checked=false;
			// A box is ticked only if checkList holds an entry with the same MSysID. A null SysID
			// never matches.
			for(Map<String, String> m : checkList) {
				if(mSysId!=null && mSysId.equals(m.get("MSysID"))) checked=true;
			}
			holder.cb.setChecked(checked);
		}else {
			holder.cb.setVisibility(View.GONE);
			holder.cb.setChecked(false);
		}
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					
					// With five entries already stored, a sixth tick shows a toast and unticks the
					// box. That untick re-enters this listener with isChecked false, finds no
					// matching entry and removes nothing.
					if(checkList.size()<5) {
						for(int i=0;i<checkList.size();i++) {
							Map<String, String> map=checkList.get(i);
							if(buttonView.getTag().toString().equals(map.get("MSysID"))){
								return;
							}	
						}
						Map<String, String> clonemap = new HashMap<String, String>();
						clonemap.put("MSysID", mSysId);
						clonemap.put("Name", name);
						clonemap.put("Mobile", mobile);
						checkList.add(clonemap);
					}else {
						Toast.makeText(context,"一次选择不能超过5个",Toast.LENGTH_SHORT).show();
						buttonView.setChecked(false);
					}
					
					
				}else {
					// Unticking removes the first entry whose MSysID equals this row's tag, then
					// stops.
					if(checkList.size()>0) {
						for(int i=0;i<checkList.size();i++) {
							Map<String, String> map=checkList.get(i);
							if(buttonView.getTag().toString().equals(map.get("MSysID"))){
								checkList.remove(i);
								return;
							}
				 		}	
					}
					
					
					
				}
			}
		});
		
		
		
		// The nested list height is set in pixels converted from dp by dip2px. It is 70 per
		// product when expanded, 110 when collapsed with a more row, and 70 for a single product.
		// For example, Show "1" with 3 products gives 210dp.
		if(prolist!=null) {
			holder.llMore.setVisibility(View.GONE);
			if("1".equals(show)) {
				int height=prolist.size()*CommFunClass.dip2px(context, 70f);
				ViewGroup.LayoutParams lp=holder.llPro.getLayoutParams();	
				lp.height=height;
				holder.llPro.setLayoutParams(lp);
			}else {
				// When collapsed with more than one product, the more row counts the hidden ones.
				// For example, 4 products give 3 in the text.
				if(prolist.size()>1) {
					holder.llMore.setVisibility(View.VISIBLE);
					holder.tvMore.setText("查看其它"+(prolist.size()-1)+"个产品");
					int height=CommFunClass.dip2px(context, 110f);
					ViewGroup.LayoutParams lp=holder.llPro.getLayoutParams();	
					lp.height=height;
					holder.llPro.setLayoutParams(lp);
				}else {
					int height=CommFunClass.dip2px(context, 70f);
					ViewGroup.LayoutParams lp=holder.llPro.getLayoutParams();	
					lp.height=height;
					holder.llPro.setLayoutParams(lp);
				}
				
			}	
			
			// A new nested adapter is built on each bind over this row's ProList.
			SearchProAdapter proadapter=new SearchProAdapter(context,prolist);
			holder.lvPro.setAdapter(proadapter);
			holder.lvPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
					
					// position2 indexes this row's prolist. The product screen gets a ProductInfo
					// carrying only ProductID, plus the member's Type, name and parsed score.
					String proID=prolist.get(position2) .get("ProductID");
					ProductInfo pro=new ProductInfo();
					pro.setProductID(proID);
					Intent intent=new Intent();
					intent.putExtra("proInfo", pro);
					intent.putExtra("mType", mType);
					intent.putExtra("name", name);
					intent.putExtra("total", ipf);
					// Only one info object is attached, with just mSysID set: etpInfo for Type
					// "2", otherwise pslInfo.
					if("2".equals(mType)) {//1：个人 2：企业
					    EtpInfo etp=new EtpInfo();
						etp.setmSysID(mSysId);
						intent.putExtra("etpInfo", etp);						
					}else {
						PersonalInfo psl=new PersonalInfo();
						psl.setmSysID(mSysId);
						intent.putExtra("pslInfo", psl);
					}	
					intent.setClass(context, ProductSearchActivity.class);
					context.startActivity(intent);
					
				}
			});
		}

	   // Captures the position so the click marks this row's map. Show "1" then sends the next
	   // getView into the expanded branch, which hides the more row.
	   final int currIndex=position;
		holder.llMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mData.get(currIndex).put("Show", "1");
				notifyDataSetChanged();
     
			}
			
		});

		return convertView;
	}

	/**
	 * Views of one row plus its default rank colors, stored in the row view's tag.
	 */
	public final class ViewHolder {
		RelativeLayout rlMain;
		TextView tvName;
		TextView tvPf;
		TextView tvRank;
		ColorStateList rankColors;
		TextView tvMore;
		LinearLayout llMore;
		RatingBar rvYhpf;
		LinearLayout llPro;
		ListView lvPro;
		CheckBox cb;		
	}
}

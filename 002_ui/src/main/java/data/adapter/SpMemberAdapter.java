/*
 * Shows a list of members, each with a checkbox, where every member starts ticked and the user can
 * untick all but one. The constructor copies Name, MSysID and Mobile of each input map into
 * checkedList. getView reads that list to set each box, and the listener edits it. Callers read
 * the result with getCheckedList. A tick never adds a second entry for an MSysID already present,
 * and unticking the last remaining entry is refused with a toast.
 */
package data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldevel.jzplatform.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpMemberAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> checkedList;
	private SpMemberAdapter() {
	}

	/**
	 * When data is null or empty, checkedList stays null and getView shows every box unticked.
	 */
	public SpMemberAdapter(Context context, List<Map<String, String>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		if(data!=null&&data.size()>0) {
			checkedList=new ArrayList<>();
			for(int i=0;i<data.size();i++) {
				Map<String, String> map=data.get(i);
				// Entries are new maps, so removing them from checkedList leaves the rows in mData
				// intact.
				Map<String, String> clonemap = new HashMap<String, String>();
				clonemap.put("Name", map.get("Name"));
				clonemap.put("MSysID", map.get("MSysID"));
				clonemap.put("Mobile", map.get("Mobile"));
				checkedList.add(clonemap);
			}
			
		}
		
		this.context = context;
		
	}

	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;
	
	
	

	/**
	 * Returns the live list, or null if the adapter was built with no data.
	 */
	public List<Map<String, String>> getCheckedList() {
		return checkedList;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_spmember, null);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, String> map=mData.get(position);
		final String name=map.get("Name");
		final String mSysID=map.get("MSysID");
		final String mobile=map.get("Mobile");
		
		holder.tvName.setText(name);
		// Detached before setting the box so a recycled view's old listener does not edit
		// checkedList for another member.
		holder.cb.setOnCheckedChangeListener(null);
		boolean checked = false;
		if (checkedList != null) {
			for (int i = 0; i < checkedList.size(); i++) {
				String id = checkedList.get(i).get("MSysID");
				if (id != null && id.equals(mSysID)) {
					checked = true;
					break;
				}
			}
		}
		holder.cb.setChecked(checked);
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					for(int i=0;i<checkedList.size();i++) {
						Map<String, String> cmap=checkedList.get(i);
						if(cmap.get("MSysID").equals(mSysID)) {
							return;
						}						
					}					
					Map<String, String> clonemap = new HashMap<String, String>();
					clonemap.put("Name", name);
					clonemap.put("MSysID", mSysID);	
					clonemap.put("Mobile", mobile);	
					checkedList.add(clonemap);
				}else {
					// An entry is removed only while more than one remains. With one left,
					// setChecked(true) undoes the untick and re-enters this listener with
					// isChecked true, which finds the entry and returns without adding. For
					// example, with A and B ticked, unticking A leaves B, and then unticking B
					// shows the toast and ticks B again.
					if(checkedList.size()>1) {
						for(int i=0;i<checkedList.size();i++) {
							Map<String, String> cmap=checkedList.get(i);
							if(cmap.get("MSysID").equals(mSysID)) {
								checkedList.remove(i);
								return;
							}						
						}
					}else {
						Toast.makeText(context, "至少保留一位联系人哦", Toast.LENGTH_SHORT).show();
						buttonView.setChecked(true);
					}	
				}
			}
		});
		
		
		return convertView;
	}

	/**
	 * Views of one member row, kept in the row view's tag.
	 */
	public final class ViewHolder {
		public CheckBox cb;
		public TextView tvName;
	}
}

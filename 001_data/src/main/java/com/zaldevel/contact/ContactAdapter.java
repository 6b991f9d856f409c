/*
 * Backs a contact list with one checkbox per row, a letter header at the start of each group of
 * rows, and a cap on how many rows can be checked at once. The constructor builds the map from
 * each first letter to the row where it first appears and hands it to the alphabet bar. It also
 * preselects rows that match the default value. Selection is held in two maps keyed by row
 * position, isSelected and selectValue, which the checkbox listener and remove keep in step. Each
 * change is reported to the handler as an empty message whose what is the number of checked rows.
 */
package com.zaldevel.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.forum.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 联系人列表适配器，给ListView添加数据和勾选事件，并按首字母分组显示。
 */
@SuppressLint("DefaultLocale")
public class ContactAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<ContactObject> list;
	// 首字母与其第一次出现位置的对应关系
	private HashMap<String, Integer> alphaIndexer;
	// 存放存在的汉语拼音首字母
	private String[] sections;
	/**
	 * Stays null when no default value is given, and then every row starts unchecked.
	 */
	private String[] slDefaultValue = null;
	/**
	 * Most rows that may be checked at once; a check that pushes the count above this is undone.
	 */
	private int chooseNum;
	private Handler choosehandler;
	/**
	 * One entry per row, keyed 0 to size-1; getSelectNum depends on these keys being contiguous
	 * from 0.
	 */
	HashMap<Integer, Boolean> isSelected;
	/**
	 * Holds "name,phone" for a checked row and "" for an unchecked one.
	 */
	HashMap<Integer, String> selectValue;

	@SuppressLint("UseSparseArrays")
	public ContactAdapter(Context context, List<ContactObject> list,
			QuickAlphabeticBar alpha, int choosenum, String defaultvalue,
			Handler ChooseHandler)
	{
		this.inflater = LayoutInflater.from(context);
		chooseNum = choosenum;
		if (!CommFunClass.IsEmpty(defaultvalue))
		{
			// The default value is a ";"-separated list of "name,phone" entries. Each is matched
			// exactly against the display name and the phone number with dashes and spaces
			// removed.
			slDefaultValue = defaultvalue.split(";");
		}
		choosehandler = ChooseHandler;
		this.list = list;
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		isSelected = new HashMap<Integer, Boolean>();
		selectValue = new HashMap<Integer, String>();
		for (int i = 0; i < list.size(); i++)
		{
			// 当前汉语拼音首字母
			String currentStr = getAlpha(list.get(i).getSortKey());
			// 如果没有首字母对应，则将此首字母放入HashMap中
			if (!alphaIndexer.containsKey(currentStr))
			{
				// Only the first position of each letter is kept, so for a list sorted by sort key
				// it marks where that letter's group starts: keys "li", "liu", "wang" give L->0
				// and W->2.
				alphaIndexer.put(currentStr, i);
			}
			if (slDefaultValue != null)
			{
				boolean bDefault = false;
				String sDefault = "";
				for (int j = 0; j < slDefaultValue.length; j++)
				{
					if (slDefaultValue[j].equals(list.get(i).getDesplayName()
							+ "," + list.get(i).getPhoneNum().replace("-", "").replace(" ", "")))
					{
						bDefault = true;
						sDefault = slDefaultValue[j];
						break;
					}
				}
				isSelected.put(i, bDefault);
				selectValue.put(i, sDefault);
			}
			else
			{
				isSelected.put(i, false);
				selectValue.put(i, "");
			}

		}
		// Posts the preselected count so the receiver knows it before any tap.
		choosehandler.sendEmptyMessage(getSelectNum());
		Set<String> sectionLetters = alphaIndexer.keySet();
		// 将Set转化为ArrayList
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// 排序
		Collections.sort(sectionList);
		// 将转化为数组
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		alpha.setAlphaIndexer(alphaIndexer);
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Shifts later entries down one slot to keep both maps aligned with the list. For example,
	 * removing position 1 of 3 copies entry 2 into slot 1, then drops key 2.
	 */
	public void remove(int position)
	{
		list.remove(position);
		for (int i = position; i < list.size(); i++)
		{
			isSelected.put(i, isSelected.get(i + 1));
			selectValue.put(i, selectValue.get(i + 1));
		}
		isSelected.remove(list.size());
		selectValue.remove(list.size());
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.contact_bind_list, null);
			viewHolder = new ViewHolder();
			viewHolder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			viewHolder.contactname = (TextView) convertView
					.findViewById(R.id.contact_name);
			viewHolder.contactmobile = (TextView) convertView
					.findViewById(R.id.contact_mobile);
			viewHolder.contachcheck = (CheckBox) convertView
					.findViewById(R.id.ckb_Choose);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ContactObject mContentInfo = list.get(position);

		String contactname = mContentInfo.getDesplayName();
		String contactmobile = mContentInfo.getPhoneNum();
		contactmobile = contactmobile.replace("-", "");
		contactmobile = contactmobile.replace(" ", "");
		viewHolder.contactname.setText(contactname);
		viewHolder.contactmobile.setText(contactmobile);
		// The tag carries "position;name,phone" so the shared listener can tell which row a reused
		// checkbox belongs to; splitting on ";" gives the position and the value.
		viewHolder.contachcheck.setTag(position + ";" + contactname + ","
				+ contactmobile);
		// The checked state is restored from isSelected because a recycled row view may still show
		// another row's state.
		viewHolder.contachcheck.setChecked(isSelected.get(position).booleanValue());
		viewHolder.contachcheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						String[] slValue = buttonView.getTag().toString()
								.split(";");
						isSelected.put(Integer.parseInt(slValue[0]), isChecked);
						if (isChecked)
						{
							int iSelectNum = getSelectNum();
							// With chooseNum 3, a fourth check makes the count 4, so the check is
							// reverted and the toast is formatted with 3.
							if (chooseNum < iSelectNum)
							{
								BaseApplication bApp = BaseApplication.getInstance();
								String msg = bApp.getString(R.string.contact_search_chse_text);
								CommFunClass.showShortToast(bApp,
										String.format(msg,chooseNum));
								isSelected.put(Integer.parseInt(slValue[0]), false);
								// Unchecking here re-enters this listener with isChecked false,
								// which clears the value and posts the count again.
								buttonView.setChecked(false);
								selectValue.put(Integer.parseInt(slValue[0]), "");
							}
							else
							{
								selectValue.put(Integer.parseInt(slValue[0]),slValue[1]);
							}
						}
						else
						{
							selectValue.put(Integer.parseInt(slValue[0]),"");
						}
						choosehandler.sendEmptyMessage(getSelectNum());
					}
				});
		// 当前所在位置的汉语拼音首字母
		String currentStr = getAlpha(mContentInfo.getSortKey());
		// 前一个汉语拼音首字母
		String previewStr = (position - 1) >= 0 ? getAlpha(list
				.get(position - 1).getSortKey()) : " ";
		// 和前一个不同，则显示对应的首字母
		if (!previewStr.equals(currentStr))
		{
			viewHolder.alpha.setVisibility(View.VISIBLE);
			viewHolder.alpha.setText(currentStr);
		}
		else
		{
			viewHolder.alpha.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder
	{
		TextView alpha;
		TextView contactname;
		TextView contactmobile;
		CheckBox contachcheck;
	}

	// 获得此时的相对应的首字母
	@SuppressLint("DefaultLocale")
	private String getAlpha(String str)
	{
		String sReturn;
		if (str == null)
		{
			return "#";
		}
		if (str.trim().length() == 0)
		{
			sReturn = "#";
		}
		else
		{
			char c = str.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches())
			{
				sReturn = (c + "").toUpperCase();
			}
			else
			{
				sReturn = "#";
			}
		}
		return sReturn;
	}

	/**
	 * Posts the current checked count again without changing any selection.
	 */
	public void sendChooseMessage()
	{
		choosehandler.sendEmptyMessage(getSelectNum());
	}

	private int getSelectNum()
	{
		int iReturn = 0;
		// Counts the true values under keys 0 to size-1.
		for (int i = 0; i < isSelected.size(); i++)
		{
			if (isSelected.get(i).booleanValue())
			{
				iReturn = iReturn + 1;
			}
		}
		return iReturn;
	}

}

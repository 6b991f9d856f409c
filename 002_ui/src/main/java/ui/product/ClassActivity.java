/*
 * Two-level category picker. Parent categories are read from ClassDBUtil into pData and shown in
 * lvParent. Tapping a parent highlights it and loads its child categories into lvClass. Tapping a
 * child returns its ClassID and ClassName with RESULT_OK and closes. loadParent must run before
 * pAdapter is built, because it replaces the pData reference that the adapter binds to.
 */
package ui.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;

import data.database.ClassDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassActivity extends BaseActivity {
	TextView tvBack;
	ListView lvParent,lvClass;
	List<Map<String,String>> pData=new ArrayList<Map<String,String>>();
	List<Map<String,String>> cData=new ArrayList<Map<String,String>>();
	SimpleAdapter pAdapter,cAdapter;
	/**
	 * -1 means no parent is selected, so getView highlights no row at first.
	 */
	int selectedParent=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_class);
		
		init();
		loadParent();
		
		pAdapter=new SimpleAdapter(this,pData,R.layout.item_class_parent,
				new String[] {"ClassName","Count"},new int[] {R.id.tvTitle,R.id.tvCount}){
			// Reapplies the highlight each time a row is bound. Recycled or newly scrolled-in rows
			// therefore show the current selectedParent.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v=super.getView(position, convertView, parent);
				if(position==selectedParent){
					v.setBackgroundColor(getResources().getColor(R.color.gray));
					((TextView)v.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.input_green));
				}else{
					v.setBackgroundColor(Color.TRANSPARENT);
					((TextView)v.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.input_title));
				}
				return v;
			}
		};
		lvParent.setAdapter(pAdapter);
		lvParent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//动态改变背景色
				selectedParent=position;
				// Recolors only the rows currently on screen; off-screen rows get their colors
				// from getView later. A child index maps to a list position by adding
				// getFirstVisiblePosition. For example, with first visible row 3 and child index
				// 2, the row is position 5.
				for(int i=0;i<parent.getChildCount();i++){
					View v=parent.getChildAt(i);
					if(position==parent.getFirstVisiblePosition()+i){
						v.setBackgroundColor(getResources().getColor(R.color.gray));
						((TextView)v.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.input_green));
					}else{
						v.setBackgroundColor(Color.TRANSPARENT);
						((TextView)v.findViewById(R.id.tvTitle)).setTextColor(getResources().getColor(R.color.input_title));
					}
				}
				Map<String,String> map=pData.get(position);
				// Child categories are looked up by the ClassID of the tapped parent.
				loadClass(map.get("ClassID"));
			}		
		});
		lvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// cData holds the children loaded for the most recently tapped parent, matching
				// the adapter currently on lvClass.
				Map<String,String> map=cData.get(position);
				Intent intent=new Intent();
				intent.putExtra("ClassID", map.get("ClassID"));
				intent.putExtra("ClassName", map.get("ClassName"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	private void loadParent(){
		pData=ClassDBUtil.getInstance(this).getParentClass();
	}
	private void loadClass(String parentId){
		// cData is replaced with a new list, so a new adapter is built and set each time instead
		// of reusing the old one.
		cData=ClassDBUtil.getInstance(this).getClassByParent(parentId);
		cAdapter=new SimpleAdapter(this, cData, R.layout.item_class_class,
				new String[]{"ClassName"}, new int[]{R.id.tvTitle});
		lvClass.setAdapter(cAdapter);
		cAdapter.notifyDataSetChanged();
	}
	private void init(){
		tvBack=(TextView) findViewById(R.id.tvBack);
		lvParent=(ListView) findViewById(R.id.lvParent);
		lvClass=(ListView) findViewById(R.id.lvClass);
		
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}

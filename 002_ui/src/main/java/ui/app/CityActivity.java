/*
 * Lets the user pick a city and returns it to the calling activity as a result. Cities from
 * CitysDBUtil fill a sectioned list whose row 0 is a located-city entry. A side letter bar jumps
 * to section starts recorded in letterPositionList. Typing in the search box hides the sectioned
 * list and shows a flat list of matches. Tapping a row puts cityName on the launching intent, plus
 * cityId for every row except the located one, sets RESULT_OK and finishes.
 */
package ui.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.citylist.CustomAdapter;
import com.zaldevel.citylist.ItemEntity;
import com.zaldevel.citylist.MySideBar;
import com.zaldevel.jzplatform.R;
import com.zaldevel.locsdk.BaiduLocHelper;
import com.zaldevel.locsdk.GetLocInterface;
import com.zaldevel.view.PinnedHeaderListView;

import data.database.CitysDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityActivity extends BaseActivity implements
		                               	MySideBar.OnTouchingLetterChangedListener {
	private PinnedHeaderListView listView;
	private MySideBar myView;
	CustomAdapter customAdapter;
	SimpleAdapter defaultAdapter;
	List<ItemEntity> cityItems;
	BaiduLocHelper bdLocHelper;
	private EditText etSearch;
	private ListView defaultList;
	/**
	 * Section start positions in the list: index 0 is the located-city row at position 0, and each
	 * later entry is the first row of a letter group; onTouchingLetterChanged indexes it directly
	 * with the side bar's value.
	 */
	private List<Integer> letterPositionList = new ArrayList<Integer>();
	List<Map<String, Object>> mapdata;
	List<Map<String, Object>> defaultdata = new ArrayList<Map<String, Object>>();
	private FrameLayout flGroupList;
	private FrameLayout flDefaultList;
	/**
	 * This placeholder is compared in the click handler to tell whether a located city has arrived
	 * yet.
	 */
	String locCityName = "定位中...";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citypicker);
		flGroupList = (FrameLayout) findViewById(R.id.flGroupList);
		flDefaultList = (FrameLayout) findViewById(R.id.flDefaultList);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(mTextWatcher);
		defaultList = (ListView) findViewById(R.id.defaultlist);

		GetLocInterface getData = new GetLocInterface() {

			@Override
			public void onGetBaiduLoc(double Latitude, double Longitude,
					String CityNo, String CityName, String AddStr) {
				// An empty or missing city name leaves row 0 and locCityName on the placeholder.
				if (CityName == null || "".equals(CityName))
					return;
				// The located full city name is looked up in the local database and its SHORTNAME
				// is what the list shows and returns.
				String shortName = (String) CitysDBUtil.getInstance(
						CityActivity.this).getCityByName(CityName)
						.get("SHORTNAME");
				if (shortName == null || "".equals(shortName))
					return;
				
				locCityName = shortName;
				
				// If the list is empty, the located row is rebuilt first so that get(0) below has
				// an entry.
				if (cityItems == null || cityItems.size() < 1) {
					cityItems = new ArrayList<ItemEntity>();
					ItemEntity itemEntity = new ItemEntity("定位城市", shortName,"0","");
					cityItems.add(itemEntity);
					letterPositionList.add(0);
				}
				ItemEntity loc = cityItems.get(0);
				loc.setContent(shortName);
				// customAdapter is already assigned, because the location helper is only started
				// after the adapter is set.
				customAdapter.notifyDataSetChanged();
			}
		};
		listView = (PinnedHeaderListView) findViewById(R.id.listview);
		myView = (MySideBar) findViewById(R.id.myview);
		// 为自定义的 myView 创建监听事件
		myView.setOnTouchingLetterChangedListener(this);
		// 加载本地数据
		getData();
		View HeaderView = getLayoutInflater().inflate(
				com.zaldevel.commutils.R.layout.city_item_header, listView, false);
		// 设置在 悬停视图 中需要展现的内容
		listView.setPinnedHeader(HeaderView);
		// 创建自定义Adapter
		customAdapter = new CustomAdapter(getApplication(), cityItems);
		// 将 Adapter 添加给 listView
		listView.setAdapter(customAdapter);
		// 给 ListView 添加 分组 和 悬停视图的监听
		listView.setOnScrollListener(customAdapter);

		// The helper is created after customAdapter exists, so the callback's notifyDataSetChanged
		// has an adapter to call.
		bdLocHelper = new BaiduLocHelper(this);
		bdLocHelper.init(getData);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = getIntent();
				// Position 0 is the located-city row; it returns only cityName, with no cityId.
				if (arg2 == 0) {
					if(locCityName.equals("定位中...")){
						Toast.makeText(CityActivity.this, "尚未获取当前定位城市，请稍后。。。",
								Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("cityName", locCityName);
				} else {
					// List positions line up with indexes in cityItems, so getItem(arg2) is the
					// tapped city.
					intent.putExtra("cityName",((ItemEntity) customAdapter.getItem(arg2))
							.getContent());
					intent.putExtra("cityId",((ItemEntity) customAdapter.getItem(arg2)).getCityId());
				}
				setResult(RESULT_OK, intent);
				finish();
			}

		});
		
		defaultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = getIntent();
				// defaultdata holds the latest search result, because afterTextChanged replaces it
				// on every change.
				intent.putExtra("cityName", (String) defaultdata.get(arg2).get("SHORTNAME"));
				intent.putExtra("cityId",String.valueOf(defaultdata.get(arg2).get("ID")));
				setResult(RESULT_OK, intent);
				finish();
			}

		});
	}

	/**
	 * Makes sure row 0 is the located-city entry, then appends one ItemEntity per database row and
	 * records a section start whenever FIRST changes. With FIRST values A, A, B the loop adds
	 * positions 1 (i=0) and 3 (i=2, plus 1 for the located row), so letterPositionList becomes [0,
	 * 1, 3].
	 */
	private void getData() {
		if (cityItems == null || cityItems.size() < 1) {
			cityItems = new ArrayList<ItemEntity>();
			ItemEntity itemEntity = new ItemEntity("定位城市", locCityName,"0","");
			cityItems.add(itemEntity);
			letterPositionList.add(0);
		}
		// The empty filter string is the same getList call the search box makes with typed text.
		mapdata = CitysDBUtil.getInstance(CityActivity.this).getList("");
		if (mapdata ==null || mapdata.size() <= 0)
			return;
		for (int i = 0; i < mapdata.size(); i++) {
			String first = (String) mapdata.get(i).get("FIRST");
			String shortname = (String) mapdata.get(i).get("SHORTNAME");
			String areaname = (String) mapdata.get(i).get("AREANAME");
			Integer id =  (Integer) mapdata.get(i).get("ID");
			if (i > 0) {
				String prefirst = (String) mapdata.get(i - 1).get("FIRST");
				// A null previous FIRST adds no section start.
				if(prefirst!=null && !prefirst.equals(first)){
					letterPositionList.add(i+1);
				}
			} else {
				letterPositionList.add(1);
			}
			ItemEntity itemEntity = new ItemEntity(first, shortname,id.toString(),areaname);
			cityItems.add(itemEntity);
		}
	}

	@Override
	public void onTouchingLetterChanged(int s) {
		// s = 0 jumps to the located-city row; other values jump to the recorded start of that
		// letter group.
		listView.setSelection(letterPositionList.get(s));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		bdLocHelper.destroyLocManager();
	}

	/**
	 * 搜索框的文本变化监听
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@SuppressLint("DefaultLocale")
		@Override
		public void afterTextChanged(Editable s) {
			// Input is upper-cased before it is passed as the database filter.
			String searchStr=etSearch.getText().toString().toUpperCase();
			
			// Clearing the search text brings back the sectioned list.
			if(searchStr.equals("")){
				flGroupList.setVisibility(View.VISIBLE);
				flDefaultList.setVisibility(View.GONE);
			}else{
				flGroupList.setVisibility(View.GONE);
				flDefaultList.setVisibility(View.VISIBLE);
				
				// Every non-empty change requeries and builds a new adapter, binding SHORTNAME and
				// AREANAME to the content and areaname views.
				defaultdata = CitysDBUtil.getInstance(CityActivity.this).getList(searchStr);
				defaultAdapter = new SimpleAdapter(getApplication(),defaultdata, R.layout.city_default_item, new String[] {"SHORTNAME","AREANAME" },new int[] {R.id.content,R.id.areaname});
				defaultList.setAdapter(defaultAdapter);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};
}

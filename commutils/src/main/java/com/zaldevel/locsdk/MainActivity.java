/*
 * Demo screen for location lookup: the button creates a BaiduLocHelper with getData as its
 * callback, and each result is written into the text view as comma-joined fields. The helper held
 * in bdLocHelper is destroyed in onDestroy.
 */
package com.zaldevel.locsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {

	TextView locInfo;
	Button loc_btn;
	BaiduLocHelper bdLocHelper;
	// 重写接口获取地址
	GetLocInterface getData = new GetLocInterface() {
		@Override
		public void onGetBaiduLoc(double Latitude, double Longitude,
				String CityNo, String CityName, String AddStr) {
			locInfo.setText(Latitude + "," + Longitude + "," + CityNo + ","
					+ CityName + "," + AddStr);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		locInfo = (TextView) findViewById(R.id.loc_info);
		loc_btn = (Button) findViewById(R.id.loc_btn);
		loc_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 初始化百度定位
				bdLocHelper = new BaiduLocHelper(MainActivity.this);
				bdLocHelper.init(getData);
			}
		});
	}

	// 退出程序时，销毁定位管理
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Still null if the button was never clicked.
		if (bdLocHelper != null) {
			bdLocHelper.destroyLocManager();
		}
	}
}

/*
 * Shows a full-screen, swipeable gallery of images whose URIs arrive as one comma-separated "imgs"
 * extra, starting at the page given by the "index" extra. onCreate builds one ImageView page per
 * URI, gives the list to the pager adapter, loads only the starting image and draws one indicator
 * dot per page. Only the page being shown holds an image: each page change loads the new page's
 * URI and recycles the bitmap of the page in preIndex, then moves preIndex forward. Tapping any
 * image closes the activity.
 */
package com.zaldevel.imagebrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commutils.R;

import java.util.ArrayList;

public class ImageBrowserActivity extends BaseActivity {
	private ViewPager vpPic;
	private LinearLayout viewGroup;
	private MyPageAdapter picAdapter;
	/**
	 * One view per entry of imgsList, in the same order, so one pager position indexes both.
	 */
	private ArrayList<View> picPageView = new ArrayList<View>();

	/**
	 * Page whose image is currently loaded; the page listener frees its bitmap once another page
	 * is selected.
	 */
	private int preIndex;
	String[] imgsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagebrowser);

		Intent intent = getIntent();
		// Each comma-separated piece becomes one page, so "a.jpg,b.jpg" gives two pages.
		imgsList = intent.getStringExtra("imgs").split(",");

		if (imgsList != null && imgsList.length > 0) {
			for (int i = 0; i < imgsList.length; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 关闭当前界面，返回上一层
						finish();
					}
				});
				picPageView.add(imageView);
			}
		}

		vpPic = (ViewPager) findViewById(R.id.vpPic);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);

		// 翻页适配器
		picAdapter = new MyPageAdapter(picPageView);
		vpPic.setAdapter(picAdapter);

		// 显示第一张图片
		int index = intent.getIntExtra("index", 0);
		preIndex = index;
		// Only the starting page gets an image here; the others stay empty until they are
		// selected. index must lie in 0..size-1, or get throws.
		ImageView imageView = (ImageView) picPageView.get(index);
		String url = imgsList[index];
		imageView.setImageURI(Uri.parse(url));
		// 通知适配器，数据更改
		picAdapter.notifyDataSetChanged();
		// 设置当前选择的图片
		vpPic.setCurrentItem(index);
		// The listener is attached after setCurrentItem, so the initial jump does not fire it; the
		// starting image was already loaded above.
		vpPic.setOnPageChangeListener(vpicPageChangeListener);

		// 添加导航点
		initPoint(picPageView.size());
		// 选择导航点
		selectPoint(index);
	}

	/**
	 * 选定导航点图片
	 */
	private void selectPoint(int index) {

		// Gives the focused drawable to the dot at index and the unfocused one to every other dot,
		// e.g. index 2 of 4 leaves dots 0, 1 and 3 unfocused.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			// 得到每一个点
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);

			// 选中点和非选中的点是不一样的,这里做判断
			if (i == index) {
				// 选中
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
		}
	}

	/**
	 * 初始化导航点
	 */
	private void initPoint(int size) {
		// 删除所有子视图
		viewGroup.removeAllViews();

		// 得到图片的个数
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(32, 32));

			// The last dot starts focused, but onCreate calls selectPoint right afterwards, which
			// resets every dot so only the chosen index stays focused.
			if (i == size) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}

			// 将点点加入到canvas中
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			// Margins are in pixels and give 20 pixels between neighbouring dots.
			layoutParams.leftMargin=10;
			layoutParams.rightMargin=10;
			viewGroup.addView(imageView, layoutParams);
		}
	}

	// 监听图片切换
	private ViewPager.OnPageChangeListener vpicPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectPoint(position);

			int curIndex = position;
			ImageView imageView = (ImageView) picPageView.get(curIndex);
			String url = imgsList[curIndex];
			imageView.setImageURI(Uri.parse(url));

			// Frees the bitmap of the page left behind, so decoded pixels are kept only for the
			// page on screen.
			ImageView preView = (ImageView) picPageView.get(preIndex);
			Drawable d = preView.getDrawable();
			if (d != null && (d instanceof BitmapDrawable)) {
				Bitmap bmp = ((BitmapDrawable) d).getBitmap();
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			// Clears the view so it never tries to draw the bitmap that was just recycled.
			preView.setImageBitmap(null);
			preIndex = curIndex;
			Log.d("view", "onPageSelected" + position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};
}

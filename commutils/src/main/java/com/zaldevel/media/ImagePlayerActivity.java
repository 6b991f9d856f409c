/*
 * Shows a swipeable gallery of images kept in an OSS bucket, whose object names come in the
 * comma-separated "ossList" extra and are cached as files under "saveDir". showImage shows a page
 * from its local file when that file exists; otherwise it shows the round progress bar and starts
 * a background download to that same path. On success the page index goes to mhandler, which calls
 * showImage again, and this time the file is found. As with a plain image browser, only the
 * selected page keeps a bitmap: a page change loads the new page and recycles the one at preIndex.
 * OpenImagePlay packs the three extras and starts the activity.
 */
package com.zaldevel.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.commutils.R;
import com.zaldevel.view.RoundProgressBar;

import java.io.File;
import java.util.ArrayList;

/**
 * 播放阿里云oss图片，本地没有时先下载
 */
public class ImagePlayerActivity extends Activity {
	private ViewPager vpPic;
	private RoundProgressBar rpbDownload;
	private ImagePlayerAdapter picAdapter;
	private Handler mhandler;
	private LinearLayout viewGroup;
	private ArrayList<View> picPageView = new ArrayList<View>();
	private int preIndex;
	String[] OssList;// oss图片数组名
	String SaveDir;// 保存图片的路径

	/**
	 * 打开图片播放器
	 * 
	 * @param context
	 *            调用者上下文
	 * @param saveDir
	 *            保存图片路径
	 * @param ossList
	 *            Oss图片列表
	 * @param index
	 *            显示第几张图片
	 */
	public static void OpenImagePlay(Context context, String saveDir,
			String ossList, String index) {
		Intent intentImagePlayer = new Intent(context, ImagePlayerActivity.class);
		intentImagePlayer.putExtra("saveDir", saveDir);
		intentImagePlayer.putExtra("ossList", ossList);
		// index arrives as text and is parsed here, so a non-numeric value throws
		// NumberFormatException before the activity starts.
		intentImagePlayer.putExtra("index", Integer.parseInt(index));
		context.startActivity(intentImagePlayer);
	}

	@SuppressLint({ "InflateParams", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageplayer);
		rpbDownload = (RoundProgressBar) findViewById(R.id.rpbDownload);
		Intent intent = getIntent();
		SaveDir = intent.getStringExtra("saveDir");
		// Each name serves both as the OSS object key and as the local file name under SaveDir.
		OssList = intent.getStringExtra("ossList").split(",");
		if (OssList != null && OssList.length > 0) {
			for (int i = 0; i < OssList.length; i++) {
				ImageView ivShowImage = new ImageView(this);
				ivShowImage.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ivShowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ivShowImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 关闭当前界面，返回上一层
						finish();
					}
				});
				picPageView.add(ivShowImage);
			}
		}
		vpPic = (ViewPager) findViewById(R.id.vpPic);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		// 翻页适配器
		picAdapter = new ImagePlayerAdapter(picPageView);
		vpPic.setAdapter(picAdapter);
		// 显示第几张
		int index = intent.getIntExtra("index", 0);
		preIndex = index;
		// Message.what carries the page index. When a download finishes, the handler calls
		// showImage again, and this time the local file exists. It is made before the first
		// showImage, whose download may finish at once.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showImage(msg.what);
				super.handleMessage(msg);
			}
		};
		showImage(index);
		// 通知适配器，数据更改
		picAdapter.notifyDataSetChanged();
		// 设置当前选择的图片
		vpPic.setCurrentItem(index);
		vpPic.setOnPageChangeListener(vpicPageChangeListener);
		// 添加导航点
		initPoint(picPageView.size());
		// 选择导航点
		selectPoint(index);
		// 如单张图片则不显示导航点
		if (OssList.length < 2) {
			viewGroup.setVisibility(View.GONE);
		}

	}

	// 显示图片
	private void showImage(final int pIndex) {
		ImageView ivShowImage = (ImageView) picPageView.get(pIndex);
		// Same path that the download writes to, so a finished download is found by exists() on
		// the next call.
		final String imagePath = SaveDir + "/" + OssList[pIndex];
		final File f = new File(imagePath);
		// 若本地有则直接显示图片
		if (f.exists()) {
			rpbDownload.setVisibility(View.GONE);
			ivShowImage.setImageURI(Uri.parse(imagePath));
		} else {
			try {
				// One progress bar serves every page; it is hidden again when a page is shown from
				// a local file.
				rpbDownload.setVisibility(View.VISIBLE);
				OssHelper osshelper = OssHelper.getOssHelper();
				OSSFile ossFile = osshelper.getOSSService().getOssFile(
						osshelper.getBucket(), OssList[pIndex]);
				// 从oss服务下载到本地
				ossFile.downloadToInBackground(SaveDir + "/" + OssList[pIndex],
						new GetFileCallback() {
							@Override
							public void onProgress(String filename, int getlength,
									int filelength) {
								// Percentage as an int, e.g. 30 of 600 bytes gives 5; 10 of 1000
								// gives 1, which is raised to 5 so the bar is never shown empty.
								int progress = (getlength * 100) / filelength;
								// 如果进度小于百分之五则显示百分之五
								if (progress < 5) {
									progress = 5;
								}
								rpbDownload.setProgress(progress);
							}

							@Override
							public void onFailure(String filename,OSSException ossEx) {
								// Removes any file left by the failed download, so the next
								// showImage does not take it for a complete image and downloads it
								// again.
								if (f.exists()) {
									f.delete();
								}
							}

							@Override
							public void onSuccess(String filename, String filepath) {
								// The redisplay goes through mhandler, which runs on the thread
								// that created it in onCreate, the main thread, not on the
								// callback's thread.
								mhandler.sendEmptyMessage(pIndex);
							}
						});
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * 选定导航点图片
	 */
	private void selectPoint(int index) {

		// Gives the focused drawable to the dot at index and the unfocused one to the rest, e.g.
		// index 1 of 3 leaves dots 0 and 2 unfocused.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			// 得到每一个点
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			// 选中点和非选中的点是不一样的,这里做判断
			if (i == index) {
				// 选中
				imageView
						.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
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

			// The last dot starts focused; selectPoint, called right after in onCreate, resets all
			// dots to the chosen index.
			if (i == size) {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}

			// 将点点加入到canvas中
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			viewGroup.addView(imageView, layoutParams);
		}
	}

	// 监听图片切换
	private ViewPager.OnPageChangeListener vpicPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectPoint(position);
			int curIndex = position;
			try {
				// The new page is requested first, then the previous page's bitmap is recycled and
				// cleared; preIndex moves forward only if none of these steps throws.
				showImage(curIndex);
				ImageView preView = (ImageView) picPageView.get(preIndex);
				Drawable d = preView.getDrawable();
				if (d != null && (d instanceof BitmapDrawable)) {
					Bitmap bmp = ((BitmapDrawable) d).getBitmap();
					if (!bmp.isRecycled()) {
						bmp.recycle();
					}
				}
				preView.setImageBitmap(null);
				preIndex = curIndex;
			} catch (Exception ex) {

			}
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

/*
 * An Android screen for creating or editing one product with up to three photos, which then stores
 * it locally and queues upload requests. onCreate takes a product from the intent, or makes a new
 * one bound to the app's system id, wires the views in init, and fillForm copies the product into
 * the form and the photo pager. Picker and text-input screens report back through onActivityResult
 * and write straight into the product, while photos arrive through onPickPhotoSuccess or
 * onTackPhotoSuccess and go through addPic. On save, a worker thread runs formToEntity, which
 * copies the form back and writes new photos to storage, recording each file in picTaskList. The
 * product and its photo rows then go to the database, and saveToRequestCache queues the product
 * XML and the file tasks before the product is returned to the caller. Whenever a picture is
 * added, removed or moved, the page list pageview, its dot indicators in viewGroup and the camera
 * button's placement are refreshed together.
 */
package ui.product;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.entity.ProductInfo;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.mydatapick.MyDataPick;
import com.zaldevel.view.MyScollview;

import data.database.ClassDBUtil;
import data.database.ProPhotoDBUtil;
import data.database.ProductDBUtil;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.app.InputFormActivity;

public class ProductActivity extends BaseImageActivity {
	private MyScollview scroll;

	private ViewPager viewPager = null;
	/**
	 * Pager pages, one ImageView per photo, in the order the photos are saved; index 0 is the
	 * cover. A page tagged R.id.ivDel holds the path of a photo already on the product, and a page
	 * tagged R.id.ivNew holds the source path of a newly picked or taken photo.
	 */
	private ArrayList<View> pageview = new ArrayList<View>();
	/**
	 * Every bitmap decoded for display is kept here so that onDestroy can recycle it.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private MyPageAdapter adapter;

	private TextView tvEnter;
	private TextView tvBack;
	private LinearLayout viewGroup;
	private LinearLayout product_Layout_cplb;
	private LinearLayout product_Layout_pp;
	private LinearLayout product_Layout_yxsx;
	private LinearLayout product_Layout_cpsm;
	private LinearLayout product_Layout_dw;
	private LinearLayout llCamera;

	private CheckBox cbCz;
	private CheckBox cbCs;

	private EditText etCpmc;
	private EditText etJg;
	private ImageView ivCamera;
	// 产品对象
	private ProductInfo pro;

	private TextView tvCplb;
	private TextView tvPp;
	private TextView tvYxsx;
	private TextView tvCpsm;
	private TextView tvDw;
	/**
	 * Number of new pictures written by the current formToEntity run; it is reset to 0 at the
	 * start of each run.
	 */
	private int curPic;

	private Handler previewHandle;

	/**
	 * Day-only format used both to show the valid time and to parse it back, so a saved valid time
	 * always becomes midnight of the shown day.
	 */
	@SuppressLint("SimpleDateFormat")
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * One map per file to upload or delete, with keys FILEURL, OSSFILEURL and ISDELFILE. Entries
	 * build up over the life of the screen and are written out by saveToRequestCache.
	 */
	public List<Map<String, Object>> picTaskList = new ArrayList<Map<String, Object>>();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_info);

		// The caller passes the product under "proInfo", and the saved product goes back under the
		// same key.
		pro = (ProductInfo) getIntent().getSerializableExtra("proInfo");

		if (pro == null) {
			// 初始化产品对象
			pro = new ProductInfo();
			// 初始化系统id
			pro.setmSysID(GlobalApp.getGlobalApp().GetAppConfig().getSysID());
		}

		init();

		// The adapter shares the pageview list, so changing pageview and then calling
		// notifyDataSetChanged refreshes the pager.
		adapter = new MyPageAdapter(pageview);
		viewPager.setAdapter(adapter);

		// The save-progress message comes from formToEntity's worker thread, and only changes the progress
		// text. curPic is read when the message is handled, so it shows the count of new pictures
		// saved so far.
		previewHandle = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				switch (returnCode) {
				// 图片保存进度
				case GlobalConstants.HANDLER_PRODUCT_SAVE_PIC_STATE:
					if (progress != null && progress.isShowing()) {
						progress.setMessage("正在保存图片（" + curPic + "）");
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// On failure the handler only hides the progress dialog.
				hiddenProgress();
			}
		});

		// Posting the reset runs it after onCreate returns, so the screen opens scrolled to the
		// top.
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, 0);
			}
		}, 1);

		// fillForm must run after the adapter is set, because addPic calls
		// adapter.notifyDataSetChanged.
		fillForm();
	}

	/**
	 * 填充表单
	 */
	private void fillForm() {
		// 产品名称
		etCpmc.setText(pro.getProductName());
		// 价格
		etJg.setText(pro.getProductPrice());
		// 产品类别
		if (pro.getClassID() != null && !"".equals(pro.getClassID())) {
			// The category name is looked up by id in the local class table and shown under the
			// "ClassName" key.
			Map<String, String> cls = ClassDBUtil.getInstance(this).get(
					pro.getClassID());
			tvCplb.setText(cls.get("ClassName"));
		}
		// 单位
		if (pro.getProductUnit() != null && !"".equals(pro.getProductUnit())) {
			tvDw.setText(pro.getProductUnit());
		}
		// 品牌
		if (pro.getProductBrand() != null && !"".equals(pro.getProductBrand())) {
			tvPp.setText(pro.getProductBrand());
		}
		// 有效时限
		if (pro.getValidTime() != null && pro.getValidTime() != 0) {
			Date date = new Date(pro.getValidTime());
			tvYxsx.setText(dateFormat.format(date));
		}
		// 产品说明
		if (pro.getRemark() != null && !"".equals(pro.getRemark())) {
			tvCpsm.setText("已编辑");
		}
		// 产品属性
		if (pro.getProductType() != null && !"".equals(pro.getProductType())) {
			// Type codes: "1" checks only cbCz, "2" only cbCs and "3" both; any other non-empty
			// value clears both. formToEntity writes the same codes back.
			if (pro.getProductType().equals("1")) {
				cbCz.setChecked(true);
				cbCs.setChecked(false);
			} else if (pro.getProductType().equals("2")) {
				cbCz.setChecked(false);
				cbCs.setChecked(true);
			} else if (pro.getProductType().equals("3")) {
				cbCz.setChecked(true);
				cbCs.setChecked(true);
			} else {
				cbCz.setChecked(false);
				cbCs.setChecked(false);
			}
		}
		// 图片初始化
		if (pro.getPhotoList() != null && pro.getPhotoList().size() > 0) {
			for (int i = 0; i < pro.getPhotoList().size(); i++) {
				String url = pro.getPhotoList().get(i);
				ImageView imageView = new ImageView(this);// 建立一个ImageView对象
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Stored photos are decoded at full size from their saved path. Setting ivDel to
				// the path and ivNew to null marks the page as an existing photo.
				Bitmap bm = BitmapFactory.decodeFile(url);
				imageView.setImageBitmap(bm);
				imageView.setTag(R.id.ivDel, url);
				imageView.setTag(R.id.ivNew, null);
				addPic(imageView);
				// The bitmap is kept for recycling even if addPic refused the page because three
				// were already shown.
				bitmaps.add(bm);
			}
		}
		viewPager.setCurrentItem(0);
	}

	/**
	 * 表单转实体
	 */
	private void formToEntity() {
		// 产品属性
		if (cbCz.isChecked() && !cbCs.isChecked()) {
			pro.setProductType("1");
		}
		if (!cbCz.isChecked() && cbCs.isChecked()) {
			pro.setProductType("2");
		}
		if (cbCz.isChecked() && cbCs.isChecked()) {
			pro.setProductType("3");
		}
		if (!cbCz.isChecked() && !cbCs.isChecked()) {
			pro.setProductType("");
		}
		// 有效时限
		String yxsx = tvYxsx.getText().toString();
		// Empty text leaves the valid time unchanged, and a parse failure is only printed, which
		// also leaves it unchanged.
		if (!"".equals(yxsx)) {
			Date date;
			try {
				date = dateFormat.parse(yxsx);
				pro.setValidTime(date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// 产品名称
		pro.setProductName(etCpmc.getText().toString());
		// 价格
		pro.setProductPrice(etJg.getText().toString());

		// 处理产品图片
		List<String> zpList = new ArrayList<String>();
		curPic = 0;
		if (pageview.size() > 0) {
			for (int i = 0; i < pageview.size(); i++) {
				ImageView iv = (ImageView) pageview.get(i);
				// A stored photo whose file still exists keeps its path. A page whose file is gone
				// from both tags is left out of the photo list, so that photo is dropped on save.
				if (iv.getTag(R.id.ivDel) != null
						&& new File((String) iv.getTag(R.id.ivDel)).exists()) {
					zpList.add((String) iv.getTag(R.id.ivDel));
				} else if (iv.getTag(R.id.ivNew) != null
						&& new File((String) iv.getTag(R.id.ivNew)).exists()) {

					// A new photo is re-encoded through getimage and saved under the SD card dir
					// in /product/<sysID>. A thumbnail is saved at the same path plus "s", and
					// both files are queued for upload with flag 0.
					Bitmap bm = BitmapUtil.getimage((String) iv
							.getTag(R.id.ivNew));
					// 获取存放路径
					String path = "/product/"
							+ GlobalApp.getGlobalApp().GetAppConfig()
									.getSysID();
					String mpath = BitmapUtil.getOutputMediaFile(
							BaseApplication.SDcardCommDir, path);
					String url = BitmapUtil.saveBitmap(bm, mpath);
					phototask(url, 0);

					// 保存小图片
					Bitmap smallbm = BitmapUtil
							.getthumbnailimage((String) iv.getTag(R.id.ivNew));
					String smallurl = BitmapUtil.saveBitmap(smallbm, mpath + "s");
					phototask(smallurl, 0);

					curPic++;

					 new Thread() {
							@Override
							public void run() {
								Message message = previewHandle.obtainMessage();
								message.what = GlobalConstants.HANDLER_PRODUCT_SAVE_PIC_STATE;
								previewHandle.sendMessage(message);
							}
						}.start();

					// Only the full-size path goes into the photo list; the thumbnail exists only
					// as an upload task.
					zpList.add(url);
				}
			}
		}
		// The list follows the order of pageview, so the page moved to index 0 by logoPic becomes
		// the first photo.
		pro.setPhotoList(zpList);
		// 发布时间
		pro.setPublishDate(dateFormat.format(new Date()));
	}

	/**
	 * With pictures, the pager jumps to the last page (ViewPager clamps an index equal to the size
	 * to the last item), and the camera button shrinks to the bottom-left corner. With none, the
	 * button is shown large and centred.
	 */
	public void updateViewPager() {
		// 更新UI
		if (pageview.size() > 0) {
			viewPager.setCurrentItem(pageview.size());
			RelativeLayout.LayoutParams cameralp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ivCamera.setImageResource(R.drawable.img_member_camera_small);
			llCamera.setLayoutParams(cameralp);
		} else {
			RelativeLayout.LayoutParams cameralp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cameralp.addRule(RelativeLayout.CENTER_VERTICAL);
			ivCamera.setImageResource(R.drawable.img_member_camera);
			llCamera.setLayoutParams(cameralp);
		}
	}

	/**
	 * Holds at most three pages. A fourth call shows a toast, hides the camera button and does not
	 * add the view. For example, with two pages, adding a third makes the size 3 and also hides
	 * the button.
	 */
	private void addPic(ImageView imgView) {
		if (pageview.size() >= 3) {
			// 最多3张图片
			Toast.makeText(ProductActivity.this, "最多只能选择3张", Toast.LENGTH_SHORT)
					.show();
			llCamera.setVisibility(View.GONE);
		} else {
			pageview.add(imgView);
			if (pageview.size() >= 3) {
				llCamera.setVisibility(View.GONE);
			}

			final ImageView fiv = imgView;

			// 点击图片弹出操作选项
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String[] sfxn = new String[] { "设为封面 ", "删除" };
					new AlertDialog.Builder(ProductActivity.this)
							.setTitle("请选择")
							.setItems(sfxn,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											switch (arg1) {
											// 设为封面
											case 0:
												logoPic(fiv);
												break;
											// 删除
											case 1:
												delPic(fiv);
												break;
											}
										}
									}).show();
				};
			});

			adapter.notifyDataSetChanged();
			updateViewPager();

			// 更新轮换标识
			initPoint(pageview.size());
		}
	}

	private void delPic(ImageView iv) {
		// 封装文件信息
		if (iv.getTag(R.id.ivDel) != null) {
			phototask((String) iv.getTag(R.id.ivDel), 1);
		}

		pageview.remove(iv);
		// Removing all child views before notifying makes the pager rebuild its pages from the
		// shortened list.
		viewPager.removeAllViews();
		adapter.notifyDataSetChanged();

		updateViewPager();

		// 更新轮换标识
		initPoint(pageview.size());

		// Dropping below three pages brings back the camera button that addPic hid.
		if (pageview.size() < 3) {
			llCamera.setVisibility(View.VISIBLE);
		}
	}

	private void logoPic(ImageView iv) {
		// Moving the page to index 0 makes it the first photo when formToEntity builds the list.
		// The dots are not rebuilt here.
		pageview.remove(iv);
		pageview.add(0, iv);
		viewPager.removeAllViews();
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
	}

	/**
	 * 添加上传图片的记录
	 */
	private void phototask(String path, Integer isdel) {
		// The remote path reuses the local file name. For example, "/sd/a/b.jpg" gives "b.jpg",
		// and then "product/<sysID>/b.jpg". Flag 0 is used for saved files and 1 for deletions.
		String fileUrl = path;
		// 上传文件名称
		String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
				fileUrl.length());
		// 上传文件Url(相对路径)
		String ossfileurl = "product/"
				+ GlobalApp.getGlobalApp().GetAppConfig().getSysID() + "/"
				+ filename;
		// 是否删除文件
		Integer isdelfile = isdel;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("FILEURL", fileUrl);
		map.put("OSSFILEURL", ossfileurl);
		map.put("ISDELFILE", isdelfile);
		picTaskList.add(map);

	}

	private void init() {
		scroll = (MyScollview) findViewById(R.id.scroll);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tvEnter = (TextView) findViewById(R.id.tvEnter);
		tvBack = (TextView) findViewById(R.id.tvBack);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		product_Layout_cplb = (LinearLayout) findViewById(R.id.product_Layout_cplb);
		product_Layout_pp = (LinearLayout) findViewById(R.id.product_Layout_pp);
		product_Layout_yxsx = (LinearLayout) findViewById(R.id.product_Layout_yxsx);
		product_Layout_cpsm = (LinearLayout) findViewById(R.id.product_Layout_cpsm);
		product_Layout_dw = (LinearLayout) findViewById(R.id.product_Layout_dw);
		llCamera = (LinearLayout) findViewById(R.id.llCamera);
		tvCplb = (TextView) findViewById(R.id.tvCplb);
		tvPp = (TextView) findViewById(R.id.tvPp);
		tvYxsx = (TextView) findViewById(R.id.tvYxsx);
		tvCpsm = (TextView) findViewById(R.id.tvCpsm);
		tvDw = (TextView) findViewById(R.id.tvDw);
		etCpmc = (EditText) findViewById(R.id.etCpmc);
		etJg = (EditText) findViewById(R.id.etJg);
		cbCz = (CheckBox) findViewById(R.id.cbCz);
		cbCs = (CheckBox) findViewById(R.id.cbCs);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);

		product_Layout_cplb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ProductActivity.this, ClassActivity.class);
				startActivityForResult(intent, GlobalConstants.PICK_CPLB);
			}
		});

		// Saving is refused unless checkForm passes, and the progress dialog stays up while the
		// worker runs.
		tvEnter.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View arg0) {
				if (checkForm()) {
					showProgress("正在保存并处理图片");

					// The order matters. formToEntity first fixes the photo list, then the product
					// row is written and its returned id stored as SysID. The photo rows are
					// deleted and reinserted by product id so they mirror the list, and the cache
					// entries are queued before the result is returned.
					new Thread() {
						@Override
						public void run() {
							// 保存图片
							formToEntity();
							// 产品表
							String mSysid = GlobalApp.getGlobalApp()
									.GetAppConfig().getSysID();
							pro.setmSysID(mSysid);
							int Sysid = ProductDBUtil.getInstance(
									ProductActivity.this).update(pro);
							pro.setSysID(Sysid);
							// 产品图片表
							ProPhotoDBUtil.getInstance(ProductActivity.this)
									.delete(pro.getProductID());
							ProPhotoDBUtil.getInstance(ProductActivity.this)
									.insert(pro.getPhotoList(),
											pro.getProductID());
							// 面板数据插入到缓存
							saveToRequestCache();
							// 返回结果到请求窗口
							Intent intent = new Intent();
							intent.putExtra("proInfo", pro);
							hiddenProgress();
							setResult(RESULT_OK, intent);
							finish();
						}
					}.start();

				}
			}
		});

		// 点击产品有效时限
		product_Layout_yxsx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The picker is preset from the product's stored valid time, not from the field
				// text, and offers the years 2015 to 2050. The choice is written into tvYxsx,
				// which formToEntity parses on save.
				String datestr = "";
				if (pro.getValidTime() != null && pro.getValidTime() != 0) {
					Date date = new Date(pro.getValidTime());
					datestr = dateFormat.format(date);
				}
				MyDataPick.showDataPick(ProductActivity.this, datestr, "选择有效时限",
						tvYxsx, 2015, 2050);
			}
		});

		// 点击产品说明
		product_Layout_cpsm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// InputFormActivity receives a length limit, the current text, a title, a hint and
				// a line count. The edited text comes back in onActivityResult under "content".
				Intent intent = new Intent();
				intent.putExtra("maxlength", 125);
				intent.putExtra("content", pro.getRemark());
				intent.putExtra("title", "产品说明");
				intent.putExtra("hint", "输入产品说明，最多125个字");
				intent.putExtra("lines", 8);
				intent.setClass(ProductActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_CPSM);
			}
		});

		// 点击产品单位
		product_Layout_dw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", pro.getProductUnit());
				intent.putExtra("title", "产品单位");
				intent.putExtra("hint", "输入产品单位，最多25个字，例：天/台");
				intent.putExtra("lines", 3);
				intent.setClass(ProductActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_DW);
			}
		});

		// 点击产品品牌
		product_Layout_pp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", pro.getProductBrand());
				intent.putExtra("title", "产品品牌");
				intent.putExtra("hint", "输入品牌，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(ProductActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_PP);
			}
		});

		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ProductActivity.this.finish();
			}
		});

		// 选择照片
		llCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The last argument is the number of free slots out of 3.
				SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_CPZP, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_CPZP, 3 - pageview.size());
			}
		});
		// Every pager scroll event resets the outer scroll view to the top. A page selection also
		// moves the focused dot to match.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
				scroll.scrollTo(0, 0);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				scroll.scrollTo(0, 0);
			}

			public void onPageSelected(int arg0) {
				selectPoint(arg0);
				scroll.scrollTo(0, 0);
			}
		});
	}

	/**
	 * 表单校验
	 */
	private boolean checkForm() {
		// The name is checked first, then the category by its shown text rather than its id. Only
		// the first failing check shows a toast.
		boolean ifPass = false;
		// 产品名称验证
		if ("".equals(etCpmc.getText().toString())) {
			Toast.makeText(ProductActivity.this, "产品名称不能为空",
					Toast.LENGTH_SHORT).show();
		}
		// 产品类别验证
		else if ("".equals(tvCplb.getText().toString())) {
			Toast.makeText(ProductActivity.this, "请选择产品类别",
					Toast.LENGTH_SHORT).show();
		} else {
			ifPass = true;
		}
		return ifPass;
	}

	// 选择点
	private void selectPoint(int index) {
		// Dot i matches page i; each child of viewGroup is assumed to be an ImageView.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			if (i == index) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
		}
	}

	/**
	 * Builds one dot per page and focuses the last one, since i runs from 1 to size. For example,
	 * size 3 gives two unfocused dots and then a focused one.
	 */
	private void initPoint(int size) {
		viewGroup.removeAllViews();
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			if (i == size) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// The 20x20 params set above are replaced by the wrap-content params passed to
			// addView, so the dot size comes from the drawable.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			viewGroup.addView(imageView, layoutParams);
		}
	}

	/**
	 * 面板数据插入缓存
	 */
	private void saveToRequestCache() {
		// The first cache row carries the product XML for the main URL plus
		// "Product/saveProInfo/". Each file task is then added as its own row with the file paths
		// and delete flag.
		String xml = pro.getXML();
		String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl()
				+ "Product/saveProInfo/";
		RequestCacheDBUtil.getInstance(ProductActivity.this).insert(xml, url,
				null, null, null, true);

		if (picTaskList != null && picTaskList.size() > 0) {
			for (int i = 0; i < picTaskList.size(); i++) {
				String fileurl = (String) picTaskList.get(i).get("FILEURL");
				String ossfileurl = (String) picTaskList.get(i)
						.get("OSSFILEURL");
				Integer isdelfile = (Integer) picTaskList.get(i).get(
						"ISDELFILE");

				RequestCacheDBUtil.getInstance(ProductActivity.this).insert(
						null, null, fileurl, ossfileurl, isdelfile, false);
			}
		}
	}

	private void destoryBitmap() {
		// Null or already recycled entries are skipped, so a bitmap added twice or a null entry is
		// harmless.
		if (bitmaps.size() > 0) {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bm = bitmaps.get(i);
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		destoryBitmap();

		// Hides the progress dialog in case the screen closes while a save is still showing it.
		hiddenProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
			// 产品类别
			case GlobalConstants.PICK_CPLB:

				// The category id is stored even when it is empty, but the label is only replaced
				// when a non-empty name is returned.
				String cplb = data.getStringExtra("ClassName");
				String cplbid = data.getStringExtra("ClassID");
				pro.setClassID(cplbid);
				if (cplb != null && !"".equals(cplb)) {
					tvCplb.setText(cplb);
				}
				break;

			// 产品说明
			case GlobalConstants.INPUT_CPSM:
				// An empty or missing description is still stored on the product and clears the
				// "已编辑" label.
				String cpsm = data.getStringExtra("content");
				pro.setRemark(cpsm);
				if (cpsm != null && !"".equals(cpsm)) {
					tvCpsm.setText("已编辑");
				} else {
					tvCpsm.setText("");
				}
				break;

			// 产品单位
			case GlobalConstants.INPUT_DW:
				// Unit and brand follow the same rule: the returned text is stored as is, and an
				// empty value clears the label.
				String dw = data.getStringExtra("content");
				pro.setProductUnit(dw);
				if (dw != null && !"".equals(dw)) {
					tvDw.setText(dw);
				} else {
					tvDw.setText("");
				}
				break;

			// 产品品牌
			case GlobalConstants.INPUT_PP:
				String pp = data.getStringExtra("content");
				pro.setProductBrand(pp);
				if (pp != null && !"".equals(pp)) {
					tvPp.setText(pp);
				} else {
					tvPp.setText("");
				}
				break;
			}
		}
	}

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		switch (requestCode) {
		// 选择图片
		case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_CPZP:
			List<String> urlList = getImageList;
			if (urlList != null) {
				try {

					if (urlList.size() > 0) {
						for (int i = 0; i < urlList.size(); i++) {
							// Paths beyond the three-photo limit are dropped with a toast. A path
							// whose thumbnail fails to decode is skipped silently.
							if (pageview.size() >= 3) {
								// 最多3张图片
								Toast.makeText(ProductActivity.this, "最多只能选择3张",
										Toast.LENGTH_SHORT).show();
								llCamera.setVisibility(View.GONE);
								break;
							} else {
								// 选择图片
								Uri uri = Uri.parse("file://" + urlList.get(i));
								Log.e("uri", uri.toString());

								Bitmap bitmap = BitmapUtil
										.getthumbnailimage(urlList.get(i));
								if (bitmap != null) {
									ImageView imageView = new ImageView(this);// 建立一个ImageView对象
									imageView.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.FILL_PARENT));
									imageView.setImageBitmap(bitmap);
									imageView
											.setScaleType(ImageView.ScaleType.CENTER_CROP);
									imageView.setTag(R.id.ivDel, null);
									imageView.setTag(R.id.ivNew, urlList.get(i));
									addPic(imageView);
									bitmaps.add(bitmap);
								}
							}

						}
					}
				} catch (Exception e) {
					// 获得图片失败
					e.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		Bitmap bitmap = null;
		switch (requestCode) {
		// 拍照
		case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_CPZP:
			// A taken photo is shown as a thumbnail, with its source path kept in ivNew for
			// formToEntity to save at full size.
			bitmap = BitmapUtil.getthumbnailimage(getImage);

			if (bitmap != null) {
				ImageView imageView = new ImageView(this);// 建立一个ImageView对象
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(R.id.ivDel, null);
				imageView.setTag(R.id.ivNew, getImage);
				addPic(imageView);
			}
			break;
		}
		// The bitmap is added outside the switch, so other request codes add a null entry, which
		// destoryBitmap skips.
		bitmaps.add(bitmap);
	}

	@Override
	public void onCropPhotoSuccess(String getImage, int requestCode) {
		super.onCropPhotoSuccess(getImage, requestCode);
	}

	@Override
	public void onPhotoFair(String exMessage, int requestCode) {
		super.onPhotoFair(exMessage, requestCode);
	}
}

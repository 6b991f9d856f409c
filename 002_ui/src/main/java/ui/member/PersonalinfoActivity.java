/*
 * Edits the signed-in member's personal profile: text fields, several long-text fields edited on a
 * separate input page, gender, birth date, city, and up to three photos shown in a paged viewer.
 * onCreate loads the profile, init binds views and listeners, and fillForm copies the profile into
 * them; init must run first because fillForm and getNotNull use the views it looks up. Every edit
 * updates the PersonalInfo object psl or a field, then calls getNotNull to refresh the "n/15"
 * completeness counter. On confirm, a worker thread runs formToEntity, writes the profile and
 * photo rows to the local databases, queues the upload requests and returns psl to the caller.
 */
package ui.member;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.entity.PersonalInfo;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.mydatapick.MyDataPick;
import com.zaldevel.view.MyScollview;

import data.database.CitysDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.app.CityActivity;
import ui.app.InputFormActivity;

public class PersonalinfoActivity extends BaseImageActivity {
	private MyScollview scroll;

	private LinearLayout llCamera;
	private ImageView ivCamera;
	// 选择的图片
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Profile being edited; onActivityResult and the dialog and watcher callbacks write into it
	 * directly, and the confirm thread sends it back as the activity result.
	 */
	private PersonalInfo psl;
	private EditText etXm, etQq, etXx, etPhone, etMobile;
	private LinearLayout member_Layout_szcs, member_Layout_xb,
			member_Layout_csny, member_Layout_gxqm, member_Layout_zy,
			member_Layout_gs, member_Layout_byyx, member_Layout_xqah,
			member_Layout_grsm, member_Layout_lbtx, memeber_Layout_mobile,
			member_Layout_phone;
	private TextView tvXb, tvSzcs, tvCsny, tvGxqm, tvZy, tvGs, tvByyx, tvXqah,
			tvGrsm, tvSrx, tvYxh;

	private TextView tvBack, tvEnter;
	private ViewPager viewPager = null;
	private LinearLayout viewGroup;
	/**
	 * Receives the progress ticks posted from formToEntity's worker threads so the progress dialog
	 * can be updated on the handler's thread.
	 */
	private Handler previewHandle;

	public List<Map<String, Object>> picTaskList = new ArrayList<Map<String, Object>>();// 保存图片路径
	/**
	 * Count of new pictures saved so far in the current formToEntity run; reset to 0 at the start
	 * of each run.
	 */
	private int curPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_personalinfo);
		// A profile passed in by the caller takes priority over the cached copy; in that case the
		// photo list is used as passed in, and the photo table is not read.
		psl = (PersonalInfo) getIntent().getSerializableExtra("personalInfo");
		if (psl == null) {
			// The cached profile and its photo paths are both keyed by the current account's
			// sysID.
			psl = PersonalInfoDBUtil.getInstance(this).get(GlobalApp.getGlobalApp()
					.GetAppConfig().getSysID());

			// 没缓存数据时，直接跳到浏览页
			if (psl == null) {
				Intent intent = new Intent(this, PersonalpreviewActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			psl.setPhotoList(PhotoDBUtil.getInstance(this).getList(GlobalApp
					.getGlobalApp().GetAppConfig().getSysID()));
		}
		// Views must be bound before the handler and fillForm touch them.
		init();
		previewHandle = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				switch (returnCode) {
				// This is the progress-tick code sent from formToEntity. curPic is read when the
				// message is handled, so the text shows the count reached at that moment.
				case GlobalConstants.HANDLER_MEMBER_SAVE_PIC_STATE:
					if (progress != null && progress.isShowing()) {
						progress.setMessage("正在保存图片（" + curPic + "）");
					}
					break;
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			}

		});
		// 填充表单
		fillForm();
		getNotNull();
	}

	/**
	 * Only the name is required; a name of spaces passes because the text is compared with "" as
	 * typed, without trimming.
	 */
	private boolean checkForm() {
		boolean flag = false;
		if ("".equals(etXm.getText().toString())) {
			Toast.makeText(PersonalinfoActivity.this, "姓名不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			flag = true;
		}

		return flag;
	}

	/**
	 * 将表单保存到数据库中
	 */
	private void saveToRequestCache() {
		// Queues one request carrying the profile XML and the save endpoint URL, then one file
		// entry per pending picture task.
		String psl_xml = psl.getXML();
		String method_name = "Member/savePersonalInfo/";

		String member_url = GlobalApp.getGlobalApp().GetAppConfig()
				.getGetMainUrl()
				+ method_name;
		RequestCacheDBUtil.getInstance(this).insert(psl_xml, member_url, null, null,
				null, true);
		// 保存图片列表
		if (picTaskList != null && picTaskList.size() > 0) {
			for (int i = 0; i < picTaskList.size(); i++) {
				String fileurl = (String) picTaskList.get(i).get("FILEURL");
				String ossfileurl = (String) picTaskList.get(i).get(
						"OSSFILEURL");
				Integer isdelfile = (Integer) picTaskList.get(i)
						.get("ISDELFILE");
				RequestCacheDBUtil.getInstance(this).insert(null, null,
						fileurl, ossfileurl, isdelfile, false);
			}
		}

	}

	/**
	 * 将表单内容填充到PersonalInfo中
	 */
	private void formToEntity() {
		// Runs on the confirm worker thread; plain text fields are copied straight from the edit
		// boxes, while the other fields were already written into psl as they were edited.
		psl.setXm(etXm.getText().toString());
		psl.setQq(etQq.getText().toString());
		psl.setXx(etXx.getText().toString());
		psl.setPhone(etPhone.getText().toString());
		psl.setMobile(etMobile.getText().toString());
		/**
		 * 处理图片及对象集合图片url
		 */
		List<String> zpList = new ArrayList<String>();
		curPic = 0;
		if (pageview.size() > 0) {
			for (int i = 0; i < pageview.size(); i++) {
				ImageView iv = (ImageView) pageview.get(i);
				// Already-saved pictures (tag ivDel) keep their stored path; a page whose file no
				// longer exists on disk matches neither branch and is dropped from the list.
				if (iv.getTag(R.id.ivDel) != null
						&& new File((String) iv.getTag(R.id.ivDel)).exists()) {

					zpList.add((String) iv.getTag(R.id.ivDel));
				} else if (iv.getTag(R.id.ivNew) != null
						&& new File((String) iv.getTag(R.id.ivNew)).exists()) {

					// A newly picked picture is reloaded from its source path and written under
					// the shared SD card directory in a per-account "/member/<sysID>" folder; the
					// new file path is what gets stored and uploaded.
					Bitmap bm = BitmapUtil.getimage((String) iv
							.getTag(R.id.ivNew));

					String path = "/member/"
							+ GlobalApp.getGlobalApp().GetAppConfig()
									.getSysID();

					String url = BitmapUtil.saveBitmap(bm, BitmapUtil
							.getOutputMediaFile(BaseApplication.SDcardCommDir, path));
					// Queues the upload with flag 0, which saveToRequestCache later turns into a
					// cache row.
					phototask(url, 0);
					curPic++;
					// 开启线程更新保存进度
					new Thread() {
						public void run() {
							Message message = previewHandle.obtainMessage();
							message.what = GlobalConstants.HANDLER_MEMBER_SAVE_PIC_STATE;
							previewHandle.sendMessage(message);
						}
					}.start();
					zpList.add(url);
				}
			}
		}

		psl.setPhotoList(zpList);
	}

	/**
	 * 填充表单
	 * 
	 */
	private void fillForm() {
		// The name is taken from the app configuration, not from the profile object.
		etXm.setText(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
		tvXb.setText(psl.getXb());
		tvCsny.setText(psl.getCsny());

		etQq.setText(psl.getQq());
		etXx.setText(psl.getXx());
		etPhone.setText(psl.getPhone());
		etMobile.setText(psl.getMobile());
		// 查询城市
		if (psl.getSzcs() != null && !"".equals(psl.getSzcs())) {
			Map<String, Object> city = CitysDBUtil.getInstance(this).get(psl.getSzcs());
			if (city != null) {
				tvSzcs.setText((String) city.get("SHORTNAME"));
			}
		}
		// Long text fields show only an "edited" marker here; their content stays in psl and is
		// sent to the input page when opened.
		if (psl.getGxqm() != null && !"".equals(psl.getGxqm())) {
			tvGxqm.setText("已编辑");
		}
		if (psl.getZy() != null && !"".equals(psl.getZy())) {
			tvZy.setText("已编辑");
		}
		if (psl.getGs() != null && !"".equals(psl.getGs())) {
			tvGs.setText("已编辑");
		}
		if (psl.getByyx() != null && !"".equals(psl.getByyx())) {
			tvByyx.setText("已编辑");
		}
		if (psl.getXqah() != null && !"".equals(psl.getXqah())) {
			tvXqah.setText("已编辑");
		}
		if (psl.getGrsm() != null && !"".equals(psl.getGrsm())) {
			tvGrsm.setText("已编辑");
		}
		// 填充缓存图片
		if (psl.getPhotoList() != null && psl.getPhotoList().size() > 0) {
			for (int i = 0; i < psl.getPhotoList().size(); i++) {
				String url = psl.getPhotoList().get(i);
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Bitmap bm = BitmapFactory.decodeFile(url);
				imageView.setImageBitmap(bm);
				// 标记为已保存的图片
				imageView.setTag(R.id.ivDel, url);
				imageView.setTag(R.id.ivNew, null);
				addPhoto(imageView);
				// Every decoded bitmap is tracked so onDestroy can recycle it.
				bitmaps.add(bm);
			}
		}
	}

	/**
	 * Adapter over pageview; pageview is the single list of photo pages, and its size drives the
	 * three-photo cap, the indicator dots and the counter.
	 */
	private MyPageAdapter adapter;
	private ArrayList<View> pageview = new ArrayList<View>();

	private void init() {
		viewGroup = (LinearLayout) this.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		/**
		 * 图片选择框
		 */
		llCamera = (LinearLayout) findViewById(R.id.llCamera);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		scroll = (MyScollview) findViewById(R.id.scroll);
		llCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Asks for only as many pictures as slots remain, e.g. one photo already shown
				// gives 3 - 1 = 2.
				SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_GRZP, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_GRZP, 3 - pageview.size());
			}
		});

		adapter = new MyPageAdapter(pageview);
		viewPager.setAdapter(adapter);
		// Every pager event resets the outer scroll view to the top.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageSelected(int arg0) {
				selectPoint(arg0);
				scroll.scrollTo(0, 0);
			}

		});
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvEnter = (TextView) findViewById(R.id.tvEnter);
		tvEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 检查表单完整性
				if (checkForm()) {
					showProgress("正在保存并处理图片");
					// 开启线程处理表单数据
					new Thread() {
						public void run() {
							// formToEntity must run first: it fills picTaskList and the final
							// photo list that the database writes and saveToRequestCache rely on.
							formToEntity();
							String mSysid = GlobalApp.getGlobalApp()
									.GetAppConfig().getSysID();
							psl.setmSysID(mSysid);
							// The id returned by the update is stored back on psl as its SysID
							// before it is returned to the caller.
							int Sysid = PersonalInfoDBUtil.getInstance(
									PersonalinfoActivity.this).update(psl);
							GlobalApp.getGlobalApp().setUserName(psl.getXm());
							GlobalApp.getGlobalApp().setShortName(psl.getXm());
							psl.setSysID(Sysid);
							// Photo rows are replaced as a whole: all rows for the account are
							// deleted, then the current list is inserted in cover-first order.
							PhotoDBUtil.getInstance(PersonalinfoActivity.this)
									.delete(mSysid);
							PhotoDBUtil.getInstance(PersonalinfoActivity.this).insert(
									psl.getPhotoList(), mSysid);
							// 直接保存提交
							saveToRequestCache();
							// 改变上一个页面传过来的对象
							Intent intent = new Intent();
							intent.putExtra("personalInfo", psl);
							hiddenProgress();
							setResult(RESULT_OK, intent);
							// 返回上一页
							finish();
						};
					}.start();

				}

			}
		});
		// 姓名
		etXm = (EditText) findViewById(R.id.etXm);
		// The five edit boxes share one watcher whose only job is refreshing the completeness
		// counter.
		etXm.addTextChangedListener(textWatcher);
		// QQ
		etQq = (EditText) findViewById(R.id.etQq);
		etQq.addTextChangedListener(textWatcher);
		// 学校
		etXx = (EditText) findViewById(R.id.etXx);
		etXx.addTextChangedListener(textWatcher);
		// 固定电话
		etPhone = (EditText) findViewById(R.id.etPhone);
		etPhone.addTextChangedListener(textWatcher);
		// 移动电话
		etMobile = (EditText) findViewById(R.id.etMobile);
		etMobile.addTextChangedListener(textWatcher);
		// 性别
		tvXb = (TextView) findViewById(R.id.tvXb);
		// 生日
		tvCsny = (TextView) findViewById(R.id.tvCsny);
		tvGxqm = (TextView) findViewById(R.id.tvGxqm);
		tvZy = (TextView) findViewById(R.id.tvZy);
		tvGs = (TextView) findViewById(R.id.tvGs);
		tvByyx = (TextView) findViewById(R.id.tvByyx);
		tvXqah = (TextView) findViewById(R.id.tvXqah);
		tvGrsm = (TextView) findViewById(R.id.tvGrsm);
		tvYxh = (TextView) findViewById(R.id.tv_yxh);
		tvSrx = (TextView) findViewById(R.id.tv_srx);

		// The member number is shown from configuration and is not part of the editable profile.
		tvYxh.setText(GlobalApp.getGlobalApp().GetAppConfig().getMemberNo());
		// 所在城市
		tvSzcs = (TextView) findViewById(R.id.tvSzcs);
		member_Layout_szcs = (LinearLayout) findViewById(R.id.member_Layout_szcs);
		member_Layout_szcs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PersonalinfoActivity.this, CityActivity.class);

				startActivityForResult(intent, GlobalConstants.PICK_CITY);

			}
		});
		// 性别
		member_Layout_xb = (LinearLayout) findViewById(R.id.member_Layout_xb);
		member_Layout_xb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen label itself (male, female or private) is stored in the profile, not
				// an index.
				final String[] items = { "男", "女", "保密" };
				android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						psl.setXb(items[arg1]);
						tvXb.setText(items[arg1]);
						getNotNull();
					}

				};
				new AlertDialog.Builder(PersonalinfoActivity.this)
						.setTitle("请选择性别").setItems(items, listener).show();
			}
		});
		// 出生年月
		member_Layout_csny = (LinearLayout) findViewById(R.id.member_Layout_csny);
		member_Layout_csny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker writes the chosen date into tvCsny, with years limited to 1900 to
				// 2015; csnyTextWatcher then copies that text into psl.
				MyDataPick.showDataPick(PersonalinfoActivity.this,
						psl.getCsny(), "选择出生年月", tvCsny, 1900, 2015);
			}
		});
		tvCsny.addTextChangedListener(csnyTextWatcher);
		// 个性签名
		member_Layout_gxqm = (LinearLayout) findViewById(R.id.member_Layout_gxqm);
		member_Layout_gxqm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Each text field opens the shared input page with its own length limit and
				// request code, which onActivityResult maps back to the matching field.
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", psl.getGxqm());
				intent.putExtra("title", "个性签名");
				intent.putExtra("hint", "输入个性签名，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_GXQM);
			}
		});
		// 职业
		member_Layout_zy = (LinearLayout) findViewById(R.id.member_Layout_zy);
		member_Layout_zy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", psl.getZy());
				intent.putExtra("title", "职业");
				intent.putExtra("hint", "输入职业，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_ZY);
			}
		});
		// 公司
		member_Layout_gs = (LinearLayout) findViewById(R.id.member_Layout_gs);
		member_Layout_gs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", psl.getGs());
				intent.putExtra("title", "公司");
				intent.putExtra("hint", "输入公司，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_GS);
			}
		});
		// 毕业院校
		member_Layout_byyx = (LinearLayout) findViewById(R.id.member_Layout_byyx);
		member_Layout_byyx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", psl.getByyx());
				intent.putExtra("title", "毕业院校");
				intent.putExtra("hint", "输入毕业院校，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_BYYX);
			}
		});
		// 兴趣爱好
		member_Layout_xqah = (LinearLayout) findViewById(R.id.member_Layout_xqah);
		member_Layout_xqah.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 20);
				intent.putExtra("content", psl.getXqah());
				intent.putExtra("title", "兴趣爱好");
				intent.putExtra("hint", "输入兴趣爱好，最多20个字");
				intent.putExtra("lines", 3);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_XQAH);
			}
		});
		// 个人说明
		member_Layout_grsm = (LinearLayout) findViewById(R.id.member_Layout_grsm);
		member_Layout_grsm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 250);
				intent.putExtra("content", psl.getGrsm());
				intent.putExtra("title", "个人说明");
				intent.putExtra("hint", "输入个人说明，最多250个字");

				intent.putExtra("lines", 8);
				intent.setClass(PersonalinfoActivity.this,
						InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_GRSM);
			}
		});
		// 展示好友
		member_Layout_lbtx = (LinearLayout) findViewById(R.id.member_Layout_lbtx);
		member_Layout_lbtx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the friend view for the profile's own mSysID, which is the value the
				// confirm thread sets from the account sysID.
				ForumHelper.OpenShowFriend(PersonalinfoActivity.this,
						psl.getmSysID());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored entirely, including the superclass handling.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			String content;
			switch (requestCode) {
			case GlobalConstants.INPUT_GXQM:
				// A null or empty result clears both the stored value and the "edited" marker.
				content = data.getStringExtra("content");
				psl.setGxqm(content);
				if (content != null && !"".equals(content)) {
					tvGxqm.setText("已编辑");
				} else {
					tvGxqm.setText("");
				}
				break;
			case GlobalConstants.INPUT_ZY:
				content = data.getStringExtra("content");
				psl.setZy(content);
				if (content != null && !"".equals(content)) {
					tvZy.setText("已编辑");
				} else {
					tvZy.setText("");
				}
				break;
			case GlobalConstants.INPUT_GS:
				content = data.getStringExtra("content");
				psl.setGs(content);
				if (content != null && !"".equals(content)) {
					tvGs.setText("已编辑");
				} else {
					tvGs.setText("");
				}
				break;
			case GlobalConstants.INPUT_BYYX:
				content = data.getStringExtra("content");
				psl.setByyx(content);
				if (content != null && !"".equals(content)) {
					tvByyx.setText("已编辑");
				} else {
					tvByyx.setText("");
				}
				break;
			case GlobalConstants.INPUT_XQAH:
				content = data.getStringExtra("content");
				psl.setXqah(content);
				if (content != null && !"".equals(content)) {
					tvXqah.setText("已编辑");
				} else {
					tvXqah.setText("");
				}
				break;
			case GlobalConstants.INPUT_GRSM:
				content = data.getStringExtra("content");
				psl.setGrsm(content);
				if (content != null && !"".equals(content)) {
					tvGrsm.setText("已编辑");
				} else {
					tvGrsm.setText("");
				}
				break;
			case GlobalConstants.PICK_CITY:

				// The city page may return a name without an id; the id is then looked up by name
				// locally.
				String cityName = data.getStringExtra("cityName");
				String cityId = data.getStringExtra("cityId");
				if (cityId == null || "".equals(cityId)) {
					Integer id = CitysDBUtil.getInstance(PersonalinfoActivity.this)
							.getIdByName(cityName);
					// A missing or zero id leaves the city unchanged and returns early, so the
					// counter is not refreshed on this path.
					if (id == null || id == 0) {
						Toast.makeText(PersonalinfoActivity.this, "未找到当前城市",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						cityId = id.toString();
					}

				}
				tvSzcs.setText(cityName);
				psl.setSzcs(cityId);

				break;

			}

			getNotNull();

		}

	}

	/**
	 * Counts filled items out of 15: one for having any photo, whatever the number, five edit
	 * boxes and nine profile fields. For example, a name, a gender and two photos give "3/15".
	 */
	private void getNotNull() {
		int count = 0;
		if (pageview.size() > 0)
			count++;
		if (!"".equals(etXm.getText().toString()))
			count++;
		if (!"".equals(etQq.getText().toString()))
			count++;
		if (!"".equals(etXx.getText().toString()))
			count++;
		if (!"".equals(etPhone.getText().toString()))
			count++;
		if (!"".equals(etMobile.getText().toString()))
			count++;
		if (psl.getXb() != null && !"".equals(psl.getXb()))
			count++;
		if (psl.getCsny() != null && !"".equals(psl.getCsny()))
			count++;
		if (psl.getGxqm() != null && !"".equals(psl.getGxqm()))
			count++;
		if (psl.getZy() != null && !"".equals(psl.getZy()))
			count++;
		if (psl.getGs() != null && !"".equals(psl.getGs()))
			count++;
		if (psl.getByyx() != null && !"".equals(psl.getByyx()))
			count++;
		if (psl.getXqah() != null && !"".equals(psl.getXqah()))
			count++;
		if (psl.getGrsm() != null && !"".equals(psl.getGrsm()))
			count++;
		if (psl.getSzcs() != null && !"".equals(psl.getSzcs()))
			count++;
		tvSrx.setText(count + "/15");
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			getNotNull();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}
	};

	/**
	 * Bridges the date picker, which only sets text on tvCsny, into the profile's birth-date
	 * field.
	 */
	private TextWatcher csnyTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			psl.setCsny(tvCsny.getText().toString());
			getNotNull();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}
	};

	/*
	 * 添加picTask推送
	 */
	private void phototask(String path, Integer isdel) {
		String fileUrl, filename, ossfileurl;
		Integer isdelfile;
		fileUrl = path;
		filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
				fileUrl.length());
		ossfileurl = "member/"
				+ GlobalApp.getGlobalApp().GetAppConfig().getSysID() + "/"
				+ filename;

		isdelfile = isdel;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("FILEURL", fileUrl);
		map.put("OSSFILEURL", ossfileurl);
		map.put("ISDELFILE", isdelfile);
		picTaskList.add(map);
	}

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		// Only picks made with the profile-photo request code are handled; other codes are left to
		// the superclass.
		switch (requestCode) {
		case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_GRZP:
			List<String> urlList = getImageList;
			if (urlList != null) {
				try {
					if (urlList.size() > 0) {
						Bitmap bitmap = null;
						for (int i = 0; i < urlList.size(); i++) {
							// Stops at three pages and hides the camera button, so extra
							// selections beyond the remaining slots are dropped.
							if (pageview.size() >= 3) {
								Toast.makeText(this, "最多只能选择3张",
										Toast.LENGTH_SHORT).show();
								llCamera.setVisibility(View.GONE);
								break;
							}

							// The URI is built only for the log line; the thumbnail is loaded from
							// the plain path.
							Uri uri = Uri.parse("file://" + urlList.get(i));
							Log.e("uri", uri.toString());

							// Pictures whose thumbnail cannot be decoded are skipped silently.
							bitmap = BitmapUtil.getthumbnailimage(urlList
									.get(i));
							if (bitmap != null) {

								ImageView imageView = new ImageView(this);
								imageView.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT,
										ViewGroup.LayoutParams.FILL_PARENT));
								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								imageView.setImageBitmap(bitmap);
								imageView.setTag(R.id.ivDel, null);
								// Tagged as new with its source path, so formToEntity will save
								// and queue it on confirm.
								imageView.setTag(R.id.ivNew, urlList.get(i));
								addPhoto(imageView);
								bitmaps.add(bitmap);
							}
						}
					}

				} catch (Exception e) {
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
		case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_GRZP:
			// A camera shot is handled like a picked picture: thumbnail shown, source path kept in
			// tag ivNew.
			bitmap = BitmapUtil.getthumbnailimage(getImage);
			if (bitmap != null) {
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmap);
				imageView.setTag(R.id.ivDel, null);
				imageView.setTag(R.id.ivNew, getImage);
				addPhoto(imageView);
			}

			break;
		}
		// The bitmap is recorded for recycling in onDestroy; destoryBitmap skips null entries.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles every tracked bitmap, including those still attached to pages, so this runs
		// only when the screen goes away.
		destoryBitmap();
		hiddenProgress();
	}

	/**
	 * Skips null and already recycled entries, so calling it twice is harmless.
	 */
	private void destoryBitmap() {
		if (bitmaps.size() > 0) {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bm = bitmaps.get(i);
				if (bm != null && !bm.isRecycled())
					bm.recycle();
			}
		}
	}

	private void addPhoto(ImageView imgView) {
		// Enforces the three-photo cap for every source: cached, picked and camera pictures.
		if (pageview.size() >= 3) {
			Toast.makeText(this, "最多只能选择3张", Toast.LENGTH_SHORT).show();
			llCamera.setVisibility(View.GONE);
		} else {

			// Each page keeps a final reference to itself so the long-lived dialog listener can
			// act on the right page after the list is reordered.
			final ImageView photoView = imgView;
			pageview.add(imgView);
			if (pageview.size() >= 3) {
				llCamera.setVisibility(View.GONE);
			}
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Index 0 makes the page the cover, index 1 deletes it.
					final String[] sfxn = { "设为封面 ", "删除" };
					android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							switch (arg1) {
							case 0:
								logoPic(photoView);
								break;
							case 1:
								delPic(photoView);
								break;
							}

						}

					};
					new AlertDialog.Builder(PersonalinfoActivity.this)
							.setTitle("请选择").setItems(sfxn, listener).show();
				}
			});
			// Refreshes the pager, camera button placement, indicator dots and counter after every
			// addition.
			adapter.notifyDataSetChanged();
			updateViewPager();
			initPoint(pageview.size());
			getNotNull();
		}
	}

	private void delPic(ImageView iv) {
		// Only saved pictures (tag ivDel) need a delete task; a new, unsaved picture is simply
		// dropped from the pager.
		if (iv.getTag(R.id.ivDel) != null) {
			phototask((String) iv.getTag(R.id.ivDel), 1);
		}
		pageview.remove(iv);

		// Pages are detached from the pager before the adapter refresh so the remaining pages are
		// attached again in the new order.
		viewPager.removeAllViews();

		adapter.notifyDataSetChanged();
		updateViewPager();
		initPoint(pageview.size());
		// Removing any page frees a slot, so the camera button comes back.
		if (pageview.size() < 3) {
			llCamera.setVisibility(View.VISIBLE);
		}
		getNotNull();
	}

	/**
	 * 选中某一个图片
	 * 
	 * @param index
	 */
	private void selectPoint(int index) {
		// Highlights the dot at the given index and clears the others; called from onPageSelected.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			if (i == index) {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_focused);
			} else
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
		}
	}

	/**
	 * 填充viewGroup
	 * 
	 * @param size
	 */
	private void initPoint(int size) {
		// Rebuilds all dots with the last one focused, matching updateViewPager, which moves to
		// the last page.
		viewGroup.removeAllViews();
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			if (i == size) {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
			// These parameters, passed to addView, replace the 20x20 size set above, so each dot
			// wraps its drawable with 10-pixel margins on both sides.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			viewGroup.addView(imageView, layoutParams);
		}

	}

	/**
	 * 图片设置为封面
	 * 
	 * @param iv
	 */
	private void logoPic(ImageView iv) {
		// Moving the page to index 0 is what makes it the cover, since formToEntity saves photos
		// in pageview order.
		pageview.remove(iv);
		pageview.add(0, iv);
		viewPager.removeAllViews();
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
	}

	/**
	 * Shows the last page and docks a small camera icon at the bottom left; with no photos the
	 * large icon is centred instead.
	 */
	public void updateViewPager() {
		if (pageview.size() > 0) {
			// ViewPager clamps an index past the end to the last page, so with two photos 2
			// selects page 1, the newest.
			viewPager.setCurrentItem(pageview.size());
			RelativeLayout.LayoutParams cameralp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ivCamera.setImageResource(R.drawable.img_member_camera_small);
			llCamera.setLayoutParams(cameralp);
		} else {
			RelativeLayout.LayoutParams cameralp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cameralp.addRule(RelativeLayout.CENTER_VERTICAL);
			ivCamera.setImageResource(R.drawable.img_member_camera);
			llCamera.setLayoutParams(cameralp);
		}
	}
}

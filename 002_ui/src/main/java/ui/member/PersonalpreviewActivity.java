/*
 * Shows the signed-in member's personal profile as a read-only page: text fields, a swipeable
 * photo pager with indicator dots, an evaluation score and a count of how many profile items are
 * filled in. onCreate first fills the page from a PersonalInfo record taken from the intent, the
 * local database or a blank object. It then starts three background requests (profile, photos,
 * evaluation); each worker thread hands its result to its own HttpHandler, whose callback updates
 * psl, the views and the local database. The profile and photo callbacks each advance the shared
 * progress bar. The popup menu opens the edit screen, whose result refills the page, or posts a
 * share request whose reply opens the share dialog.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RatingBar;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;
import app.entity.PersonalInfo;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.imagebrowser.ImageBrowserActivity;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.MyProgressBar;
import com.zaldevel.view.MyScollview;

import data.database.CitysDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalpreviewActivity extends BaseActivity {

	private TextView tvBack;
	private TextView tvMore;
	private TextView tvXm;
	private TextView tvXb;
	private TextView tvCsny;
	private TextView tvGxqm;
	private TextView tvZy;
	private TextView tvGs;
	private TextView tvByyx;
	private TextView tvQq;
	private TextView tvXx;
	private TextView tvXqah;
	private TextView tvGrsm;
	private TextView tvSrx;
	private TextView tvYxh;
	private TextView tvSzcs;
	private TextView tvPhone;
	private TextView tvMobile;
	private TextView tvPf;
	private TextView tvPjrs;
	private RatingBar rvYhpf;

	private ViewPager vpPic;
	private LinearLayout viewGroup;

	private MyScollview scroll;
	private MyProgressBar pBar;

	/**
	 * Profile record shared by every callback and menu action; it is replaced wholesale when the
	 * edit screen returns, and it is never null after onCreate.
	 */
	private PersonalInfo psl;

	/**
	 * One handler per background request; the worker threads read these fields when they finish,
	 * so each must be assigned before its load method is started.
	 */
	HttpHandler infohandler = null;
	HttpHandler photohandler = null;
	HttpHandler evalhandler = null;
	HttpHandler sharehandler =null;

	private MyPageAdapter picAdapter;
	/**
	 * The same list object is handed to MyPageAdapter in init, so adding or clearing views here
	 * followed by notifyDataSetChanged is how the pager's pages change.
	 */
	private ArrayList<View> picPageView = new ArrayList<View>();

	/**
	 * Local file paths of the photos from the last photo response, in server order; the share
	 * callback uses the first one as the share image if that file exists.
	 */
	List<String> list = new ArrayList<String>();
	/**
	 * Every bitmap decoded for a pager page, kept so onDestroy can recycle them.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_personalpreview);

		// The record comes from the caller if given, otherwise from the local database by the
		// app's own SysID, otherwise a blank record, so later code never sees a null psl.
		psl = (PersonalInfo) getIntent().getSerializableExtra(
				"personalInfo");
		if (psl == null) {
			psl = PersonalInfoDBUtil.getInstance(this).get(
					GlobalApp.getGlobalApp().GetAppConfig().getSysID());
			if (psl == null)
				psl = new PersonalInfo();
		}

		// init must run first because fillForm uses the views and picAdapter that init creates.
		init();
		fillForm();

		// Profile reply: a '#'-separated record. The "noEtpinfo" value that loadForm starts with,
		// and an empty body, leave psl and the screen unchanged, but the progress bar still
		// advances.
		infohandler = new HttpHandler(new HandlerCallback(){

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noEtpinfo")
						&& !obj.toString().equals("")) {
					GlobalApp gApp = GlobalApp
							.getGlobalApp();

					// The limit of 17 caps the split at 17 pieces, so any '#' after the sixteenth
					// one stays inside the last piece; pieces 0, 1 and 12 are not read.
					String[] slValue = obj.toString().split("#", 17);

					psl.setmSysID(gApp.GetAppConfig()
							.getSysID());
					// Fields are copied only when exactly 17 pieces arrive; a shorter record
					// leaves the old values, yet psl is still saved and redisplayed below.
					if (slValue.length == 17) {
						psl.setXm(slValue[16]);
						psl.setXb(slValue[2]);
						psl.setCsny(slValue[3]);
						psl.setGxqm(slValue[4]);
						psl.setZy(slValue[5]);
						psl.setGs(slValue[6]);
						psl.setByyx(slValue[7]);
						psl.setQq(slValue[8]);
						psl.setXx(slValue[9]);
						psl.setXqah(slValue[10]);
						psl.setGrsm(slValue[11]);
						psl.setSzcs(slValue[13]);
						psl.setPhone(slValue[14]);
						psl.setMobile(slValue[15]);
					}

					// The database copy is saved before fillFormText, so it keeps the Xm from the
					// reply, while fillFormText then overwrites the in-memory Xm with the app
					// config's user name.
					PersonalInfoDBUtil.getInstance(PersonalpreviewActivity.this).update(
							psl);

					fillFormText();
				}
				// The profile reply adds 40 and the photo reply adds 60, so the two together bring
				// the bar to 100 whichever arrives first; toProgress is called only when the bar's
				// thread is not already running.
				pBar.addCurprogress(40);
				if (!pBar.startThread)
					pBar.toProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}});

		// Share reply: any body other than "false" or empty is taken as the id placed into the
		// share link; the title is the profile's Xm and the text carries its mobile number.
		sharehandler = new HttpHandler(new HandlerCallback(){

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				if (!obj.toString().equals("false")
						&& !obj.toString().equals("")) {
					String pid =obj.toString();
					String imagePath="";

					// The image is attached only when the first photo path already exists on disk;
					// otherwise the share goes out with an empty image path.
					if (list != null && list.size() > 0) {
						File file = new File(list.get(0));
						if (file.exists()) {
							imagePath = list.get(0);
						}
					}
					String content = String.format("联系电话：%s", psl.getMobile());

					ShareUtil.ShowShare(PersonalpreviewActivity.this,
							psl.getXm(),String.format("http://share.example/index.php/Home/Share/index/pid/%s.html",pid),content,imagePath);

				} else {
					CommFunClass.showShortToast("分享失败");
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if (ifHideProgress)
					hiddenProgress();
				
			}});

		// Photo reply: a '#'-separated list of file names. Each name becomes a local path under
		// the member's SD card folder and a pager page; missing files are fetched from OSS in the
		// background and drawn onto their page when the download finishes.
		photohandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(final Object obj, int returnCode) {
				if (!obj.toString().equals("")) {
					// Clearing first means a fresh reply replaces the default picture or the
					// photos from the cached record; an empty reply keeps whatever pages were
					// already shown.
					picPageView.clear();

					GlobalApp gApp = GlobalApp.getGlobalApp();
					String mSysid = gApp.GetAppConfig().getSysID();

					String[] slValue = obj.toString().split("#");

					list = new ArrayList<String>();
					for (int i = 0; i < slValue.length; i++) {

						// The local path is the per-member media directory plus the file name, and
						// it doubles as the ImageView tag that the download callback later
						// matches.
						final String filepath = BitmapUtil
								.getOutputMediaFileDir(
										BaseApplication.SDcardCommDir, "/member/" + GlobalApp.getGlobalApp().GetAppConfig().getSysID())
										+ slValue[i];

						list.add(filepath);

						final File f = new File(filepath);
						// Only files not yet on disk are downloaded; the OSS key mirrors the local
						// layout, "member/<SysID>/<name>", in the bucket from OssHelper.
						if (!f.exists()) {
							OssHelper osshelper = OssHelper
									.getOssHelper();

							OSSFile ossFile = osshelper.getOSSService()
									.getOssFile(osshelper.getBucket(), "member/" + mSysid
											+ "/" + slValue[i]);

							ossFile.downloadToInBackground(filepath,
									new GetFileCallback() {

										@Override
										public void onFailure(String arg0,
												OSSException exception) {
											Log.d("OSSFile", "图片下载失败"
													+ exception.getMessage());
											// A failed download removes any partial file, so the
											// exists check in addPhoto and in the success path
											// will not decode a broken image.
											if (f.exists())
												f.delete();
										}

										@Override
										public void onProgress(String arg0,
												int arg1, int arg2) {
										}

										@Override
										public void onSuccess(String objectKey,
												String ossFile) {
											// The download callback posts back through
											// photohandler so the view update runs on that
											// handler's thread; it searches the pages for the one
											// tagged with this path and decodes the file only if
											// it is now present.
											photohandler.post(new Runnable(){

												@Override
												public void run() {
													for (int i = 0; i < picPageView
															.size(); i++) {
														ImageView iv = (ImageView) picPageView
																.get(i);
														String ivUrl = (String) iv
																.getTag();

														if (filepath
																.equals(ivUrl)
																&& new File(
																		ivUrl)
																		.exists()) {
															Bitmap bitmap = BitmapUtil
																	.getimage(ivUrl);
															iv.setImageBitmap(bitmap);
															bitmaps.add(bitmap);
														}
													}
												}});
										}

									});

						}
						// The page is added even while its file is still downloading, so the page
						// count and dot count match the reply at once and the download callback
						// has a tagged view to fill.
						addPhoto(filepath, i);
					}

					// After all pages exist, the new path list is stored on psl, the filled-item
					// count is refreshed, and the member's photo rows in the database are
					// replaced: delete first, then insert the new list.
					psl.setPhotoList(list);

					getNotNull();

					PhotoDBUtil.getInstance(PersonalpreviewActivity.this).delete(mSysid);
					PhotoDBUtil.getInstance(PersonalpreviewActivity.this).insert(psl.getPhotoList(),
							mSysid);

				}

				pBar.addCurprogress(60);
				if (!pBar.startThread)
					pBar.toProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {

			}
		});


		// Evaluation reply "total#count": count is shown with a suffix, and total is scaled to the
		// rating bar and score text.
		evalhandler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("")) {
					String[] slValue = obj.toString().split("#", 2);
					tvPjrs.setText(new StringBuilder(String
							.valueOf(slValue[1])).append("人评价").toString());

					DecimalFormat df = new DecimalFormat("#.#");
					Double total = Double.parseDouble(slValue[0]);


					// Dividing by 20 maps a 0–100 total onto a five-star scale: for example 90
					// becomes 4.5, shown as "4.5分" by the "#.#" format, and 100 becomes 5, shown
					// as "5分".
					total = total / 20;

					rvYhpf.setRating(total.floatValue());


					tvPf.setText(df.format(total) + "分");


				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {

			}
		});

		// Started only after all handlers exist; the three threads run independently, so their
		// callbacks can arrive in any order.
		loadForm();
		loadPhoto();
		loadEval();

	}

	/**
	 * Asks the server to record a share of this profile and sends the result to sharehandler; the
	 * progress dialog shown here is hidden in that handler's callbacks.
	 */
	private void postShare(final String relateType) {
		showProgress(getString(R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				// Result codes passed in Message.what: 1 for an HTTP 200 body, -1 when the cached
				// network state is offline, -4 for any other HTTP status, -3 when an exception is
				// thrown, and -2 if none of these is reached.
				int iReturnCode = -2;
				String inputStr = null;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp
								.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType", relateType);
						// RelateID is the profile's own mSysID, while ShareID is the app's SysID;
						// the request parameters are encoded by getHttpRequestXML into the URL
						// path of a GET.
						mapPost.put("RelateID", psl.getmSysID());
						mapPost.put("ShareID", String.valueOf(gApp.GetAppConfig().getSysID()));

						String mStrWebService =CommFunClass.getHttpRequestXML(mapPost);

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Share/PostShare/"
								+ mStrWebService;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestMethod("GET");// 提交模式

						// 设置读取超时为5秒
						conn.setReadTimeout(5000);
						// 判断是否成功
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass
									.getUTF8String(inputStream);
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}

					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// On every path, a message is sent, so the share progress dialog always gets a
				// chance to close; inputStr stays null unless the response was 200.
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				sharehandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Fetches the evaluation totals for the app's SysID on a worker thread, using the same result
	 * codes as postShare, and delivers the body (empty unless HTTP 200) to evalhandler.
	 */
	private void loadEval() {
		new Thread() {
			public void run() {
				int iReturnCode = -2;
				String getHttpObj = "";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp
								.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", GlobalApp
								.getGlobalApp().GetAppConfig().getSysID());

						String mStrWebService =CommFunClass.getHttpRequestXML(mapPost);

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getEtpTotal/"
								+ mStrWebService;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");// 提交模式

						// 设置读取超时为5秒
						conn.setReadTimeout(5000);
						// 判断是否成功
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}

					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = evalhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				evalhandler.sendMessage(httpMessage);
			}
		}.start();
	}


	/**
	 * 通过异步线程获取数据
	 */
	private void loadPhoto() {
		// Fetches the photo name list for the app's SysID off the UI thread; the body stays empty
		// on any failure, which the photo callback treats as "keep current pages".
		new Thread() {
			public void run() {
				int iReturnCode = -2;
				String getHttpObj = "";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp
								.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", gApp.GetAppConfig()
								.getSysID());

						String mStrWebService =CommFunClass.getHttpRequestXML(mapPost);

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getPhoto/"
								+ mStrWebService;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");// 提交模式

						// 设置读取超时为5秒
						conn.setReadTimeout(5000);
						// 判断是否成功
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}

					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = photohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				photohandler.sendMessage(httpMessage);
			}
		}.start();
	}


	/**
	 * 通过异步线程获取数据
	 */
	private void loadForm() {
		// Fetches the profile record for the app's SysID off the UI thread and delivers it to
		// infohandler with the same result codes as postShare.
		new Thread() {
			public void run() {
				int iReturnCode = -2;
				// Starts as the "noEtpinfo" marker, so every failed path delivers a value the
				// profile callback skips.
				String getHttpObj = "noEtpinfo";
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp
								.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", gApp.GetAppConfig()
								.getSysID());

						String mStrWebService =CommFunClass.getHttpRequestXML(mapPost);

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getPersonalInfo/"
								+ mStrWebService;
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestProperty("Content-Type",
								"text/plain; charset=utf-8");
						conn.setRequestMethod("GET");// 提交模式

						// 设置读取超时为5秒
						conn.setReadTimeout(5000);
						// 判断是否成功
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}

					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = infohandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				infohandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Recycles every bitmap collected by addPhoto and the download callback; a bitmap that is null
	 * or already recycled is skipped.
	 */
	private void destoryBitmap(){
		if(bitmaps.size()>0){
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bm = bitmaps.get(i);
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
	}
	
	/**
	 * Builds one full-size, centre-cropped pager page for a local photo path; the image is decoded
	 * now only if the file exists, otherwise the download callback fills it later.
	 */
	private void addPhoto(final String url, final int index) {
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.CENTER_CROP);

		if (new File(url).exists()) {
			Bitmap bitmap = BitmapUtil.getimage(url);
			imageView.setImageBitmap(bitmap);
			bitmaps.add(bitmap);
		}

		// 图片的点击侦听，打开图片浏览
		imageView.setTag(url);
		// A tap opens the image browser with every page's path and this page's index, so the
		// browser starts on the tapped photo.
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("imgs", getPicListString());
				intent.putExtra("index", index);
				intent.setClass(PersonalpreviewActivity.this,
						ImageBrowserActivity.class);
				startActivity(intent);
			}
		});
		// Each addition rebuilds the whole dot row to match the new page count and then focuses
		// the first dot, matching a pager that still shows page 0.
		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();

		// 设置当前点
		initPoint(picPageView.size());
		selectPoint(0);
	}

	/**
	 * Joins the path tags of all pages with commas and drops the trailing one: tags "a.jpg" and
	 * "b.jpg" give "a.jpg,b.jpg,", trimmed to "a.jpg,b.jpg"; with no pages the result is an empty
	 * string.
	 */
	private String getPicListString() {
		String allImagList = "";

		for (int i = 0; i < picPageView.size(); i++) {
			allImagList += (String) ((ImageView) picPageView.get(i)).getTag();
			allImagList += ",";
		}

		if (allImagList.length() > 0) {
			allImagList = allImagList.substring(0, allImagList.length() - 1);
		}

		return allImagList;
	}

	private void fillFormText() {
		// The displayed name always comes from the app config's user name, not from the record,
		// and psl is updated to match before it is shown.
		psl.setXm(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
		tvXm.setText(psl.getXm());

		tvXb.setText(psl.getXb());
		tvCsny.setText(psl.getCsny());
		tvGxqm.setText(psl.getGxqm());
		tvZy.setText(psl.getZy());
		tvGs.setText(psl.getGs());
		tvByyx.setText(psl.getByyx());
		tvQq.setText(psl.getQq());
		tvXx.setText(psl.getXx());
		tvXqah.setText(psl.getXqah());
		tvGrsm.setText(psl.getGrsm());

		tvPhone.setText(psl.getPhone());
		tvMobile.setText(psl.getMobile());
		// The city code is looked up in the local city table and its SHORTNAME is shown; an empty
		// code or a missing row leaves the label as it was.
		if (psl.getSzcs() != null && !"".equals(psl.getSzcs())) {
			Map<String, Object> map = CitysDBUtil.getInstance(
					PersonalpreviewActivity.this).get(psl.getSzcs());
			if (map != null)
				tvSzcs.setText((String) map.get("SHORTNAME"));
		}

		getNotNull();
	}

	/**
	 * Rebuilds the whole page from psl: the text fields, then one pager page per stored photo
	 * path, or a single default picture when there are none.
	 */
	private void fillForm() {
		fillFormText();

		picPageView.clear();
		if (psl.getPhotoList() != null && psl.getPhotoList().size() > 0) {
			for (int i = 0; i < psl.getPhotoList().size(); i++) {
				String url = psl.getPhotoList().get(i);
				addPhoto(url, i);
			}
		} else {
			// With only the default picture, the dot row is emptied, so no indicator appears for a
			// placeholder.
			addDefaultPhoto();
			picAdapter.notifyDataSetChanged();
			viewGroup.removeAllViews();
		}

		getNotNull();
	}

	/**
	 * Adds a placeholder page with the bundled default image; it gets no tag and no click
	 * listener, so it cannot open the image browser.
	 */
	private void addDefaultPhoto() {

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setImageResource(R.drawable.pictures_default);

		picPageView.add(imageView);
		picAdapter.notifyDataSetChanged();

	}

	/**
	 * Binds the views, wires the back, evaluation-list and menu actions, and attaches the pager to
	 * picPageView; it must run before any page is added.
	 */
	private void init() {
		tvPf = (TextView) findViewById(R.id.tvPf);

		tvPjrs = (TextView) findViewById(R.id.tvPjrs);
		// Opens the evaluation list for the app's SysID.
		tvPjrs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("EtpSysID", GlobalApp
						.getGlobalApp().GetAppConfig().getSysID());
				intent.setClass(PersonalpreviewActivity.this,
						EvalListActivity.class);
				startActivity(intent);
			}
		});

		rvYhpf = (RatingBar) findViewById(R.id.rvYhpf);

		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		tvMore = (TextView) findViewById(R.id.tvMore);
		tvMore.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				PopupMenu popup = new PopupMenu(PersonalpreviewActivity.this,
						tvMore);
				// 获取Menu对象
				Menu menu = popup.getMenu();
				// 获取MenuInflater对象，并调用其inflate（）方法注册菜单填充器
				MenuInflater menuInflater = popup.getMenuInflater();
				menuInflater.inflate(R.menu.popup_menu, menu);
				// 在menu中添加两个MenuItem
				menu.add(0, 1, 1, "编辑");
				menu.add(0, 2, 2, "分享");

				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case 1:{
								Intent it = new Intent();
								it.putExtra("personalInfo", psl);
								it.setClass(PersonalpreviewActivity.this,
										PersonalinfoActivity.class);
								// onActivityResult reloads the edited record.
								startActivityForResult(it, GlobalConstants.PERSONALINFO_FOR_EDIT);
							}
								break;
							case 2:
							{
								// Sharing is offered only for a profile with a non-empty Xm;
								// otherwise the item does nothing.
								if(psl!=null && psl.getXm()!=null && !"".equals(psl.getXm())){
									postShare("7");
								}
							} break;
							default:
								break;
						}
						return true;
					}
				});

				popup.show();
			}
		});

		tvXm = (TextView) findViewById(R.id.tvXm);
		tvXb = (TextView) findViewById(R.id.tvXb);
		tvCsny = (TextView) findViewById(R.id.tvCsny);
		tvGxqm = (TextView) findViewById(R.id.tvGxqm);
		tvZy = (TextView) findViewById(R.id.tvZy);
		tvGs = (TextView) findViewById(R.id.tvGs);
		tvByyx = (TextView) findViewById(R.id.tvByyx);
		tvQq = (TextView) findViewById(R.id.tvQq);
		tvXx = (TextView) findViewById(R.id.tvXx);
		tvXqah = (TextView) findViewById(R.id.tvXqah);
		tvGrsm = (TextView) findViewById(R.id.tvGrsm);

		tvYxh = (TextView) findViewById(R.id.tv_yxh);
		tvSrx = (TextView) findViewById(R.id.tv_srx);
		tvSzcs = (TextView) findViewById(R.id.tvSzcs);

		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvMobile = (TextView) findViewById(R.id.tvMobile);
		pBar = (MyProgressBar) findViewById(R.id.pBar);
		tvYxh.setText(GlobalApp.getGlobalApp().GetAppConfig()
				.getMemberNo());

		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		vpPic = (ViewPager) findViewById(R.id.vpPic);

		scroll = (MyScollview) findViewById(R.id.scroll);

		picAdapter = new MyPageAdapter(picPageView);

		// 为ViewPager设置Adapter
		vpPic.setAdapter(picAdapter);
		// Every pager event scrolls the outer scroll view back to the top, and a page selection
		// also moves the focused dot.
		vpPic.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				scroll.scrollTo(0, 0);
			}

			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
				scroll.scrollTo(0, 0);
			}
		});

		// Posted with a 1 ms delay so the reset to the top runs after the first layout pass rather
		// than before it.
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, 0);
			}
		}, 1);

	}

	/**
	 * Counts the 15 profile items that are set (the photo list plus 14 text fields, where null and
	 * empty both count as missing) and shows the result as "count/15", e.g. photos, mobile and Xm
	 * set gives "3/15".
	 */
	private void getNotNull() {
		int count = 0;
		if (psl.getPhotoList() != null && psl.getPhotoList().size() > 0)
			count++;
		if (psl.getPhone() != null && !"".equals(psl.getPhone()))
			count++;
		if (psl.getMobile() != null && !"".equals(psl.getMobile()))
			count++;
		if (psl.getXm() != null && !"".equals(psl.getXm()))
			count++;
		if (psl.getQq() != null && !"".equals(psl.getQq()))
			count++;
		if (psl.getXx() != null && !"".equals(psl.getXx()))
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

	/**
	 * Gives the dot at index the focused background and all others the unfocused one; an index
	 * beyond the dot count leaves every dot unfocused.
	 */
	private void selectPoint(int index) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);

			if (i == index) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
		}
	}

	/**
	 * Recreates size dots of 32 by 32 with 15-pixel side margins; the last dot starts focused, but
	 * addPhoto then calls selectPoint(0) to move focus to the first.
	 */
	private void initPoint(int size) {
		viewGroup.removeAllViews();
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(32, 32));

			if (i == size) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 15;
			layoutParams.rightMargin = 15;

			viewGroup.addView(imageView, layoutParams);
		}
	}

	/**
	 * Only a RESULT_OK return is handled, and super is called only in that case; the edit screen's
	 * result replaces psl and the page is rebuilt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 只处理成功返回的结果
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {

				case GlobalConstants.PERSONALINFO_FOR_EDIT:

					psl = (PersonalInfo) data.getSerializableExtra("personalInfo");
					// Removing the pager's child views before fillForm clears and refills
					// picPageView keeps old page views from staying attached alongside the new
					// ones.
					vpPic.removeAllViews();
					fillForm();

					break;

				default:
					break;
			}

		}
	}

	@Override
	protected void onDestroy(){
		// Bitmaps are recycled before the base class finishes destroying the activity.
		destoryBitmap();
		super.onDestroy();
	}
}

/*
 * Builds a form for proposing a new chat section: a title, a description with an emoji panel, and
 * an optional square icon. The post button checks that both text fields are non-empty and then
 * calls setAddSection. setAddSection sends the title, description and current user's SysID on a
 * worker thread and posts the reply to sectionhandler. A picked icon is not uploaded with the
 * request. After a successful reply it is queued in BootAppCacheDBUtil together with the new
 * section id. The icon moves from SelectPhoto through onPickPhotoSuccess or onTackPhotoSuccess
 * into CropPhoto and then onCropPhotoSuccess. That last step stores the cropped file path as the
 * image view's tag, which the post, back-key and delete paths all read.
 */
package ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.emoji.EmojiRelativeLayout;
import com.zaldevel.forum.R;
import com.zaldevel.view.ResizeLayout;

import data.database.BootAppCacheDBUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatesectionActivity extends BaseImageActivity {

	EditText edtTitle;// 聊吧主题标题
	EditText edtContext;// 聊吧主题说明
	TextView tvPost;// 发布按钮
	/**
	 * Its tag holds the path of the cropped icon file; null or empty means no icon is chosen.
	 */
	ImageView ivSectionImage;// 聊吧主题图标
	ImageView ivDelImage;// 删除图片

	EmojiRelativeLayout emojilayout;
	ResizeLayout RLayout_Main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_createsection);

		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtContext = (EditText) findViewById(R.id.edtContext);

		emojilayout = (EmojiRelativeLayout) findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		emojilayout.initEnojiView(edtContext, true);// 初始化弹出表情层

		RLayout_Main = (ResizeLayout) findViewById(R.id.RLayout_Main);
		// Keeps the emoji panel in step with the soft keyboard by reacting to layout resizes.
		RLayout_Main.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh,
					boolean openinput) {
				if (openinput) {
					emojilayout.showEmojiView();
				} else {
					emojilayout.hideInputEmojiView();
				}
			}
		});

		ivSectionImage = (ImageView) findViewById(R.id.ivSectionImage);
		ivDelImage = (ImageView) findViewById(R.id.ivDelImage);

		String createname = getIntent().getStringExtra("CreateName");
		// The title is prefilled with the name the caller passed under CreateName, if any.
		edtTitle.setText(createname);

		// 聊吧主题图标点击事件
		ivSectionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojilayout.hideEmojiView();
				// A new photo is requested only while no icon is set. Once one is chosen, the
				// delete icon must be pressed first.
				if (v.getTag() == null || v.getTag().toString() == "") {
					SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_CreateSection, GlobalConstants.Activity_Result_SelectPic_Pick_CreateSection, 1);
				}
			}
		});

		// 删除聊吧主题图标点击事件 ivDelImage
		ivDelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivSectionImage.setImageResource(com.zaldevel.ewm.R.drawable.pictures_no);
				// Setting the tag to an empty string marks the icon as removed for the post
				// handler and the back-key check.
				ivSectionImage.setTag("");
				ivDelImage.setVisibility(View.GONE);
			}
		});

		// 发布按钮事件
		tvPost = (TextView) findViewById(R.id.tvPost);
		tvPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The title is checked before the description, so when both are empty only the
				// title warning appears.
				if (edtTitle.getText().toString() == null
						|| "".equals(edtTitle.getText().toString())) {
					CommFunClass.showShortToast(CreatesectionActivity.this,
							"聊吧标题不能为空！");
				} else {
					if (edtContext.getText().toString() == null
							|| "".equals(edtContext.getText().toString())) {
						CommFunClass.showShortToast(CreatesectionActivity.this,
								"聊吧主题说明不能为空！");
					} else {
						setAddSection();
					}
				}
			}
		});
		// 创建聊吧的Handler
		sectionhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				// The reply is read in order. "0" or empty means failure, "IsExist" means the name
				// is a duplicate, and any other text is used as the new section's SysID.
				if (obj.toString().equals("0") || obj.toString().equals("")) {
					CommFunClass.showShortToast(CreatesectionActivity.this,
							"聊吧创建失败！");
				} else {
					if (obj.toString().equals("IsExist")) {
						CommFunClass.showShortToast(CreatesectionActivity.this,
								"聊吧名称已经存在！");
					} else {
						// 上传图片
						if (ivSectionImage.getTag() != null
								&& !CommFunClass.IsEmpty(ivSectionImage
										.getTag().toString())) {
							// Only the file name and extension go to the server. The full local
							// path is stored separately in the upload queue.
							final String strImagePath = CommFunClass
									.getFileNameAndExtend(ivSectionImage
											.getTag().toString());

							Map<String, String> mapPost;
							mapPost = new HashMap<String, String>();
							mapPost.put("SysID", obj.toString());
							mapPost.put("ImagePath", strImagePath);

							String requestUrl = GlobalApp.getGlobalApp()
									.GetAppConfig().getGetForumUrl()
									+ "/updateImageSection/";
							// The icon upload is queued, not sent. The row holds the serialized
							// parameters, the updateImageSection URL, the local file, the remote
							// path under forum/flogo, and the values 0 and true.
							BootAppCacheDBUtil.getInstance(getBaseContext())
									.insert(CommFunClass
													.getHttpRequestXML(mapPost),
													requestUrl,ivSectionImage.getTag().toString(),
													"forum/flogo" + "/" + strImagePath,
													0,true);

						}

						// The screen closes right after queuing, without waiting for the icon
						// upload.
						CommFunClass.showShortToast(CreatesectionActivity.this,
								"聊吧创建提交完成，等待审核通过！");
						finish();
					}
				}
				// This hiddenProgress call is reached on every branch above, including the failure
				// toasts.
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			}
		});
	}

	/**
	 * *从文件夹选择图片成功之后的动作
	 */
	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);

		// Each picked image is cropped to a 1:1, 200x200 image under forum/flogo, and the result
		// comes back to onCropPhotoSuccess.
		if (requestCode == GlobalConstants.Activity_Result_SelectPic_Pick_CreateSection) {
			// Every pick uses the same crop request code, so each crop result replaces the icon
			// set by the one before.
			for (int i = 0; i < getImageList.size(); i++) {
				Uri cropUri = Uri.fromFile(new File(getImageList.get(i)));
				CropPhoto(cropUri, 1, 1, 200, 200, 
						BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir,
								  "forum/flogo"), 
								  GlobalConstants.Activity_Result_SelectPic_Crop_CreateSection);
			}
			return;
		}
	}

	/***
	 * *从摄像头获取图片成功之后的动作
	 */
	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);

		if (requestCode == GlobalConstants.Activity_Result_SelectPic_Tack_CreateSection) {
			// A camera photo goes through the same crop as a gallery pick, so both sources end in
			// onCropPhotoSuccess.
			Uri cropUri = Uri.fromFile(new File(getImage));
			this.CropPhoto(cropUri, 1, 1, 200, 200, 
					BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir,"forum/flogo"), 
					GlobalConstants.Activity_Result_SelectPic_Crop_CreateSection);
			return;
		}
	}

	@Override
	public void onCropPhotoSuccess(String getImage, int requestCode) {
		super.onCropPhotoSuccess(getImage, requestCode);

		if (requestCode == GlobalConstants.Activity_Result_SelectPic_Crop_CreateSection) {

			// 裁剪返回之后,删除之前的图片
			if (ivSectionImage.getTag() != null
					&& !CommFunClass.IsEmpty(ivSectionImage.getTag().toString())) {
				// The previously cropped icon file is deleted before the new path replaces the
				// tag, so replacing the icon does not keep the earlier file.
				File file = new File(ivSectionImage.getTag().toString());
				if (file.exists()) {
					file.delete();
				}
			}

			ivSectionImage.setImageURI(Uri.fromFile(new File(getImage)));
			// This path is what the post handler later uploads and what the back-key check tests.
			ivSectionImage.setTag(getImage);
			ivDelImage.setVisibility(View.VISIBLE);

			return;
		}

	}

	// 从文件夹选择图片或打开相机失败之后的动作
	@Override
	public void onPhotoFair(String exMessage, int requestCode) {
		super.onPhotoFair(exMessage, requestCode);
		CommFunClass.LogE(exMessage);
	}

	// 返回事件(内容为空直接返回，内容不为空时提示是否放弃创建)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 是否隐藏表情选择框
			if (emojilayout.hideEmojiView()) {
				return true;
			}

			// A chosen icon or any non-empty text field counts as work worth confirming before
			// leaving.
			boolean ifOpenHint = false;

			if (ivSectionImage.getTag() != null
					&& !CommFunClass.IsEmpty(ivSectionImage.getTag().toString())) {
				ifOpenHint = true;
			} else if (edtTitle.getText().toString() != null
					&& !CommFunClass.IsEmpty(edtTitle.getText().toString())) {
				ifOpenHint = true;
			} else if (edtContext.getText().toString() != null
					&& !CommFunClass.IsEmpty(edtContext.getText().toString())) {
				ifOpenHint = true;
			}

			if (ifOpenHint) {
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("要放弃创建聊吧主题吗？")
						.setPositiveButton("放弃",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								})
						.setNegativeButton("继续创建",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
				// 等待用户在提示框中选择，不直接退出
				return true;
			}
		}
		// With nothing entered, or for any other key, default handling applies, so Back simply
		// closes the screen.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建聊吧请求参数：Name 聊吧标题，FContext 主题说明，CreateID 创建人
	 * **/
	HttpHandler sectionhandler = null;

	/**
	 * Shows progress, then runs the addSection request on a new thread. The title and description
	 * are read from the EditTexts when that thread runs.
	 */
	private void setAddSection() {
		showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));

		// 用Thread启动一个请求
		new Thread() {
			public void run() {
				int iReturnCode = -2;

				// Starts as "0", so when no reply is read the handler sees the failure value.
				String getHttpObj = "0";

				try {

					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();

						// XML参数拼接
						Map<String, String> mapPost = new HashMap<String, String>();
						// Title and description are formatted and UTF-8 URL-encoded because they
						// are placed in the request URL. CreateID is the current user's SysID.
						mapPost.put("Name", URLEncoder.encode(CommFunClass
								.FormatText(edtTitle.getText().toString()),
								"utf-8"));
						mapPost.put("FContext", URLEncoder.encode(CommFunClass
								.FormatText(edtContext.getText().toString()),
								"utf-8"));
						mapPost.put("CreateID",
								gApp.GetAppConfig().getSysID());

						// The serialized parameters are appended to the path after /addSection/.
						// Nothing is written to the request body.
						String urlstr = gApp.GetAppConfig().getGetForumUrl()
								+ "/addSection/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);

						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);

						// Return codes are 1 for HTTP 200, -4 for another status, -1 with no
						// network and -3 on any exception.
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass
									.getUTF8String(inputStream);

							iReturnCode = 1;
							getHttpObj = inputStr;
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

				// 发送请求结果消息
				Message httpMessage = sectionhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				sectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}
}

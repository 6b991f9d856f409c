/*
 * Lets the user write a reply to one note, attach up to six photos, and insert emoji, the current
 * address or chosen contacts into the text. The reply is saved through ReplyNoteAddDBUtil, and
 * PreviewnoteActivity is then opened on the new reply's UUID. photoList drives the photo grid
 * through photoAdapter, and addPhoto and delPhoto rebuild it after each change. Posting reads
 * GlobalApp's shared location and config. Photo results come back through the base class's pick
 * and take callbacks, and contact results through onActivityResult. onDestroy recycles the
 * attached bitmaps and destroys the location helper.
 */
package ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.SerializableLocation;
import com.zaldevel.contact.ContactActivity;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.emoji.EmojiRelativeLayout;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.RBaiduLocHelper;
import com.zaldevel.view.MyGridView;
import com.zaldevel.view.ResizeLayout;

import data.database.CityListDBUtil;
import data.database.NoteDBUtil;
import data.database.ReplyNoteAddDBUtil;
import data.entity.CityListORM;
import data.entity.ReplyNoteAddORM;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ReplynoteActivity extends BaseImageActivity {

	/**
	 * Taken from the "SysID" extra and used for the title lookup; posting parses it with
	 * Integer.parseInt, so a missing or non-numeric value makes the post fail into the catch
	 * branch.
	 */
	String NoteID;
	TextView tvTitle;
	TextView tvPost;
	EditText edtContext;
	ResizeLayout RLayout_Main;
	MyGridView gvPhoto;
	EmojiRelativeLayout emojilayout;
	ImageView ivOpenEmoji;
	ImageView ivOpenLocation;
	ImageView ivOpenContact;
	
	RBaiduLocHelper bdLocHelper;

	/**
	 * Most photos one reply can carry; the add icon is shown only while photoList holds fewer
	 * entries than this.
	 */
	int addPhotoCount = 6;
	SimpleAdapter photoAdapter;
	/**
	 * Each entry is a map whose "ItemImage" is a Bitmap (a chosen photo, with its source path
	 * under "ImageUrl") or an Integer drawable id (the add icon, kept after the photos).
	 */
	ArrayList<HashMap<String, Object>> photoList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_replynote);

		NoteID = getIntent().getStringExtra("SysID");

		tvTitle = (TextView) findViewById(R.id.tvTitle);

		edtContext = (EditText) findViewById(R.id.edtContext);
		emojilayout = (EmojiRelativeLayout) findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		emojilayout.initEnojiView(edtContext);

		RLayout_Main = (ResizeLayout) findViewById(R.id.RLayout_Main);
		// Follows the keyboard: when the layout reports the input opening it calls showEmojiView,
		// otherwise hideInputEmojiView.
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
		
		
		// photo
		gvPhoto = (MyGridView) findViewById(R.id.GridView);

		// Seeds the grid with the add icon alone, so a reply with no photos has photoList size 1.
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (photoList.size() < addPhotoCount) {
			map.put("ItemImage",
					com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			photoList.add(map);

		}
		initPhoto();
		
		
		//init data
		tvTitle.setText(NoteDBUtil.getInstance(getBaseContext()).getTitle(NoteID));
		
		// bottom menu
		tvPost = (TextView) findViewById(R.id.tvPost);
		// An empty text only shows a toast; otherwise the reply is built and saved, and any
		// exception while doing so shows a failure toast and keeps the page open.
		tvPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edtContext.getText().toString() == null
						|| "".equals(edtContext.getText().toString())) {
					CommFunClass.showShortToast(ReplynoteActivity.this,
							"回复内容不能为空！");
				} else {
					String strImagePath = "";
					String strChoosePath = "";

					// Becomes the saved reply's id and is passed to the preview page so it can
					// find this reply.
					String strReplyID =UUID.randomUUID().toString(); 
					
					try {
						Date dIssueTime = new Date();
						// Day folder under the common SD card directory, named by the issue date
						// formatted as yyyyMMdd.
						String strIssueDir = "forum/notes/"
								+ CommFunClass.getDateFarmat(dIssueTime,
										"yyyyMMdd");

						// For each Bitmap entry, one fresh UUID names its output file, and the
						// source path and output path are appended in step, so two photos give
						// "src1,src2" and "out1,out2" with matching positions. The add icon is
						// skipped because it is an Integer.
						if (photoList.size() > 0) {
							for (int i = 0; i < photoList.size(); i++) {
								HashMap<String, Object> map = photoList.get(i);
								Object img = map.get("ItemImage");
								if (img instanceof Bitmap) {
									String strUUID = UUID.randomUUID()
											.toString();

									if (CommFunClass.IsEmpty(strChoosePath)) {
										strChoosePath = map.get("ImageUrl")
												.toString();
										strImagePath = BitmapUtil
												.getOutputMediaFile(strUUID);
									} else {
										strChoosePath += ","
												+ map.get("ImageUrl")
														.toString();
										strImagePath += ","
												+ BitmapUtil
														.getOutputMediaFile(strUUID);
									}

									// 将文件保存到本地，文件路径
									Bitmap bm = (Bitmap) img;
									// Writes the thumbnail into the day folder under the same UUID
									// used in strImagePath.
									BitmapUtil.saveBitmap(
											bm,
											BitmapUtil
													.getOutputMediaSmallImage(
															GlobalApp.SDcardCommDir,
															strIssueDir,
															strUUID));
								}

							}
						}

						GlobalApp gApp = GlobalApp.getGlobalApp();
						SerializableLocation sLoc = gApp.currentLocation;

						ReplyNoteAddORM dataORM = new ReplyNoteAddORM();
						
						//ID
						dataORM.setReplyID(strReplyID);
						// Throws on a non-numeric NoteID, which skips the insert and reaches the
						// failure toast.
						dataORM.setNoteID(Integer.parseInt(NoteID));
						
						// 发送信息
						dataORM.setFContext(CommFunClass.FormatText(edtContext
								.getText().toString()));

						// 图片
						dataORM.setImagePath(strImagePath);
						dataORM.setChoosePath(strChoosePath);

						// 地理位置
						int iMemberNo = Integer.parseInt(gApp.GetAppConfig()
								.getMemberNo());
						// Member numbers strictly between MemberStart and MemberEnd take the city
						// selected in the app and get no coordinates; all others take city,
						// latitude and longitude from the shared current location.
						if (iMemberNo > BaseConstants.MemberStart && iMemberNo < BaseConstants.MemberEnd) {
							// 该号段会员使用当前所选城市
							CityListORM cityData = CityListDBUtil.getInstance(
									ReplynoteActivity.this).getCityInfo(
									gApp.getCity());

							dataORM.setCityNo(cityData.getId());
							dataORM.setCityName(cityData.getShortName());
						} else {
							dataORM.setCityNo(sLoc.getCityNo());
							dataORM.setCityName(sLoc.getShortName());

							dataORM.setLatitude(sLoc.getLatitude() + "");
							dataORM.setLongitude(sLoc.getLongitude() + "");
						}
						// The address always comes from the current location, whichever branch set
						// the city.
						dataORM.setIssueAddr(sLoc.getAddress());

						// 创建信息
						dataORM.setCreateID(gApp.GetAppConfig().getSysID());
						dataORM.setCreater(gApp.GetAppConfig().getShortName());
						dataORM.setCreateDate(dIssueTime.getTime());

						// The insert must succeed before the preview opens; if it throws, the
						// catch keeps this page open with its photos.
						ReplyNoteAddDBUtil.getInstance(getBaseContext())
								.insert(dataORM);

						Intent intent = new Intent(ReplynoteActivity.this,
								PreviewnoteActivity.class);
						intent.putExtra("OprType", "reply");
						intent.putExtra("UUID", strReplyID);
						startActivity(intent);

						// 关闭当前页面
						ReplynoteActivity.this.finish();
					} catch (Exception ex) {
						ex.printStackTrace();
						CommFunClass.showShortToast(ReplynoteActivity.this,
								"回复发布失败！");
					}
				}
			}
		});

		// emoji image
		ivOpenEmoji = (ImageView) findViewById(R.id.ivOpenEmoji);
		ivOpenEmoji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				emojilayout.showAllOtherEmojiView();
			}
		});
		
		// location
		ivOpenLocation = (ImageView) findViewById(R.id.ivOpenLocation);
		ivOpenLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-inits the location helper, then reads the address already stored in
				// currentLocation at once; an empty address shows a failure toast.
				bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
				// 获取详细地址

				GlobalApp gApp = GlobalApp.getGlobalApp();
				SerializableLocation sLoc = gApp.currentLocation;
				if (CommFunClass.IsEmpty(sLoc.getAddress())) {
					CommFunClass.showLongToast("获取位置信息失败！");
				} else {
					String getSms = edtContext.getText().toString().trim();
					if (CommFunClass.IsEmpty(getSms)) {
						edtContext.setText(sLoc.getAddress());
					} else {
						// Existing text keeps its content, gets a space and the address appended,
						// and is converted again so emoji codes stay rendered as images.
						SpannableString spannableString = EmojiConversionUtil
								.getInstace()
								.getExpressionString(
										ReplynoteActivity.this,
										getSms + " "
												+ sLoc.getAddress());
						edtContext.setText(spannableString);
					}
				}
			}

		});
		
		// contact icon
		ivOpenContact = (ImageView) findViewById(R.id.ivOpenContact);
		ivOpenContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ContactActivity.OpenContact(
						ReplynoteActivity.this,
						5, null);
			}
		});


		// 定位启动
		bdLocHelper = new RBaiduLocHelper(this);
		// Location starts only after every listener is set; the location button and onDestroy both
		// use this helper.
		bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);

	}

	// 回调Activity对象
	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {

		super.onPickPhotoSuccess(getImageList, requestCode);
		// Only picks made for replies are handled; each path is turned into a thumbnail, and null
		// thumbnails are skipped.
		switch (requestCode) {
		// Failing paths are skipped, and the rest are still added.
		case GlobalConstants.Activity_Result_SelectPic_Pick_ReplyNote:
			if (getImageList != null) {
				// An exception stops the loop, but photos added before it stay in the grid.
				try {
					if (getImageList.size() > 0) {
						for (int i = 0; i < getImageList.size(); i++) {
							Bitmap bitmap = BitmapUtil
									.getthumbnailimage(getImageList.get(i));
							if (bitmap != null) {
								addPhoto(bitmap, getImageList.get(i));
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

	// 回调Activity对象
	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);

		switch (requestCode) {
		// A taken photo goes through the same thumbnail-then-addPhoto path as a picked one.
		case GlobalConstants.Activity_Result_SelectPic_Tack_ReplyNote:
			try {
				Bitmap bitmap = BitmapUtil.getthumbnailimage(getImage);
				if (bitmap != null) {
					addPhoto(bitmap, getImage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Bitmaps are recycled here because photoList keeps them for the whole life of the page.
		super.onDestroy();
		// 释放图形
		destoryBitmap();

		// 销毁定位
		bdLocHelper.destroyLocManager();
	}

	/*
	 * 回调联系人
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Results that are not RESULT_OK are ignored, and other request codes go to the base
			// class.
			if (resultCode == RESULT_OK) {
				if (requestCode == BaseConstants.Activity_Result_Contact) {
					// 处理返回值
					String getReturn = "";
					String getChooseValue = data.getStringExtra("chooseValue");

					if (!CommFunClass.IsEmpty(getChooseValue)) {
						// chooseValue is "name,phone" pairs joined by ";", so "A,1;B,2" becomes
						// four lines: name A, phone 1, name B, phone 2. A pair without a comma
						// throws and ends in the failure toast.
						String[] slChooseValue = getChooseValue.split(";");
						for (int i = 0; i < slChooseValue.length; i++) {
							String[] slValue = slChooseValue[i].split(",");
							if (i == 0) {
								getReturn = "[姓名]" + slValue[0] + "\n[电话]"
										+ slValue[1];
							} else {
								getReturn += "\n[姓名]" + slValue[0] + "\n[电话]"
										+ slValue[1];
							}
						}

						String getSms = edtContext.getText().toString().trim();
						if (CommFunClass.IsEmpty(getSms)) {
							edtContext.setText(getReturn);
						} else {
							SpannableString spannableString = EmojiConversionUtil
									.getInstace()
									.getExpressionString(this,
											getSms + " " + getReturn);
							edtContext.setText(spannableString);
						}
					}

				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			CommFunClass.showLongToast("处理返回结果失败！");
		}
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji panel; after that, a draft with photos or text asks
		// before leaving, and an empty draft closes normally.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			/** 如果emojilayout在显示状态，先让他隐藏 **/
			if (emojilayout.hideEmojiView()) {
				return true;
			}

			boolean ifOpenHint = false;
			// A size above 1 means at least one photo, because the add icon alone gives size 1 and
			// a full grid of six photos has no icon.
			if (photoList.size() > 1) {
				ifOpenHint = true;
			}else if (edtContext.getText().toString() != null
					&& !CommFunClass.IsEmpty(edtContext.getText().toString())) {
				ifOpenHint = true;
			}
			
			if (ifOpenHint) {

				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("要放弃回复话题吗？")
						.setPositiveButton("放弃",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}
								})
						.setNegativeButton("继续回复",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();

				// 等待用户在对话框中选择，不直接关闭页面
				return true;
			} 

		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 释放图片
	 */
	private void destoryBitmap() {
		try {
			// Recycles each Bitmap that is not already recycled and logs each entry's ImageUrl;
			// any exception is swallowed, so it never stops onDestroy.
			if (photoList.size() > 0) {
				for (int i = 0; i < photoList.size(); i++) {
					HashMap<String, Object> map = photoList.get(i);
					Object img = map.get("ItemImage");
					if (img instanceof Bitmap) {// 大图
						Bitmap bm = (Bitmap) img;
						if (bm != null && !bm.isRecycled()) {
							bm.recycle();
						}
					}
					CommFunClass.LogE(map.get("ImageUrl").toString());
				}
			}
		} catch (Exception ex) {

		}
	}

	/*
	 * 初始化图片列表
	 */
	private void initPhoto() {

		// The binder shows the delete marker on photo cells and hides it on the add icon; other
		// views return false, leaving SimpleAdapter's default binding.
		photoAdapter = new SimpleAdapter(this, photoList,
				R.layout.main_bind_notephoto, new String[] { "ItemImage" },
				new int[] { R.id.ItemImage });

		photoAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {

				// 判断是否为我们要处理的对象
				if ((view instanceof ImageView) && (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);

					View pv = (View) iv.getParent();
					if (pv.findViewById(R.id.ivDel) != null) {
						pv.findViewById(R.id.ivDel).setVisibility(View.VISIBLE);
					}

				} else if ((view instanceof ImageView)
						&& (data instanceof Integer)) {
					ImageView iv = (ImageView) view;
					iv.setImageResource((Integer) data);

					View pv = (View) iv.getParent();
					if (pv.findViewById(R.id.ivDel) != null) {
						pv.findViewById(R.id.ivDel).setVisibility(View.GONE);
					}
				} else {
					return false;
				}
				return true;
			}
		});

		gvPhoto.setAdapter(photoAdapter);

		// 监听事件
		gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Tapping the add icon opens photo selection for the remaining slots, and tapping
				// a photo deletes it at once without asking.
				Object img = photoList.get(i).get("ItemImage");
				if (img instanceof Integer) {// 添加图标
					if ((Integer) img == com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add) {
						// Remaining slots are addPhotoCount + 1 - size, the +1 covering the icon:
						// with two photos, size is 3, so 6 + 1 - 3 = 4.
						SelectPhoto(
								GlobalConstants.Activity_Result_SelectPic_Tack_ReplyNote,
								GlobalConstants.Activity_Result_SelectPic_Pick_ReplyNote,
								addPhotoCount + 1 - photoList.size());
					}
				} else if (img instanceof Bitmap) {// 大图
					delPhoto(i);
				}
			}
		});
	}

	/**
	 * 添加图片
	 * 
	 * @param bm
	 */
	private void addPhoto(Bitmap bm, String url) {
		// Drops the add icon, appends the photo, and puts the icon back last if there is still
		// room, so the icon always follows the photos.
		for (int i = 0; i < photoList.size(); i++) {
			Object img = photoList.get(i).get("ItemImage");
			if (img instanceof Integer) {
				photoList.remove(i);
				break;
			}
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", bm);
		map.put("ImageUrl", url);
		photoList.add(map);

		// Adding the sixth photo: the icon is removed (size 5), the photo is added (size 6), and
		// no icon comes back.
		if (photoList.size() < addPhotoCount) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("ItemImage",
					com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			photoList.add(map1);
		}
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除照片
	 * 
	 * @param index
	 */
	private void delPhoto(int index) {
		// The icon is removed and added again afterwards, so it stays last; deleting from six
		// photos leaves five, and the icon reappears.
		photoList.remove(index);
		for (int i = 0; i < photoList.size(); i++) {
			Object img = photoList.get(i).get("ItemImage");
			if (img instanceof Integer) {
				photoList.remove(i);
				break;
			}
		}

		if (photoList.size() < addPhotoCount) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("ItemImage",
					com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			map1.put("ImageUrl", "");
			photoList.add(map1);
		}
		photoAdapter.notifyDataSetChanged();
	}
}

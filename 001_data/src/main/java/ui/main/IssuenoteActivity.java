/*
 * Lets the user compose a forum post with a title, body text, emoji, the current address, chosen
 * contacts and up to six photos, then saves it to the local note database and opens a preview. The
 * photo grid is backed by photoList, where each row is either a picked Bitmap with its source path
 * or a single trailing "add" tile holding a drawable id; addPhoto, delPhoto and the grid's click
 * handler keep that layout. Picked and captured images reach addPhoto through the base class
 * callbacks, and onDestroy recycles every Bitmap still held in the list.
 */
package ui.main;

import android.app.Activity;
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
import data.database.NoteAddDBUtil;
import data.entity.CityListORM;
import data.entity.NoteAddORM;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The location helper is created at the end of onCreate, so the location click handler and
 * onDestroy rely on onCreate having run first.
 */
public class IssuenoteActivity extends BaseImageActivity {

	TextView tvPost;
	ImageView ivOpenEmoji, ivOpenLocation, ivOpenContact;
	MyGridView gvPhoto;
	EmojiRelativeLayout emojilayout;
	EditText edtTitle, edtContext;
	ResizeLayout RLayout_Main;

	RBaiduLocHelper bdLocHelper;

	String ForumID, ForumName;

	/**
	 * Upper bound on rows in photoList, counting the add tile while fewer than this many photos
	 * are present; at six photos the tile is dropped.
	 */
	int addPhotoCount = 6;//默认可添加图片数量
	SimpleAdapter photoAdapter;
	/**
	 * Rows are maps with "ItemImage" (a Bitmap or an Integer drawable id) and, for photos,
	 * "ImageUrl" (the picked file path).
	 */
	ArrayList<HashMap<String, Object>> photoList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_issuenote);
		ForumID = getIntent().getStringExtra("ForumID");
		ForumName = getIntent().getStringExtra("ForumName");

		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtContext = (EditText) findViewById(R.id.edtContext);
		emojilayout = (EmojiRelativeLayout) findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		// Binds the emoji panel to the body field, so emoji and the text inserted later all go
		// into edtContext.
		emojilayout.initEnojiView(edtContext, true);

		RLayout_Main = (ResizeLayout) findViewById(R.id.RLayout_Main);
		RLayout_Main.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh, boolean openinput) {
				// The flag comes from ResizeLayout and marks whether the soft keyboard opened,
				// which decides whether the emoji panel is shown or hidden.
				if (openinput) {
					//键盘弹出
					emojilayout.showEmojiView();
				} else {
					//键盘收起
					emojilayout.hideInputEmojiView();
				}
			}
		});

		gvPhoto = (MyGridView) findViewById(R.id.GridView);
		//默认添加照片按钮
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The list is still empty here, so this always seeds it with the add tile, giving the
		// initial state [add].
		if (photoList.size() < addPhotoCount) {
			map.put("ItemImage", com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			photoList.add(map);
		}
		initPhoto();

		//点击发布
		tvPost = (TextView) findViewById(R.id.tvPost);
		tvPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edtTitle.getText().toString() == null || "".equals(edtTitle.getText().toString())) {
					CommFunClass.showShortToast(IssuenoteActivity.this, "标题不能为空！");
					return;
				}
				if (edtContext.getText().toString() == null || "".equals(edtContext.getText().toString())) {
					CommFunClass.showShortToast(IssuenoteActivity.this, "话题内容不能为空！");
					return;
				}

				String strImagePath = "", strChoosePath = "";
				String strNoteID = UUID.randomUUID().toString();
				try {
					Date dIssueTime = new Date();
					String strIssueDir = "forum/notes/" + CommFunClass.getDateFarmat(dIssueTime, "yyyyMMdd");

					// Only Bitmap rows are saved; the add tile is skipped. Each photo gets a fresh
					// UUID, its source path is appended to strChoosePath and its output name to
					// strImagePath, both comma-joined in grid order, so two photos give "a,b" and
					// "x,y" with matching positions.
					if (photoList.size() > 0) {
						for (int i = 0; i < photoList.size(); i++) {
							HashMap<String, Object> map = photoList.get(i);
							Object img = map.get("ItemImage");
							if (img instanceof Bitmap) {
								String strUUID = UUID.randomUUID().toString();
								if (CommFunClass.IsEmpty(strChoosePath)) {
									strChoosePath = map.get("ImageUrl").toString();
									strImagePath = BitmapUtil.getOutputMediaFile(strUUID);
								} else {
									strChoosePath += ("," + map.get("ImageUrl").toString());
									strImagePath += ("," + BitmapUtil.getOutputMediaFile(strUUID));
								}
								Bitmap bm = (Bitmap) img;
								// Writes the in-memory thumbnail, not the original file, under a
								// per-day folder built from the issue date.
								BitmapUtil.saveBitmap(bm, BitmapUtil
										.getOutputMediaSmallImage(GlobalApp.SDcardCommDir, strIssueDir, strUUID));
							}
						}
					}

					GlobalApp gApp = GlobalApp.getGlobalApp();
					SerializableLocation sLoc = gApp.currentLocation;
					NoteAddORM noteORM = new NoteAddORM();
					noteORM.setNoteID(strNoteID);
					noteORM.setForumID(ForumID);
					noteORM.setForumName(ForumName);
					noteORM.setTitle(CommFunClass.FormatText(edtTitle.getText().toString()));
					noteORM.setFContext(CommFunClass.FormatText(edtContext.getText().toString()));
					noteORM.setImagePath(strImagePath);
					noteORM.setChoosePath(strChoosePath);
					// A member number that fails to parse throws, which lands in the catch below
					// and shows the failure toast without inserting anything.
					int iMemberNo = Integer.parseInt(gApp.GetAppConfig().getMemberNo());
					// Numbers strictly between MemberStart and MemberEnd take the city from the
					// city table by the app's city setting and store no coordinates; all others
					// use the current location's city and latitude/longitude.
					if (iMemberNo > BaseConstants.MemberStart && iMemberNo < BaseConstants.MemberEnd) {
						CityListORM cityData = CityListDBUtil.getInstance(IssuenoteActivity.this).getCityInfo(gApp.getCity());
						noteORM.setCityNo(cityData.getId());
						noteORM.setCityName(cityData.getShortName());
					} else {
						noteORM.setCityNo(sLoc.getCityNo());
						noteORM.setCityName(sLoc.getShortName());
						noteORM.setLatitude(sLoc.getLatitude() + "");
						noteORM.setLongitude(sLoc.getLongitude() + "");
					}
					// The issue address always comes from the current location, whichever branch
					// set the city.
					noteORM.setIssueAddr(sLoc.getAddress());
					noteORM.setCreateID(gApp.GetAppConfig().getSysID());
					noteORM.setCreater(gApp.GetAppConfig().getShortName());
					noteORM.setCreateDate(dIssueTime.getTime());

					NoteAddDBUtil dbUtil = NoteAddDBUtil.getInstance(getBaseContext());
					dbUtil.insert(noteORM);

					// The preview screen is given the new note's id so it can load the row just
					// inserted; this screen then closes.
					Intent intent = new Intent(IssuenoteActivity.this, PreviewnoteActivity.class);
					intent.putExtra("OprType", "note");
					intent.putExtra("UUID", strNoteID);
					startActivity(intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
					CommFunClass.showShortToast(IssuenoteActivity.this, "发布失败！");
				}
			}
		});

		ivOpenEmoji = (ImageView) findViewById(R.id.ivOpenEmoji);
		ivOpenEmoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojilayout.showAllOtherEmojiView();
			}
		});

		ivOpenLocation = (ImageView) findViewById(R.id.ivOpenLocation);
		ivOpenLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-initialises location before reading currentLocation, but the read below uses
				// whatever value is stored now, so a fresh fix may only show on a later tap.
				bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
				GlobalApp gApp = GlobalApp.getGlobalApp();
				SerializableLocation sLoc = gApp.currentLocation;
				if (CommFunClass.IsEmpty(sLoc.getAddress())) {
					CommFunClass.showLongToast("获取位置信息失败！");
					return;
				} else {
					String getSms = edtContext.getText().toString().trim();
					if (CommFunClass.IsEmpty(getSms)) {
						edtContext.setText(sLoc.getAddress());
					} else {
						// Appending goes through the emoji converter so emoji codes already in the
						// body stay rendered as images after setText.
						SpannableString spannableString = EmojiConversionUtil.getInstace()
								.getExpressionString(IssuenoteActivity.this, (getSms + " " + sLoc.getAddress()));
						edtContext.setText(spannableString);
					}
				}
			}
		});

		ivOpenContact = (ImageView) findViewById(R.id.ivOpenContact);
		ivOpenContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the contact picker; the selection comes back through onActivityResult with
				// BaseConstants.Activity_Result_Contact.
				ContactActivity.OpenContact(IssuenoteActivity.this, 5, null);
			}
		});

		//定位
		bdLocHelper = new RBaiduLocHelper(this);
		bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);

	}

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		switch (requestCode) {
		// Only the issue-note request code is handled; each path is turned into a thumbnail and
		// paths that yield no Bitmap are skipped.
		case GlobalConstants.Activity_Result_SelectPic_Pick_IssueNote:
			List<String> urlList = getImageList;
			if (urlList != null) {
				try {
					if (urlList.size() > 0) {
						for (int i = 0; i < urlList.size(); i++) {
							Bitmap bitmap = BitmapUtil.getthumbnailimage(urlList.get(i));
							if (bitmap != null)
								addPhoto(bitmap, urlList.get(i));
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
		switch (requestCode) {
		// Same handling as a pick, for a single captured image.
		case GlobalConstants.Activity_Result_SelectPic_Tack_IssueNote:
			try {
				Bitmap bitmap = BitmapUtil.getthumbnailimage(getImage);
				if (bitmap != null)
					addPhoto(bitmap, getImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the Bitmaps held by the grid after the base class has torn down.
		destoryBitmap();
		bdLocHelper.destroyLocManager();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			//返回标识为RESULT_OK，代表成功
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == BaseConstants.Activity_Result_Contact) {
					//获取选择的姓名及电话
					String getChooseValue = data.getStringExtra("chooseValue");
					String getReturn = "";
					if (!CommFunClass.IsEmpty(getChooseValue)) {
						// The value is ";"-separated entries of "name,phone"; "A,1;B,2" becomes
						// "[姓名]A\n[电话]1\n[姓名]B\n[电话]2". An entry without a comma throws and ends
						// in the catch's toast.
						String[] slChooseValue = getChooseValue.split(";");
						for (int i = 0; i < slChooseValue.length; i++) {
							String[] slValue = slChooseValue[i].split(",");
							if (i == 0) {
								getReturn = "[姓名]" + slValue[0] + "\n[电话]" + slValue[1];
							} else {
								getReturn += ("\n[姓名]" + slValue[0] + "\n[电话]" + slValue[1]);
							}
						}

						String getSms = edtContext.getText().toString().trim();
						if (CommFunClass.IsEmpty(getSms)) {
							edtContext.setText(getReturn);
						} else {
							SpannableString spannableString = EmojiConversionUtil.getInstace()
									.getExpressionString(IssuenoteActivity.this, (getSms + " " + getReturn));
							edtContext.setText(spannableString);
						}
					}
				} else
					super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommFunClass.showLongToast("处理返回结果失败！");
		}
	}

	/**
	 * 重写返回方法，判断输入法是否打开
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji panel; otherwise it asks for confirmation only when
		// something has been entered.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean ifOpenHint = true;

			if (emojilayout.hideEmojiView()) {
				return true;
			}

			// The add tile is present whenever fewer than six photos exist, so a size above 1
			// means at least one photo was added.
			if (photoList.size() > 1) {
				ifOpenHint = true;
			} else if (edtTitle.getText().toString() != null && !CommFunClass.IsEmpty(edtTitle.getText().toString())) {
				ifOpenHint = true;
			} else if (edtContext.getText().toString() != null && !CommFunClass.IsEmpty(edtContext.getText().toString())) {
				ifOpenHint = true;
			} else {
				ifOpenHint = false;
			}

			if (ifOpenHint) {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("要放弃发布话题吗？").setPositiveButton("放弃", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton("继续发布", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
				// 由对话框决定是否关闭页面
				return true;
			}

		}

		// Other keys, and back with nothing entered, fall through to the default handling, which
		// closes the screen.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 销毁图片
	 */
	private void destoryBitmap() {
		try {
			if (photoList.size() > 0) {
				for (int i = 0; i < photoList.size(); i++) {
					HashMap<String, Object> map = photoList.get(i);
					Object img = map.get("ItemImage");
					if (img instanceof Bitmap) {
						Bitmap bm = (Bitmap) img;
						// Guards against recycling the same Bitmap twice; any exception during the
						// loop is ignored.
						if (bm != null && !bm.isRecycled()) {
							bm.recycle();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 绑定照片
	 */
	private void initPhoto() {
		// Every row binds only "ItemImage", and the view binder below decides how that value is
		// shown.
		photoAdapter = new SimpleAdapter(this, photoList, R.layout.main_bind_notephoto, new String[] { "ItemImage" },
				new int[] { R.id.ItemImage });
		photoAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bound = true;
				// A photo row shows its Bitmap and makes the parent's delete icon visible; the add
				// tile shows its drawable and hides that icon. Returning false for anything else
				// leaves binding to SimpleAdapter's default.
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					View pv = (View) iv.getParent();
					if (pv.findViewById(R.id.ivDel) != null)
						pv.findViewById(R.id.ivDel).setVisibility(View.VISIBLE);
				} else if (view instanceof ImageView && data instanceof Integer) {
					ImageView iv = (ImageView) view;
					iv.setImageResource((Integer) data);
					View pv = (View) iv.getParent();
					if (pv.findViewById(R.id.ivDel) != null)
						pv.findViewById(R.id.ivDel).setVisibility(View.GONE);
				} else {
					bound = false;
				}
				return bound;
			}
		});
		gvPhoto.setAdapter(photoAdapter);
		gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Object img = photoList.get(arg2).get("ItemImage");
				if (img instanceof Integer) {
					if ((Integer) img == com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add) {
						// The last argument is how many more photos may be picked; with two photos
						// plus the tile the list size is 3, so 6 + 1 - 3 = 4.
						SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_IssueNote, GlobalConstants.Activity_Result_SelectPic_Pick_IssueNote, (addPhotoCount + 1 - photoList.size()));
					}
				} else if (img instanceof Bitmap) {
					// Tapping a photo removes it at once, with no confirmation.
					delPhoto(arg2);
				}
			}
		});
	}

	/**
	 * Drops the add tile, appends the photo, then re-adds the tile at the end if the list is still
	 * under six, so the tile always stays last. With five photos, adding one gives six rows and no
	 * tile.
	 */
	private void addPhoto(Bitmap bm, String url) {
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
		if (photoList.size() < addPhotoCount) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("ItemImage", com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			photoList.add(map1);
		}
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the tapped row and any tile, then re-adds the tile if under six rows. Deleting from
	 * six photos leaves five photos plus a new tile.
	 */
	private void delPhoto(int index) {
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
			map1.put("ItemImage", com.zaldevel.ewm.R.drawable.ic_feed_image_bean_adapter_add);
			map1.put("ImageUrl", "");
			photoList.add(map1);
		}
		photoAdapter.notifyDataSetChanged();
	}
}

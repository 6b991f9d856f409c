/*
 * Collects a customer evaluation and queues it for submission. The form has an overall rating
 * picked from five tiles (20 to 100), three seek bar scores, a text whose weighted length is
 * capped, an anonymous flag and up to three photos. On submit, savePic's worker thread saves each
 * photo at full size and as a thumbnail, adding two task maps per photo to picTaskList. It then
 * posts message 0 to the handler on the main thread. The handler builds the request map and stores
 * every file task and the request XML through RequestCacheDBUtil. It then resets the form and
 * closes the progress. imgList holds the chosen photo paths, and addPic redraws the three photo
 * slots from it in order.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageFragment;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.jzplatform.R;

import data.database.RequestCacheDBUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户评价界面
 */
public class KhpjFragment extends BaseImageFragment {
	/**
	 * Comes from the constructor, or from getActivity() in onCreateView when the fragment was
	 * built without arguments.
	 */
	private Context context;
	private Handler handler;
	/**
	 * Sent as EtpSysID and used in both the local photo folder and the OSS key of every saved
	 * photo.
	 */
	private String mSysId;
	private Button btnEnter;
	private LinearLayout llMain;
	private LinearLayout llTotal1;
	private LinearLayout llTotal2;
	private LinearLayout llTotal3;
	private LinearLayout llTotal4;
	private LinearLayout llTotal5;
	private SeekBar sbFw;
	private SeekBar sbZl;
	private SeekBar sbJg;
	private TextView tvFwf;
	private TextView tvZlf;
	private TextView tvJgf;
	private TextView tvLen;
	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView ivDel1;
	private ImageView ivDel2;
	private ImageView ivDel3;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private RelativeLayout rl3;
	private EditText etContent;
	private CheckBox cbNm;
	/**
	 * Photo paths in slot order: index 0 to 2 map to iv1 to iv3 in addPic; onPickPhotoSuccess
	 * stops adding once it holds three.
	 */
	private List<String> imgList = new ArrayList<String>();
	/**
	 * Thumbnails decoded by addPic, kept so that destoryBitmap can recycle them in onDestroy.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public KhpjFragment() {
	}

	/**
	 * mSysId is also put in the arguments Bundle, so an instance built by the no-arg constructor
	 * can read it back in onCreateView.
	 */
	public KhpjFragment(Context context, String mSysId) {
		this.context = context;
		this.mSysId = mSysId;
		Bundle args = new Bundle();
		args.putString("mSysId", mSysId);
		setArguments(args);
	}

	/**
	 * Filled by savePic's worker thread with two entries per photo, the full image and its "s"
	 * thumbnail; read by the handler and cleared by reSetForm.
	 */
	public List<Map<String, Object>> picTaskList = new ArrayList<Map<String, Object>>();

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null context means the fragment was built by the no-arg constructor, so both fields
		// are restored from the activity and the arguments.
		if (context == null) {
			context = getActivity();
			mSysId = getArguments().getString("mSysId");
		}
		View convertView = inflater.inflate(R.layout.fragment_khpj, container, false);
		init(convertView);
		// Created on the main thread, so the UI work below runs there even though message 0 is
		// sent from savePic's worker thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					/*
					 * 设置请求参数
					 * */
					Map<String, String> map = new HashMap<String, String>();
					try {
						map.put("MSysID",GlobalApp.getGlobalApp().GetAppConfig().getSysID());
						map.put("MName", URLEncoder.encode(GlobalApp.getGlobalApp().GetAppConfig().getUserName(), "utf-8"));
						map.put("EtpSysID", mSysId);
						// total is never 0 here, because the submit button refuses to call savePic
						// until a tile is picked.
						map.put("Total", total + "");
						map.put("ServicePoints", sbFw.getProgress() + "");
						map.put("PricePoints", sbJg.getProgress() + "");
						map.put("QualityPoints", sbZl.getProgress() + "");
						// An empty text is replaced by a fixed placeholder message before it is
						// URL-encoded as UTF-8.
						map.put("Content", URLEncoder.encode("".equals(etContent.getText().toString()) ? "用户未填写！"
								: etContent.getText().toString(), "utf-8"));
						map.put("Anonymous", cbNm.isChecked() ? "1" : "0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if (picTaskList != null && picTaskList.size() > 0) {
						String photoXml = "";
						for (int i = 0; i < picTaskList.size(); i++) {
							String fileurl = (String) picTaskList.get(i).get(
									"FILEURL");
							String ossfileurl = (String) picTaskList.get(i)
									.get("OSSFILEURL");
							Integer isdelfile = (Integer) picTaskList.get(i)
									.get("ISDELFILE");
							/* 将任务保存在本地 */
							RequestCacheDBUtil.getInstance(context).insert(null,
									null, fileurl, ossfileurl, isdelfile, false);
							// Entries whose OSSFILEURL contains "_s" are left out of Photos. Each
							// other entry adds one <Photo> element holding its file name.
							if (ossfileurl != null
									&& ossfileurl.indexOf("_s") == -1) {
								// Takes the last path segment, e.g. "/sd/eval/7/a.jpg" gives
								// "a.jpg".
								String filename = fileurl
										.split("/")[fileurl.split("/").length - 1];
								photoXml += String.format("<Photo>%s</Photo>", filename);
							}

						}
						// Photos is only put when picTaskList has entries, so an evaluation
						// without photos sends no Photos key.
						map.put("Photos",photoXml);

					}
					// The map becomes the XML request body, which is stored together with the
					// Member/saveEval/ URL under the configured main URL.
					String xml = CommFunClass.getHttpRequestXML(map);
					String Url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/saveEval/";
					/* 将任务保存在本地 */
					RequestCacheDBUtil.getInstance(context).insert(xml, Url,
							null, null, null, true);
					// Clears every input so the same evaluation is not queued twice from one form.
					reSetForm();
					Toast.makeText(context, "评价成功！", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
				// Runs for any message, closing the progress that savePic opened.
				hiddenProgress();
			};
		};
		return convertView;
	}

	private void init(View convertView) {
		btnEnter = (Button) convertView.findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A total of 0 means no tile was picked, so the submit is refused with a toast.
				if (total == 0) {
					Toast.makeText(context, "您还没有选择满意度哦",
							Toast.LENGTH_SHORT).show();
				}else {
					savePic();
				}
			}
		});

		llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
		llTotal1 = (LinearLayout) convertView.findViewById(R.id.llTotal1);
		llTotal2 = (LinearLayout) convertView.findViewById(R.id.llTotal2);
		llTotal3 = (LinearLayout) convertView.findViewById(R.id.llTotal3);
		llTotal4 = (LinearLayout) convertView.findViewById(R.id.llTotal4);
		llTotal5 = (LinearLayout) convertView.findViewById(R.id.llTotal5);
		llTotal1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The five tiles set total to 20, 40, 60, 80 and 100. Only the picked tile stays
				// gray, and the other four are cleared with resource 0.
				total = 20;
				llTotal1.setBackgroundResource(R.color.gray);
				llTotal2.setBackgroundResource(0);
				llTotal3.setBackgroundResource(0);
				llTotal4.setBackgroundResource(0);
				llTotal5.setBackgroundResource(0);
			}
		});
		llTotal2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				total = 40;
				llTotal1.setBackgroundResource(0);
				llTotal2.setBackgroundResource(R.color.gray);
				llTotal3.setBackgroundResource(0);
				llTotal4.setBackgroundResource(0);
				llTotal5.setBackgroundResource(0);
			}
		});
		llTotal3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				total = 60;
				llTotal1.setBackgroundResource(0);
				llTotal2.setBackgroundResource(0);
				llTotal3.setBackgroundResource(R.color.gray);
				llTotal4.setBackgroundResource(0);
				llTotal5.setBackgroundResource(0);
			}
		});
		llTotal4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				total = 80;
				llTotal1.setBackgroundResource(0);
				llTotal2.setBackgroundResource(0);
				llTotal3.setBackgroundResource(0);
				llTotal4.setBackgroundResource(R.color.gray);
				llTotal5.setBackgroundResource(0);
			}
		});
		llTotal5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				total = 100;
				llTotal1.setBackgroundResource(0);
				llTotal2.setBackgroundResource(0);
				llTotal3.setBackgroundResource(0);
				llTotal4.setBackgroundResource(0);
				llTotal5.setBackgroundResource(R.color.gray);
			}
		});

		sbFw = (SeekBar) convertView.findViewById(R.id.sbFw);
		sbZl = (SeekBar) convertView.findViewById(R.id.sbZl);
		sbJg = (SeekBar) convertView.findViewById(R.id.sbJg);
		tvFwf = (TextView) convertView.findViewById(R.id.tvFwf);
		tvZlf = (TextView) convertView.findViewById(R.id.tvZlf);
		tvJgf = (TextView) convertView.findViewById(R.id.tvJgf);
		tvLen = (TextView) convertView.findViewById(R.id.tvLen);

		sbFw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each score label shows the bar's current progress followed by the score unit
				// character; the Zl and Jg bars below do the same.
				tvFwf.setText(progress + "分");
			}
		});

		sbZl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvZlf.setText(progress + "分");
			}
		});

		sbJg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvJgf.setText(progress + "分");
			}
		});
		iv1 = (ImageView) convertView.findViewById(R.id.iv1);
		iv2 = (ImageView) convertView.findViewById(R.id.iv2);
		iv3 = (ImageView) convertView.findViewById(R.id.iv3);
		
		ivDel1 = (ImageView) convertView.findViewById(R.id.ivDel1);
		ivDel2 = (ImageView) convertView.findViewById(R.id.ivDel2);
		ivDel3 = (ImageView) convertView.findViewById(R.id.ivDel3);
		
		rl1 = (RelativeLayout) convertView
				.findViewById(R.id.rl1);
		rl2 = (RelativeLayout) convertView
				.findViewById(R.id.rl2);
		rl3 = (RelativeLayout) convertView
				.findViewById(R.id.rl3);
		etContent = (EditText) convertView.findViewById(R.id.etContent);
		// The watcher keeps the weighted length within MAX_COUNT and refreshes the remaining-count
		// label.
		etContent.addTextChangedListener(mTextWatcher);
		cbNm = (CheckBox) convertView.findViewById(R.id.cbNm);
		rl1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null tag holds the image path and marks a filled slot, so a tap removes
				// it. An empty slot opens the picker with the remaining allowance, e.g. 1 image
				// held gives 3 - 1 = 2.
				if (iv1.getTag()!=null) {
					iv1.setImageResource(R.drawable.img_member_add);
					iv1.setScaleType(ImageView.ScaleType.FIT_XY);
					ivDel1.setVisibility(View.GONE);
					imgList.remove(iv1.getTag());
					iv1.setTag(null);
				}else {
					SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ,3 - imgList.size());
				}
			
			}
		});
		rl2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as the first slot: a tagged image is removed and an empty slot opens
				// the picker.
				if (iv2.getTag()!=null) {
					iv2.setImageResource(R.drawable.img_member_add);
					iv2.setScaleType(ImageView.ScaleType.FIT_XY);
					ivDel2.setVisibility(View.GONE);
					// remove(Object) drops the first equal path. The other slots are not redrawn,
					// so their images keep their places until addPic runs again.
					imgList.remove(iv2.getTag());
					iv2.setTag(null);
				}else {
					SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ,3 - imgList.size());
				}
			}
		});
		rl3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (iv3.getTag()!=null) {
					iv3.setImageResource(R.drawable.img_member_add);
					iv3.setScaleType(ImageView.ScaleType.FIT_XY);
					ivDel3.setVisibility(View.GONE);
					imgList.remove(iv3.getTag());
					iv3.setTag(null);
				}else {
					SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ,3 - imgList.size());
				}
			}
		});
	}

	///// 输入字编辑
	private int MAX_COUNT = 100;
	/* 监控编辑框输入监听 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		// Cursor bounds captured at the start of afterTextChanged; they move back one step for
		// each character trimmed.
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = etContent.getSelectionStart();
			editEnd = etContent.getSelectionEnd();

			// Detached while trimming so the deletions below do not call afterTextChanged again.
			etContent.removeTextChangedListener(mTextWatcher);

			// Deletes the character before the cursor until the rounded weighted length is 100 or
			// less. E.g. 100 non-ASCII characters weigh 100; typing "a" gives 100.5, which rounds
			// to 101, so the "a" is deleted.
			while (KhpjFragment.this.calculateLength(s.toString()) > MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}

			etContent.addTextChangedListener(mTextWatcher);

			// After trimming, the weighted length is at most MAX_COUNT, so the label shows 0 or
			// more.
			setLeftCount();
		}

	};

	/**
	 * 计算字符的长度，ASCII字符按0.5计，其他字符按1计，结果四舍五入
	 * **/
	private long calculateLength(CharSequence c) {
		// Characters with codes 1 to 126 add 0.5 and all others add 1, rounded half up: "ab中"
		// weighs 2 and "abc" weighs 1.5, which rounds to 2.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int code = c.charAt(i);
			if (code > 0 && code < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}

		return Math.round(len);
	}

	private void setLeftCount() {
		// Remaining allowance is MAX_COUNT minus the weighted length, e.g. 100 - 2 = 98 for "abc".
		tvLen.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}

	private long getInputCount() {

		return calculateLength(etContent.getText().toString());

	}

	/* 图片選择 */
	public void addPic() {
		// Every slot is first reset, then filled again from imgList in order, so the slots always
		// mirror the list. Each call decodes new thumbnails and appends them to bitmaps.
		clearSlot(iv1, ivDel1);
		clearSlot(iv2, ivDel2);
		clearSlot(iv3, ivDel3);
		if (imgList.size() > 0) {
			for (int i = 0; i < imgList.size(); i++) {
				Bitmap bm = BitmapUtil.getthumbnailimage(imgList.get(i));
				bitmaps.add(bm);
				switch (i) {
				case 0:
					iv1.setImageBitmap(bm);
					iv1.setTag(imgList.get(i));
					iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivDel1.setVisibility(View.VISIBLE);
					break;
				case 1:
					iv2.setImageBitmap(bm);
					iv2.setTag(imgList.get(i));
					iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivDel2.setVisibility(View.VISIBLE);
					break;
				case 2:
					iv3.setImageBitmap(bm);
					iv3.setTag(imgList.get(i));
					iv3.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivDel3.setVisibility(View.VISIBLE);
					break;

				}

			}
		}

	}

	/**
	 * Restores the placeholder image and clears the tag. A null tag is what makes the slot click
	 * handlers treat the slot as empty.
	 */
	private void clearSlot(ImageView iv, ImageView ivDel) {
		iv.setImageResource(R.drawable.img_member_add);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		ivDel.setVisibility(View.GONE);
		iv.setTag(null);
	}

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		// Picked paths are added one at a time until three are held, and addPic redraws after each
		// addition. E.g. with 2 held and 3 picked, one is added, then the toast shows and the rest
		// are dropped.
		super.onPickPhotoSuccess(getImageList, requestCode);
		switch (requestCode) {
		case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ:
			List<String> urlList = getImageList;
			if (urlList != null) {
				try {
					if (urlList.size() > 0) {
						for (int i = 0; i < urlList.size(); i++) {
							if (imgList.size() >= 3) {
								Toast.makeText(context, "最多只能选择3张",
										Toast.LENGTH_SHORT).show();
								break;
							} else {
								imgList.add(urlList.get(i));
								addPic();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		Bitmap bitmap = null;
		switch (requestCode) {
		case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ:
			imgList.add(getImage);
			addPic();
			break;
		default:
			break;
		}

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
	public void onDestroy() {
		// Recycles the thumbnails decoded by addPic and closes any open progress.
		super.onDestroy();
		destoryBitmap();
		hiddenProgress();
	}

	/**
	 * Recycles each non-null bitmap that is not yet recycled; the list itself is left as it is.
	 */
	private void destoryBitmap() {
		if (bitmaps.size() > 0) {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bm = bitmaps.get(i);
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}

		}

	}
	/**
	 * Overall rating: 0 until a tile is picked, then 20 to 100. Set by the tiles, checked on
	 * submit, sent as Total, and reset by reSetForm.
	 */
	private int total=0;
	/**
	 * Returns the form to its initial state: no tile, all three bars at 20, counter "100",
	 * anonymous off, and no photos or pending tasks.
	 */
	private void reSetForm() {
		total=0;
		llTotal1.setBackgroundResource(0);
		llTotal2.setBackgroundResource(0);
		llTotal3.setBackgroundResource(0);
		llTotal4.setBackgroundResource(0);
		llTotal5.setBackgroundResource(0);
		sbFw.setProgress(20);
		sbJg.setProgress(20);
		sbZl.setProgress(20);
		etContent.setText("");
		tvLen.setText("100");
		cbNm.setChecked(false);
		imgList = new ArrayList<String>();
		picTaskList.clear();
		clearSlot(iv1, ivDel1);
		clearSlot(iv2, ivDel2);
		clearSlot(iv3, ivDel3);
	}

	/**
	 * Decoding and saving the images runs off the main thread, with a progress shown. The handler
	 * is posted only after every photo is saved, so picTaskList is complete when it is read.
	 */
	private void savePic() {
		showProgress("正在保存图片...");
		new Thread() {
			public void run() {
				for (int i = 0; i < imgList.size(); i++) {
					Bitmap bm = BitmapUtil.getimage(imgList.get(i));
					Bitmap sbm = BitmapUtil.getthumbnailimage(imgList.get(i));
					String path = "/eval/" + mSysId;
					String fileUrl = BitmapUtil.saveBitmap(bm,
							BitmapUtil.getOutputMediaFile(
									BaseApplication.SDcardCommDir, path));
					// The thumbnail is saved next to the full image at the same path with "s"
					// appended.
					String sfileUrl = BitmapUtil.saveBitmap(sbm, fileUrl + "s");

					// File name after the last '/', e.g. ".../eval/7/a.jpg" gives "a.jpg" and the
					// OSS key "eval/7/a.jpg"; the thumbnail's key is "eval/7/a.jpgs".
					String filename = fileUrl
							.substring(fileUrl.lastIndexOf("/") + 1,
									fileUrl.length());
					String ossfileurl = "eval/" + mSysId + "/" + filename;
					// Both entries for a photo are stored with ISDELFILE 0.
					Integer isdelfile = 0;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("FILEURL", fileUrl);
					map.put("OSSFILEURL", ossfileurl);
					map.put("ISDELFILE", isdelfile);
					Map<String, Object> smap = new HashMap<String, Object>();
					smap.put("FILEURL", sfileUrl);
					smap.put("OSSFILEURL", ossfileurl + "s");
					smap.put("ISDELFILE", isdelfile);
					picTaskList.add(map);
					picTaskList.add(smap);
				}
				// Sent even when imgList is empty, so an evaluation without photos still goes
				// through the handler.
				handler.sendEmptyMessage(0);

			};
		}.start();
	}

}

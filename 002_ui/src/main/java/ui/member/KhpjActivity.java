/*
 * Runs a screen where a customer rates a business and submits the rating to the server. The user
 * picks an overall score from five tiles, sets three seek-bar scores, writes limited-length text
 * and attaches up to three photos. Tapping the submit button starts a background thread that saves
 * each photo and a thumbnail to local storage and records them in picTaskList. That thread then
 * messages the main-thread handler. The handler queues each photo upload and the XML rating
 * request in RequestCacheDBUtil, resets the form and closes the screen with RESULT_OK.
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
import android.view.View;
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
import com.zaldevel.baseclass.BaseImageActivity;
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
 * 客户评价
 */
public class KhpjActivity extends BaseImageActivity {

    /**
     * The text input, photo slots, handler and background save thread all use this activity as
     * their Context.
     */
    private Context context;
    private TextView tvBack, tvLen, tvFwf, tvZlf, tvJgf;
    private Button btnEnter;
    private LinearLayout llMain, llTotal1, llTotal2, llTotal3, llTotal4, llTotal5;
    private SeekBar sbFw, sbZl, sbJg;
    private ImageView iv1, iv2, iv3, ivDel1, ivDel2, ivDel3;
    private RelativeLayout rl1, rl2, rl3;
    private EditText etContent;
    private CheckBox cbNm;
    /**
     * Local paths of the chosen photos, in slot order; holds at most three entries, and each
     * filled ImageView carries its path as its tag.
     */
    private List<String> imgList = new ArrayList<String>();
    /**
     * Every thumbnail built by addPic is kept here so onDestroy can recycle it; it grows on each
     * redraw and may hold null entries.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Filled by the save thread with two entries per photo (full image, then thumbnail) and read
     * by the handler after the thread finishes.
     */
    public List<Map<String, Object>> picTaskList = new ArrayList<Map<String, Object>>();
    private Handler handler;
    private String mSysId;
    /**
     * Overall score, set to 20, 40, 60, 80 or 100 by the five tiles; 0 means none chosen yet, and
     * submission is blocked in that state.
     */
    private int total = 0;
    /**
     * Weighted text limit used by calculateLength: 100 means up to 200 ASCII characters or 100
     * other characters.
     */
    private int MAX_COUNT = 100;

    /**
     * The handler is created after init(), but it is only used once the submit button has started
     * savePic, so it is always set by then.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_khpj);
        context = this;
        // The business id read from the intent; it becomes EtpSysID in the request and part of
        // every saved photo path and upload key.
        mSysId = getIntent().getStringExtra("mSysID");
        init();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is sent only by the savePic thread after all photos are saved, so
                // picTaskList is complete when this runs on the main thread.
                if (msg.what == 0) {
                    Map<String, String> map = new HashMap<String, String>();
                    try {
                        map.put("MSysID", GlobalApp.getGlobalApp().GetAppConfig().getSysID());
                        // The user name and the content are URL-encoded as UTF-8 before they go
                        // into the XML request; if encoding throws, the map is left partly filled.
                        map.put("MName", URLEncoder.encode(GlobalApp.getGlobalApp().GetAppConfig().getUserName(), "utf-8"));
                        map.put("EtpSysID", mSysId);
                        map.put("Total", total + "");
                        map.put("ServicePoints", sbFw.getProgress() + "");
                        map.put("PricePoints", sbJg.getProgress() + "");
                        map.put("QualityPoints", sbZl.getProgress() + "");
                        // Empty text is replaced by a fixed placeholder message, so Content is
                        // never sent blank.
                        map.put("Content", URLEncoder.encode("".equals(etContent.getText().toString()) ? "用户未填写！" : etContent.getText().toString(), "utf-8"));
                        map.put("Anonymous", cbNm.isChecked() ? "1" : "0");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    // Each photo task is queued in the request cache with the final flag false,
                    // while the rating request itself is queued further down with the flag true.
                    if (picTaskList != null && picTaskList.size() > 0) {
                        String photoXml = "";
                        for (int i = 0; i < picTaskList.size(); i++) {
                            String fileurl = (String) picTaskList.get(i).get("FILEURL");
                            String ossfileurl = (String) picTaskList.get(i).get("OSSFILEURL");
                            Integer isdelfile = (Integer) picTaskList.get(i).get("ISDELFILE");
                            RequestCacheDBUtil.getInstance(context).insert(null, null, fileurl, ossfileurl, isdelfile, false);
                            // Only entries whose upload key has no "_s" are listed in the Photos
                            // element, and only the last path segment of the local file is used,
                            // e.g. ".../eval/42/a.jpg" gives "<Photo>a.jpg</Photo>".
                            if (ossfileurl != null && ossfileurl.indexOf("_s") == -1) {
                                String filename = fileurl.split("/")[fileurl.split("/").length - 1];
                                photoXml += String.format("<Photo>%s</Photo>", filename);
                            }
                        }
                        map.put("Photos", photoXml);
                    }
                    // The request is queued locally rather than sent here, which is why the toast
                    // says the rating takes effect shortly.
                    String xml = CommFunClass.getHttpRequestXML(map);
                    String Url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/saveEval/";
                    RequestCacheDBUtil.getInstance(context).insert(xml, Url, null, null, null, true);

                    // The form is cleared before finishing so no score or photo state remains in
                    // the fields.
                    reSetForm();
                    Toast.makeText(context, "评价成功！稍候即可生效！", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK); //指定返回结果
                    finish();
                }
                super.handleMessage(msg);
                // The progress dialog opened by savePic is hidden after any message, including
                // ones other than 0.
                hiddenProgress();
            }
        };
    }

    /**
     * Finds the views and attaches the listeners; onCreate must call it before any field here is
     * used.
     */
    private void init() {
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnEnter = (Button) findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overall tile score is required, whereas the seek-bar scores always have a
                // value.
                if (total == 0) {
                    Toast.makeText(context, "您还没有选择满意度哦", Toast.LENGTH_SHORT).show();
                    return;
                }
                savePic();
            }
        });

        llMain = (LinearLayout) findViewById(R.id.llMain);

        llTotal1 = (LinearLayout) findViewById(R.id.llTotal1);
        llTotal2 = (LinearLayout) findViewById(R.id.llTotal2);
        llTotal3 = (LinearLayout) findViewById(R.id.llTotal3);
        llTotal4 = (LinearLayout) findViewById(R.id.llTotal4);
        llTotal5 = (LinearLayout) findViewById(R.id.llTotal5);
        // Each tile sets its score and shades only itself gray, clearing the other four, so
        // exactly one tile looks selected.
        llTotal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        sbFw = (SeekBar) findViewById(R.id.sbFw);
        sbZl = (SeekBar) findViewById(R.id.sbZl);
        sbJg = (SeekBar) findViewById(R.id.sbJg);
        tvFwf = (TextView) findViewById(R.id.tvFwf);
        tvZlf = (TextView) findViewById(R.id.tvZlf);
        tvJgf = (TextView) findViewById(R.id.tvJgf);
        tvLen = (TextView) findViewById(R.id.tvLen);
        // Each seek bar shows its current value with the unit 分 next to it; the start and stop
        // tracking callbacks have nothing to do.
        sbFw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvFwf.setText(progress + "分");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbZl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvZlf.setText(progress + "分");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbJg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvJgf.setText(progress + "分");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        ivDel1 = (ImageView) findViewById(R.id.ivDel1);
        ivDel2 = (ImageView) findViewById(R.id.ivDel2);
        ivDel3 = (ImageView) findViewById(R.id.ivDel3);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        rl2 = (RelativeLayout) findViewById(R.id.rl2);
        rl3 = (RelativeLayout) findViewById(R.id.rl3);
        etContent = (EditText) findViewById(R.id.etContent);
        // The watcher enforces the weighted length limit and updates the remaining-count label.
        etContent.addTextChangedListener(mTextWatcher);
        cbNm = (CheckBox) findViewById(R.id.cbNm);

        // A slot that already holds a photo (non-null tag) is cleared on tap and its path removed
        // from imgList; an empty slot opens camera or gallery selection instead.
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iv1.getTag() != null) {
                    iv1.setImageResource(R.drawable.img_member_add);
                    iv1.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel1.setVisibility(View.GONE);
                    // Removing a photo leaves a gap in the slots; the next addPic call repacks
                    // imgList from the first slot, e.g. removing B from A,B,C then adding D shows
                    // A,C,D in slots 1 to 3.
                    imgList.remove(iv1.getTag());
                    iv1.setTag(null);
                } else {
                    // The last argument is the number of slots left, from 3 down to 1.
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ, (3 - imgList.size()));
                }
            }
        });

        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iv2.getTag() != null) {
                    iv2.setImageResource(R.drawable.img_member_add);
                    iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel2.setVisibility(View.GONE);
                    imgList.remove(iv2.getTag());
                    iv2.setTag(null);
                } else {
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ, (3 - imgList.size()));
                }
            }
        });

        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iv3.getTag() != null) {
                    iv3.setImageResource(R.drawable.img_member_add);
                    iv3.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel3.setVisibility(View.GONE);
                    imgList.remove(iv3.getTag());
                    iv3.setTag(null);
                } else {
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ, (3 - imgList.size()));
                }
            }
        });
    }

    /**
     * Clears all three slots, then draws imgList in order into slots 1 to 3 with a thumbnail, its
     * path as the tag and the delete icon shown; entries past the third are not drawn.
     */
    public void addPic() {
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
     * Restores a slot to the add icon with FIT_XY scaling, hides its delete icon and clears its
     * tag, so the slot counts as empty in the click handlers.
     */
    private void clearSlot(ImageView iv, ImageView ivDel) {
        iv.setImageResource(R.drawable.img_member_add);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ivDel.setVisibility(View.GONE);
        iv.setTag(null);
    }

    @Override
    //选择处理结果
    public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
        super.onPickPhotoSuccess(getImageList, requestCode);
        switch (requestCode) {
            case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_PJ:
                if (getImageList != null) {
                    try {
                        if (getImageList.size() > 0) {
                            for (int i = 0; i < getImageList.size(); i++) {
                                if ((imgList.size()) >= 3) {//最多只能选择3张
                                    Toast.makeText(context, "最多只能选择3张", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                //对图片进行处理
                                imgList.add(getImageList.get(i));
                                // The slots are redrawn after every single addition, so each pick
                                // rebuilds the thumbnails of all held photos.
                                addPic();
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
    //拍照处理结果
    public void onTackPhotoSuccess(String getImage, int requestCode) {
        super.onTackPhotoSuccess(getImage, requestCode);
        Bitmap bitmap = null;
        switch (requestCode) {
            case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_PJ:
                imgList.add(getImage);
                addPic();
                break;
        }
        bitmaps.add(bitmap);
    }

    @Override
    public void onCropPhotoSuccess(String getImage, int requestCode) {
        super.onCropPhotoSuccess(getImage, requestCode);
    }

    @Override
    //拍照或是选相失败
    public void onPhotoFair(String exMessage, int requestCode) {
        super.onPhotoFair(exMessage, requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放图片
        destoryBitmap();
        hiddenProgress();
    }

    /**
     * Bitmaps that are null or already recycled are skipped, so duplicate or empty entries cause
     * no second recycle.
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
     * Counts characters with codes 1 to 126 as half a unit and all others as one unit, then rounds
     * half up: "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, rounded to 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len += 1;
            }
        }
        return Math.round(len);
    }

    /**
     * Shows how many weighted units remain, e.g. 30 ASCII characters use 15 units and leave 85.
     */
    private void setLeftCount() {
        tvLen.setText(String.valueOf((MAX_COUNT - getInputCount())));
    }

    private long getInputCount() {
        return calculateLength(etContent.getText().toString());
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        private int editStart;
        private int editEnd;

        // Runs after each edit and trims text beyond the weighted limit before updating the
        // counter.
        public void afterTextChanged(Editable s) {
            editStart = etContent.getSelectionStart();
            editEnd = etContent.getSelectionEnd();
            // The watcher is detached while it deletes text, because s.delete would otherwise call
            // afterTextChanged again from inside this loop.
            etContent.removeTextChangedListener(mTextWatcher);

            // Deletes the character just before the cursor, one at a time, moving the selection
            // back each time, until the weighted length is within MAX_COUNT.
            while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            etContent.addTextChangedListener(mTextWatcher);

            setLeftCount();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Returns every input to its starting state: no tile score, all three seek bars at 20, empty
     * text with the full count of 100, anonymity off and no photos.
     */
    private void reSetForm() {
        total = 0;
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
        // A new list replaces imgList, so no slot tag refers to a path still held after the reset.
        imgList = new ArrayList<String>();
        clearSlot(iv1, ivDel1);
        clearSlot(iv2, ivDel2);
        clearSlot(iv3, ivDel3);
    }

    /**
     * Shows a progress dialog and saves photos off the main thread; the handler hides the dialog
     * when the thread posts message 0.
     */
    private void savePic() {
        showProgress("正在保存图片...");
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < imgList.size(); i++) {
                    // For each photo a full image and a thumbnail are loaded; the full image is
                    // saved under the eval/<mSysId> directory in the common storage folder.
                    Bitmap bm = BitmapUtil.getimage(imgList.get(i));
                    Bitmap sbm = BitmapUtil.getthumbnailimage(imgList.get(i));
                    String path = "/eval/" + mSysId;
                    String fileUrl = BitmapUtil.saveBitmap(bm, BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, path));
                    // The thumbnail is stored beside the full file at the same path with "s"
                    // appended, and its upload key also gets "s" appended, so one image yields
                    // keys like "eval/42/a.jpg" and "eval/42/a.jpgs".
                    String sfileUrl = BitmapUtil.saveBitmap(sbm, fileUrl + "s");
                    String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
                    String ossfileurl = "eval/" + mSysId + "/" + filename;
                    Integer isdelfile = 0;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("FILEURL", fileUrl);
                    map.put("OSSFILEURL", ossfileurl);
                    map.put("ISDELFILE", isdelfile);
                    Map<String, Object> smap = new HashMap<String, Object>();
                    smap.put("FILEURL", sfileUrl);
                    smap.put("OSSFILEURL", ossfileurl + "s");
                    smap.put("ISDELFILE", isdelfile);
                    // Two task entries are added for each photo, so three photos give six entries;
                    // ISDELFILE is 0 for both.
                    picTaskList.add(map);
                    picTaskList.add(smap);
                }
                // Message 0 is sent even when imgList is empty, so a rating with no photos is
                // still submitted.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
}

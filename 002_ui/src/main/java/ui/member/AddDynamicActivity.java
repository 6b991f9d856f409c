/*
 * Lets a member compose a post from a title, body text and up to three photos, then stores it in a
 * local request cache and returns it to the caller. Picked or captured photo paths go into
 * imgList, and addPic redraws the three slots from that list. Each slot's tag holds its path, so
 * tapping a filled slot removes that photo. The enter button starts savePic on a worker thread,
 * which writes each photo and its thumbnail to storage, records both in picTaskList, then posts
 * message 0. The handler then builds the request XML on the UI thread, caches the file and request
 * rows, sets the activity result and finishes.
 */
package ui.member;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 会员端发布动态界面
 */
public class AddDynamicActivity extends BaseImageActivity{
    /**
     * Each slot pairs an image view, whose tag is the photo path or null when empty, with a delete
     * marker shown only while the slot is filled.
     */
    private ImageView iv1, iv2, iv3, ivDel1, ivDel2, ivDel3;
    private EditText etContent, etTitle;
    private RelativeLayout rl1, rl2, rl3;
    private TextView tvBack, tvEnter, tvLen;
    private String mSysId;
    /**
     * Paths of the chosen photos. Their order decides which slot each one fills in addPic. The
     * pick handler stops adding at three.
     */
    private List<String> imgList = new ArrayList<>();
    /**
     * Every thumbnail decoded for display, kept so destoryBitmap can recycle them in onDestroy. It
     * grows on each redraw, because addPic appends rather than replaces.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Filled by savePic's worker thread with two entries per photo, the full image then its
     * thumbnail. It is read by the handler only after message 0 arrives.
     */
    public List<Map<String, Object>> picTaskList = new ArrayList<>();
    private Handler handler;
    /**
     * Limit on the body's weighted length from calculateLength, not on its raw character count.
     */
    private int MAX_COUNT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_adddynamic);
        mSysId = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
        etContent = (EditText) findViewById(R.id.etContent);
        etTitle = (EditText) findViewById(R.id.etTitle);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        rl2 = (RelativeLayout) findViewById(R.id.rl2);
        rl3 = (RelativeLayout) findViewById(R.id.rl3);
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        ivDel1 = (ImageView) findViewById(R.id.ivDel1);
        ivDel2 = (ImageView) findViewById(R.id.ivDel2);
        ivDel3 = (ImageView) findViewById(R.id.ivDel3);
        tvLen = (TextView) findViewById(R.id.tvLen);
        tvEnter = (TextView) findViewById(R.id.tvEnter);
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post is refused only when title, body and photos are all empty; any one of
                // them is enough to save.
                if(etContent.getText().toString().equals("")&&etTitle.getText().toString().equals("")&&imgList.size()==0)
                    Toast.makeText(AddDynamicActivity.this,"您还没有填入任何内容哦",Toast.LENGTH_SHORT).show();
                else
                  savePic();
            }
        });
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null tag means the slot is filled, so a tap removes that path from imgList
                // and blanks the slot. Other slots keep their images until the next addPic call
                // repacks them in list order.
                if(iv1.getTag()!=null){
                    iv1.setImageResource(R.drawable.img_member_add);
                    iv1.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel1.setVisibility(View.GONE);
                    imgList.remove(iv1.getTag());
                    iv1.setTag(null);
                }else{
                    // Asks for at most the free room, so with two photos already chosen the picker
                    // is offered one more.
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_DT, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_DT, 3-imgList.size());
                }
            }
        });
        // Same remove-or-pick rule as the first slot, for the second.
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iv2.getTag()!=null){
                    iv2.setImageResource(R.drawable.img_member_add);
                    iv2.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel2.setVisibility(View.GONE);
                    imgList.remove(iv2.getTag());
                    iv2.setTag(null);
                }else{
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_DT, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_DT, 3-imgList.size());
                }
            }
        });
        // Same remove-or-pick rule as the first slot, for the third.
        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iv3.getTag()!=null){
                    iv3.setImageResource(R.drawable.img_member_add);
                    iv3.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivDel3.setVisibility(View.GONE);
                    imgList.remove(iv3.getTag());
                    iv3.setTag(null);
                }else{
                    SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_DT, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_DT, 3-imgList.size());
                }
            }
        });

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The keyboard is hidden through etContent's window token after finish is
                // requested.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
            }
        });

        etContent.addTextChangedListener(mTextWatcher);
        // Set before setLeftCount, so the counter first shows 200.
        MAX_COUNT = 200;
        setLeftCount();

        // Created on the main thread in onCreate, so handleMessage runs there and may touch views
        // and finish the activity after the worker thread in savePic posts to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        String DynamicID = UUID.randomUUID().toString();
                        String title = etTitle.getText().toString();
                        String Content = etContent.getText().toString();
                        // A missing title is derived from the body. With both empty it becomes the
                        // fixed placeholder; otherwise the body's first 20 characters are used, so
                        // a 35-character body gives characters 0 to 19.
                        if("".equals(title)){
                            if("".equals(Content)){
                                title = "无标题";
                            }else{
                                if(Content.length()>20){
                                    title = Content.substring(0,20);
                                }else{
                                    title = Content;
                                }
                            }
                        }
                        map.put("DynamicID", DynamicID);
                        map.put("MSysID", mSysId);
                        // Only the request values are URL-encoded as UTF-8; the result intent
                        // below gets the raw text.
                        map.put("MTitle", URLEncoder.encode(title, "utf-8"));
                        map.put("MContext", URLEncoder.encode(Content, "utf-8"));
                        String photos="";
                        if (picTaskList != null && picTaskList.size() > 0) {
                            String photoXml = "";
                            for (int i = 0; i < picTaskList.size(); i++) {
                                    String fileurl = (String) picTaskList.get(i).get("FILEURL");
                                    String ossfileurl = (String) picTaskList.get(i).get("OSSFILEURL");
                                    Integer isdelfile = (Integer) picTaskList.get(i).get("ISDELFILE");
                                    // Every entry, full image and thumbnail alike, is cached with
                                    // its local path, remote key and delete flag.
                                    RequestCacheDBUtil.getInstance(AddDynamicActivity.this).insert(null, null, fileurl, ossfileurl, isdelfile, false);//插入缓存表
                                    // Only entries whose key contains no "_s" are listed. The file
                                    // name is the last path segment, so "/x/y/a.jpg" adds
                                    // "<Photo>a.jpg</Photo>" to the XML and "a.jpg;" to photos.
                                    if (ossfileurl != null && ossfileurl.indexOf("_s") == -1) {
                                        String filename = fileurl.split("/")[fileurl.split("/").length - 1];//获取文件名
                                        photoXml += String.format("<Photo>%s</Photo>", filename);
                                        photos += filename+";";
                                    }
                            }
                            // The Photos element is sent only when files were saved; for a
                            // text-only post photos stays empty in the result.
                            map.put("Photos", photoXml);
                        }

                        String xml = CommFunClass.getHttpRequestXML(map);
                        String Url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/saveDynamic/";

                        // 提交xml数据
                        RequestCacheDBUtil.getInstance(AddDynamicActivity.this).insert(xml, Url, null, null, null, true);//缓存表插入一条数据

                        // Shown right after the cache inserts; no server reply is awaited here.
                        Toast.makeText(AddDynamicActivity.this,"发布成功！",Toast.LENGTH_SHORT).show();
                        // The caller receives the generated id, the unencoded title and body, the
                        // local creation time and the ';'-joined file names.
                        Intent intent = new Intent();
                        intent.putExtra("DynamicID",DynamicID);
                        intent.putExtra("MTitle",title);
                        intent.putExtra("MContext",Content);
                        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateresult = format1.format(new Date());
                        intent.putExtra("CreateDate",dateresult);
                        intent.putExtra("MSysID",mSysId);
                        intent.putExtra("Photos",photos);
                        setResult(RESULT_OK,intent);
                        finish();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
                // Runs for every message, closing the dialog that savePic opened.
                hiddenProgress();
            }
        };

    }

    /**
     * Blanks all three slots, then refills them from imgList in order, so removing a middle photo
     * shifts later ones left. Indexes past 2 match no case, and each call decodes every thumbnail
     * again.
     */
    public void addPic(){
        clearSlot(iv1, ivDel1);
        clearSlot(iv2, ivDel2);
        clearSlot(iv3, ivDel3);
        if(imgList.size()>0){
            for(int i=0;i<imgList.size();i++){
                Bitmap bm = null;
                bm = BitmapUtil.getthumbnailimage(imgList.get(i));
                bitmaps.add(bm);
                switch (i){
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
     * Puts the add image back and nulls the tag, which the slot click handlers read as the slot
     * being empty.
     */
    private void clearSlot(ImageView iv, ImageView ivDel){
        iv.setImageResource(R.drawable.img_member_add);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ivDel.setVisibility(View.GONE);
        iv.setTag(null);
    }

    /**
     * Runs off the UI thread because every photo is decoded twice and written to storage. The full
     * image goes to a new file under the common directory plus "/dynamic/" and the sys id, and the
     * thumbnail goes to that same path with "s" appended.
     */
    private void savePic() {
        showProgress("正在保存图片...");
        new Thread() {
            @Override
            public void run() {
                for (int i=0;i<imgList.size();i++){
                    Bitmap bm = BitmapUtil.getimage(imgList.get(i));
                    Bitmap sbm = BitmapUtil.getthumbnailimage(imgList.get(i));
                    String path = "/dynamic/" + mSysId;
                    String fileUrl = BitmapUtil.saveBitmap(bm,BitmapUtil.getOutputMediaFile(
                            BaseApplication.SDcardCommDir,path));//保存图片
                    String sfileUrl = BitmapUtil.saveBitmap(sbm,fileUrl+"s");//保存缩略图

                    // Everything after the last slash, so ".../dynamic/7/p.jpg" gives "p.jpg" and
                    // the key "dynamic/7/p.jpg", while the thumbnail's key becomes
                    // "dynamic/7/p.jpgs".
                    String filename = fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.length());
                    String ossfileurl = "dynamic/" + mSysId + "/" + filename;
                    Integer isdelfile = 0;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("FILEURL", fileUrl);
                    map.put("OSSFILEURL", ossfileurl);
                    map.put("ISDELFILE", isdelfile);
                    Map<String, Object> smap = new HashMap<String, Object>();
                    smap.put("FILEURL", sfileUrl);
                    smap.put("OSSFILEURL", ossfileurl+"s");
                    smap.put("ISDELFILE", isdelfile);

                    // The full image is added before its thumbnail, so entries alternate in pairs.
                    picTaskList.add(map);
                    picTaskList.add(smap);
                }
                // Sent even when imgList is empty, so a text-only post still reaches the handler.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
        super.onPickPhotoSuccess(getImageList, requestCode);
        switch (requestCode) {
            case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_DT:
                if (getImageList != null) {
                    try {
                        if (getImageList.size() > 0) {
                            for (int i = 0; i < getImageList.size(); i++) {
                                if(imgList.size()<3){
                                    imgList.add(getImageList.get(i));
                                    addPic();
                                }else{
                                    Toast.makeText(this,"最多只能选择3张",Toast.LENGTH_SHORT).show();
                                    break;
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
            case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_DT:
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
    public void onPhotoFair(String exMessage, int requestCode) {
        super.onPhotoFair(exMessage, requestCode);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        destoryBitmap();
        hiddenProgress();
    }

    /**
     * Recycles each tracked bitmap that is non-null and not yet recycled, freeing thumbnail memory
     * when the screen closes.
     */
    private void destoryBitmap() {
        if (bitmaps.size() > 0) {
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bm = (Bitmap) bitmaps.get(i);
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }
    }

    /**
     * Trims the body to MAX_COUNT after each edit. The watcher detaches itself first because each
     * delete would otherwise call afterTextChanged again, and it reattaches once the text fits.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart ;
        private int editEnd ;
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            editStart = etContent.getSelectionStart();
            editEnd = etContent.getSelectionEnd();
            etContent.removeTextChangedListener(mTextWatcher);
            // Each pass deletes the character just before the selection end and moves both marks
            // back one, so the newest typed characters go first.
            while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
                s.delete(editStart-1, editEnd);
                editStart--;
                editEnd--;
            }
            etContent.addTextChangedListener(mTextWatcher);
            setLeftCount();
        }
    };

    /**
     * Characters with codes 1 to 126 weigh half a unit and all others weigh one, and the total is
     * rounded half up. "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, which rounds to 2, so 200
     * allows about 400 ASCII characters or 200 CJK ones.
     */
    private long calculateLength(CharSequence c) {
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
        // Displays the remaining allowance, for example 200 - 2 = 198 after typing "ab中".
        tvLen.setText(String.valueOf(MAX_COUNT - getInputCount()));
    }

    private long getInputCount() {
        return calculateLength(etContent.getText().toString());
    }
}

/*
 * Shows one member's profile page, which has a grid of head photos, basic account data, either
 * enterprise or personal details, the newest dynamic post and one product. Each server request
 * runs on its own thread and sends a POST whose parameters are encoded into the URL path. The
 * thread then posts a result code and the response body to a Handler created on the main thread,
 * and that Handler parses '#'-separated fields into the views. Pictures are cached under the
 * shared storage directory (friend/heads, dynamic, product), and any picture not found locally is
 * downloaded in the background from the object storage bucket. When the viewed ID is the signed-in
 * user's own ID, the page runs in Edit mode: head photos can be added, deleted or made the
 * default, and each change reloads headList, the list shared by the grid adapter and all head
 * handlers.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.MenuBottomPopupWindow;
import app.calverio.ShareUtil;

import com.alibaba.sdk.android.oss.callback.DeleteCallback;
import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.forum.R;
import com.zaldevel.view.ButtonImageText;
import com.zaldevel.view.MyGridView;
import com.zaldevel.view.RoundImageView;

import data.database.BootAppCacheDBUtil;
import data.database.CityListDBUtil;
import data.database.MyFriendDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile screen; the photo picking and cropping callbacks come from BaseImageActivity through
 * SelectPhoto and CropPhoto.
 */
public class ShowFriendActivity extends BaseImageActivity {

    /**
     * The ID of the profile being shown, read from the intent. It is sent as SysID or MSysID in
     * every request and forms part of the head cache key FriendID + "_head.jpg_".
     */
    String FriendID;
    /**
     * May arrive empty; in that case getFriendInfohandler fills it from field [1] of the info
     * response.
     */
    String FriendName;
    ButtonImageText BtnChatMsg;
    ButtonImageText BtnAddFriend;
    ButtonImageText BtnReport;
    LinearLayout layoutButton;
    /**
     * "Edit" when FriendID equals the signed-in SysID, otherwise "Read". It decides whether the
     * add tile, the head menu and the button bar appear.
     */
    String OprType;
    TextView tvBack;
    TextView tvMenu;
    MyGridView gvHeadIcon;
    RelativeLayout rlayoutHeadIcon;
    /**
     * Cap on grid entries counting the add tile: the tile is appended only while headList holds
     * fewer than 8 maps. With 7 photos the tile makes 8 entries; an 8th photo leaves no tile.
     */
    int addHeadCount = 8;
    Handler headIconhandler = null;
    /**
     * Each map holds "ItemImage", which is a Bitmap for a photo or the Integer drawable id of the
     * add tile, and, for photos, "ImageUrl", the local file path. headAdapter reads this list
     * directly, so every change is followed by notifyDataSetChanged on the main thread.
     */
    ArrayList<HashMap<String, Object>> headList = new ArrayList<HashMap<String, Object>>();
    /**
     * Receives the result of getHeadIcon; headIconhandler receives successful uploads, and
     * downloadheadIconhandler receives finished photo downloads.
     */
    HttpHandler getheadIconhandler = null;
    Handler downloadheadIconhandler = null;
    SimpleAdapter headAdapter;

    TextView tvMemberType;
    TextView tvMemberNo;
    TextView tvShortName;
    TextView tvAddress;
    TextView tvCityName;
    LinearLayout layoutEtp;
    LinearLayout layoutUser;
    TextView tvIntelligence;
    TextView tvEtpRegCapital;
    TextView tvEtpRegYear;
    TextView tvEtpMainPage;
    TextView tvEtpWeixin;
    TextView tvEtpEngage;
    TextView tvSignature;
    TextView tvSex;
    TextView tvBirthday;
    TextView tvOccupation;
    TextView tvCompanyName;
    TextView tvSchoolName;
    TextView tvInterest;
    TextView tvEContext;

    /**
     * OprHeadhandler takes the head menu choice, DelHeadhandler a confirmed deletion,
     * MgrFriendhandler the friend menu choice, and delFriendhandler the unfriend response.
     */
    Handler OprHeadhandler = null;
    Handler DelHeadhandler = null;
    Handler MgrFriendhandler = null;
    HttpHandler delFriendhandler = null;

    /**
     * One handler per request; each parses the body its request thread posts as msg.obj.
     */
    HttpHandler getFriendInfohandler = null;
    HttpHandler etpInfohandler = null;//企业信息
    HttpHandler userInfohandler = null;//用户信息
    HttpHandler dynInfohandler = null;//动态信息
    HttpHandler proInfohandler = null;//产品信息

    /**
     * The dynamic block is shown only after dynInfohandler receives a four-field answer.
     */
    View viewDynamic;
    LinearLayout layoutDynamic;
    ImageView ivDyPic;
    TextView tvTitle;
    TextView tvDyDate;

    /**
     * The product block is shown only after proInfohandler receives an eight-field answer.
     */
    View viewProduct;
    LinearLayout layoutProduct;
    ImageView ivProPic;
    TextView tvName;
    TextView tvPrice;
    TextView tvUnit;
    TextView tvType;
    TextView tvProDate;


    /**
     * Field [4] of the info response, passed on unchanged when the product block is clicked.
     */
    String FriendJf;
    /**
     * Field [3] of the info response; "1" selects the personal layout, any other value selects the
     * enterprise layout.
     */
    String MemberType;



    /**
     * Order matters: OprType must be set before initView, which reads it; initView must run before
     * getIfFriend, which touches the buttons; and initHead must bind headList to the grid before
     * getHeadIcon starts filling it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_showfriend);

        // Both extras come from the opening screen; a missing FriendName is read as null and stays
        // empty until the info response arrives.
        FriendID = getIntent().getStringExtra("FriendID");
        FriendName = getIntent().getStringExtra("FriendName");

        GlobalApp gApp = GlobalApp.getGlobalApp();
        AppConfig appcon = gApp.GetAppConfig();
        // Viewing one's own profile switches the page to Edit mode.
        if(appcon.getSysID().toString().equals(FriendID)) OprType = "Edit";
        else OprType = "Read";
        initView();
        getIfFriend(appcon.getSysID().toString());

        // Creates the result handlers. getHeadIcon and getFriendInfo below post to them, so they
        // have to come after.
        initHandler();

        // Creates headAdapter over headList; addPhoto and the head handlers call
        // notifyDataSetChanged on it, so it has to exist before getHeadIcon's answer arrives.
        initHead();
        getHeadIcon();

        getFriendInfo();

        // Shows the intent name in the back button right away; otherwise the title waits for
        // getFriendInfohandler.
        if(!CommFunClass.IsEmpty(FriendName)) tvBack.setText(FriendName);
    }

    /**
     * Sets the button states from the local friend table, keyed by FriendID and the signed-in
     * MSysID. A friend gets the manage menu and no add or report buttons. A non-friend gets add
     * and report, and the menu appears only on one's own profile. delFriendhandler calls it again
     * after unfriending so that the add and report buttons come back.
     */
    private void getIfFriend(String MSysID){
        View vw_AddFriend = findViewById(R.id.vw_AddFriend);
        View vw_Report = findViewById(R.id.vw_Report);
        if(MyFriendDBUtil.getInstance(this).ifFriend(FriendID,MSysID)){
            BtnAddFriend.setVisibility(View.GONE);
            BtnReport.setVisibility(View.GONE);
            vw_AddFriend.setVisibility(View.GONE);
            vw_Report.setVisibility(View.GONE);
            tvMenu.setVisibility(View.VISIBLE);
        }else{
            BtnAddFriend.setVisibility(View.VISIBLE);
            BtnReport.setVisibility(View.VISIBLE);
            vw_AddFriend.setVisibility(View.VISIBLE);
            vw_Report.setVisibility(View.VISIBLE);

            if(FriendID.equals(MSysID)) tvMenu.setVisibility(View.VISIBLE);
            else tvMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every view and wires the click listeners; it reads OprType, so onCreate sets OprType
     * first.
     */
    private void initView(){
        BtnChatMsg = (ButtonImageText)findViewById(R.id.BtnChatMsg);
        BtnChatMsg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Opens the chat with the same FriendID and FriendName extras this screen
                // received.
                Intent intent = new Intent(ShowFriendActivity.this, ChatFriendActivity.class);
                intent.putExtra("FriendID", FriendID);
                intent.putExtra("FriendName", FriendName);
                startActivity(intent);
            }
        });

        BtnAddFriend = (ButtonImageText)findViewById(R.id.BtnAddFriend);
        BtnAddFriend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Opens the friend request screen for this member.
                Intent intent = new Intent(ShowFriendActivity.this, SendVerifyActivity.class);
                intent.putExtra("FriendID",FriendID);
                intent.putExtra("FriendName",FriendName);
                startActivity(intent);
            }
        });

        BtnReport = (ButtonImageText)findViewById(R.id.BtnReport);
        BtnReport.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Builds the report menu for FriendID, passing the fixed code "3" through
                // unchanged, and shows it at the tapped button.
                MenuBottomPopupWindow menuBottom = MenuBottomPopupWindow.getReport(ShowFriendActivity.this,"3",FriendID);
                menuBottom.showMenuBottom(v);
            }
        });

        layoutButton = (LinearLayout)findViewById(R.id.layoutButton);
        // On one's own profile the chat, add and report bar is hidden.
        if(OprType.equals("Edit")) layoutButton.setVisibility(View.GONE);

        tvBack = (TextView)findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ShowFriendActivity.this.finish();
            }
        });
        tvMenu = (TextView)findViewById(R.id.tvMenu);
        tvMenu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The menu is built for the current OprType and reports the chosen entry to
                // MgrFriendhandler as msg.what 1 to 4.
                MenuBottomPopupWindow menuBottom = MenuBottomPopupWindow.getMgrFriend(ShowFriendActivity.this,OprType,MgrFriendhandler);
                menuBottom.showMenuBottom(v);
            }
        });

        rlayoutHeadIcon = (RelativeLayout)findViewById(R.id.rlayoutHeadIcon);
        gvHeadIcon = (MyGridView)findViewById(R.id.gvHeadIcon);
        // In Edit mode the list starts with the add tile, so an empty owner grid can still offer
        // an upload.
        if(OprType.equals("Edit")){
            HashMap<String, Object> map = new HashMap<String, Object>();
            if(headList.size() < addHeadCount){
                map.put("ItemImage", R.drawable.friend_addhead);
                headList.add(map);
            }
        }

        tvMemberType = (TextView)findViewById(R.id.tvMemberType);
        tvMemberNo = (TextView)findViewById(R.id.tvMemberNo);
        tvShortName = (TextView)findViewById(R.id.tvShortName);
        tvCityName = (TextView)findViewById(R.id.tvCityName);
        // Only one of layoutEtp and layoutUser is shown; getEtpInfo or getUserInfo makes the
        // choice once the member type is known.
        layoutEtp = (LinearLayout)findViewById(R.id.layoutEtp);
        layoutUser = (LinearLayout)findViewById(R.id.layoutUser);

        tvAddress = (TextView)findViewById(R.id.tvAddress);//企业
        tvIntelligence = (TextView)findViewById(R.id.tvIntelligence);//企业
        tvEtpRegCapital = (TextView)findViewById(R.id.tvEtpRegCapital);//企业
        tvEtpRegYear = (TextView)findViewById(R.id.tvEtpRegYear);//企业
        tvEtpMainPage = (TextView)findViewById(R.id.tvEtpMainPage);//企业
        tvEtpWeixin = (TextView)findViewById(R.id.tvEtpWeixin);//企业
        tvEtpEngage = (TextView)findViewById(R.id.tvEtpEngage);//企业

        tvSignature = (TextView)findViewById(R.id.tvSignature);//个人
        tvSex = (TextView)findViewById(R.id.tvSex);//个人
        tvBirthday = (TextView)findViewById(R.id.tvBirthday);//个人
        tvOccupation = (TextView)findViewById(R.id.tvOccupation);//个人
        tvCompanyName = (TextView)findViewById(R.id.tvCompanyName);//个人
        tvSchoolName = (TextView)findViewById(R.id.tvSchoolName);//个人
        tvInterest = (TextView)findViewById(R.id.tvInterest);//个人
        tvEContext = (TextView)findViewById(R.id.tvEContext);//个人

        // Filled by dynInfohandler; a click opens the dynamic whose ID is stored in
        // layoutDynamic's tag.
        viewDynamic = findViewById(R.id.viewDynamic);
        layoutDynamic = (LinearLayout)findViewById(R.id.layoutDynamic);
        ivDyPic = (ImageView)findViewById(R.id.ivDyPic);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvDyDate = (TextView)findViewById(R.id.tvDyDate);

        // Filled by proInfohandler; the picture is a downsampled thumbnail from the product
        // directory.
        viewProduct = findViewById(R.id.viewProduct);
        layoutProduct = (LinearLayout)findViewById(R.id.layoutProduct);
        ivProPic = (ImageView)findViewById(R.id.ivProPic);
        tvName = (TextView)findViewById(R.id.tvName);
        tvPrice = (TextView)findViewById(R.id.tvPrice);
        tvUnit = (TextView)findViewById(R.id.tvUnit);
        tvType = (TextView)findViewById(R.id.tvType);
        tvProDate = (TextView)findViewById(R.id.tvProDate);
    }

    /**
     * Every Handler here is created on the main thread with the no-argument constructor, so each
     * handleMessage runs on the UI thread, and the request threads may post to them freely.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler(){
        // Runs after the server accepted an uploaded head. msg.what is the 1-based index sent to
        // the server and msg.obj is the local file path.
        headIconhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ends the progress that setAddHeadIcon started; setAddHeadIcon hides it itself
                // only on failure.
                hiddenProgress();

                String imagePath = msg.obj.toString();
                String imageName = CommFunClass.getFileName(imagePath,true);
                // Records the new photo in the startup cache table under its own friend/heads key.
                BootAppCacheDBUtil.getInstance(getBaseContext())
                        .insert(null, null, imagePath, "friend/heads/" + imageName, 0, true);

                // Index 1 means the new photo is the first and default one, so it is also recorded
                // under the FriendID_head.jpg_ key. Example: an empty owner grid holds only the
                // add tile; addPhoto replaces the tile with the photo, headList.size() becomes 1,
                // and "1" is sent.
                if(msg.what == 1){
                    BootAppCacheDBUtil.getInstance(getBaseContext())
                            .insert(null, null, imagePath, "friend/heads/" + FriendID + "_head.jpg_", 0, false);
                }
            }
        };

        downloadheadIconhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what is the headList slot and msg.obj is the local file path. If decoding
                // fails, the placeholder bitmap stays in that slot. A slot that the grid reloaded
                // meanwhile holds another entry, so it is left alone.
                if(msg.what >= headList.size() || !msg.obj.equals(headList.get(msg.what).get("ImageUrl"))) return;
                // Decodes the freshly downloaded file on the UI thread and swaps it in for the
                // placeholder bitmap at that slot.
                Bitmap bitmap = BitmapUtil.getimage(msg.obj.toString());
                if(bitmap != null){
                    headList.get(msg.what).put("ItemImage", bitmap);

                    headAdapter.notifyDataSetChanged();
                }
            }
        };

        // obj is the response body: head file names joined with '#', for example "a.jpg#b.jpg".
        // "noHeads" or an empty body means the member has none.
        getheadIconhandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noHeads") || obj.toString().equals(""))){
                    // Photos exist, so the grid replaces the empty-state layout.
                    gvHeadIcon.setVisibility(View.VISIBLE);
                    rlayoutHeadIcon.setVisibility(View.GONE);

                    String[] slValue = obj.toString().split("#");
                    // The headList slot of the next photo; a name that adds no entry takes none.
                    int slot = 0;

                    for(int i =0; i< slValue.length;i++){
                        String ImageName = slValue[i];
                        // Every photo is stored locally as friend/heads/<name> under the shared
                        // storage directory.
                        String headDir = String.valueOf(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads"));
                        String ImagePath = headDir + "/" +ImageName;
                        // A name whose canonical path falls outside headDir, such as one
                        // containing "../", is skipped and takes no slot.
                        if(!isInsideDir(headDir, ImagePath)) continue;
                        final File f = new File(ImagePath);
                        // Index is the headList slot that downloadheadIconhandler later fills with
                        // the downloaded bitmap.
                        final int Index = slot;
                        // The first name becomes the grid tag; the share action in
                        // MgrFriendhandler uses it as the image file. If the first name was
                        // skipped, no tag is set.
                        if(i==0) gvHeadIcon.setTag(ImageName);
                        // A missing file gets a placeholder bitmap now, and its download fills the
                        // same slot later. addPhoto removes the add tile before appending and puts
                        // it back last, so the photo counted as slot k sits at headList index k.
                        if(!f.exists()){
                            Bitmap bitmap = BitmapUtil.ReadBitmapById(getBaseContext(),R.drawable.ic_feed_image_bean_adapter_loadimage);
                            addPhoto(bitmap,ImagePath,false);
                            slot++;

                            OssHelper osshelper = OssHelper.getOssHelper();
                            // The storage key mirrors the local path: friend/heads/<name> in the
                            // configured bucket.
                            OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/"+ImageName);
                            ossFile.downloadToInBackground(ImagePath,new GetFileCallback() {
                                @Override
                                public void onProgress(String edname, int getlength, int filelength) {
                                }
                                @Override
                                public void onSuccess(String edname,String filepath) {
                                    // The download callback cannot touch the grid itself, so it
                                    // hands the slot and path to downloadheadIconhandler.
                                    Message httpMessage = downloadheadIconhandler.obtainMessage();
                                    httpMessage.what = Index;
                                    httpMessage.obj = ImagePath;
                                    downloadheadIconhandler.sendMessage(httpMessage);
                                }
                                @Override
                                public void onFailure(String edname, OSSException ossEx) {
                                    // A failed download leaves no partial file, so the next load
                                    // tries again; the placeholder stays in the grid.
                                    if(f.exists()) f.delete();
                                }
                            });
                        }else{
                            // A cached file is shown at once. If it cannot be decoded, no entry is
                            // added and the slot does not advance.
                            Bitmap bitmap = BitmapUtil.getimage(ImagePath);
                            if(bitmap != null){
                                addPhoto(bitmap,ImagePath,false);
                                slot++;
                            }
                        }
                    }
                }else{
                    // No photos: the owner still sees the grid with only the add tile, while other
                    // viewers see the empty-state layout instead.
                    if(OprType.equals("Edit")){
                        gvHeadIcon.setVisibility(View.VISIBLE);
                        rlayoutHeadIcon.setVisibility(View.GONE);

                        // getHeadIcon cleared the list, so the tile is added here unless the cap
                        // is already reached.
                        if(headList.size() < addHeadCount){
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("ItemImage", R.drawable.friend_addhead);
                            headList.add(map);

                            headAdapter.notifyDataSetChanged();
                        }
                    }else{
                        gvHeadIcon.setVisibility(View.GONE);
                        rlayoutHeadIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });

        // Receives the head menu choice. msg.obj is the 0-based grid position and the server index
        // is that position + 1. Example: position 2 becomes index "3". what == 1 deletes the
        // photo; any other value makes it the default.
        OprHeadhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    int iIndex = Integer.parseInt(msg.obj.toString()) + 1;
                    setDelHeadIcon(iIndex + "");
                }else{
                    // Position 0 is already the default photo, so only a toast is shown and no
                    // request is sent.
                    if(msg.obj.toString().equals("0")){
                        CommFunClass.showLongToast("已经是默认头像");
                    }else{
                        int iIndex = Integer.parseInt(msg.obj.toString()) + 1;
                        setMrHeadIcon(iIndex + "");
                    }
                }
            }
        };

        // Runs after setDelHeadIcon's server call succeeded; any exception in here, for example a
        // bad index, is caught and ignored.
        DelHeadhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    // msg.what is the 1-based index that was deleted, so the photo is at what - 1.
                    // Its file name, and the list that the check below reads, are taken before
                    // getHeadIcon(), because that call clears headList at once.
                    String imageName = CommFunClass.getFileName(headList.get(msg.what - 1).get("ImageUrl").toString(),true);
                    // Removes the stored object too; delOssImage ignores the result.
                    delOssImage(imageName);
                    ArrayList<HashMap<String, Object>> oldList = new ArrayList<HashMap<String, Object>>(headList);

                    getHeadIcon();

                    // When the default (first) photo was deleted and others remained, the old
                    // second entry becomes the new first, so its path is recorded under the
                    // FriendID_head.jpg_ key. Example: [A, B, tile] and index 1 give
                    // oldList.get(1), which is B.
                    if(msg.what ==1 && oldList.size()>1){
                        String imagePath = oldList.get(msg.what).get("ImageUrl").toString();
                        BootAppCacheDBUtil.getInstance(getBaseContext())
                                .insert(null, null, imagePath, "friend/heads/" + FriendID + "_head.jpg_", 0, true);
                    }
                }catch(Exception e){
                }

            }
        };

        // Friend menu choices: 1 unfriend, 2 set an alias, 3 open one's own info editor, 4 share
        // the account.
        MgrFriendhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    delFriend();
                }else if(msg.what == 2){
                    Intent intent = new Intent();
                    intent.putExtra("friendid", FriendID);
                    intent.putExtra("name", FriendName);
                    intent.setClass(ShowFriendActivity.this, SetAliasNameActivity.class);
                    // Activity_Result_SetAliasName is matched in onActivityResult, which shows the
                    // returned alias.
                    startActivityForResult(intent, GlobalConstants.Activity_Result_SetAliasName);
                }else if(msg.what == 3){
                    // Picks the personal or enterprise editor by the label getFriendInfohandler
                    // wrote into tvMemberType.
                    if(tvMemberType.getText().toString().equals("个人")) ForumHelper.OpenPrlInfo(ShowFriendActivity.this);
                    else ForumHelper.OpenEtpInfo(ShowFriendActivity.this);
                }else if(msg.what == 4){
                    String url = String.format("http://share.example/index.php/Home/Share/index/pid/%s.html","0");
                    String imagepath = "";
                    // Shares the first head photo's local file when the grid tag holds a name;
                    // otherwise imagepath stays empty.
                    if(gvHeadIcon.getTag() != null && !CommFunClass.IsEmpty(gvHeadIcon.getTag().toString())){
                        imagepath = BitmapUtil.getOutputMediaFileAndExtend(BaseApplication.SDcardCommDir,
                                "friend/heads",gvHeadIcon.getTag().toString());
                    }
                    // The share text is built from the app name, the short name and the member
                    // number currently shown.
                    String fcontext = "我在"+getString(com.zaldevel.ewm.R.string.app_name)+"，昵称:"+tvShortName.getText().toString()+",e讯号:"+tvMemberNo.getText().toString()+",快来和我一起。http://s.example/app";
                    ShareUtil.ShareLocalImage(ShowFriendActivity.this,"分享账号",url,fcontext,imagepath);
                }
            }
        };

        // A body other than "false" or empty counts as success: the local friend row is removed
        // and getIfFriend brings back the add and report buttons.
        delFriendhandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                hiddenProgress();
                if((!obj.toString().equals("false")) && (!obj.toString().equals(""))){
                    GlobalApp gApp = GlobalApp.getGlobalApp();
                    AppConfig appcon = gApp.GetAppConfig();
                    MyFriendDBUtil.getInstance(ShowFriendActivity.this).deleteFriend(FriendID,appcon.getSysID().toString());

                    getIfFriend(appcon.getSysID().toString());
                }else{
                    CommFunClass.showShortToast("删除失败");
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
                // Hides the progress only when HttpHandler asks for it.
                if(ifHideProgress) hiddenProgress();
            }
        });


        // Info fields: [0] short name, [1] name, [2] member number, [3] type, [4] FriendJf, [5]
        // city ID. "noInfo" or an empty body leaves the page as it is.
        getFriendInfohandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noInfo") || obj.toString().equals(""))){
                    // The limit keeps an empty city id as field [5].
                    String[] slValue = obj.toString().split("#",6);

                    // Only an empty intent name is replaced, so a name passed in by the caller
                    // wins over the server's.
                    if(CommFunClass.IsEmpty(FriendName)){
                        FriendName = slValue[1];
                        tvBack.setText(FriendName);
                    }

                    tvShortName.setText(slValue[0]);
                    tvMemberNo.setText(slValue[2]);
                    // The city ID is turned into a name through the local city table.
                    tvCityName.setText(CityListDBUtil.getInstance(ShowFriendActivity.this).getCityName(slValue[5]));
                    tvMemberType.setTag(slValue[3]);
                    MemberType = slValue[3];
                    // Type "1" is personal and anything else is enterprise; each detail request
                    // switches to its own layout before it starts.
                    if(slValue[3].equals("1")){
                        tvMemberType.setText("个人");
                        getUserInfo(FriendID);
                    }else{
                        tvMemberType.setText("企业");
                        getEtpInfo(FriendID);
                    }
                    FriendJf = slValue[4];

                    // Dynamic and product are fetched for both member types, and only after the
                    // info arrives.
                    getDynInfo(FriendID);
                    getOneProInfo(FriendID);

                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });

        // Needs exactly 13 fields. With the limit 13 the last element takes any extra '#', so a
        // count of 13 means at least 12 separators. Fields used: [3], [4] capital, [5] year, [6],
        // [7], [8], and [11] address.
        etpInfohandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noEtpinfo") || obj.toString().equals(""))){
                    String[] slValue = obj.toString().split("#",13);
                    if(slValue.length == 13){
                        tvAddress.setText(slValue[11]);
                        tvIntelligence.setText(slValue[3]);
                        // An empty capital or year leaves the layout's text; otherwise a unit
                        // suffix is added, so "500" becomes "500万".
                        if(!CommFunClass.IsEmpty(slValue[4])) tvEtpRegCapital.setText(slValue[4] + "万");
                        if(!CommFunClass.IsEmpty(slValue[5])) tvEtpRegYear.setText(slValue[5] + "年");
                        tvEtpMainPage.setText(slValue[6]);
                        tvEtpWeixin.setText(slValue[7]);
                        tvEtpEngage.setText(slValue[8]);

                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });

        // Needs exactly 16 fields; only [2], [3], [4], [5], [6], [7], [10] and [11] are shown. Any
        // other count changes nothing.
        userInfohandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noPersonalinfo") || obj.toString().equals(""))){
                    String[] slValue = obj.toString().split("#",16);
                    if(slValue.length == 16){
                        tvSignature.setText(slValue[4]);
                        tvSex.setText(slValue[2]);
                        tvBirthday.setText(slValue[3]);
                        tvOccupation.setText(slValue[5]);
                        tvCompanyName.setText(slValue[6]);
                        tvSchoolName.setText(slValue[7]);
                        tvInterest.setText(slValue[10]);
                        tvEContext.setText(slValue[11]);
                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });

        // Four fields: [0] dynamic ID, [1] title, [2] date, [3] picture path. "noDynamic" or an
        // empty body leaves the block as laid out; a wrong field count hides it.
        dynInfohandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noDynamic") || obj.toString().equals(""))){
                    String[] slValue = obj.toString().split("#",4);
                    if(slValue.length == 4){
                        viewDynamic.setVisibility(View.VISIBLE);
                        layoutDynamic.setVisibility(View.VISIBLE);

                        String mSysID = slValue[0];
                        layoutDynamic.setTag(mSysID);
                        tvTitle.setText(slValue[1]);
                        tvDyDate.setText(slValue[2]);

                        final ImageView iv = ivDyPic;
                        String picPath = slValue[3];
                        // picPath is appended to the directory without a separator, and the
                        // thumbnail file is that path plus "s".
                        final String filepath = (BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/dynamic/"+mSysID)) + picPath;
                        final File sf = new File(filepath+"s");
                        String dynRoot = String.valueOf(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/dynamic"));
                        // The thumbnail must resolve inside the dynamic root; if it does not, the
                        // picture is cleared and nothing is downloaded.
                        if(!isInsideDir(dynRoot, sf.getPath())){
                            iv.setImageDrawable(null);
                        }else if(!sf.exists()){
                            OssHelper osshelper = OssHelper.getOssHelper();
                            // The storage key repeats the local layout: dynamic/<ID>/<picPath>s.
                            OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "dynamic/"+mSysID+ "/" + picPath +"s");
                            ossFile.downloadToInBackground(filepath + "s",new GetFileCallback() {
                                @Override
                                public void onProgress(String edname, int getlength, int filelength) {
                                }
                                @Override
                                public void onSuccess(String edname,String savedPath) {
                                    BitmapFactory.Options options = new BitmapFactory.Options() ;
                                    options.inSampleSize = 2;//赋值为2表示图片的长宽都是原来的1/2
                                    // inSampleSize 2 decodes at half width and half height, a
                                    // quarter of the pixels.
                                    final Bitmap bm = BitmapFactory.decodeFile(filepath + "s",options);
                                    // The callback runs on the storage service's thread.
                                    iv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            iv.setImageBitmap(bm);
                                        }
                                    });
                                }
                                @Override
                                public void onFailure(String edname, OSSException ossEx) {
                                    // Removes a partial download, so a later visit downloads it
                                    // again.
                                    if(sf.exists()) sf.delete();
                                }
                            });
                        }else{
                            BitmapFactory.Options options = new BitmapFactory.Options() ;
                            options.inSampleSize = 2;//赋值为2表示图片的长宽都是原来的1/2
                            // A file that cannot be decoded yields null, which clears the
                            // ImageView.
                            Bitmap bm = BitmapFactory.decodeFile(filepath + "s",options);
                            iv.setImageBitmap(bm);
                        }

                        layoutDynamic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ForumHelper.OpenDynamic(ShowFriendActivity.this,v.getTag().toString());
                            }
                        });
                    }else{
                        viewDynamic.setVisibility(View.GONE);
                        layoutDynamic.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });


        // Eight fields: [2] name, [3] price, [4] unit, [5] type, [6] picture path, [7] date. A
        // wrong count hides the block; "noData" or an empty body leaves it as laid out.
        proInfohandler = new HttpHandler(new HandlerCallback(){
            @Override
            public void mHandlerSuccess(Object obj,int returnCode){
                if(!(obj.toString().equals("noData") || obj.toString().equals(""))){
                    String[] slValue = obj.toString().split("#",8);
                    if(slValue.length == 8){
                        viewProduct.setVisibility(View.VISIBLE);
                        layoutProduct.setVisibility(View.VISIBLE);

                        tvName.setText(slValue[2]);
                        tvPrice.setText("￥" + slValue[3]);
                        tvUnit.setText(slValue[4]);
                        tvProDate.setText(slValue[7]);

                        String type = slValue[5];
                        // Types "1", "2" and "3" get a label; any other value leaves tvType
                        // unchanged.
                        if("1".equals(type)){
                            tvType.setText("出租");
                        }else if("2".equals(type)){
                            tvType.setText("出售");
                        }else if("3".equals(type)){
                            tvType.setText("出租/出售");
                        }

                        final ImageView iv = ivProPic;
                        String picPath = slValue[6];
                        // Product thumbnails are stored per member under product/<FriendID>, with
                        // picPath appended directly and "s" added.
                        String proDir = String.valueOf(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"/product/"+FriendID));
                        final String filepath = proDir + picPath;
                        final File sf = new File(filepath+"s");
                        // A path that resolves outside proDir clears the picture and is not
                        // downloaded.
                        if(!isInsideDir(proDir, sf.getPath())){
                            iv.setImageDrawable(null);
                        }else if(!sf.exists()){
                            OssHelper osshelper = OssHelper.getOssHelper();
                            OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "product/"+FriendID + "/" + picPath +"s");
                            ossFile.downloadToInBackground(filepath + "s",new GetFileCallback() {
                                @Override
                                public void onProgress(String edname, int getlength, int filelength) {
                                }
                                @Override
                                public void onSuccess(String edname,String savedPath) {
                                    BitmapFactory.Options options = new BitmapFactory.Options() ;
                                    options.inSampleSize = 2;//赋值为2表示图片的长宽都是原来的1/2
                                    final Bitmap bm = BitmapFactory.decodeFile(filepath + "s",options);
                                    // The callback runs on the storage service's thread.
                                    iv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            iv.setImageBitmap(bm);
                                        }
                                    });
                                }
                                @Override
                                public void onFailure(String edname, OSSException ossEx) {
                                    if(sf.exists()) sf.delete();
                                }
                            });
                        }else{
                            BitmapFactory.Options options = new BitmapFactory.Options() ;
                            options.inSampleSize = 2;//赋值为2表示图片的长宽都是原来的1/2
                            Bitmap bm = BitmapFactory.decodeFile(filepath + "s",options);
                            iv.setImageBitmap(bm);
                        }

                        layoutProduct.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The product list screen receives the member as
                                // FriendID#FriendName#MemberType#FriendJf, with the values read at
                                // click time.
                                String str = FriendID + "#" + FriendName + "#" + MemberType + "#" + FriendJf;
                                ForumHelper.OpenProductMore(ShowFriendActivity.this,str);
                            }
                        });
                    }else{
                        viewProduct.setVisibility(View.GONE);
                        layoutProduct.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void mHandlerFair(boolean ifHideProgress){
            }
        });
    }

    /**
     * Resolves both paths to canonical form, so "..", "." and symlinks are folded away, then
     * requires the target to start with the base plus a separator. Example: with base
     * /sd/friend/heads, the target /sd/friend/heads2/x fails, and so does the base itself. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path){
        try{
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }catch(IOException e){
            return false;
        }
    }

    /**
     * Deletes friend/heads/<imageName> from the bucket in the background; both callbacks are
     * empty, so a failure goes unreported.
     */
    private void delOssImage(String imageName){
        OssHelper osshelper = OssHelper.getOssHelper();
        OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/" + imageName);
        ossFile.deleteInBackground(new DeleteCallback() {
            @Override
            public void onSuccess(String edname) {
            }
            @Override
            public void onFailure(String edname, OSSException e) {
            }
        });
    }

    /**
     * Binds headList to the grid. The binder draws a Bitmap as a photo and an Integer as a
     * drawable resource; for any other data it returns false, so SimpleAdapter's default binding
     * runs.
     */
    private void initHead(){
        headAdapter = new SimpleAdapter(this,headList,R.layout.friend_bind_headphoto,
                new String[] { "ItemImage"},
                new int[] { R.id.ItemImage });
        headAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
            public boolean setViewValue(View view, Object data,String textRepresentation){
                boolean flage = false;
                if((view instanceof ImageView)&(data instanceof Bitmap)) {
                    // The cast assumes the ItemImage view in friend_bind_headphoto is a
                    // RoundImageView.
                    RoundImageView iv = (RoundImageView) view;
                    iv.setImageBitmap((Bitmap) data);
                    flage = true;
                }else if((view instanceof ImageView)&(data instanceof Integer)){
                    RoundImageView iv = (RoundImageView) view;
                    iv.setImageResource((Integer) data);
                    flage = true;
                }
                return flage;
            }
        });
        gvHeadIcon.setAdapter(headAdapter);

        gvHeadIcon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Only the add tile is clickable in Read mode; photos open the head menu only in
                // Edit mode.
                Object img = headList.get(position).get("ItemImage");
                // Only the add tile is an Integer.
                if(img instanceof Integer){
                    if(((Integer)img).intValue() == R.drawable.friend_addhead){
                        // Offers camera or gallery with the head icon request codes and a limit of
                        // 1; the result returns through onTackPhotoSuccess or onPickPhotoSuccess.
                        SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon,GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon,1);
                    }
                }else if(img instanceof Bitmap){
                    if(OprType.equals("Edit")){
                        MenuBottomPopupWindow menuBottom = MenuBottomPopupWindow.getHeadIcon(ShowFriendActivity.this,position,OprHeadhandler);
                        menuBottom.showMenuBottom(view);
                    }
                }
            }
        });
    }

    /**
     * Every picked image is sent to a 1:1, 200x200 crop saved under friend/heads.
     */
    public void onPickPhotoSuccess(List<String> getImageList,int requestCode){
        super.onPickPhotoSuccess(getImageList,requestCode);
        if(requestCode == GlobalConstants.Activity_Result_SelectPic_Pick_HeadIcon){
            for(int i=0;i<getImageList.size();i++){
                Uri cropUri = Uri.fromFile(new File(getImageList.get(i)));
                // Each crop reports back through onCropPhotoSuccess with the crop request code.
                CropPhoto(cropUri,1,1,200,200,
                        BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir,"friend/heads"),
                        GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
            }
        }
    }

    /**
     * Sends a camera photo taken for the head grid to the same 200x200 square crop.
     */
    public void onTackPhotoSuccess(String getImage,int requestCode){
        super.onTackPhotoSuccess(getImage,requestCode);
        if(requestCode == GlobalConstants.Activity_Result_SelectPic_Tack_HeadIcon){
            Uri cropUri = Uri.fromFile(new File(getImage));
            CropPhoto(cropUri,1,1,200,200,
                    BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir,"friend/heads"),
                    GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon);
        }
    }

    /**
     * Adds the cropped head to the grid and, through bAdd = true, registers it on the server. An
     * undecodable crop is dropped without a message.
     */
    public void onCropPhotoSuccess(String getImage,int requestCode){
        super.onCropPhotoSuccess(getImage,requestCode);
        if(requestCode == GlobalConstants.Activity_Result_SelectPic_Crop_HeadIcon){
            Bitmap bitmap = BitmapUtil.getimage(getImage);
            if(bitmap != null){
                addPhoto(bitmap,getImage,true);
            }
        }
    }

    /**
     * Removes the first add tile, appends the photo, and, when bAdd is set, uploads with the
     * 1-based index taken before the tile is put back. Example: [A, tile] plus B becomes [A, B],
     * size 2, so index "2", then [A, B, tile].
     */
    private void addPhoto(Bitmap bm, String url, boolean bAdd){
        for(int i=0;i<headList.size();i++){
            Object img = headList.get(i).get("ItemImage");
            if(img instanceof Integer){
                headList.remove(i);
                break;
            }
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", bm);
        map.put("ImageUrl", url);
        headList.add(map);
        if(bAdd) setAddHeadIcon(url,headList.size()+"");

        // The tile returns last only in Edit mode and below the cap, so it always follows the
        // photos.
        if(OprType.equals("Edit")&& headList.size() < addHeadCount){
            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("ItemImage", R.drawable.friend_addhead);
            headList.add(map1);
        }
        headAdapter.notifyDataSetChanged();
    }

    /**
     * Clears headList at once on the calling thread, then fetches the head names on a new thread.
     * Codes: 1 means HTTP 200 with a body, -4 another status, -1 no network, -3 an exception.
     * details stays null unless the status was 200, and a message is posted in every case.
     */
    private void getHeadIcon(){
        headList.clear();
        new Thread(){
            public void run(){
                int iReturnCode;
                String details = null;
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("SysID", FriendID);
                        // CommFunClass.getHttpRequestXML turns the parameter map into the path
                        // segment after the action name.
                        String urlstr = appcon.getGetFriendUrl() + "/getFriendHead/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        // Only the read timeout is set: 5000 ms.
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            details = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }

                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = getheadIconhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = details;
                getheadIconhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Tells the server that a head with this file name now sits at 1-based index. A reply of
     * exactly "true" is code 1 and any other body is 0. On success headIconhandler finishes the
     * work; otherwise the photo is taken out again.
     */
    private void setAddHeadIcon(final String imagePath, final String index){
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread(){
            public void run(){
                int iReturnCode;
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("ImageName", CommFunClass.getFileName(imagePath,true));
                        mapPost.put("Index", index);
                        mapPost.put("SysID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/AddHeadIcon/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String sReturnStr = CommFunClass.getUTF8String(inputStream);
                            if(sReturnStr.equals("true")){
                                iReturnCode = 1;
                            }else{
                                iReturnCode = 0;
                            }
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }

                if(iReturnCode == 1){
                    Message httpMessage = headIconhandler.obtainMessage();
                    // The index travels as msg.what, which headIconhandler compares with 1.
                    httpMessage.what = Integer.parseInt(index);
                    httpMessage.obj  = imagePath;
                    headIconhandler.sendMessage(httpMessage);
                }else{
                    hiddenProgress();
                    // The photo was not added on the server: it leaves the grid again, the add
                    // tile comes back, and the user is told.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walks backwards so that removals do not shift entries still to be
                            // checked, dropping every entry with this path.
                            for(int i = headList.size() - 1; i >= 0; i--){
                                if(imagePath.equals(headList.get(i).get("ImageUrl"))) headList.remove(i);
                            }
                            // The tile is added back only when the list is empty or does not
                            // already end with it. Example: [A, B, tile] with B failing becomes
                            // [A, tile], and nothing is added.
                            int last = headList.size() - 1;
                            if(last < 0 || !(headList.get(last).get("ItemImage") instanceof Integer)){
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("ItemImage", R.drawable.friend_addhead);
                                headList.add(map);
                            }
                            headAdapter.notifyDataSetChanged();
                            CommFunClass.showShortToast("上传失败");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Asks the server to make index the default. "false" is failure; any other body is taken as
     * the new default's file name and recorded under the FriendID_head.jpg_ key before the grid
     * reloads.
     */
    private void setMrHeadIcon(final String index){
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread(){
            public void run(){
                int iReturnCode;
                String sReturnStr = "";
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("Index", index);
                        mapPost.put("SysID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/setMrHead/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            sReturnStr = CommFunClass.getUTF8String(inputStream);
                            if(sReturnStr.equals("false")){
                                iReturnCode = 0;
                            }else{
                                iReturnCode = 1;
                            }
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }

                if(iReturnCode == 1){
                    // Builds the local path of the new default from the name the server returned.
                    String imagePath = (BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads")) + "/" + sReturnStr;
                    BootAppCacheDBUtil.getInstance(getBaseContext())
                            .insert(null, null, imagePath, "friend/heads/" + FriendID + "_head.jpg_", 0, false);

                    // headList belongs to the grid, so the reload starts on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getHeadIcon();
                        }
                    });
                }
                // The progress is hidden whether or not the call succeeded.
                hiddenProgress();
            }
        }.start();
    }

    /**
     * Asks the server to delete the head at the 1-based index. Any body other than "false" hands
     * the index to DelHeadhandler; a failure only hides the progress.
     */
    private void setDelHeadIcon(final String index){
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread(){
            public void run(){
                int iReturnCode;
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("Index", index);
                        mapPost.put("SysID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/setDelHead/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String sReturnStr = CommFunClass.getUTF8String(inputStream);
                            if(sReturnStr.equals("false")){
                                iReturnCode = 0;
                            }else{
                                iReturnCode = 1;
                            }
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }

                if(iReturnCode == 1){
                    Message httpMessage = DelHeadhandler.obtainMessage();
                    httpMessage.what = Integer.parseInt(index);
                    DelHeadhandler.sendMessage(httpMessage);
                }
                hiddenProgress();
            }
        }.start();
    }

    /**
     * Fetches the basic profile on a new thread and posts the body to getFriendInfohandler with
     * the same return codes as getHeadIcon; headList is cleared first.
     */
    private void getFriendInfo(){
        headList.clear();
        new Thread(){
            public void run(){
                int iReturnCode;
                String details = null;
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("SysID", FriendID);


                        String urlstr = appcon.getGetFriendUrl() + "/getFriendInfo/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            details = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = getFriendInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = details;
                getFriendInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Shows the enterprise layout at once, then fetches its data. getHttpObj starts as
     * "noEtpinfo", so every failure posts that marker, which etpInfohandler ignores.
     */
    private void getEtpInfo(final String userid){
        layoutEtp.setVisibility(View.VISIBLE);
        layoutUser.setVisibility(View.GONE);

        new Thread(){
            public void run(){
                int iReturnCode;
                String getHttpObj = "noEtpinfo";
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("MSysID",userid);

                        String urlstr = appcon.getGetFriendUrl() + "/getEtpInfo/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        // Unlike the head requests, the detail requests also declare a UTF-8 plain
                        // text content type.
                        conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = etpInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                etpInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches the newest dynamic; every failure posts an empty body, which dynInfohandler ignores.
     */
    private void getDynInfo(final String userid){
        new Thread(){
            public void run(){
                int iReturnCode;
                String getHttpObj = "";
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("MSysID",userid);

                        String urlstr = appcon.getGetFriendUrl() + "/getDynamicInfo/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = dynInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                dynInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Fetches one product of the member; every failure posts an empty body, which proInfohandler
     * ignores.
     */
    private void getOneProInfo(final String userid){
        new Thread(){
            public void run(){
                int iReturnCode;
                String getHttpObj = "";
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("MSysID",userid);

                        String urlstr = appcon.getGetFriendUrl() + "/getOneProInfoByMSysID/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = proInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                proInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Shows the personal layout at once, then fetches its data; every failure posts
     * "noPersonalinfo", which userInfohandler ignores.
     */
    private void getUserInfo(final String userid){
        layoutEtp.setVisibility(View.GONE);
        layoutUser.setVisibility(View.VISIBLE);

        new Thread(){
            public void run(){
                int iReturnCode;
                String getHttpObj = "noPersonalinfo";
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();AppConfig appcon = gApp.GetAppConfig();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("MSysID",userid);

                        String urlstr = appcon.getGetFriendUrl() + "/getPersonalInfo/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestProperty("Content-Type","text/plain; charset=utf-8");
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            getHttpObj = inputStr;
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = userInfohandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                userInfohandler.sendMessage(httpMessage);
            }
        }.start();
    }


    /**
     * Sends the signed-in SysID and FriendID to remove the friendship. The reply body, or null on
     * any failure, goes to delFriendhandler, which decides success from it.
     */
    private void delFriend(){
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread(){
            public void run(){
                int iReturnCode;
                String phoneCode = null;
                try{
                    if(NetworkUtils.getCacheNetState()){
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String,String> mapPost = new HashMap<String,String>();
                        mapPost.put("MSysID", gApp.GetAppConfig().getSysID() + "");

                        mapPost.put("FriendID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/setDelFriend/" + CommFunClass.getHttpRequestXML(mapPost);

                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if(conn.getResponseCode() == 200){
                            InputStream inputStream = conn.getInputStream();
                            phoneCode = CommFunClass.getUTF8String(inputStream);
                            iReturnCode = 1;
                        }else{
                            iReturnCode = -4;
                        }
                    }else{
                        iReturnCode = -1;
                    }
                }catch (Exception e){
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                Message httpMessage = delFriendhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj  = phoneCode;
                delFriendhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and super is called only in that case.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode,resultCode, data);
            switch (requestCode) {
                case GlobalConstants.Activity_Result_SetAliasName:{
                    // Shows the alias returned by SetAliasNameActivity; an empty string keeps the
                    // current title.
                    String name = data.getStringExtra("name");
                    if(!"".equals(name)){
                        tvBack.setText(name);
                    }
                }
                break;
            }
        }
    }

}

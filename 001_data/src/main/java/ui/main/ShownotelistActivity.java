/*
 * Shows one forum note and its paged replies. On create it reads the note id from the intent and
 * loads the note from the local NoteDBUtil cache, or from the server when the cache has no copy.
 * It then fills the header views and the reply list. Each network call runs on its own worker
 * thread and builds a URL from a parameter map. All of them except addBrowse report back through a
 * Message to one of the handlers built in initHandler. Those callbacks parse '#'- and
 * '%'-separated text, write rows to the local database and update views. The fields noteORM,
 * SysID, Landlord, lastSearchTime and replynoteList are shared between the threads and the
 * callbacks, so initView and initHandler must run before initData.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.ForumConfig;
import app.calverio.GlobalApp;
import app.calverio.ShareUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HandlerargCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commhandler.HttpargHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.RBaiduLocHelper;
import com.zaldevel.view.ButtonImageText;

import data.adapter.ShownoteListAdapter;
import data.database.CityListDBUtil;
import data.database.NoteDBUtil;
import data.database.ReplyNoteDBUtil;
import data.entity.NoteORM;
import data.entity.ReplyNoteORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.friend.ChatFriendActivity;

public class ShownotelistActivity extends BaseActivity {
    /**
     * Id of the shown note, kept as text. It is taken from the intent, rewritten from noteORM in
     * initDataAll, and read by the worker threads when they build requests.
     */
    String SysID;
    /**
     * Admin flag from the intent. It defaults to "0" when missing, and only the value "1" reveals
     * layoutTopMenu with the essence and top toggles.
     */
    String IfAdmin;
    /**
     * Creator id of the note, set in initDataAll. It is sent as the filter for author-only replies
     * and used as the chat partner id. It stays null until a note has been loaded.
     */
    String Landlord;
    String landlordName;
    /**
     * Location helper started in onCreate with the app-wide location callback held by GlobalApp,
     * and stopped in onDestroy.
     */
    RBaiduLocHelper bdLocHelper;
    /**
     * Shared forum settings. getSetConfig supplies the show-image and show-author-only switches
     * that the popup menu flips and that reply loading reads.
     */
    ForumConfig forumConfig;
    /**
     * Handlers for single-note responses and admin toggles. Each receives a Message whose what is
     * the return code and whose obj is the response text.
     */
    HttpHandler getNoteshandler = null, getUpdateNoteshandler = null,
            getUpdateIsEssencehandler = null, getUpdateIsTophandler = null;
    /**
     * Handlers that also read arg1. For replies, arg1 says first page (0) or next page (1); for
     * favourites, it says whether the note was added (1) or removed (0).
     */
    HttpargHandler getReplyNoteshandler = null,
            getUpdateFavorithandler = null;
    /**
     * Plain handler given to the list adapter; any message it receives just redraws the list.
     */
    Handler setImagehandler;
    /**
     * Receives the PostShare response and passes the resulting share link and note content to
     * ShareUtil.
     */
    HttpHandler sharehandler = null;

    /**
     * The note being shown; it is null until loaded from the database or the server. Several click
     * handlers return early while it is null.
     */
    NoteORM noteORM;
    /**
     * Rows backing the list adapter. Index 0 is a header built from the note itself, followed by
     * replies in the order they were received.
     */
    List<ReplyNoteORM> replynoteList = new ArrayList<ReplyNoteORM>();
    /**
     * Paging cursor sent as CreateDate: the create time of the last reply received, or empty to
     * ask for the first page.
     */
    String lastSearchTime = "";
    /**
     * Number of replies requested per page.
     */
    int PageSize = 10;
    /**
     * Makes addBrowse run once per activity, even though initDataAll runs again after every reload
     * and menu toggle.
     */
    boolean browseAdded = false;

    TextView tvBack, tvMenu, tvTitle, tvForumName, tvReplyNum;
    ImageView iv_IsEssence, iv_IsTop;
    ButtonImageText BtnReplyNote, BtnLordChat;
    LinearLayout layoutTopMenu;
    PullToRefreshListView lvReplyNoteList;
    ShownoteListAdapter shownoteAdapter;

    /**
     * Reads the note id and admin flag, then builds views, handlers and data in that order.
     * initData may call initDataAll right away, which writes to the views and hands
     * setImagehandler to the adapter. The worker threads it starts post to handlers that must
     * already exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_shownotelist);
        SysID = getIntent().getStringExtra("SysID");
        IfAdmin = getIntent().getStringExtra("IfAdmin");
        if (CommFunClass.IsEmpty(IfAdmin)) IfAdmin = "0";
        forumConfig = ForumConfig.getForumConfig();

        initView();
        initHandler();
        initData();

        bdLocHelper = new RBaiduLocHelper(this);
        bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
    }

    /**
     * Stops the location helper started in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        bdLocHelper.destroyLocManager();
    }

    /**
     * Reloads replies from the first page: clearing lastSearchTime drops the paging cursor, and
     * initState 0 makes the callback replace the list. In author-only mode Landlord is sent so the
     * server returns only the note creator's replies; an empty string asks for all.
     */
    private void loadServerContent() {
        try {
            lastSearchTime = "";
            if (forumConfig.getSetConfig().getIfShowSelf()) {
                getReplyNotes(0, Landlord);
            } else {
                getReplyNotes(0, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached replies for SysID at once, with a header row copied from noteORM at index
     * 0, then asks the server for fresh data. The header uses the note's own SysID as its NoteID,
     * and it carries praise, comment and location fields but no title.
     */
    private void loadLocalContent() {
        List<ReplyNoteORM> mList = ReplyNoteDBUtil.getInstance(getBaseContext()).getList(SysID);
        ReplyNoteORM noteHeadORM = new ReplyNoteORM();
        noteHeadORM.setSysID(noteORM.getSysID());
        noteHeadORM.setNoteID(noteORM.getSysID());
        noteHeadORM.setFContext(noteORM.getFContext());
        noteHeadORM.setImagePath(noteORM.getImagePath());
        noteHeadORM.setCityNo(noteORM.getCityNo());
        noteHeadORM.setCityName(noteORM.getCityName());
        noteHeadORM.setLatitude(noteORM.getLatitude());
        noteHeadORM.setLongitude(noteORM.getLongitude());
        noteHeadORM.setCreateDate(noteORM.getCreateDate());
        noteHeadORM.setCreateID(noteORM.getCreateID());
        noteHeadORM.setCreater(noteORM.getCreater());
        noteHeadORM.setPraiseNum(noteORM.getPraiseNum());
        noteHeadORM.setCommentNum(noteORM.getCommentNum());
        noteHeadORM.setMyPraise(noteORM.getMyPraise());
        mList.add(0, noteHeadORM);

        // The list always holds at least the header here. So the cursor becomes the create time of
        // the last cached reply, or of the note itself when no reply is cached. loadServerContent
        // below clears it again before requesting.
        if (mList != null && mList.size() > 0) {
            lastSearchTime = CommFunClass.getDateFarmat(mList.get(mList.size() - 1).getCreateDate(), "yyyy-MM-dd HH:mm:ss");
        }
        // The adapter is rebuilt rather than notified because the list object itself is replaced.
        replynoteList = mList;
        shownoteAdapter = new ShownoteListAdapter(this, replynoteList, setImagehandler);
        lvReplyNoteList.setAdapter(shownoteAdapter);
        loadServerContent();
    }

    /**
     * Looks up the views and wires the click and pull handlers. It only registers listeners; they
     * read noteORM, SysID and Landlord when clicked, so they see whatever the latest load has set.
     */
    @SuppressLint("InflateParams")
    private void initView() {
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShownotelistActivity.this.finish();
            }
        });

        BtnReplyNote = (ButtonImageText) findViewById(R.id.BtnReplyNote);
        BtnReplyNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replying requires a forum login. IsLoginForum decides this from the current
                // user's SysID, and nothing starts when it returns false.
                AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
                if (ForumHelper.IsLoginForum(ShownotelistActivity.this, appcon.getSysID())) {
                    Intent intent = new Intent(ShownotelistActivity.this, ReplynoteActivity.class);
                    intent.putExtra("SysID", SysID);
                    startActivity(intent);
                }
            }
        });

        BtnLordChat = (ButtonImageText) findViewById(R.id.BtnLordChat);
        BtnLordChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
                if (ForumHelper.IsLoginForum(ShownotelistActivity.this, appcon.getSysID())) {
                    Intent intent = new Intent(ShownotelistActivity.this, ChatFriendActivity.class);
                    // Landlord and landlordName are set in initDataAll, so before the note has
                    // loaded these extras are null.
                    intent.putExtra("FriendID", Landlord);
                    intent.putExtra("FriendName", landlordName);
                    startActivity(intent);
                }
            }
        });

        tvMenu = (TextView) findViewById(R.id.tvMenu);
        tvMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu shows favourite state from noteORM, so it is not opened before the note
                // is loaded.
                if (noteORM == null) return;
                LinearLayout layout = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.main_bind_menunote, null);
                // The last argument makes the popup focusable, so it takes key events such as back
                // until it is dismissed.
                final PopupWindow pPopwindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                final Button btnShowImage = (Button) layout.findViewById(R.id.btnShowImage);
                final Button btnShowCreater = (Button) layout.findViewById(R.id.btnShowCreater);
                final Button btnFavorites = (Button) layout.findViewById(R.id.btnFavorites);
                final Button btnShareInfo = (Button) layout.findViewById(R.id.btnShareInfo);
                btnShareInfo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares with relate type "3" and SysID as the related id. The progress
                        // shown inside postShare is hidden again in sharehandler.
                        postShare("3");
                        pPopwindow.dismiss();
                    }
                });

                // The icon and label reflect the current setting: the default icon while images
                // are shown, and the focused icon while they are hidden.
                if (forumConfig.getSetConfig().getIfShowImage()) {
                    Drawable drawableShowImage = getResources().getDrawable(R.drawable.imgmenu_showimage_default);
                    drawableShowImage.setBounds(0, 0, drawableShowImage.getMinimumWidth(), drawableShowImage.getMinimumHeight());
                    btnShowImage.setCompoundDrawables(drawableShowImage, null, null, null);
                    btnShowImage.setText("显示图片");
                } else {
                    Drawable drawableShowImage = getResources().getDrawable(R.drawable.imgmenu_showimage_focused);
                    drawableShowImage.setBounds(0, 0, drawableShowImage.getMinimumWidth(), drawableShowImage.getMinimumHeight());
                    btnShowImage.setCompoundDrawables(drawableShowImage, null, null, null);
                    btnShowImage.setText("不显图片");
                }
                btnShowImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the setting and swaps icon and label to match. It then calls
                        // initData so the header and list are rebuilt under the new setting.
                        if (forumConfig.getSetConfig().getIfShowImage()) {
                            forumConfig.setIfShowImage(false);
                            Drawable drawableShowImage = getResources().getDrawable(R.drawable.imgmenu_showimage_focused);
                            drawableShowImage.setBounds(0, 0, drawableShowImage.getMinimumWidth(), drawableShowImage.getMinimumHeight());
                            btnShowImage.setCompoundDrawables(drawableShowImage, null, null, null);
                            btnShowImage.setText("不显图片");
                        } else {
                            forumConfig.setIfShowImage(true);
                            Drawable drawableShowImage = getResources().getDrawable(R.drawable.imgmenu_showimage_default);
                            drawableShowImage.setBounds(0, 0, drawableShowImage.getMinimumWidth(), drawableShowImage.getMinimumHeight());
                            btnShowImage.setCompoundDrawables(drawableShowImage, null, null, null);
                            btnShowImage.setText("显示图片");
                        }
                        initData();
                        pPopwindow.dismiss();
                    }
                });


                // Same pattern for author-only mode: the default icon when only the creator's
                // replies are shown, and the focused icon when all replies are shown.
                if (forumConfig.getSetConfig().getIfShowSelf()) {
                    Drawable drawableShowCreater = getResources().getDrawable(R.drawable.imgmenu_showself_default);
                    drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
                    btnShowCreater.setCompoundDrawables(drawableShowCreater, null, null, null);
                    btnShowCreater.setText("只看楼主");
                } else {
                    Drawable drawableShowCreater = getResources().getDrawable(R.drawable.imgmenu_showself_focused);
                    drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
                    btnShowCreater.setCompoundDrawables(drawableShowCreater, null, null, null);
                    btnShowCreater.setText("所有回复");
                }
                btnShowCreater.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (forumConfig.getSetConfig().getIfShowSelf()) {
                            forumConfig.setIfShowSelf(false);
                            Drawable drawableShowCreater = getResources().getDrawable(R.drawable.imgmenu_showself_focused);
                            drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
                            btnShowCreater.setCompoundDrawables(drawableShowCreater, null, null, null);
                            btnShowCreater.setText("所有回复");
                        } else {
                            forumConfig.setIfShowSelf(true);
                            Drawable drawableShowCreater = getResources().getDrawable(R.drawable.imgmenu_showself_default);
                            drawableShowCreater.setBounds(0, 0, drawableShowCreater.getMinimumWidth(), drawableShowCreater.getMinimumHeight());
                            btnShowCreater.setCompoundDrawables(drawableShowCreater, null, null, null);
                            btnShowCreater.setText("只看楼主");
                        }
                        // initData reaches loadServerContent, which now sends or omits Landlord
                        // according to the new setting.
                        initData();
                        pPopwindow.dismiss();
                    }
                });

                // A MyFavorit of 0 means the note is not yet a favourite; any other value means it
                // is one.
                if (noteORM.getMyFavorit() == 0) {
                    Drawable drawableFavorites = getResources().getDrawable(R.drawable.imgmenu_favorite_focused);
                    drawableFavorites.setBounds(0, 0, drawableFavorites.getMinimumWidth(), drawableFavorites.getMinimumHeight());
                    btnFavorites.setCompoundDrawables(drawableFavorites, null, null, null);
                    btnFavorites.setText("还未收藏");
                } else {
                    Drawable drawableFavorites = getResources().getDrawable(R.drawable.imgmenu_favorite_default);
                    drawableFavorites.setBounds(0, 0, drawableFavorites.getMinimumWidth(), drawableFavorites.getMinimumHeight());
                    btnFavorites.setCompoundDrawables(drawableFavorites, null, null, null);
                    btnFavorites.setText("已经收藏");
                }
                btnFavorites.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests the opposite state. noteORM and the button change only later,
                        // in getUpdateFavorithandler, and only if the server answers "true".
                        if (noteORM.getMyFavorit() == 0) {
                            updateFavorit(SysID, true, btnFavorites);
                        } else {
                            updateFavorit(SysID, false, btnFavorites);
                        }
                        pPopwindow.dismiss();
                    }
                });

                pPopwindow.setTouchable(true);
                pPopwindow.setOutsideTouchable(true);
                // PopupWindow dismisses on an outside touch only when it has a background on older
                // platform versions, which is why an empty drawable is set.
                pPopwindow.setBackgroundDrawable(new BitmapDrawable());
                pPopwindow.showAsDropDown(v, 0, 0);

            }
        });

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        iv_IsEssence = (ImageView) findViewById(R.id.iv_IsEssence);
        iv_IsEssence.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag holds the value to send, not the current state. initDataAll and
                // the response handler store "1" while the note is not essence and "0" while it
                // is.
                if (noteORM == null) return;
                updateIsEssence(SysID, v.getTag().toString());
            }
        });
        iv_IsTop = (ImageView) findViewById(R.id.iv_IsTop);
        iv_IsTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same tag convention as the essence toggle, for the top flag.
                if (noteORM == null) return;
                updateIsTop(SysID, v.getTag().toString());
            }
        });
        tvForumName = (TextView) findViewById(R.id.tvForumName);
        tvForumName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShownotelistActivity.this.finish();
            }
        });

        tvReplyNum = (TextView) findViewById(R.id.tvReplyNum);

        layoutTopMenu = (LinearLayout) findViewById(R.id.layoutTopMenu);
        // The admin tools stay hidden unless the intent passed IfAdmin "1".
        if (IfAdmin.equals("1")) {
            layoutTopMenu.setVisibility(View.VISIBLE);
        }

        lvReplyNoteList = (PullToRefreshListView) findViewById(R.id.lvReplyNoteList);
        lvReplyNoteList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadServerContent();
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up sends initState 1 with the current lastSearchTime cursor, so the
                // callback appends the next page instead of replacing the list.
                if (forumConfig.getSetConfig().getIfShowSelf()) {
                    getReplyNotes(1, Landlord);
                } else {
                    getReplyNotes(1, "");
                }
                new FinishRefresh().execute();
            }
        });
    }

    /**
     * Creates every response handler before any request is sent. Each callback parses the text
     * response, updates noteORM or the reply list, writes to the local database and refreshes
     * views.
     */
    @SuppressLint({"InflateParams", "HandlerLeak"})
    private void initHandler() {
        //获取帖子
        getNoteshandler = new HttpHandler(new HandlerCallback() {
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Unless the server says "noNotes", the body is one record of 20 fields split on
                // '#' and read by position. The city name is looked up locally from the city
                // number in field 9. The date in field 12 is parsed with the yyyy-MM-dd HH:mm:ss
                // pattern into epoch milliseconds.
                if (!obj.toString().equals("noNotes")) {
                    String[] slValue = obj.toString().split("#");
                    noteORM = new NoteORM();
                    noteORM.setSysID(Integer.parseInt(slValue[0]));
                    noteORM.setNoteID(slValue[1]);
                    noteORM.setForumID(slValue[2]);
                    noteORM.setForumName(slValue[3]);
                    noteORM.setTitle(slValue[4]);
                    noteORM.setFContext(slValue[5]);
                    noteORM.setIsEssence(slValue[6]);
                    noteORM.setIsTop(slValue[7]);
                    noteORM.setImagePath(slValue[8]);
                    noteORM.setCityNo(slValue[9]);
                    noteORM.setCityName(CityListDBUtil.getInstance(getBaseContext()).getCityName(slValue[9]));
                    noteORM.setLatitude(slValue[10]);
                    noteORM.setLongitude(slValue[11]);
                    noteORM.setCreateDate(CommFunClass.getDateFarmat(slValue[12], "yyyy-MM-dd HH:mm:ss").getTime());
                    noteORM.setCreateID(slValue[13]);
                    noteORM.setCreater(slValue[14]);
                    noteORM.setReplyNum(Integer.parseInt(slValue[15]));
                    noteORM.setPraiseNum(Integer.parseInt(slValue[16]));
                    noteORM.setCommentNum(Integer.parseInt(slValue[17]));
                    noteORM.setMyPraise(Integer.parseInt(slValue[18]));
                    noteORM.setMyFavorit(Integer.parseInt(slValue[19]));

                    // The fresh note is written to the local cache, then initDataAll fills the
                    // views and loads the reply list.
                    NoteDBUtil.getInstance(getBaseContext()).update(noteORM);
                    initDataAll();
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        //获取更新后的帖子
        getUpdateNoteshandler = new HttpHandler(new HandlerCallback() {
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Partial refresh of an already cached note. Eight '#'-separated fields give
                // SysID, the essence and top flags, the reply, praise and comment counts, and the
                // user's praise and favourite marks. They are written into the existing noteORM,
                // which is non-null whenever initData calls getUpdateNotes.
                if (!obj.toString().equals("noNotes")) {
                    String[] slValue = obj.toString().split("#");
                    noteORM.setSysID(Integer.parseInt(slValue[0]));
                    noteORM.setIsEssence(slValue[1]);
                    noteORM.setIsTop(slValue[2]);
                    noteORM.setReplyNum(Integer.parseInt(slValue[3]));
                    noteORM.setPraiseNum(Integer.parseInt(slValue[4]));
                    noteORM.setCommentNum(Integer.parseInt(slValue[5]));
                    noteORM.setMyPraise(Integer.parseInt(slValue[6]));
                    noteORM.setMyFavorit(Integer.parseInt(slValue[7]));

                    // At start-up with a cached note, initDataAll runs here a second time,
                    // redrawing the header and reloading the list with the new counts.
                    NoteDBUtil.getInstance(getBaseContext()).update(noteORM);
                    initDataAll();
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        //获取回复列表
        getReplyNoteshandler = new HttpargHandler(new HandlerargCallback() {
            public void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2) {
                // Records are split on '#', and each record's 13 fields on '%'. A "noReplyNotes"
                // response leaves the current list as it is, on the first page as well as later
                // ones.
                List<ReplyNoteORM> mList = new ArrayList<ReplyNoteORM>();
                if (!obj.toString().equals("noReplyNotes")) {
                    String[] slValueList = obj.toString().split("#");
                    for (int i = 0; i < slValueList.length; i++) {
                        String[] slValue = slValueList[i].split("%");
                        // This local noteORM shadows the field only inside the loop. The header
                        // block after the loop reads the note field again, so the header copies
                        // the note and not the last reply.
                        ReplyNoteORM noteORM = new ReplyNoteORM();
                        noteORM.setSysID(Integer.parseInt(slValue[0]));
                        noteORM.setNoteID(Integer.parseInt(slValue[1]));
                        noteORM.setFContext(slValue[2]);
                        noteORM.setImagePath(slValue[3]);
                        noteORM.setCityNo(slValue[4]);
                        noteORM.setCityName(CityListDBUtil.getInstance(getBaseContext()).getCityName(slValue[4]));
                        noteORM.setLatitude(slValue[5]);
                        noteORM.setLongitude(slValue[6]);
                        noteORM.setCreateDate(CommFunClass.getDateFarmat(slValue[7], "yyyy-MM-dd HH:mm:ss").getTime());
                        noteORM.setCreateID(slValue[8]);
                        noteORM.setCreater(slValue[9]);
                        noteORM.setPraiseNum(Integer.parseInt(slValue[10]));
                        noteORM.setCommentNum(Integer.parseInt(slValue[11]));
                        noteORM.setMyPraise(Integer.parseInt(slValue[12]));
                        // Keeps the raw date text of each record, so after the loop the cursor is
                        // the last record's create time, which the next pull-up sends.
                        lastSearchTime = slValue[7];
                        // Each reply is also saved locally, so loadLocalContent can show it on the
                        // next visit.
                        ReplyNoteDBUtil.getInstance(getBaseContext()).update(noteORM);
                        mList.add(noteORM);
                    }

                    // arg1 is the initState given to getReplyNotes. A value of 0 rebuilds the list
                    // with the note header at index 0; any other value appends.
                    if (arg1 == 0) {
                        ReplyNoteORM noteHeadORM = new ReplyNoteORM();
                        noteHeadORM.setSysID(noteORM.getSysID());
                        noteHeadORM.setNoteID(noteORM.getSysID());
                        noteHeadORM.setFContext(noteORM.getFContext());
                        noteHeadORM.setImagePath(noteORM.getImagePath());
                        noteHeadORM.setCityNo(noteORM.getCityNo());
                        noteHeadORM.setCityName(noteORM.getCityName());
                        noteHeadORM.setLatitude(noteORM.getLatitude());
                        noteHeadORM.setLongitude(noteORM.getLongitude());
                        noteHeadORM.setCreateDate(noteORM.getCreateDate());
                        noteHeadORM.setCreateID(noteORM.getCreateID());
                        noteHeadORM.setCreater(noteORM.getCreater());
                        noteHeadORM.setPraiseNum(noteORM.getPraiseNum());
                        noteHeadORM.setCommentNum(noteORM.getCommentNum());
                        noteHeadORM.setMyPraise(noteORM.getMyPraise());
                        mList.add(0, noteHeadORM);
                        // mList holds at least the header at this point, and both branches assign
                        // the same list and adapter.
                        if (mList.size() > 0) {
                            replynoteList = mList;
                            shownoteAdapter = new ShownoteListAdapter(ShownotelistActivity.this, replynoteList, setImagehandler);
                            lvReplyNoteList.setAdapter(shownoteAdapter);
                        } else {
                            replynoteList = mList;
                            shownoteAdapter = new ShownoteListAdapter(ShownotelistActivity.this, replynoteList, setImagehandler);
                            lvReplyNoteList.setAdapter(shownoteAdapter);
                        }
                    } else {
                        // CurrentNum is the index of the first appended row. For example, with a
                        // header and 10 replies it is 11; after 10 more are appended, the list
                        // scrolls so that row 11, the first new reply, is shown.
                        int CurrentNum = replynoteList.size();
                        if (mList.size() > 0) {
                            for (int i = 0; i < mList.size(); i++) {
                                replynoteList.add(mList.get(i));
                            }
                            shownoteAdapter.notifyDataSetChanged();
                            lvReplyNoteList.getRefreshableView().setSelection(CurrentNum);
                        }
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });


        //设置是否精华（回调函数）
        getUpdateIsEssencehandler = new HttpHandler(new HandlerCallback() {
            public void mHandlerSuccess(Object obj, int returnCode) {
                // The response is the note's new essence value; "false" or empty leaves the view
                // untouched. "0" means the note is not essence now, so the tag becomes "1" for the
                // next click, matching initDataAll.
                if (!obj.toString().equals("false") && !obj.toString().equals("")) {
                    if (obj.toString().equals("0")) {
                        iv_IsEssence.setTag("1");
                        iv_IsEssence.setImageResource(R.drawable.img_note_isessence_focused);
                    } else {
                        iv_IsEssence.setTag("0");
                        iv_IsEssence.setImageResource(R.drawable.img_note_isessence_default);
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        //设置是否置顶（回调函数）
        getUpdateIsTophandler = new HttpHandler(new HandlerCallback() {
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Same response handling as the essence toggle, applied to the top flag.
                if (!obj.toString().equals("false") && !obj.toString().equals("")) {
                    if (obj.toString().equals("0")) {
                        iv_IsTop.setTag("1");
                        iv_IsTop.setImageResource(R.drawable.img_note_istop_focused);
                    } else {
                        iv_IsTop.setTag("0");
                        iv_IsTop.setImageResource(R.drawable.img_note_istop_default);
                    }
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        //收藏（回调函数）
        getUpdateFavorithandler = new HttpargHandler(new HandlerargCallback() {
            public void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2) {
                // An arg1 of 1 means the favourite was added, and the numeric SysID is stored as
                // the mark; 0 clears it. Only the favourite column is written back to the cache.
                if (arg1 == 0) {
                    noteORM.setMyFavorit(0);
                } else {
                    noteORM.setMyFavorit(Integer.parseInt(SysID));
                }

                NoteDBUtil.getInstance(getBaseContext()).updateMyFavorit(noteORM);

                // obj is the menu button passed through updateFavorit. The popup was dismissed
                // right after the click, so this relabels a detached button; the next menu opening
                // reads noteORM again.
                Button btnFavorites = (Button) obj;
                if (noteORM.getMyFavorit() == 0) {
                    Drawable drawableFavorites = getResources().getDrawable(R.drawable.imgmenu_favorite_focused);
                    drawableFavorites.setBounds(0, 0, drawableFavorites.getMinimumWidth(), drawableFavorites.getMinimumHeight());
                    btnFavorites.setCompoundDrawables(drawableFavorites, null, null, null);
                    btnFavorites.setText("还未收藏");
                } else {
                    Drawable drawableFavorites = getResources().getDrawable(R.drawable.imgmenu_favorite_default);
                    drawableFavorites.setBounds(0, 0, drawableFavorites.getMinimumWidth(), drawableFavorites.getMinimumHeight());
                    btnFavorites.setCompoundDrawables(drawableFavorites, null, null, null);
                    btnFavorites.setText("已经收藏");
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
            }
        });

        // The adapter sends messages here to request a redraw. Any exception, such as the adapter
        // not being set yet, is ignored.
        setImagehandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    shownoteAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        };

        sharehandler = new HttpHandler(new HandlerCallback() {
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Hides the progress that postShare showed, before the result is handled.
                hiddenProgress();
                if (!obj.toString().equals("false") && !obj.toString().equals("")) {
                    // The response is the share id, placed into the share link; "false" or empty
                    // shows a failure toast instead.
                    String pid = obj.toString();
                    String url = String.format("http://share.example/index.php/Home/Share/index/pid/%s.html", pid);
                    String imagepath = "";
                    // Only the first of the comma-separated image paths is used. It is passed with
                    // BaseApplication.SDcardCommDir and the "forum/notes" folder to BitmapUtil to
                    // get a local file path; with no image, an empty path is shared.
                    if (!CommFunClass.IsEmpty(noteORM.getImagePath())) {
                        String[] slValue = noteORM.getImagePath().split(",");
                        imagepath = BitmapUtil.getOutputMediaFileAndExtend(BaseApplication.SDcardCommDir, "forum/notes", slValue[0]);
                    }

                    ShareUtil.ShareLocalImage(ShownotelistActivity.this, noteORM.getTitle(), url, noteORM.getFContext(), imagepath);
                } else {
                    CommFunClass.showShortToast("分享失败");
                }
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                if (ifHideProgress) hiddenProgress();
            }
        });
    }

    /**
     * Reads the note from the local cache first. On a miss, the full note is fetched and the page
     * fills when it arrives. On a hit, the page fills at once and only the changing flags and
     * counters are fetched. The menu toggles also rerun this to rebuild the page.
     */
    private void initData() {
        noteORM = NoteDBUtil.getInstance(getBaseContext()).get(SysID);
        if (noteORM == null) {
            getNotes();
        } else {
            initDataAll();
            getUpdateNotes();
        }
    }

    /**
     * Copies the note into the header views and shared fields, then reloads the reply list;
     * noteORM must be non-null. It runs after every note response and every menu toggle.
     */
    private void initDataAll() {
        // SysID is rewritten from the note, so later requests use the note's own id.
        SysID = "" + noteORM.getSysID();
        Landlord = noteORM.getCreateID();
        landlordName = noteORM.getCreater();
        tvTitle.setText(noteORM.getTitle());
        tvForumName.setText(noteORM.getForumName());
        tvForumName.setTag(noteORM.getForumID());
        // Each tag stores the value to send on the next tap: "1" while the flag is not set, and
        // "0" while it is. The focused icon marks the not-set state.
        if (noteORM.getIsEssence().equals("0")) {
            iv_IsEssence.setTag("1");
            iv_IsEssence.setImageResource(R.drawable.img_note_isessence_focused);
        } else {
            iv_IsEssence.setTag("0");
            iv_IsEssence.setImageResource(R.drawable.img_note_isessence_default);
        }

        if (noteORM.getIsTop().equals("0")) {
            iv_IsTop.setTag("1");
            iv_IsTop.setImageResource(R.drawable.img_note_istop_focused);
        } else {
            iv_IsTop.setTag("0");
            iv_IsTop.setImageResource(R.drawable.img_note_istop_default);
        }

        tvReplyNum.setText("" + noteORM.getReplyNum());
        // addBrowse reads tvTitle, so it starts only after the title is set, and only once per
        // activity.
        if (!browseAdded) {
            browseAdded = true;
            addBrowse();
        }
        // Rebuilds the list from the cache, which in turn requests the first page from the server.
        loadLocalContent();
    }

    /**
     * Fetches the full note on a worker thread. Parameters are encoded into the URL path by
     * getHttpRequestXML and sent with POST and a 5 second read timeout. The return code in what is
     * 1 on HTTP 200, -4 on any other status, -1 when getCacheNetState reports no network, and -3
     * on an exception. obj holds the body, or "0" when there is none.
     */
    private void getNotes() {
        new Thread() {
            public void run() {
                int iReturnCode;
                String getHttpObj = "0";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", SysID);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/getNotes/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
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

                // The result is sent to getNoteshandler on failure too, with the case given in
                // what.
                Message httpMessage = getNoteshandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                getNoteshandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Uses the same request pattern and return codes as getNotes, against getUpdateNotes, whose
     * shorter response carries only flags and counters.
     */
    private void getUpdateNotes() {
        new Thread() {
            public void run() {
                int iReturnCode;
                String getHttpObj = "0";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", SysID);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/getUpdateNotes/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = getUpdateNoteshandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                getUpdateNoteshandler.sendMessage(httpMessage);
            }
        }.start();
    }


    /**
     * Requests one page of up to PageSize replies, positioned by the lastSearchTime cursor and
     * optionally filtered by initLandlord. initState travels in arg1 so the callback knows whether
     * to replace (0) or append. SysID and lastSearchTime are read when the thread runs, not when
     * it is started.
     */
    private void getReplyNotes(final int initState, final String initLandlord) {
        new Thread() {
            public void run() {
                int iReturnCode;
                String getHttpObj = "0";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", SysID);
                        mapPost.put("PageSize", PageSize + "");
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        mapPost.put("Landlord", initLandlord);
                        // The cursor is URL-encoded because its date format contains a space and
                        // colons.
                        mapPost.put("CreateDate", URLEncoder.encode(lastSearchTime, "utf-8"));
                        CommFunClass.LogE(lastSearchTime);
                        String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/getReplyNoteList/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = getReplyNoteshandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                httpMessage.arg1 = initState;
                getReplyNoteshandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Sends the admin essence value pOprType, taken from the icon's tag, for note pSysID. The
     * return codes match getNotes, but on failure obj stays null rather than "0".
     */
    private void updateIsEssence(final String pSysID, final String pOprType) {
        new Thread() {
            public void run() {
                int iReturnCode;
                String inputStr = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", pSysID);
                        mapPost.put("IsEssence", pOprType);
                        String urlstr = appcon.getGetForumUrl() + "/getUpdateNoteIsEssence/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = getUpdateIsEssencehandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                getUpdateIsEssencehandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Works the same as updateIsEssence, for the top flag, and posts to getUpdateIsTophandler.
     */
    private void updateIsTop(final String pSysID, final String pOprType) {
        new Thread() {
            public void run() {
                int iReturnCode;
                String inputStr = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", pSysID);
                        mapPost.put("IsTop", pOprType);
                        String urlstr = appcon.getGetForumUrl() + "/getUpdateNoteIsTop/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = getUpdateIsTophandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                getUpdateIsTophandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Adds the note to the user's favourites when pIsChecked is true, and otherwise removes it. It
     * sends RelateType "6" and the URL-encoded title currently shown in tvTitle.
     */
    private void updateFavorit(final String pSysID, final boolean pIsChecked, final Button btnFavorit) {
        new Thread() {
            public void run() {
                int iReturnCode;
                String inputStr = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", pSysID);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        mapPost.put("RelateType", "6");
                        mapPost.put("Title", URLEncoder.encode(tvTitle.getText().toString(), "utf-8"));
                        String urlstr = appcon.getGetForumUrl();
                        if (pIsChecked) {
                            urlstr += "/addFavorit/" + CommFunClass.getHttpRequestXML(mapPost);
                        } else {
                            urlstr += "/delFavorit/" + CommFunClass.getHttpRequestXML(mapPost);
                        }
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);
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

                // A message is sent only when the body is exactly "true"; any other answer or
                // failure leaves noteORM and the button unchanged. arg1 tells the handler the new
                // state, and obj carries the button to relabel.
                if ("true".equals(inputStr)) {
                    Message httpMessage = getUpdateFavorithandler.obtainMessage();
                    httpMessage.what = iReturnCode;
                    if (pIsChecked) {
                        httpMessage.arg1 = 1;
                    } else {
                        httpMessage.arg1 = 0;
                    }

                    httpMessage.obj = btnFavorit;
                    getUpdateFavorithandler.sendMessage(httpMessage);
                }
            }
        }.start();
    }

    /**
     * Records one view of the note on the server, with the same parameters as a favourite. The
     * response body is not read: getResponseCode only makes the request complete, and the
     * connection is closed in finally. Errors are only printed.
     */
    private void addBrowse() {
        new Thread() {
            public void run() {
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        AppConfig appcon = gApp.GetAppConfig();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("MSysID", SysID);
                        mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
                        mapPost.put("RelateType", "6");
                        mapPost.put("Title", URLEncoder.encode(tvTitle.getText().toString(), "utf-8"));
                        String urlstr = appcon.getGetForumUrl() + "/addBrowse/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        try {
                            conn.getResponseCode();
                        } finally {
                            conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shows a progress message, then asks the server to create a share for note SysID by the
     * current user. The Message is always sent, so sharehandler gets the chance to hide the
     * progress; its failure callback hides it only when ifHideProgress is true.
     */
    private void postShare(final String relateType) {
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread() {
            public void run() {
                int iReturnCode;
                String inputStr = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("RelateType", relateType);
                        mapPost.put("RelateID", SysID);
                        mapPost.put("ShareID", gApp.GetAppConfig().getSysID() + "");
                        String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/PostShare/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = sharehandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                sharehandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Empty background task whose onPostExecute runs on the main thread after the refresh callback
     * has returned, and there ends the pull-to-refresh indicator.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            lvReplyNoteList.onRefreshComplete();
        }
    }
}

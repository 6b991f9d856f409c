/*
 * Shows a preview of a locally stored forum post or reply, queues it for upload, and then polls
 * the server until the server returns a reply body for it. onCreate reads the record key and mode
 * from the intent, loads the matching local record, and creates two main-thread handlers. initView
 * binds the widgets, initData fills them from the record and loads the author avatar from disk or
 * object storage, and postData starts the upload. The upload runnable writes queue entries on a
 * worker thread, marks the record, and schedules a status poll through the handler. Each poll runs
 * on a new thread and either reschedules itself or hands the server body to the handler, which
 * stores it on the record. A volatile flag set in onDestroy stops further rescheduling.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import data.database.BootAppCacheDBUtil;
import data.database.NoteAddDBUtil;
import data.database.NoteDBUtil;
import data.database.ReplyNoteAddDBUtil;
import data.entity.NoteAddORM;
import data.entity.NoteORM;
import data.entity.ReplyNoteAddORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ui.friend.ShowFriendActivity;

/**
 * Works in one of two modes chosen by the OprType extra. "note" uses noteaddORM, notehandler and
 * the note runnables, and any other value uses replynoteORM and the reply ones, so the two paths
 * never mix.
 */
public class PreviewnoteActivity extends BaseActivity {

    /**
     * UUID is both the local database key and the ID each poll sends to the server, as NoteID or
     * as ReplyID.
     */
    String OprType, UUID;
    Handler notehandler = null;
    Handler replynotehandler = null;
    /**
     * Delay in milliseconds before the first poll after queueing and between later polls: 5 * 1000
     * = 5000 ms.
     */
    private int TIME = 5 * 1000;
    NoteAddORM noteaddORM;
    ReplyNoteAddORM replynoteORM;
    /**
     * Gates the comment popup built in both branches of initData; the shown code only reads it.
     */
    boolean ifOpenComment = false;
    /**
     * Written on the main thread in onDestroy and read by worker threads before they reschedule a
     * poll, so it is volatile to make the write visible across threads.
     */
    private volatile boolean destroyed = false;

    TextView tvBack, tvTitle, tvForumName, tvReplyNum, tvUserName, tvCreateInfo,
            tvContext, tvLocation, tvPraise, tvComment, tvImageNum;
    LinearLayout layoutImageNum;
    ImageView ItemImage1, ItemImage2, ItemImage3, ivComment;
    RoundImageView rivImage;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_previewnote);
        UUID = getIntent().getStringExtra("UUID");
        OprType = getIntent().getStringExtra("OprType");
        // Any value other than "note" takes the reply path, so only one record field is loaded and
        // the other stays null. initData's null checks then show nothing if the lookup found no
        // row.
        if (OprType.equals("note")) {
            noteaddORM = NoteAddDBUtil.getInstance(getBaseContext()).get(UUID);
        } else {
            replynoteORM = ReplyNoteAddDBUtil.getInstance(getBaseContext()).get(UUID);
        }
        // Created on the main thread without a Looper argument, so handleMessage runs there even
        // though poll threads send the message. The message body is the server's poll reply, and
        // it is saved as the record's system ID.
        notehandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                NoteAddDBUtil.getInstance(getBaseContext()).updateSysID(UUID, msg.obj.toString());
                CommFunClass.showShortToast("发布成功!");
            }
        };
        // Counterpart of notehandler for the reply table; postReplyNoteList and
        // getUpdateReplyNoteState schedule their work on it.
        replynotehandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ReplyNoteAddDBUtil.getInstance(getBaseContext()).updateSysID(UUID, msg.obj.toString());
                CommFunClass.showShortToast("发布成功!");
            }
        };
        // Order matters: initData writes to the views that initView looks up, and postData's
        // runnables read the record loaded above.
        initView();
        initData();
        postData();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the callbacks are removed, so a worker thread that finishes
        // afterwards sees it and queues no further poll. removeCallbacks only clears polls already
        // waiting in the queue.
        destroyed = true;
        notehandler.removeCallbacks(getUpdateNoteState);
        replynotehandler.removeCallbacks(getUpdateReplyNoteState);
        super.onDestroy();
    }

    private void initView() {
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back text drops any waiting poll before the activity
                // finishes.
                notehandler.removeCallbacks(getUpdateNoteState);
                replynotehandler.removeCallbacks(getUpdateReplyNoteState);
                finish();
            }
        });

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvForumName = (TextView) findViewById(R.id.tvForumName);
        tvReplyNum = (TextView) findViewById(R.id.tvReplyNum);
        tvUserName = (TextView) findViewById(R.id.tvTypeName);
        tvCreateInfo = (TextView) findViewById(R.id.tvCreateInfo);
        tvContext = (TextView) findViewById(R.id.tvContext);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvPraise = (TextView) findViewById(R.id.tvPraise);
        tvComment = (TextView) findViewById(R.id.tvComment);
        ivComment = (ImageView) findViewById(R.id.ivComment);
        tvImageNum = (TextView) findViewById(R.id.tvImageNum);
        layoutImageNum = (LinearLayout) findViewById(R.id.layoutImageNum);
        ItemImage1 = (ImageView) findViewById(R.id.ItemImage1);
        ItemImage2 = (ImageView) findViewById(R.id.ItemImage2);
        ItemImage3 = (ImageView) findViewById(R.id.ItemImage3);
        rivImage = (RoundImageView) findViewById(R.id.rivImage);
    }

    private void initData() {
        // Both checks are needed: the mode picks the record, and the null check covers a UUID with
        // no stored row.
        if (OprType.equals("note") && noteaddORM != null) {
            tvTitle.setText(noteaddORM.getTitle());
            tvForumName.setText(noteaddORM.getForumName());
            tvForumName.setTag(noteaddORM.getForumID());
            tvForumName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In note mode the forum name only closes this screen; the reply branch
                    // instead opens HomeActivity for that forum.
                    finish();
                }
            });
            // The reply, praise and comment counters are fixed at zero here; none of them is read
            // from the record.
            tvReplyNum.setText("0");
            tvUserName.setText(noteaddORM.getCreater());
            // Compares the creation day with today as yyyyMMdd strings. A post created today at
            // 09:30 shows "09:30 | 楼主", and one from an earlier day shows its MM-dd form instead.
            if (CommFunClass.getDateFarmat(noteaddORM.getCreateDate(), "yyyyMMdd").equals(CommFunClass.getDateFarmat(new Date(), "yyyyMMdd"))) {
                tvCreateInfo.setText(CommFunClass.getDateFarmat(noteaddORM.getCreateDate(), "HH:mm") + " | 楼主");
            } else {
                tvCreateInfo.setText(CommFunClass.getDateFarmat(noteaddORM.getCreateDate(), "MM-dd") + " | 楼主");
            }
            // Emoji codes in the stored text are turned into image spans before display.
            SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(getBaseContext(), noteaddORM.getFContext());
            tvContext.setText(spannableString);
            if (!CommFunClass.IsEmpty(noteaddORM.getCityName())) {
                // The distance is always shown as "(0米)" after the city, and the location view is
                // left untouched when no city was stored.
                tvLocation.setText(noteaddORM.getCityName() + "(0米)");
            }
            tvPraise.setText("0赞");
            tvComment.setText("0评论");

            ivComment.setOnClickListener(new OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    if (ifOpenComment) {
                        // Inflated with a null parent, which is why InflateParams is suppressed;
                        // the popup is created focusable and wraps its content.
                        LinearLayout layout = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(
                                R.layout.main_bind_notecomment, null);
                        PopupWindow pPopwindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        pPopwindow.setTouchable(true);
                        pPopwindow.setOutsideTouchable(true);
                        // An empty BitmapDrawable gives the popup a non-null background, which
                        // older platform versions need before outside touches can dismiss it. The
                        // -60 y offset lifts the popup above the icon's bottom edge.
                        pPopwindow.setBackgroundDrawable(new BitmapDrawable());
                        pPopwindow.showAsDropDown(v, 0, -60);
                    }
                }
            });
            if (CommFunClass.IsEmpty(noteaddORM.getImagePath())) {
                layoutImageNum.setVisibility(View.GONE);
            } else {
                // Thumbnails live under SDcardCommDir/forum/notes/<creation day>/ and are named as
                // the image name plus an "s" suffix, which is the same small file that
                // postNoteList queues for upload.
                String strDaydir = GlobalApp.SDcardCommDir + "/" + "forum/notes" + "/"
                        + CommFunClass.getDateFarmat(noteaddORM.getCreateDate(), "yyyyMMdd") + "/";
                // ImagePath is a comma-separated list of names, and at most three thumbnails are
                // shown. For example, "a,b,c,d" shows as, bs and cs and the badge reads 4, while
                // "a,b" shows two thumbnails and hides the badge.
                String[] slValue = noteaddORM.getImagePath().split(",");
                ItemImage1.setVisibility(View.VISIBLE);
                ItemImage1.setImageURI(Uri.fromFile(new File(strDaydir + slValue[0] + "s")));
                if (slValue.length > 1) {
                    ItemImage2.setVisibility(View.VISIBLE);
                    ItemImage2.setImageURI(Uri.fromFile(new File(strDaydir + slValue[1] + "s")));
                }
                if (slValue.length > 2) {
                    ItemImage3.setVisibility(View.VISIBLE);
                    ItemImage3.setImageURI(Uri.fromFile(new File(strDaydir + slValue[2] + "s")));
                }
                if (slValue.length > 3) {
                    layoutImageNum.setVisibility(View.VISIBLE);
                    tvImageNum.setText(slValue.length + "");
                } else {
                    layoutImageNum.setVisibility(View.GONE);
                }
            }
            // The avatar cache file is named <CreateID>_head.jpg_ under friend/heads, which
            // matches the object key downloadOss fetches, so a downloaded file is found here on
            // the next visit.
            String filedir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "friend/heads");
            String filepath = filedir + noteaddORM.getCreateID() + "_head." + "jpg" + "_";
            File f = new File(filepath);
            final RoundImageView riv = rivImage;
            // A missing file starts a background download that sets the image later; until then
            // rivImage keeps whatever the layout gave it.
            if (!f.exists()) {
                downloadOss(f, riv, noteaddORM.getCreateID() + "", filepath);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // An inSampleSize of 2 decodes the image at half width and half height, which is a
                // quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeFile(filepath, options);
                rivImage.setImageBitmap(bm);
            }
            // The tag carries the creator ID to the click listener, which passes it on as
            // FriendID.
            rivImage.setTag(noteaddORM.getCreateID());
            rivImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PreviewnoteActivity.this, ShowFriendActivity.class);
                    intent.putExtra("FriendID", v.getTag().toString());
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ShowFriendActivity in the task by
                    // clearing the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else if (OprType.equals("reply") && replynoteORM != null) {
            // Title and forum come from the parent note, looked up in the note table by the
            // reply's NoteID.
            final NoteORM tempNote = NoteDBUtil.getInstance(getBaseContext()).get(replynoteORM.getNoteID().toString());
            tvTitle.setText(tempNote.getTitle());
            tvForumName.setText(tempNote.getForumName());
            tvForumName.setTag(tempNote.getForumID());
            tvForumName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the forum's home screen, clearing activities above an existing
                    // HomeActivity, and then closes the preview.
                    Intent in = new Intent(PreviewnoteActivity.this,HomeActivity.class);
                    in.putExtra("ForumID", tempNote.getForumID());
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }
            });
            tvReplyNum.setText("0");
            tvUserName.setText(replynoteORM.getCreater());
            if (CommFunClass.getDateFarmat(replynoteORM.getCreateDate(), "yyyyMMdd").equals(CommFunClass.getDateFarmat(new Date(), "yyyyMMdd"))) {
                // Uses the same today-or-earlier date rule as the note branch, with "回复" in place
                // of "楼主".
                tvCreateInfo.setText(CommFunClass.getDateFarmat(replynoteORM.getCreateDate(), "HH:mm") + " | 回复");
            } else {
                tvCreateInfo.setText(CommFunClass.getDateFarmat(replynoteORM.getCreateDate(), "MM-dd") + " | 回复");
            }
            SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(getBaseContext(), replynoteORM.getFContext());
            tvContext.setText(spannableString);
            if (!CommFunClass.IsEmpty(replynoteORM.getCityName())) {
                tvLocation.setText(replynoteORM.getCityName() + "(0米)");
            }
            tvPraise.setText("0赞");
            tvComment.setText("0评论");

            ivComment.setOnClickListener(new OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    if (ifOpenComment) {
                        LinearLayout layout = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(
                                R.layout.main_bind_notecomment, null);
                        PopupWindow pPopwindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        pPopwindow.setTouchable(true);
                        pPopwindow.setOutsideTouchable(true);
                        pPopwindow.setBackgroundDrawable(new BitmapDrawable());
                        pPopwindow.showAsDropDown(v, 0, -60);
                    }
                }
            });
            // Uses the same thumbnail layout and badge rule as the note branch, read from the
            // reply's own ImagePath and creation day.
            if (CommFunClass.IsEmpty(replynoteORM.getImagePath())) {
                layoutImageNum.setVisibility(View.GONE);
            } else {
                String strDaydir = GlobalApp.SDcardCommDir + "/" + "forum/notes" + "/"
                        + CommFunClass.getDateFarmat(replynoteORM.getCreateDate(), "yyyyMMdd") + "/";
                String[] slValue = replynoteORM.getImagePath().split(",");
                ItemImage1.setVisibility(View.VISIBLE);
                ItemImage1.setImageURI(Uri.fromFile(new File(strDaydir + slValue[0] + "s")));
                if (slValue.length > 1) {
                    ItemImage2.setVisibility(View.VISIBLE);
                    ItemImage2.setImageURI(Uri.fromFile(new File(strDaydir + slValue[1] + "s")));
                }
                if (slValue.length > 2) {
                    ItemImage3.setVisibility(View.VISIBLE);
                    ItemImage3.setImageURI(Uri.fromFile(new File(strDaydir + slValue[2] + "s")));
                }
                if (slValue.length > 3) {
                    layoutImageNum.setVisibility(View.VISIBLE);
                    tvImageNum.setText(slValue.length + "");
                } else {
                    layoutImageNum.setVisibility(View.GONE);
                }
            }
            // Uses the same avatar cache lookup as the note branch, keyed by the reply's creator
            // ID.
            String filedir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "friend/heads");
            String filepath = filedir + replynoteORM.getCreateID() + "_head." + "jpg" + "_";
            File f = new File(filepath);
            final RoundImageView riv = rivImage;
            if (!f.exists()) {
                downloadOss(f, riv, replynoteORM.getCreateID() + "", filepath);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeFile(filepath, options);
                rivImage.setImageBitmap(bm);
            }
            rivImage.setTag(replynoteORM.getCreateID());
            rivImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PreviewnoteActivity.this, ShowFriendActivity.class);
                    intent.putExtra("FriendID", v.getTag().toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Downloads the object friend/heads/<friendid>_head.jpg_ from the configured bucket directly
     * to imagePath and shows it in riv on success. f must be the File for imagePath so that a
     * failed download can remove what was written.
     */
    private void downloadOss(final File f, final RoundImageView riv, final String friendid, final String imagePath) {
        final OssHelper osshelper = OssHelper.getOssHelper();
        OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(),
                "friend/heads/" + friendid + "_head.jpg_");
        // Returns at once; progress reports are ignored and the callbacks fire later.
        ossFile.downloadToInBackground(imagePath, new GetFileCallback() {
            @Override
            public void onProgress(String filename, int getlength, int filelength) {
            }

            @Override
            public void onFailure(String filename, OSSException ossEx) {
                // drop a partially written file so the next attempt downloads again
                if (f.exists()) {
                    f.delete();
                }
            }

            @Override
            public void onSuccess(String filename, String filepath) {
                // The decode uses the path the callback reports rather than imagePath.
                CommFunClass.LogE(filename + "," + filepath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half size, the same as the cached-file path in initData.
                options.inSampleSize = 2;
                final Bitmap bm = BitmapFactory.decodeFile(filepath, options);
                // The callback runs on the storage service's thread.
                riv.post(new Runnable() {
                    @Override
                    public void run() {
                        riv.setImageBitmap(bm);
                    }
                });
            }
        });
    }

    // Queues the note and its images for upload, then starts polling for the server state
    Runnable postNoteList = new Runnable() {
        @Override
        public void run() {
            // The runnable itself runs on the main thread through the handler in postData, so the
            // database and bitmap work is moved to a new thread.
            new Thread() {

                public void run() {
                    try {
                        // This is the relative storage directory for the post's images,
                        // forum/notes/ followed by the yyyyMMdd creation day. The same string is
                        // appended to SDcardCommDir to build the local paths.
                        String strDaydir = "forum/notes/"
                                + CommFunClass.getDateFarmat(noteaddORM.getCreateDate(), "yyyyMMdd");
                        String requestUrl = GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl() + "/addNotes/";
                        // The first queue entry holds the record's XML body and the addNotes URL
                        // with no file fields. Only this request entry passes true as the last
                        // argument; the image entries pass false.
                        BootAppCacheDBUtil.getInstance(getBaseContext()).insert(noteaddORM.getXML(), requestUrl, null, null, null, true);
                        if (!CommFunClass.IsEmpty(noteaddORM.getImagePath())) {
                            String[] slValueImage = noteaddORM.getImagePath().split(",");
                            String[] slValueChoose = noteaddORM.getChoosePath().split(",");
                            // ChoosePath is read by the same index as ImagePath, so both lists
                            // must have the same number of entries. For each index, the small file
                            // is queued as is, and the chosen source is compressed into the big
                            // file before the big file is queued.
                            for (int i = 0; i < slValueImage.length; i++) {
                                String smallImagePath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, strDaydir) + slValueImage[i] + "s";
                                String bigImagePath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, strDaydir) + slValueImage[i];
                                BootAppCacheDBUtil.getInstance(getBaseContext()).insert(null, null, smallImagePath, strDaydir + "/" + slValueImage[i] + "s", 0, false);
                                BitmapUtil.saveBitmap(BitmapUtil.getimage(slValueChoose[i]), bigImagePath);
                                BootAppCacheDBUtil.getInstance(getBaseContext()).insert(null, null, bigImagePath, strDaydir + "/" + slValueImage[i], 0, false);
                            }
                        }
                        // Reached only if every queue insert and image save above succeeded. An
                        // exception skips this state change.
                        NoteAddDBUtil.getInstance(getBaseContext()).updateDataState(UUID);
                    } catch (Exception e) {
                        // The exception is only printed; nothing is shown to the user.
                        e.printStackTrace();
                        return;
                    }
                    // Runs only when the try block succeeded. The handler
                    // posts to the main thread, and each poll then starts its own worker thread.
                    if (!destroyed)
                        notehandler.postDelayed(getUpdateNoteState, TIME);
                }
            }.start();
        }
    };
    /**
     * Asks the server for the note's state by wrapping UUID as NoteID in request XML, appending it
     * to the URL, and sending a POST with a 5-second read timeout. A 200 reply that is empty or
     * "noNotes" schedules the next poll after TIME, and any other 200 body goes to notehandler. No
     * other outcome reschedules the poll.
     */
    Runnable getUpdateNoteState = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                public void run() {
                    try {
                        // When getCacheNetState reports no network, the thread ends without making
                        // a request or scheduling another poll.
                        if (NetworkUtils.getCacheNetState()) {
                            GlobalApp gApp = GlobalApp.getGlobalApp();
                            Map<String, String> mapPost = new HashMap<String, String>();
                            mapPost.put("NoteID", UUID);
                            String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/getUpdateNoteState/"
                                    + CommFunClass.getHttpRequestXML(mapPost);
                            URL url = new URL(urlstr);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setReadTimeout(5000);
                            if (conn.getResponseCode() == 200) {
                                InputStream inputStream = conn.getInputStream();
                                String inputStr = CommFunClass.getUTF8String(inputStream);
                                if (CommFunClass.IsEmpty(inputStr) || inputStr.equals("noNotes")) {
                                    if (!destroyed)
                                        notehandler.postDelayed(getUpdateNoteState, TIME);
                                } else {
                                    // Sending the body ends the polling chain, because only the
                                    // empty or "noNotes" case reposts this runnable.
                                    Message httpMessage = notehandler.obtainMessage();
                                    httpMessage.obj = inputStr;
                                    notehandler.sendMessage(httpMessage);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    /**
     * Reply counterpart of postNoteList: it queues to addReplyNotes and then polls with
     * getUpdateReplyNoteState.
     */
    Runnable postReplyNoteList = new Runnable() {
        @Override
        public void run() {
            new Thread() {

                public void run() {
                    try {
                        String strDaydir = "forum/notes/"
                                + CommFunClass.getDateFarmat(replynoteORM.getCreateDate(), "yyyyMMdd");
                        String requestUrl = GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl() + "/addReplyNotes/";
                        BootAppCacheDBUtil.getInstance(getBaseContext()).insert(replynoteORM.getXML(), requestUrl, null, null, null, true);
                        if (!CommFunClass.IsEmpty(replynoteORM.getImagePath())) {
                            String[] slValueImage = replynoteORM.getImagePath().split(",");
                            String[] slValueChoose = replynoteORM.getChoosePath().split(",");
                            // Pairs the lists by index in the same way as the note upload, so
                            // ChoosePath needs as many entries as ImagePath.
                            for (int i = 0; i < slValueImage.length; i++) {
                                String smallImagePath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, strDaydir) + slValueImage[i] + "s";
                                String bigImagePath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, strDaydir) + slValueImage[i];
                                BootAppCacheDBUtil.getInstance(getBaseContext()).insert(null, null, smallImagePath, strDaydir + "/" + slValueImage[i] + "s", 0, false);
                                BitmapUtil.saveBitmap(BitmapUtil.getimage(slValueChoose[i]), bigImagePath);
                                BootAppCacheDBUtil.getInstance(getBaseContext()).insert(null, null, bigImagePath, strDaydir + "/" + slValueImage[i], 0, false);
                            }
                        }
                        // Skipped when any earlier step throws.
                        ReplyNoteAddDBUtil.getInstance(getBaseContext()).updateDataState(UUID);

                    } catch (Exception e) {
                        // The exception is only printed, and returning here also skips the poll
                        // scheduling below.
                        e.printStackTrace();
                        return;
                    }
                    if (!destroyed)
                        replynotehandler.postDelayed(getUpdateReplyNoteState, TIME);
                }
            }.start();
        }
    };
    /**
     * Reply counterpart of getUpdateNoteState: it sends ReplyID and treats an empty body or
     * "noReplyNotes" as not done yet.
     */
    Runnable getUpdateReplyNoteState = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                public void run() {
                    try {
                        if (NetworkUtils.getCacheNetState()) {
                            GlobalApp gApp = GlobalApp.getGlobalApp();
                            Map<String, String> mapPost = new HashMap<String, String>();
                            mapPost.put("ReplyID", UUID);
                            String urlstr = gApp.GetAppConfig().getGetForumUrl() + "/getUpdateReplyNoteState/"
                                    + CommFunClass.getHttpRequestXML(mapPost);
                            URL url = new URL(urlstr);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setReadTimeout(5000);
                            if (conn.getResponseCode() == 200) {
                                InputStream inputStream = conn.getInputStream();
                                String inputStr = CommFunClass.getUTF8String(inputStream);
                                if (CommFunClass.IsEmpty(inputStr) || inputStr.equals("noReplyNotes")) {
                                    if (!destroyed)
                                        replynotehandler.postDelayed(getUpdateReplyNoteState, TIME);
                                } else {
                                    // This ends the reply polling chain; replynotehandler saves
                                    // the body as the reply's system ID on the main thread.
                                    Message httpMessage = replynotehandler.obtainMessage();
                                    httpMessage.obj = inputStr;
                                    replynotehandler.sendMessage(httpMessage);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    /**
     * Called from onCreate, so this Handler uses the main looper. The chosen runnable runs there
     * 100 ms later and at once hands its work to a new thread.
     */
    private void postData() {
        Handler InitHandler = new Handler();
        if (OprType.equals("note"))
            InitHandler.postDelayed(postNoteList, 100);
        else
            InitHandler.postDelayed(postReplyNoteList, 100);
    }
}

/*
 * Shows one forum note or reply, chosen by the SysID and NoteType extras, and lets the user praise
 * it and comment on it. The record is first read from the local NoteDBUtil store and rendered. A
 * background request then fetches fresh counters, and only after that reply are the comment list
 * loaded and the praise/comment popup enabled. Each network call runs on its own thread and hands
 * its result to one of four HttpHandler fields, whose callbacks update the views. Those callbacks
 * share mList, dataORM and the count tags on tvPraise and tvComment. Images and avatars are cached
 * as files and fetched from OSS storage when the file is missing.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.ForumConfig;
import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.commutils.SerializableLocation;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.emoji.EmojiRelativeLayout;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.BaiduLocHelper;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.view.MyListView;
import com.zaldevel.view.RoundImageView;

import data.adapter.ShowcommentListAdapter;
import data.database.NoteDBUtil;
import data.entity.NoteORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.friend.ShowFriendActivity;

public class ShownoteActivity extends BaseActivity {
	
	/**
	 * Intent extras: NoteType "0" selects a note, and any other value selects a reply. NoteShow
	 * "1" opens the soft keyboard on entry.
	 */
	String SysID,NoteType,NoteShow;
	SerializableLocation serLocation;
	TextView tvBack,tvTitle,tvForumName,tvReplyNum,tvUserName,tvCreateInfo,tvContext,tvLocation,tvPraise,tvComment,
	         tvImageNum,tvEmoji;
    ImageView ivComment,ItemImage1,ItemImage2,ItemImage3;	
    MyListView lvComment;
    EditText edtComment;
    Button btnSave;
    EmojiRelativeLayout emojilayout;
    ShowcommentListAdapter commentAdapter;
    LinearLayout layoutImage,layoutImageNum,layout_process;
    RoundImageView rivImage;
	
	/**
	 * Local record for SysID, or null when the store has none. initData renders nothing when it is
	 * null, and the refresh handler then skips its update.
	 */
	NoteORM dataORM;
	
	/**
	 * Stays false until the counter refresh succeeds, and the ivComment popup does nothing while
	 * it is false. This keeps praise actions from running before dataORM holds the server's
	 * MyPraise value.
	 */
	boolean ifOpenComment = false;
	
	/**
	 * Each handler pairs with one worker method: getUpdateNotes, getNoteComment, updatePraise and
	 * updateComment. They must be built by initHandler before any of those methods starts its
	 * thread, because the threads call obtainMessage on them.
	 */
	HttpHandler getUpdateNoteshandler = null,getNoteCommenthandler = null,getupdatePraisehandler = null,
			getupdateCommenthandler = null;
	
	/**
	 * Comment rows shared with commentAdapter. Each row holds the keys SysID, FContext,
	 * CreateDate, ShortName and CreateID. Rows come from the server list and from comments the
	 * user posts here.
	 */
	List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_shownote);
		
		SysID = getIntent().getStringExtra("SysID");
		NoteType = getIntent().getStringExtra("NoteType");
		NoteShow = getIntent().getStringExtra("NoteShow");
		serLocation = GlobalApp.getGlobalApp().currentLocation;
		
		// initView must run before initData and initHandler, because both dereference the view
		// fields it assigns.
		initView();
		if(NoteType.equals("0")){
			dataORM = NoteDBUtil.getInstance(getBaseContext()).get(SysID);
		}else{
			dataORM = NoteDBUtil.getInstance(getBaseContext()).getReply(SysID);
		}
		
		// NoteShow "1" toggles the keyboard open so the user can type a comment at once; any other
		// value starts with it hidden and lets the window resize.
		if(NoteShow.equals("1")){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		initData();
		initHandler();
		
		// Kicks off the chain refresh → initsubData → getNoteComment; it must follow initHandler
		// because the thread posts to getUpdateNoteshandler.
		getUpdateNotes();
	}

	private void initHandler(){
		getUpdateNoteshandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// "noNotes" means the server has no record. A null dataORM means there is no local
				// copy to update, so both cases leave the screen as rendered from the store.
				if(!obj.toString().equals("noNotes") && dataORM != null){
					// '#'-separated fields; their layout depends on whether this is a note or a reply
					String[] slValue = obj.toString().split("#");
					
					// Notes carry six fields after index 0: essence flag, top flag, reply, praise
					// and comment counts, and the caller's praise marker. Only the note branch
					// writes the record back to NoteDBUtil, so reply counters are refreshed on
					// screen only.
					if(NoteType.equals("0"))
					{
						dataORM.setIsEssence(slValue[1]);
						dataORM.setIsTop(slValue[2]);
						dataORM.setReplyNum(Integer.parseInt(slValue[3]));
						dataORM.setPraiseNum(Integer.parseInt(slValue[4]));
						dataORM.setCommentNum(Integer.parseInt(slValue[5]));
						dataORM.setMyPraise(Integer.parseInt(slValue[6]));
						
						NoteDBUtil.getInstance(getBaseContext()).update(dataORM);
					}else{
						dataORM.setPraiseNum(Integer.parseInt(slValue[1]));
						dataORM.setCommentNum(Integer.parseInt(slValue[2]));
						dataORM.setMyPraise(Integer.parseInt(slValue[3]));
					}
					
					
					// Enabling the popup only here ensures that praise add/remove is chosen from a
					// MyPraise value fresh from the server.
					ifOpenComment = true;
					// Re-renders the counters and their tags from the updated dataORM. It must
					// precede any praise or comment callback, because those read the tags as the
					// current counts.
					initsubData();
					getNoteComment();
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}
		});
		
		getNoteCommenthandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// The progress bar was shown by getNoteComment; it is hidden first so it
				// disappears even when the reply holds no comments.
				layout_process.setVisibility(View.GONE);
				if(!(obj.toString().equals("noComment") || obj.toString().equals(""))){
					
					// Records are separated by '#' and fields by '%'. For example,
					// "5%hi%t%n%9#6%ok%t%m%4" yields two rows, with SysID 5 and 6. A record with
					// fewer than five fields throws on the missing index.
					String[] slValueList = obj.toString().split("#");
					for(int i=0;i<slValueList.length;i++){
						String[] slValue = slValueList[i].split("%");
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("SysID", slValue[0]);
						map.put("FContext", slValue[1]);
						map.put("CreateDate", slValue[2]);
						map.put("ShortName", slValue[3]);
						map.put("CreateID", slValue[4]);
						
						mList.add(map);
					}

					// A fresh adapter over the shared mList replaces any earlier one; the
					// post-comment handler relies on commentAdapter existing once mList has rows.
					commentAdapter = new ShowcommentListAdapter(ShownoteActivity.this, mList);
					lvComment.setAdapter(commentAdapter);
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				layout_process.setVisibility(View.GONE);
				
			}
		});
		
		getupdatePraisehandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// The tag holds the praise count set by initsubData as an Integer; toString then
				// parseInt reads it back.
				int iPraiseNum = Integer.parseInt(tvPraise.getTag().toString());
				
				// obj is the function name updatePraise sent, so the add names count up and the
				// del names count down. For example, a tag of 3 becomes 4 and shows "4赞".
				if(obj.equals("addNotePraise") || obj.equals("addReplyPraise")){
					iPraiseNum++;
					tvPraise.setTag(iPraiseNum);
					tvPraise.setText(iPraiseNum + "赞");
					
					// Any non-zero MyPraise makes the popup offer removal next time; storing the
					// parsed SysID gives a non-zero value whenever the ID is non-zero.
					dataORM.setMyPraise(Integer.parseInt(SysID));
				}else{
					iPraiseNum--;
					tvPraise.setTag(iPraiseNum);
					tvPraise.setText(iPraiseNum + "赞");
					
					// Zero makes the next popup offer "赞", which is add praise again.
					dataORM.setMyPraise(0);
				}
				
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				
			}
		});
		
		getupdateCommenthandler = new HttpHandler(new HandlerCallback() {
			
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				GlobalApp gApp = GlobalApp.getGlobalApp();
				
				// Builds a local row for the comment just posted, so it shows without reloading
				// the list. SysID "0" stands for a row with no server ID, and obj is the raw (not
				// URL-encoded) text.
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("SysID", "0");
				map.put("FContext", obj.toString());
				map.put("CreateDate", CommFunClass.getDateFarmat("yyyy-MM-dd HH:mm:ss"));
				map.put("ShortName", gApp.GetAppConfig().getShortName());
				map.put("CreateID", gApp.GetAppConfig().getSysID());

				mList.add(map);
				// With more than one row, an adapter already exists from the list load or an
				// earlier post, so it only needs a refresh. With exactly one row this is the first
				// row, and commentAdapter may still be null.
				if(mList.size()>1){
					commentAdapter.notifyDataSetChanged();
				}else{
					commentAdapter = new ShowcommentListAdapter(ShownoteActivity.this, mList);
					lvComment.setAdapter(commentAdapter);
				}
				
				// Same tag scheme as praise: the stored Integer count is read, incremented and
				// written back. For example, 2 becomes 3 and shows "3评论".
				int iCommentNum = Integer.parseInt(tvComment.getTag().toString());
				iCommentNum++;
				tvComment.setTag(iCommentNum);
				tvComment.setText(iCommentNum + "评论");
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard through the currently focused view's window token once the
				// comment is shown.
				imm.hideSoftInputFromWindow(ShownoteActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				layout_process.setVisibility(View.GONE);
			}
		});
	}
		
	private void initView(){
		tvBack = (TextView) findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSave = (Button) findViewById(R.id.btnSave);
		// Posting requires a forum login (ForumHelper.IsLoginForum) and non-empty text. The
		// endpoint follows NoteType, the same as the praise calls.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
				if(ForumHelper.IsLoginForum(ShownoteActivity.this,appcon.getSysID())){
					if(edtComment.getText().toString() != null && 
						!"".equals(edtComment.getText().toString())){
						if(NoteType.equals("0")){
							updateComment("addNoteComment",edtComment.getText().toString());
						}else{
							updateComment("addReplyComment",edtComment.getText().toString());
						}
							
						// The field and emoji panel are cleared right away, before the server
						// answers. A failed post therefore loses the typed text and adds no row.
						edtComment.setText("");
						emojilayout.hideEmojiView();
					}else{
						CommFunClass.showShortToast("评论内容不能为空！");
					}
				}
			}
		});
		
		tvEmoji = (TextView) findViewById(R.id.tvEmoji);
		tvEmoji.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emojilayout.showOtherEmojiView();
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
		
		layoutImage = (LinearLayout) findViewById(R.id.layoutImage);
		tvImageNum = (TextView) findViewById(R.id.tvImageNum);
		layoutImageNum = (LinearLayout) findViewById(R.id.layoutImageNum);
		ItemImage1 = (ImageView) findViewById(R.id.ItemImage1);
		ItemImage2 = (ImageView) findViewById(R.id.ItemImage2);
		ItemImage3 = (ImageView) findViewById(R.id.ItemImage3);
		
		lvComment = (MyListView) findViewById(R.id.lvComment);
		edtComment = (EditText) findViewById(R.id.edtComment);
		
		layout_process = (LinearLayout) findViewById(R.id.layout_process);
		
		emojilayout = (EmojiRelativeLayout) findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		// Binds the emoji panel to edtComment so picked emoji are inserted into the comment text;
		// tvEmoji only shows the panel.
		emojilayout.initEnojiView(edtComment);
		
		rivImage = (RoundImageView) findViewById(R.id.rivImage);
	}
	
	private void initData(){
		
		if(dataORM != null){
			tvTitle.setText(dataORM.getTitle());
			tvForumName.setText(dataORM.getForumName());
			tvForumName.setTag(dataORM.getForumID());
			tvForumName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// CLEAR_TOP returns to an existing HomeActivity for this forum rather than
					// stacking a new one, and finish() drops this screen.
					Intent intent = new Intent(ShownoteActivity.this,HomeActivity.class);
				    intent.putExtra("ForumID", dataORM.getForumID());
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);
				    finish();
				}
			});
			tvReplyNum.setText(dataORM.getReplyNum().toString());
			tvUserName.setText(dataORM.getCreater());
			// Dates are compared as yyyyMMdd strings. A record from today shows its time (HH:mm),
			// and an older one shows month and day (MM-dd). The suffix marks a note ("楼主") or a
			// reply ("回复").
			if(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"yyyyMMdd")
					.equals(CommFunClass.getDateFarmat(new Date(), "yyyyMMdd"))){
				if(NoteType.equals("0")){
					tvCreateInfo.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"HH:mm") + " | 楼主");
				}else{
					tvCreateInfo.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(), "HH:mm")+ " | 回复");
				}
			}else{
				if(NoteType.equals("0")){
					tvCreateInfo.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(),"MM-dd") + " | 楼主");
				}else{
					tvCreateInfo.setText(CommFunClass.getDateFarmat(dataORM.getCreateDate(), "MM-dd")+ " | 回复");
				}
			}
			
			// getExpressionString turns emoji codes in the text into image spans; appending ""
			// turns a null text into "null" instead of passing null.
			SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(
					getBaseContext(), dataORM.getFContext()+"");
			tvContext.setText(spannableString);
			
			String strLocation = dataORM.getCityName();
			
			try{
				// The distance is skipped when the city is "未知" or the latitude is "0", which both
				// mean the record has no usable position. getDistance takes longitude before
				// latitude for both points.
				if(!(strLocation.equals("未知") || 
						dataORM.getLatitude().equals("0"))){
					double dLocation = BaiduLocHelper.getDistance(serLocation.getLongitude(), 
							serLocation.getLatitude(), 
							Double.parseDouble(dataORM.getLongitude()), Double.parseDouble(dataORM.getLatitude()));
					// Over 1000 the value is shown in kilometres with one decimal, otherwise in
					// whole metres. For example, 2500 gives "(2.5公里)" and 850 gives "(850米)".
					if(dLocation > 1000){
						DecimalFormat df = new DecimalFormat("0.0"); 
						strLocation = strLocation + "(" + df.format(dLocation/1000).toString() + "公里)";
					}else{
						DecimalFormat df = new DecimalFormat("0"); 
						strLocation = strLocation + "(" + df.format(dLocation).toString() + "米)";
					}
				}
			}catch(Exception e){}
			
			tvLocation.setText(strLocation);
			
			// Sets the counters from the stored record so they show before the refresh arrives;
			// the refresh handler calls it again with server values.
			initsubData();
			
			if(ForumConfig.getForumConfig().getSetConfig().getIfShowImage()){
				layoutImage.setVisibility(View.VISIBLE);
				// Images are shown only when the forum setting allows. ImagePath is a comma list
				// of file names, and an empty list hides just the extra-count badge.
				if(CommFunClass.IsEmpty(dataORM.getImagePath())){
					layoutImageNum.setVisibility(View.GONE);
				}else{
					String strDaydir = CommFunClass.getDateFarmat(dataORM.getCreateDate(),"yyyyMMdd");
					// Each thumbnail's tag is "day%imagePath%index", which ItemImageClick splits
					// to open the viewer at that image.
					String strItemImageTag = strDaydir +"%"+dataORM.getImagePath();
					String[] slValue = dataORM.getImagePath().split(",");
					
					ItemImage1.setVisibility(View.VISIBLE);
					ItemImage1.setTag(strItemImageTag+"%" + "0");
					ItemImage1.setOnClickListener(ItemImageClick);
					showOSSImage(ItemImage1, strDaydir,slValue[0]);
					if(slValue.length > 1){
						ItemImage2.setVisibility(View.VISIBLE);
						ItemImage2.setTag(strItemImageTag+"%" + "1");
						ItemImage2.setOnClickListener(ItemImageClick);
						showOSSImage(ItemImage2, strDaydir,slValue[1]);
					}
					if(slValue.length > 2){
						ItemImage3.setVisibility(View.VISIBLE);
						ItemImage3.setTag(strItemImageTag+"%" + "2");
						ItemImage3.setOnClickListener(ItemImageClick);
						showOSSImage(ItemImage3, strDaydir,slValue[2]);
					}
					// Only three thumbnails exist. For "a,b,c,d" the first three show and the
					// badge reads "4", the total count, not the number hidden.
					if(slValue.length > 3){
						layoutImageNum.setVisibility(View.VISIBLE);
						tvImageNum.setText(slValue.length + "");
					}else{
						layoutImageNum.setVisibility(View.GONE);
					}
				}
			}else{
				layoutImage.setVisibility(View.GONE);
			}
			
			String filedir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads");
			// The local avatar file name matches the OSS object key downloadOss fetches, including
			// the trailing "_". The file's existence is the only cache test.
			String filepath = filedir +dataORM.getCreateID()+ "_head."+"jpg" + "_";
			File f = new File(filepath);
			final RoundImageView riv = rivImage;
			
			if(!f.exists()){
				downloadOss(f,riv,dataORM.getCreateID() + "",filepath);
			}else{
				BitmapFactory.Options options = new BitmapFactory.Options();
    			// inSampleSize 2 decodes at half width and height, a quarter of the pixels; it is
    			// enough for the small round avatar.
    			options.inSampleSize = 2;
		        Bitmap bm = BitmapFactory.decodeFile(filepath,options);
		        rivImage.setImageBitmap(bm);
			}
			// The tag carries the author's CreateID, which the click handler passes to
			// ShowFriendActivity as FriendID.
			rivImage.setTag(dataORM.getCreateID());
			rivImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShownoteActivity.this,
							ShowFriendActivity.class);
				    intent.putExtra("FriendID", v.getTag().toString());
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Downloads the avatar object to imagePath and shows it in riv. f and imagePath name the same
	 * file, so a failed download removes the partial file, and the next visit tries again instead
	 * of treating it as cached.
	 */
	private void downloadOss(final File f,final RoundImageView riv,String friendid,String imagePath){
		
		OssHelper osshelper = OssHelper.getOssHelper();
    	OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/"+ friendid + "_head."+"jpg"+"_");
    	ossFile.downloadToInBackground(imagePath, new GetFileCallback() {
	    	@Override
	    	public void onProgress(String filename, int getlength, int filelength) { }
			@Override
			public void onFailure(String filename, OSSException ossEx) { 
				if(f.exists()){
					f.delete();
				}
			}
			@Override
			public void onSuccess(String filename, String filepath) {
				CommFunClass.LogE(filename + "," + filepath);
				BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inSampleSize = 2;
		        final Bitmap bm = BitmapFactory.decodeFile(filepath,options);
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
	@SuppressLint("InflateParams")
	private void initsubData(){
		// The tags store the counts as Integers, and the praise and comment handlers read and
		// rewrite them as the live counts. Re-running this method resets both to dataORM's values.
		tvPraise.setTag(dataORM.getPraiseNum());
		tvPraise.setText(dataORM.getPraiseNum() + "赞");
		tvComment.setTag(dataORM.getCommentNum());
		tvComment.setText(dataORM.getCommentNum() + "评论");
		// Each call replaces the listener. The popup is built on every click, so its praise label
		// reflects dataORM.getMyPraise() at click time.
		ivComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				if(ifOpenComment){
					LinearLayout layout = (LinearLayout)
								LayoutInflater.from(getBaseContext()).inflate(R.layout.main_bind_notecomment,null);
					final PopupWindow pPopwindow = new PopupWindow(layout,LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,true);	
					
					final TextView tvPraise = (TextView) layout.findViewById(R.id.tvPraise);
					LinearLayout layoutPraise = (LinearLayout) layout.findViewById(R.id.layoutPraise);
					LinearLayout layoutComment = (LinearLayout) layout.findViewById(R.id.layoutComment);
					// The comment item only opens the keyboard for edtComment and closes the
					// popup; posting happens through btnSave.
					layoutComment.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				            pPopwindow.dismiss();
						}
					});
					
					// MyPraise 0 means the user has not praised, so the item adds praise. Any
					// other value makes it remove praise. The label is only a hint; the counter
					// changes in getupdatePraisehandler after the server confirms.
					if(dataORM.getMyPraise() == 0){
						tvPraise.setText("赞");
						layoutPraise.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(NoteType.equals("0")){
									updatePraise("addNotePraise");
								}else{
									updatePraise("addReplyPraise");
								}
								
								tvPraise.setText("取消");
								pPopwindow.dismiss();
							}
						});
					}else{
						tvPraise.setText("取消");
						layoutPraise.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(NoteType.equals("0")){
									updatePraise("delNotePraise");
								}else{
									updatePraise("delReplyPraise");
								}
								tvPraise.setText("取消");
								pPopwindow.dismiss();
							}
						});
					}
					
	        		pPopwindow.setTouchable(true);
	        		pPopwindow.setOutsideTouchable(true);
	        		// A background drawable is set so that outside touches can close the popup.
	        		// showAsDropDown then places it 60 pixels above the bottom of the clicked
	        		// icon.
	        		pPopwindow.setBackgroundDrawable(new BitmapDrawable());
	        		pPopwindow.showAsDropDown(v, 0, -60);
				}
			}
		});
	}

	/**
	 * Sends the praise action pFunName on a worker thread. The parameters are serialized by
	 * getHttpRequestXML into the URL path after "/pFunName/". Only a body of exactly "true" posts
	 * pFunName to getupdatePraisehandler. A network failure, a non-200 status or an exception
	 * posts nothing, so the count stays unchanged.
	 */
	private void updatePraise(final String pFunName){
		new Thread() {

		public void run() {
        	String getHttpObj = "";
			try {
				if(NetworkUtils.getCacheNetState()){
					GlobalApp gApp = GlobalApp.getGlobalApp();
					AppConfig appcon = gApp.GetAppConfig();
					Map<String, String> mapPost = new HashMap<String, String>();
					mapPost.put("MSysID", SysID);
					mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
					
					String urlstr = appcon.getGetForumUrl();
					urlstr += "/"+pFunName+"/"+
								CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
	   		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	   		        conn.setRequestMethod("POST");  
	   		        // The read times out after 5 seconds; an exception from the read is caught
	   		        // below and treated as failure.
	   		        conn.setReadTimeout(5*1000);  

	   		     if(conn.getResponseCode()==200){   
			           InputStream inputStream = conn.getInputStream();
			           String inputStr = CommFunClass.getUTF8String(inputStream);
			           getHttpObj = inputStr; 
	   		     }
				}        	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(getHttpObj.equals("true")){
				Message httpMessage = getupdatePraisehandler.obtainMessage();
				httpMessage.obj = pFunName;
		        getupdatePraisehandler.sendMessage(httpMessage); 
			}
		};
	}.start();}

	/**
	 * Posts a comment on a worker thread. The text is URL-encoded for the request, but the handler
	 * gets the raw pContext so the local row shows what the user typed. After a "true" reply, a
	 * second request asks the server to push a notice to the record's author.
	 */
	private void updateComment(final String pFunName,final String pContext){
		new Thread() {

		public void run() {
        	String getHttpObj = "";
			try {
				if(NetworkUtils.getCacheNetState()){
					GlobalApp gApp = GlobalApp.getGlobalApp();
					AppConfig appcon = gApp.GetAppConfig();
					Map<String, String> mapPost = new HashMap<String, String>();
					mapPost.put("MSysID", SysID);
					mapPost.put("FContext", URLEncoder.encode(pContext,"utf-8"));
					mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
					
					String urlstr = appcon.getGetForumUrl();
					urlstr += "/"+pFunName+"/"+
								CommFunClass.getHttpRequestXML(mapPost);
					URL url = new URL(urlstr);
	   		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	   		        conn.setRequestMethod("POST");  
	   		        conn.setReadTimeout(5*1000);  

	   		     if(conn.getResponseCode()==200){   
			           InputStream inputStream = conn.getInputStream();
			           String inputStr = CommFunClass.getUTF8String(inputStream);
			           getHttpObj = inputStr; 
	   		     }
				}        	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(getHttpObj.equals("true")){
				Message httpMessage = getupdateCommenthandler.obtainMessage();
				httpMessage.obj = pContext;
				getupdateCommenthandler.sendMessage(httpMessage); 
			
				//----添加推送信息
				try {
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("SysID", SysID);
						// CType "nc" marks a comment on a note and "rc" one on a reply. CreateID
						// here is the record author's ID, not the current user's.
						if(pFunName.equals("addNoteComment")){
							mapPost.put("CType", "nc");
						}else{
							mapPost.put("CType", "rc");
						}
						mapPost.put("CreateID", dataORM.getCreateID());
						mapPost.put("Title", URLEncoder.encode(dataORM.getTitle(),"utf-8"));
						
						String urlstr = appcon.getGetForumUrl();
						urlstr += "/pushComment/"+
									CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
		   		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		   		        conn.setRequestMethod("POST");  
		   		        conn.setReadTimeout(5*1000);  
		   		        // The response code is read only to make the request complete; the body is
		   		        // ignored, and any failure is swallowed, since the comment is already
		   		        // shown.
		   		        conn.getResponseCode();
		   		        conn.disconnect();
					}
				}catch(Exception e){}
			}
		};
	}.start();}

	/**
	 * Fetches fresh counters for the record, using the note or reply endpoint by NoteType. A
	 * message is always sent: what is 1 on HTTP 200, -4 on another status, -1 without network and
	 * -3 on an exception. obj is the body, or "0" when nothing was read.
	 */
	private void getUpdateNotes(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int iReturnCode;
	        	String getHttpObj = "0";
				try {
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						
						mapPost.put("SysID", SysID);
						mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
						
						String urlstr = gApp.GetAppConfig().getGetForumUrl();
						if(NoteType.equals("0")){
							urlstr += "/getUpdateNotes/"+
									CommFunClass.getHttpRequestXML(mapPost);
						}else{
							urlstr += "/getUpdateReplyNotes/"+
									CommFunClass.getHttpRequestXML(mapPost);
						}
						
						URL url = new URL(urlstr);
		   		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		   		        conn.setRequestMethod("POST");  

		   		        conn.setReadTimeout(5*1000);  
			           
		   		        if(conn.getResponseCode()==200){   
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
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				
				Message httpMessage = getUpdateNoteshandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
		        getUpdateNoteshandler.sendMessage(httpMessage); 	
			}
		}).start();
	}

	/**
	 * Loads the comment list with the same return-code scheme as getUpdateNotes. It shows the
	 * progress layout before the thread starts, and getNoteCommenthandler hides it on both success
	 * and failure.
	 */
	private void getNoteComment(){
		layout_process.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int iReturnCode;
	        	String getHttpObj = "0";
				try {
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						
						mapPost.put("SysID", SysID);
						
						String urlstr = gApp.GetAppConfig().getGetForumUrl();
						if(NoteType.equals("0")){
							urlstr += "/getNoteCommentList/"+
									CommFunClass.getHttpRequestXML(mapPost);
						}else{
							urlstr += "/getReplyCommentList/"+
									CommFunClass.getHttpRequestXML(mapPost);
						}
						
						URL url = new URL(urlstr);
		   		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		   		        conn.setRequestMethod("POST");  

		   		        conn.setReadTimeout(5*1000);  
			           
		   		        if(conn.getResponseCode()==200){   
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
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				
				Message httpMessage = getNoteCommenthandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				getNoteCommenthandler.sendMessage(httpMessage); 	
			}
		}).start();
	}
	
	/**
	 * Rebuilds every image's OSS path from the thumbnail tag. For example, the tag
	 * "D%a.jpg,b.jpg%1" yields "forum/notes/D/a.jpg,forum/notes/D/b.jpg" and start index "1". The
	 * viewer thus gets full image names, while thumbnails use the "s"-suffixed keys.
	 */
	private OnClickListener ItemImageClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String[] slTag = v.getTag().toString().split("%");
			String OssDir = "forum/notes/" +slTag[0]+"/";
			String Index = slTag[2];
			String[] slImage = slTag[1].split(",");
			String  ossPath = "";
			for (int i = 0; i < slImage.length; i++) {
				if(CommFunClass.IsEmpty(ossPath)){
			    	ossPath = OssDir+slImage[i];
			    }else{
			    	ossPath += "," + OssDir+slImage[i];
			    }
			}
			ImagePlayerActivity.OpenImagePlay(ShownoteActivity.this,
					GlobalApp.SDcardCommDir,ossPath, Index);
		}
	};

	/**
	 * Shows the thumbnail of sImageName from day folder sDayDir. The local file and the OSS key
	 * both add an "s" to the name, and an existing local file is used without contacting OSS.
	 */
	private void showOSSImage(ImageView ItemImage,String sDayDir,String sImageName){
		String strDaydir = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir+ "/" + "forum/notes", sDayDir);
		String filepath = strDaydir + sImageName+ "s";
		final File f = new File(filepath);
		final ImageView iv = ItemImage;
		
		if(!f.exists()){
			OssHelper osshelper = OssHelper.getOssHelper();
			OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "forum/notes/"+ sDayDir+ "/"+ sImageName + "s");
		    ossFile.downloadToInBackground(filepath, new GetFileCallback() {
		    	@Override
		    	public void onProgress(String filename, int getlength, int filelength) { }
				@Override
				public void onFailure(String filename, OSSException ossEx) { 
					// A failed download can leave a partial file; deleting it keeps the existence
					// check from treating it as a valid cached thumbnail.
					if(f.exists()){
						f.delete();
					}
				}
				@Override
				public void onSuccess(String filename, final String filepath) {
					// The callback runs on the storage service's thread.
					iv.post(new Runnable() {
						@Override
						public void run() {
							iv.setImageURI(Uri.fromFile(new File(filepath)));
						}
					});
				}	 
		    });
		}else{
			// Cached case: the file is loaded from disk directly on the calling thread, since no
			// callback is involved.
			iv.setImageURI(Uri.fromFile(new File(filepath)));
		}
	}
}

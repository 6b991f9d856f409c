/*
 * Shows one forum section: a header with its name, admin, description and logo, and a
 * pull-to-refresh list of its notes, with follow/unfollow, share and a two-press back exit.
 * onCreate resolves ForumID, builds the handlers, wires the views, shows the locally stored
 * section while fetching a fresh copy, then shows stored notes and requests the first server page.
 * Each request runs on a new Thread and posts a Message to its handler: what is 1, -1, -3 or -4,
 * and obj is the response body or null. Parsed sections and notes are written to the local
 * database, and lastSearchTime is the paging cursor that the note requests share.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.ShareUtil;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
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
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.RBaiduLocHelper;
import com.zaldevel.view.ButtonImageText;
import com.zaldevel.view.RoundImageView;

import data.adapter.NoteListAdapter;
import data.database.CityListDBUtil;
import data.database.NoteListDBUtil;
import data.database.SectionDBUtil;
import data.database.SectionListDBUtil;
import data.entity.NoteListORM;
import data.entity.SectionORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {
	
	TextView tvMenu;
	TextView tvSearch;
	LinearLayout layoutAlert;
	/**
	 * Maps the city number in each parsed note record to a display name.
	 */
	CityListDBUtil cityDB;
	// 首次点击时间
	long firstTime = 0;
	
	PullToRefreshListView lvnoteList;
	NoteListAdapter noteAdapter;
	Button btnConcern;
	ButtonImageText BtnMoreSection,BtnIssueNote;
	RoundImageView rivImage;
	TextView tvForumName;
	TextView tvForumAdminName;
	TextView tvFContext;
	RBaiduLocHelper bdLocHelper;
	
	/**
	 * Receives follow/unfollow results, whose body is either "<op>#fail" or "<op>#<id>".
	 */
	HttpHandler updatemysectionhandler = null;
	/**
	 * Section this screen shows and the id sent with every request; it falls back to "1" when the
	 * intent extra is missing or empty.
	 */
	String ForumID;
	String ForumType;
	String ForumAdmin;
	/**
	 * Set only by showSectionInfo. It decides whether the menu offers the modify item and is
	 * passed to every NoteListAdapter created here.
	 */
	boolean ifForumAdmin = false;
    //##############显示信息版块##############
	HttpHandler showsectionhandler = null;
    //##############查询信息列表##############
	HttpargHandler notelisthandler = null;
	CheckBox ckbAllNote, ckbHotNote, ckbCityNote;
	LinearLayout layoutAllNote, layoutHotNote, layoutCityNote;
	
	/**
	 * Backs the list after a server load: a first-page result replaces it, and a paging result is
	 * appended to it.
	 */
	List<NoteListORM> notesList = new ArrayList<NoteListORM>();
	NoteListDBUtil noteDB;
	/**
	 * Cursor sent as CreateDate in "yyyy-MM-dd HH:mm:ss" form. loadServerContent resets it to now,
	 * and every parsed note overwrites it with that note's modify date, so after a page it holds
	 * the last record's value.
	 */
	String lastSearchTime = "";
	/**
	 * Used only for the first "all notes" page. Paging and the hot and city tabs send PageSize
	 * instead.
	 */
	int firstPageSize = 20;
	int PageSize = 10;
    //##############分享信息##############
	HttpHandler sharehandler = null;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);
		cityDB = CityListDBUtil.getInstance(this);
		noteDB = NoteListDBUtil.getInstance(getBaseContext());
		bdLocHelper = new RBaiduLocHelper(this);
		bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
		
		ForumID = getIntent().getStringExtra("ForumID");
		if(CommFunClass.IsEmpty(ForumID))
			ForumID = "1";
		
		// Order matters here. The handlers must exist before any request thread posts to them, and
		// the views must be found before showSectionInfo or the note handlers touch them.
		InitHandler();
		InitView();
		InitShowSection();
		initContext();
	}

	/**
	 * Builds the four callbacks that consume the bodies posted by the request threads. Request
	 * threads dereference these fields, so they must be set before any request starts.
	 */
	private void InitHandler() {
		/*
		 * 请求回调消息Handler
		 */
		updatemysectionhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// A leading 0 clears the follow state: tag "0" and local flag "2". Any other
				// leading value sets it: the tag becomes the id. For example, "1#57" leaves tag
				// "57", which is not "0", so the next tap sends OprType 0.
				if (obj.equals("0#fail")) {
					CommFunClass.showShortToast(HomeActivity.this, getString(R.string.from_sections_delconcernfail));
				}else if (obj.equals("1#fail")){
					CommFunClass.showShortToast(HomeActivity.this, getString(R.string.from_sections_setconcernfail));
				} else {
					// 需要刷新
					String[] slValue = obj.toString().split("#");
					if(slValue[0].equals("0")) {
						btnConcern.setTag("0");
						btnConcern.setText(R.string.str_concern);
						SectionListDBUtil.getInstance(getBaseContext()).updateConcern(slValue[1], "2");
					} else {
						btnConcern.setTag(slValue[1]);
						btnConcern.setText(R.string.str_noconcern);
						SectionListDBUtil.getInstance(getBaseContext()).updateConcern(slValue[1], "1");
					}
				}
				// Closes the progress dialog opened by updateMySection.
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress)
					hiddenProgress();
			}
		});	
		//###########显示信息版块###########
		showsectionhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				if (!obj.toString().equals("noSection")&&!obj.toString().equals(""))
				{
					try
					{					
						String[] slValue = obj.toString().split("#");
						SectionORM sectionORM = new SectionORM();
						sectionORM.setForumID(slValue[0]);
						sectionORM.setForumName(slValue[1]);
						sectionORM.setImagePath(slValue[2]);
						sectionORM.setFContext(slValue[3]);
						sectionORM.setForumType(slValue[4]);
						sectionORM.setForumAdmin(slValue[5]);
						sectionORM.setIfConcern(slValue[6]);
						sectionORM.setForumAdminName(slValue[7]);
						// 存入数据库
						SectionDBUtil.getInstance(getBaseContext()).update(sectionORM);
						showSectionInfo(sectionORM);
					} catch(Exception e) {
						
					}
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});	
		//###########显示提示查询结果信息###########
		notelisthandler = new HttpargHandler(new HandlerargCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2) {
				// Records are separated by '#' and fields by '%'. The thirteen fields are id,
				// forum, title, city number, image flag, essence flag, top flag, replies, creator,
				// create date, modify date, sys id and read count.
				List<NoteListORM> mList = new ArrayList<NoteListORM>();
				if (!obj.toString().equals("noNotes")&&!obj.toString().equals(""))
				{
					String[] slValueList = obj.toString().split("#");
					for(int i = 0; i < slValueList.length; i++) {
						String[] slValue = slValueList[i].split("%");
						NoteListORM noteORM = new NoteListORM();
						noteORM.setNoteID(slValue[0]);
						noteORM.setForumID(slValue[1]);
						noteORM.setTitle(slValue[2]);
						noteORM.setCityNo(slValue[3]);
						noteORM.setCityName(cityDB.getCityName(slValue[3]));
						noteORM.setIsImage(slValue[4]);
						noteORM.setIsEssence(slValue[5]);
						noteORM.setIsTop(slValue[6]);
						noteORM.setReplyNum(Integer.parseInt(slValue[7]));
						noteORM.setCreater(slValue[8]);
						// Both dates are parsed with the same pattern into epoch milliseconds for
						// the ORM.
						noteORM.setCreateDate(CommFunClass.getDateFarmat(slValue[9], "yyyy-MM-dd HH:mm:ss").getTime());
						noteORM.setModifyDate(CommFunClass.getDateFarmat(slValue[10], "yyyy-MM-dd HH:mm:ss").getTime());
						noteORM.setSysID(Integer.parseInt(slValue[11]));
						noteORM.setReadNum(Integer.parseInt(slValue[12]));
						// The modify date of the last record becomes the cursor that the next
						// pull-up request sends.
						lastSearchTime = slValue[10];
						mList.add(noteORM);
						// 存入数据库
						noteDB.update(noteORM);
					}
				}
				// arg1 carries initState from getNoteList. A value of 0 builds a new list and
				// adapter, even when empty, which clears the screen; anything else appends.
				if (arg1 == 0) 
				{		
					if (mList.size() > 0) 
					{
						notesList = mList;
						noteAdapter = new NoteListAdapter(
								HomeActivity.this, notesList,ifForumAdmin);
						lvnoteList.setAdapter(noteAdapter);
					} else {
						notesList = mList;
						noteAdapter = new NoteListAdapter(
								HomeActivity.this, notesList,ifForumAdmin);
						lvnoteList.setAdapter(noteAdapter);
					}
				} else{
					// The old size marks where new rows begin. With 20 rows and 10 new ones, the
					// list scrolls to row 20, the first new note.
					int CurrentNum = notesList.size();
					if (mList.size() > 0) 
					{
						for (int i = 0; i < mList.size(); i++) {
							notesList.add(mList.get(i));
						}
						noteAdapter.notifyDataSetChanged();
						lvnoteList.getRefreshableView().setSelection(CurrentNum);
					}
				}
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});
		/*
		 * 分享信息
		 */
		sharehandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				hiddenProgress();
				// A body of "false" or an empty body means the share failed. Any other body is the
				// share id placed into the share page address.
				if (obj.toString().equals("false")||obj.toString().equals("")){
					CommFunClass.showShortToast("分享失败");
					return;
				} else {
					// Name, description and logo come from the locally stored section, so sharing
					// fails if it was never saved.
					SectionORM sectionORM = SectionDBUtil.getInstance(getBaseContext()).get(ForumID);
					if (sectionORM == null) {
						CommFunClass.showShortToast("分享失败");
						return;
					}
					String pid = obj.toString();
					String url = String.format("http://forum.example/index.php/Home/Share/index/pid/%s.html", pid);
					String imagepath = "";
					if(!CommFunClass.IsEmpty(sectionORM.getImagePath())) {
						// Points at the logo file that showSectionInfo stores on the SD card, if
						// it exists.
						imagepath = BitmapUtil.getOutputMediaFileAndExtend(BaseApplication.SDcardCommDir, "forum/flogo", sectionORM.getImagePath());
					}
					ShareUtil.ShareLocalImage(HomeActivity.this, sectionORM.getForumName(), url, sectionORM.getFContext(), imagepath);
				}	
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				if(ifHideProgress)
					hiddenProgress();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the stored section every time the screen returns to the foreground, so the
		// header and admin flag follow what is saved locally.
		SectionORM sectionORM = SectionDBUtil.getInstance(getBaseContext()).get(ForumID);
		if(sectionORM!=null)
			showSectionInfo(sectionORM);
	}

	@SuppressLint("InflateParams")
	private void InitView() {
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,
						SearchnotesActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		layoutAlert = (LinearLayout) findViewById(R.id.layoutAlert);
		layoutAlert.setVisibility(View.GONE);
		
		tvMenu = (TextView) findViewById(R.id.tvMenu);
		tvMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is inflated anew on each tap, so its admin item reflects ifForumAdmin
				// at the moment of the tap.
				LinearLayout layout = (LinearLayout) LayoutInflater
						.from(getBaseContext()).inflate(
								R.layout.main_bind_menusection, null);
				final PopupWindow pPopwindow = new PopupWindow(layout,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						true);

				RelativeLayout ryModify = (RelativeLayout) layout.findViewById(R.id.ryModify);

				CheckBox ckbModify = (CheckBox) layout.findViewById(R.id.ckbModify);
				CheckBox ckbShareInfo = (CheckBox) layout.findViewById(R.id.ckbShareInfo);
				if (ifForumAdmin) {
					ryModify.setVisibility(View.VISIBLE);
					ckbModify.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(),
									ModifysectionActivity.class);
							intent.putExtra("ForumID", ForumID);
							HomeActivity.this.startActivity(intent);
							pPopwindow.dismiss();
						}
					});
				} else {
					ryModify.setVisibility(View.GONE);
				}
				ckbShareInfo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Relate type "2" paired with ForumID asks the server to share this
						// section.
						postShare("2");
						pPopwindow.dismiss();
					}
				});

				// Shifts the popup 160dp left of the menu anchor so it opens toward the screen.
				int xoffInPixels = CommFunClass.dip2px(HomeActivity.this,160);
				pPopwindow.setTouchable(true);
				pPopwindow.setOutsideTouchable(true);
				// 这一句是为了实现弹出PopupWindow后，当点击屏幕其他部分及返回键的时候PopupWindow会消失
				pPopwindow.setBackgroundDrawable(new BitmapDrawable());
				pPopwindow.showAsDropDown(v, -xoffInPixels, 0);
			}
		});
		
		rivImage = (RoundImageView) findViewById(R.id.rivImage);
		tvForumName = (TextView) findViewById(R.id.tvForumName);
		tvForumAdminName = (TextView) findViewById(R.id.tvForumAdminName);
		tvFContext = (TextView) findViewById(R.id.tvFContext);

		layoutAllNote = (LinearLayout) findViewById(R.id.layoutAllNote);
		layoutHotNote = (LinearLayout) findViewById(R.id.layoutHotNote);
		layoutCityNote = (LinearLayout) findViewById(R.id.layoutCityNote);

		ckbAllNote = (CheckBox) findViewById(R.id.ckbAllNote);
		ckbHotNote = (CheckBox) findViewById(R.id.ckbHotNote);
		ckbCityNote = (CheckBox) findViewById(R.id.ckbCityNote);

		// The three checkboxes act as one radio group. Each tap checks itself, clears the other
		// two, highlights its own strip and reloads the first page for that tab.
		ckbAllNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ckbAllNote.setChecked(true);
				ckbHotNote.setChecked(false);
				ckbCityNote.setChecked(false);
				layoutAllNote.setBackgroundResource(R.color.forum_section_line);
				layoutHotNote.setBackgroundResource(R.color.forum_section_bg);
				layoutCityNote.setBackgroundResource(R.color.forum_section_bg);
				// ############获取服务器端的数据
				loadServerContent();
			}
		});

		ckbHotNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ckbAllNote.setChecked(false);
				ckbHotNote.setChecked(true);
				ckbCityNote.setChecked(false);
				layoutAllNote.setBackgroundResource(R.color.forum_section_bg);
				layoutHotNote.setBackgroundResource(R.color.forum_section_line);
				layoutCityNote.setBackgroundResource(R.color.forum_section_bg);
				// ############获取服务器端的数据
				loadServerContent();
			}
		});

		ckbCityNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ckbAllNote.setChecked(false);
				ckbHotNote.setChecked(false);
				ckbCityNote.setChecked(true);
				layoutAllNote.setBackgroundResource(R.color.forum_section_bg);
				layoutHotNote.setBackgroundResource(R.color.forum_section_bg);
				layoutCityNote
						.setBackgroundResource(R.color.forum_section_line);
				// ############获取服务器端的数据
				loadServerContent();
			}
		});

		BtnMoreSection = (ButtonImageText) findViewById(R.id.BtnMoreSection);
		BtnMoreSection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, SectionsActivity.class);
				HomeActivity.this.startActivity(intent);
			}
		});
		
		BtnIssueNote = (ButtonImageText) findViewById(R.id.BtnIssueNote);
		BtnIssueNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
				if (ForumHelper.IsLoginForum(HomeActivity.this, appcon.getSysID())) {
					Intent intent = new Intent(HomeActivity.this, IssuenoteActivity.class);
					intent.putExtra("ForumID", ForumID);
					intent.putExtra("ForumName", tvForumName.getText().toString());
					HomeActivity.this.startActivity(intent);
				}
			}
		});
		
		lvnoteList = (PullToRefreshListView) findViewById(R.id.lvnoteList);
		// Pulling down reloads the first page with initState 0. Pulling up requests the next page,
		// initState 1, for whichever tab is checked, starting from the current lastSearchTime.
		lvnoteList.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadServerContent();
				// The refresh indicator is closed straight away rather than when the response
				// arrives, since FinishRefresh does no work.
				new FinishRefresh().execute();
			}

			// 上拉刷新
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (ckbAllNote.isChecked()) {
					getNoteList(1, 1);
				} else if (ckbHotNote.isChecked()) {
					getNoteList(1, 2);
				} else if (ckbCityNote.isChecked()) {
					getNoteList(1, 3);
				}
				new FinishRefresh().execute();
			}
		});
	}
	
	/**
	 * Resets the cursor to the current time and requests the first page of the checked tab. If no
	 * tab is checked, no request is made.
	 */
	private void loadServerContent() {
		try {
			lastSearchTime = CommFunClass.getDateFarmat("yyyy-MM-dd HH:mm:ss");
			if (ckbAllNote.isChecked()) {
				getNoteList(0, 1);
			} else if (ckbHotNote.isChecked()) {
				getNoteList(0, 2);
			} else if (ckbCityNote.isChecked()) {
				getNoteList(0, 3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows stored notes for this forum at once, then requests the server's first page, which
	 * replaces them when it arrives.
	 */
	private void loadLocalContent() {
		List<NoteListORM> mList = noteDB.getList(ForumID);
		if (mList != null && mList.size() > 0) 
			lastSearchTime = CommFunClass.getDateFarmat(mList.get(mList.size()-1).getCreateDate(),"yyyy-MM-dd HH:mm:ss");
		noteAdapter = new NoteListAdapter(HomeActivity.this, mList, ifForumAdmin);
		lvnoteList.setAdapter(noteAdapter);
		loadServerContent();
	}
	
	/**
	 * The server is always queried. A stored copy, when present, is only shown first so that the
	 * header isn't blank while waiting.
	 */
	private void InitShowSection() {
		// 先加载一次本地的数据
		SectionORM sectionORM = SectionDBUtil.getInstance(getBaseContext()).get(ForumID);
		if (sectionORM == null){
			// ########get data from Server###########
			getShowSection();
		} else {
			showSectionInfo(sectionORM);
			// ########get data from Server###########
			getShowSection();
		}
	}
	
	/**
	 * Called with the stored copy, the server copy and again on resume, so every step must
	 * tolerate repeating. The follow button appears only when the concern flag is non-null and a
	 * user id is set. Its tag holds the flag: "0" makes a tap send OprType 1, and anything else
	 * sends 0.
	 */
	private void showSectionInfo(SectionORM sectionORM){
		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		// The button is looked up here rather than in InitView. updatemysectionhandler relies on
		// this call having run first.
		btnConcern = (Button) findViewById(R.id.btnConcern);
		if(sectionORM.getIfConcern() != null && !appcon.getSysID().equals("")) {
			btnConcern.setTag(sectionORM.getIfConcern());
			btnConcern.setVisibility(View.VISIBLE);
			if (sectionORM.getIfConcern().equals("0"))
			{
				btnConcern.setText(R.string.str_concern);
			} else {
				btnConcern.setText(R.string.str_noconcern);
			}
			btnConcern.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommFunClass.LogE(v.getTag().toString());
					if(v.getTag().equals("0")) {
						updateMySection(ForumID, 1);
					} else {
						updateMySection(ForumID, 0);
					}
				}
			});
		} else {
			btnConcern.setVisibility(View.GONE);
		}
		
		tvForumName.setText(sectionORM.getForumName());
		tvForumAdminName.setText(sectionORM.getForumAdminName());
		ForumType = sectionORM.getForumType();
		ForumAdmin = sectionORM.getForumAdmin();
		// Admin check on a comma-separated id list. Wrapping both sides in commas forces whole-id
		// matches: with ForumAdmin "12,34", SysID "34" finds ",34," in ",12,34," but SysID "3"
		// does not match. The flag is recomputed on each call, and an empty SysID never matches.
		ifForumAdmin = false;
		if(!appcon.getSysID().equals("") && ("," + ForumAdmin + ",").indexOf("," + GlobalApp.getGlobalApp().GetAppConfig().getSysID() + ",") > -1)
		{
			ifForumAdmin = true;
		}
		SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(getBaseContext(), sectionORM.getFContext());
		tvFContext.setText(spannableString);
		tvFContext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolling of the description is switched on only after the first tap on it.
				tvFContext.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
		});
		// The logo is cached under forum/flogo on the SD card and downloaded from the bucket key
		// of the same prefix when missing. It is decoded with inSampleSize 2, so a 400x400 file
		// becomes 200x200.
		if (!CommFunClass.IsEmpty(sectionORM.getImagePath())) {
			String filedir = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, "forum/flogo");
			String filepath = filedir + sectionORM.getImagePath();
			final String imagepath = sectionORM.getImagePath();
			File f = new File(filepath);
			final RoundImageView riv = rivImage;
			if (!f.exists()) {
				OssHelper osshelper = OssHelper.getOssHelper();
				OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "forum/flogo/" + imagepath);
				ossFile.downloadToInBackground(filepath, new GetFileCallback() {
					@Override
					public void onProgress(String filename, int getlength, int filelength) {
					}

					@Override
					public void onFailure(String filename, OSSException ossEx) {
						// Deleting the partial file lets the next call retry the download instead
						// of decoding a broken file.
						if (f.exists()) f.delete();
					}

					@Override
					public void onSuccess(String filename,String filepath) {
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
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(filepath,options);
				rivImage.setImageBitmap(bm);
			}
		}
	}
	
	/**
	 * The request parameters are encoded into the URL path by getHttpRequestXML, with a 5-second
	 * read timeout. What becomes 1 with the body on HTTP 200, -4 on any other status, -1 with no
	 * network and -3 on an exception.
	 */
	private void getShowSection() {
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
						// 准备http请求类型数据
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ForumID", ForumID);
						mapPost.put("UserID", appcon.getSysID());
						String urlstr = appcon.getGetForumUrl();
						urlstr += "/getSection/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else
							iReturnCode = -4;
					} else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				// The message is sent on every path, with obj null when nothing was read.
				Message httpMessage = showsectionhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				showsectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * pSysID is the forum id. pOprType 1 follows the forum and 0 unfollows it, matching the tag
	 * check in showSectionInfo.
	 */
	private void updateMySection(final String pSysID, final int pOprType) {
		showProgress(getString(R.string.from_sections_setconcern));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
						// 准备http请求类型数据
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						mapPost.put("SysID", pSysID);
						mapPost.put("OprType", pOprType + "");
						String urlstr = appcon.getGetForumUrl();
						urlstr += "/updateMySection/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else
							iReturnCode = -4;
					} else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = updatemysectionhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				updatemysectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}

	/**
	 * Its empty background step only defers onRefreshComplete to onPostExecute, which runs on the
	 * UI thread.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Simulates a background job.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			lvnoteList.onRefreshComplete();
		}

	}
	
	private void initContext() {
		// 加载本地数据
		loadLocalContent();
	}
	
	/**
	 * initState 0 asks for a first page and 1 for the next page. initType 1 is all notes, 2 is hot
	 * and 3 is city. Only type 1 with state 0 uses firstPageSize (20) and a separate endpoint;
	 * every other combination sends PageSize (10).
	 */
	private void getNoteList(final int initState, final int initType) {
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
						// 准备http请求类型数据
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("ForumID", ForumID);
						String urlstr = appcon.getGetForumUrl();

						if (initType == 1) {
							if (initState == 0) {
								mapPost.put("PageSize", firstPageSize + "");
								urlstr += "/getFirstNoteList/";
							} else {
								mapPost.put("PageSize", PageSize + "");
								urlstr += "/getNoteList/";
							}
						} else if (initType == 2) {
							urlstr += "/getHotNoteList/";
							mapPost.put("PageSize", PageSize + "");
						} else if (initType == 3) {
							urlstr += "/getCityNoteList/";
							mapPost.put("PageSize", PageSize + "");
							// City notes are filtered by the city number of the current location
							// held in GlobalApp.
							mapPost.put("CityNo", gApp.currentLocation.getCityNo());
						}
						// The cursor contains a space and colons, so it is URL-encoded before it
						// goes into the path.
						mapPost.put("CreateDate", URLEncoder.encode(lastSearchTime,"utf-8"));
						urlstr += CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else
							iReturnCode = -4;
					} else
						iReturnCode = -1;
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				Message httpMessage = notelisthandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				// Passing initState through arg1 lets the handler choose between replacing and
				// appending.
				httpMessage.arg1 = initState;
				notelisthandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
	/**
	 * @Description:分享信息
	 */
	private void postShare(final String relateType) {
		showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode = 0;
				try {
					if (NetworkUtils.getCacheNetState()) {
						// 准备http请求类型数据
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType", relateType);
						mapPost.put("RelateID", ForumID);
						mapPost.put("ShareID", gApp.GetAppConfig().getSysID() + "");
						String urlstr = gApp.GetAppConfig().getGetForumUrl();
						urlstr += "/PostShare/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							InputStream inputStream = conn.getInputStream();
							inputStr = CommFunClass.getUTF8String(inputStream);
							iReturnCode = 1;
						} else
							iReturnCode = -4;
					} else
						iReturnCode = -1;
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

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) {
				// 两次按键间隔大于2秒时，不退出
				CommFunClass.showShortToast(this, "再按一次退出聊吧");
				firstTime = secondTime;
				return true;
			} else {
				// 快速点击退出应用程序
				this.finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}

/*
 * Edits one stored company profile (an EtpInfo) and saves it locally with a queue of pending
 * uploads. The entity comes from the launching intent or, failing that, from the local databases.
 * Text fields, sub-editor screens, a city picker, a category dialog, a pager of up to 3 photos and
 * a grid of up to 9 images all write into the shared etp and the view lists. On confirm, a worker
 * thread copies the form into etp and writes new images to files. It then stores the entity and
 * its image lists, queues an XML save request plus one file task per image change, and returns etp
 * as the result.
 */
package ui.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.entity.EtpInfo;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.MyGridView;
import com.zaldevel.view.MyScollview;

import data.database.CitysDBUtil;
import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PhotoDBUtil;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.app.CityActivity;
import ui.app.InputFormActivity;

/**
 * Photo choosing is started through SelectPhoto, and the results come back through the overridden
 * onPickPhotoSuccess and onTackPhotoSuccess, keyed by request code.
 */
public class EtpinfoActivity extends BaseImageActivity {
	/**
	 * The entity being edited. Dialogs and sub-editor results write into it at once, while the
	 * EditText values are copied in only by formToEntity at save time.
	 */
	private EtpInfo etp;
	private EditText etQymc, etQyjc, etZczb,
			etZcnf, etQyzy, etWxgzh;
	private TextView tvQylb, tvQyzz, tvJynr, tvQydz, tvQyjj, tvSzcs;
	private TextView tvLxfs;
	private MyGridView gvMenu;
	private ImageView ivCamera;
	private TextView tvBack, tvEnter;
	private MyScollview scroll;
	private LinearLayout member_Layout_qylb,
			 member_Layout_qyzz, member_Layout_jynr,
			 member_Layout_qyjj, member_Layout_qydz,
		     member_Layout_lbtx, member_Layout_szcs, member_Layout_lxfs;
	/**
	 * Backing data for the image grid. Each map holds "ItemImage" as a Bitmap for a chosen image,
	 * or as an Integer drawable id for the add tile. "ImageUrl" is the source path of a new pick
	 * and "OldUrl" is the path of an already stored image. The add tile is kept last and is
	 * present only while there are fewer than 9 entries.
	 */
	ArrayList<HashMap<String, Object>> zzryList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter saMenuItem;
	private ViewPager viewPager = null;// 定义一个ViewPager对象
	private LinearLayout viewGroup;// 小圆点的容器
	private MyPageAdapter adapter;
	/**
	 * Pager pages, capped at 3. Each ImageView carries tag R.id.ivDel holding a stored file path,
	 * or tag R.id.ivNew holding the source path of a new pick.
	 */
	private ArrayList<View> pageview = new ArrayList<View>();
	/**
	 * Every decoded bitmap is collected here so destoryBitmap can recycle them in onDestroy; it
	 * may contain nulls.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private LinearLayout llCamera;
	/**
	 * Index-parallel to GlobalConstants.QYLBS (shown names) and QYLBBMS (codes). The category
	 * dialog reads and writes this array in place.
	 */
	private boolean[] checkedQylbItems = new boolean[GlobalConstants.QYLBS.length];

	
	/**
	 * Pending file tasks for saveToRequestCache. Each map has FILEURL, OSSFILEURL and ISDELFILE,
	 * which is 0 for files written during save and 1 for stored images the user removed.
	 */
	public List<Map<String, Object>> picTaskList = new ArrayList<Map<String, Object>>();
	/**
	 * Number of image files written during the current save, shown in the progress message.
	 */
	private int curPic;
	private Handler previewHandle;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_etpinfo);
		// An entity passed by the caller takes priority over the stored one.
		etp = (EtpInfo) getIntent().getSerializableExtra("etpInfo");
		if (etp == null) {
			etp = EtpInfoDBUtil.getInstance(this).get(
					GlobalApp.getGlobalApp().GetAppConfig().getSysID());
			// With no stored record, the user is sent to EtppreviewActivity. The return stops the
			// rest of onCreate from running against a null etp.
			if (etp == null) {
				Intent it = new Intent(this,EtppreviewActivity.class);
				startActivity(it);
				finish();
				return;
			}
			// The photo and grid lists are stored in separate tables and attached here. An entity
			// that arrived in the intent keeps whatever lists it already carries.
			etp.setPhotoList(PhotoDBUtil.getInstance(this).getList(GlobalApp.getGlobalApp().GetAppConfig().getSysID()));
			etp.setIntelligenceList(IntelligenceDBUtil.getInstance(this).getList(GlobalApp.getGlobalApp().GetAppConfig().getSysID()));
		}
		for (int i = 0; i < checkedQylbItems.length; i++) {
			checkedQylbItems[i] = false;
		}
		// The stored code string is comma separated. For example, codes "A,C" against QYLBBMS
		// {"A","B","C"} tick indices 0 and 2. Codes that match no QYLBBMS entry are dropped.
		if(etp.getEtpTypeDm()!=null && !"".equals(etp.getEtpTypeDm())){
			String[] bms = etp.getEtpTypeDm().split(",");
			for(int i=0;i<GlobalConstants.QYLBBMS.length;i++){
				String qylb = GlobalConstants.QYLBBMS[i];
				for(int j=0;j<bms.length;j++){
					if(qylb.equals(bms[j])){
						checkedQylbItems[i] = true;
						break;
					}
				}
			}
		}
		scroll = (MyScollview) findViewById(R.id.scroll);
		etQymc = (EditText) findViewById(R.id.etQymc);
		etQyjc = (EditText) findViewById(R.id.etQyjc);
		tvQylb = (TextView) findViewById(R.id.tvQylb);
		tvQyzz = (TextView) findViewById(R.id.tvQyzz);
		etZczb = (EditText) findViewById(R.id.etZczb);
		etZcnf = (EditText) findViewById(R.id.etZcnf);
		tvJynr = (TextView) findViewById(R.id.tvJynr);
		etQyzy = (EditText) findViewById(R.id.etQyzy);
		etWxgzh = (EditText) findViewById(R.id.etWxgzh);
		tvQydz = (TextView) findViewById(R.id.tvQydz);
		tvQyjj = (TextView) findViewById(R.id.tvQyjj);
		tvLxfs = (TextView) findViewById(R.id.tvLxfs);
		ivCamera = (ImageView) findViewById(R.id.ivCamera);
		tvSzcs = (TextView) findViewById(R.id.tvSzcs);

		tvBack = (TextView) this.findViewById(R.id.tvBack);
		tvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		etZcnf.addTextChangedListener(new TextWatcher() {
			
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
				String zcnf = etZcnf.getText().toString();
				// The year is checked only once four characters are present, so partial input is
				// left alone. The upper bound is the current year, built from Date.getYear() plus
				// 1900. Clearing the text fires this watcher again with length 0, which does
				// nothing.
				if(zcnf.length() == 4){
					Date date = new Date();
					if(Integer.parseInt(zcnf) > date.getYear() + 1900 || Integer.parseInt(zcnf) < 1900){
						etZcnf.setText("");
						Toast.makeText(EtpinfoActivity.this, "注册年份不正确（1900~"+(date.getYear()+1900)+"）", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});  
		
		// The chosen city comes back in onActivityResult under PICK_CITY.
		member_Layout_szcs = (LinearLayout) this.findViewById(R.id.member_Layout_szcs);  
		member_Layout_szcs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EtpinfoActivity.this, CityActivity.class);
				startActivityForResult(intent, GlobalConstants.PICK_CITY);
			}
		});
		member_Layout_lxfs = (LinearLayout) this.findViewById(R.id.member_Layout_lxfs);  
		member_Layout_lxfs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The current phone and mobile are passed in, and the edited values return under
				// the same keys "qydh" and "qysj".
				intent.putExtra("qydh",etp.getPhone());
				intent.putExtra("qysj",etp.getMobile());
				intent.setClass(EtpinfoActivity.this, InputLxfsActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_LXFS);
			}
		});
		member_Layout_qyjj = (LinearLayout) this.findViewById(R.id.member_Layout_qyjj);  
		member_Layout_qyjj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Long text fields share InputFormActivity, configured by maxlength, hint and line
				// count. The edited text returns under "content".
				intent.putExtra("maxlength", 250);
				intent.putExtra("content", etp.geteContext());
				intent.putExtra("title", "企业简介");
				intent.putExtra("hint", "输入企业简介，最多250个字");
				intent.putExtra("lines", 8);
				intent.setClass(EtpinfoActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_QYJJ);
			}
		});
		member_Layout_qydz = (LinearLayout) this.findViewById(R.id.member_Layout_qydz);  
		member_Layout_qydz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 20);
				intent.putExtra("content", etp.getAddress());
				intent.putExtra("title", "企业地址");
				intent.putExtra("hint", "输入企业地址，最多20个字");
				intent.putExtra("lines", 3);
				intent.setClass(EtpinfoActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_QYDZ);
			}
		});
		member_Layout_jynr = (LinearLayout) this.findViewById(R.id.member_Layout_jynr);  
		member_Layout_jynr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 250);
				intent.putExtra("content", etp.getEtpEngage());
				intent.putExtra("title", "经营内容");
				intent.putExtra("hint", "输入经营内容，最多250个字");
				intent.putExtra("lines", 8);
				intent.setClass(EtpinfoActivity.this, InputFormActivity.class);
				// This uses the literal 2003 rather than a constant, and onActivityResult matches
				// it with case 2003.
				startActivityForResult(intent, 2003);
			}
		});
		member_Layout_qyzz = (LinearLayout) this.findViewById(R.id.member_Layout_qyzz);  
		member_Layout_qyzz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("maxlength", 25);
				intent.putExtra("content", etp.getIntelligence());
				intent.putExtra("title", "企业资质");
				intent.putExtra("hint", "输入企业资质，最多25个字");
				intent.putExtra("lines", 3);
				intent.setClass(EtpinfoActivity.this, InputFormActivity.class);
				startActivityForResult(intent, GlobalConstants.INPUT_QYZZ);
			}
		});
		member_Layout_qylb = (LinearLayout) this.findViewById(R.id.member_Layout_qylb);  
		member_Layout_qylb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each accepted click rebuilds etp's code and name strings immediately, so the OK
				// button has nothing left to do. Dismissing the dialog also keeps the changes.
				new AlertDialog.Builder(EtpinfoActivity.this)
						.setTitle("请选择企业类别")
						.setMultiChoiceItems(GlobalConstants.QYLBS,
								checkedQylbItems,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										int selectCount = 0;
										for(int i=0;i<checkedQylbItems.length;i++){
											if(checkedQylbItems[i]){
												selectCount++;
											}
										}
										// The limit is 10 categories. The dialog has already
										// applied this click to checkedQylbItems when the count is
										// taken, so a pick beyond 10 is unticked again.
										if (!isChecked || selectCount <= 10) {
											checkedQylbItems[which] = isChecked;
										} else {
											checkedQylbItems[which] = false;
											((AlertDialog) dialog).getListView().setItemChecked(which, false);
											Toast.makeText(EtpinfoActivity.this, "最多选择10个类别", Toast.LENGTH_SHORT).show();
											return;
										}
										// Ticked indices are joined with trailing commas, which
										// are then stripped. For example, ticks at 0 and 2 give
										// "QYLBBMS[0],QYLBBMS[2]" and the matching names. With no
										// ticks both strings stay empty and the label is cleared.
										String qylbbm = "";
										String qylbmc = "";
										for(int i=0;i<checkedQylbItems.length;i++){
											if(checkedQylbItems[i]){
												qylbbm += GlobalConstants.QYLBBMS[i]+",";
												qylbmc += GlobalConstants.QYLBS[i]+",";
											}
										}
										if(qylbbm.length()>0){
											qylbbm = qylbbm.substring(0,qylbbm.length()-1);
										}
										if(qylbmc.length()>0){
											qylbmc = qylbmc.substring(0,qylbmc.length()-1);
											tvQylb.setText("已编辑");
										}else{
											tvQylb.setText("");
										}
										etp.setEtpTypeDm(qylbbm);
										etp.setEtpTypeMc(qylbmc);
									}
								})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						}).show();
			}
		});
		member_Layout_lbtx = (LinearLayout) this.findViewById(R.id.member_Layout_lbtx);  
		member_Layout_lbtx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands off to ForumHelper with the entity's mSysID.
				ForumHelper.OpenShowFriend(EtpinfoActivity.this,etp.getmSysID());
			}
		});
		gvMenu = (MyGridView) findViewById(R.id.GridView);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		llCamera = (LinearLayout) findViewById(R.id.llCamera);
		tvEnter = (TextView) this.findViewById(R.id.tvEnter);
		
		tvEnter.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// checkForm only blocks an empty etQymc. Every other field may be blank.
				if(checkForm()){
					EtpinfoActivity.this.showProgress("正在保存并处理图片");
					// The save runs off the main thread because formToEntity decodes and writes
					// image files. formToEntity must run first, since it fills etp's lists and
					// picTaskList, which the database writes and saveToRequestCache read.
					new Thread() {
						@Override
						public void run() {
							formToEntity();
							String mSysid = GlobalApp.getGlobalApp()
									.GetAppConfig().getSysID();
							etp.setmSysID(mSysid);
							// The id returned by update is stored back as the entity's SysID
							// before etp is put into the result intent.
							int Sysid = EtpInfoDBUtil.getInstance(
									EtpinfoActivity.this).update(etp);
							GlobalApp.getGlobalApp().setUserName(etp.getEtpName());
							GlobalApp.getGlobalApp().setShortName(etp.getShortName());
							etp.setSysID(Sysid);
							//图片
							PhotoDBUtil.getInstance(
									EtpinfoActivity.this).delete(mSysid);
							// Rows for mSysid are deleted first and then the new list is inserted,
							// so the tables end up matching the form exactly. The same pattern
							// follows for the grid images.
							PhotoDBUtil.getInstance(
									EtpinfoActivity.this).insert(etp.getPhotoList(), mSysid);
							IntelligenceDBUtil.getInstance(
									EtpinfoActivity.this).delete(mSysid);
							IntelligenceDBUtil.getInstance(
									EtpinfoActivity.this).insert(etp.getIntelligenceList(), mSysid);
							saveToRequestCache();							
							Intent intent = new Intent();
							intent.putExtra("etpInfo", etp);
							// The progress dialog is hidden before the result is set and the
							// activity finishes.
							hiddenProgress();
							setResult(RESULT_OK, intent);
							finish();
						}
					}.start();
				}
			}
		});
		llCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// These camera/gallery results feed the photo pager. The last
				// argument is the number of free slots out of 3.
				SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_QYZP, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_QYZP, 3 - pageview.size());
			}
		});
		// 设置Adapter
		adapter = new MyPageAdapter(pageview);
		// The adapter reads pageview directly, so each change to pageview is followed by
		// notifyDataSetChanged.
		viewPager.setAdapter(adapter);
		// 设置监听，主要是设置点点的背景
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
        	// Every pager event scrolls the outer scroll view back to the top.
        	public void onPageScrollStateChanged(int arg0) {
        		scroll.scrollTo(0, 0);
        	}
        	
        	public void onPageScrolled(int arg0, float arg1, int arg2) {
        		scroll.scrollTo(0, 0);
        	}
        	
        	public void onPageSelected(int arg0) {
	        	selectPoint(arg0);
	        	scroll.scrollTo(0, 0);
	        }
		});
		// 初始化菜单
		HashMap<String, Object> map = new HashMap<String, Object>();

		// zzryList is still empty here, so the add tile is always the first and only entry at this
		// point.
		if (zzryList.size() < 9) {
			map.put("ItemImage", R.drawable.img_member_add);
			zzryList.add(map);
		}
		initMenu();
		// While a save is running, HANDLER_MEMBER_SAVE_PIC_STATE refreshes the progress text with
		// curPic. A failure hides the progress dialog.
		previewHandle = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				switch (returnCode) {
				case GlobalConstants.HANDLER_MEMBER_SAVE_PIC_STATE:
					if (EtpinfoActivity.this.progress != null
							&& EtpinfoActivity.this.progress.isShowing())
						EtpinfoActivity.this.progress.setMessage("正在保存图片（"
								+ curPic + "）");
					break;
				}
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				EtpinfoActivity.this.hiddenProgress();
			}

		});

		// fillForm must run after initMenu and the pager adapter are set up, because addZzry and
		// addPic call notifyDataSetChanged on them.
		fillForm();
		// 布局完成后滚动回顶部
		scroll.postDelayed(new Runnable(){
			@Override
			public void run() {
				scroll.scrollTo(0, 0);
			}
		}, 1); 
	}

	/**
	 * Returns true only when the name field is non-empty. Text made only of spaces still passes.
	 */
	private boolean checkForm(){
		boolean valid = false;
		if("".equals(etQymc.getText().toString())){
			Toast.makeText(this, "企业名称不能为空", Toast.LENGTH_SHORT).show();
		}else{
			valid = true;
		}
		return valid;
	}
	private void saveToRequestCache(){
		String etpInfoXml=etp.getXML();
		String etpUrl=GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl()+"Member/saveEtpInfo/";
		// The entity XML row is inserted before any file rows. Its final flag is true, while file
		// rows pass false and carry only paths and ISDELFILE.
		RequestCacheDBUtil.getInstance(this).insert(etpInfoXml, etpUrl, null, null, null, true);
		// Entries are written in the order they were queued, removals and uploads mixed.
		if(picTaskList!=null&&picTaskList.size()>0){
			for(int i=0;i<picTaskList.size();i++){
				String fileurl=(String)picTaskList.get(i).get("FILEURL");
				String ossfileurl = (String)picTaskList.get(i).get("OSSFILEURL");
				Integer isdelfile = (Integer)picTaskList.get(i).get("ISDELFILE");
				RequestCacheDBUtil.getInstance(this).insert(null, null, fileurl, ossfileurl, isdelfile, false);
			}
		}
	}

	// 初始化菜单设置
	private void initMenu() {
		saMenuItem = new SimpleAdapter(this, zzryList,
				R.layout.item_menu_del, new String[] { "ItemImage" },
				new int[] { R.id.HeadIcon });
		// A Bitmap binds as a chosen image with its delete icon shown. An Integer binds as the add
		// tile with the icon hidden. Returning false for anything else leaves the binding to
		// SimpleAdapter's default.
		saMenuItem.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean handled = true;
				// ivDel is looked up in the cell's parent because the bound view is the image
				// itself.
				ImageView ivDel = (ImageView) ((View)view.getParent()).findViewById(R.id.ivDel);				
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					if(ivDel!=null) ivDel.setVisibility(View.VISIBLE);
				}
				else if (view instanceof ImageView && data instanceof Integer) {
					ImageView iv = (ImageView) view;
					iv.setImageResource((Integer) data);
					if(ivDel!=null) ivDel.setVisibility(View.GONE);
				} else {
					handled = false;
				}
				return handled;
			}
		});
		gvMenu.setAdapter(saMenuItem);
		gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object img = zzryList.get(position).get("ItemImage");
				if (img instanceof Integer) {
					// The count allowed is 10 minus the list size, where the size includes the add
					// tile. For example, 3 images plus the tile give 10 − 4 = 6, which equals 9 −
					// 3 free slots.
					if ((Integer) img == R.drawable.img_member_add) {
						SelectPhoto(GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_ZZRY, GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_ZZRY, 10 - zzryList.size());
					}
				} else if (img instanceof Bitmap) {
					// Tapping a chosen image removes it at once, without asking.
					delZzry(position);
				}
			}
		});
	}

	private void addZzry(Bitmap bm,String url,String oldurl) {
		// Only the first Integer entry, which is the add tile, is removed, so the new image is not
		// placed after it.
		for (int i = 0; i < zzryList.size(); i++) {
			Object img = zzryList.get(i).get("ItemImage");
			if (img instanceof Integer) {
				zzryList.remove(i);
				break;
			}
		}
		// At 9 images the add tile is already absent, so removing it above changes nothing, and
		// the toast is the only effect.
		if (zzryList.size() >= 9) {
			Toast.makeText(this, "最多只能选择9张", Toast.LENGTH_SHORT)
					.show();
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage",bm);
			map.put("ImageUrl",url);
			map.put("OldUrl",oldurl);
			zzryList.add(map);
			// For example, 8 images plus the tile: the tile is removed, the ninth image is added,
			// and no tile comes back.
			if (zzryList.size() < 9) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("ItemImage", R.drawable.img_member_add);
				zzryList.add(map1);
			}
			saMenuItem.notifyDataSetChanged();
		}		
	}

	private void delZzry(int index) {
		HashMap<String, Object> delMap = zzryList.get(index);
		// Only images loaded from storage have OldUrl. Those are queued for deletion with flag 1,
		// while new picks are simply dropped.
		if(delMap != null && delMap.get("OldUrl")!=null){
			Intelligencetask((String) delMap.get("OldUrl"),1);
		}
		zzryList.remove(index);
		// The add tile is taken out and re-added at the end so it stays last. For example,
		// deleting one of 9 images leaves 8, and the tile returns as the ninth entry.
		for (int i = 0; i < zzryList.size(); i++) {
			Object img = zzryList.get(i).get("ItemImage");
			if (img instanceof Integer) {
				zzryList.remove(i);
				break;
			}
		}
		if (zzryList.size() < 9) {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("ItemImage", R.drawable.img_member_add);
			zzryList.add(map1);
		}
		saMenuItem.notifyDataSetChanged();
	}

	/**
	 * Pages are capped at 3, and the camera button is hidden once the cap is reached.
	 */
	private void addPic(final ImageView imgView) {
		if (pageview.size() >= 3) {
			Toast.makeText(this, "最多只能选择3张", Toast.LENGTH_SHORT).show();
			llCamera.setVisibility(View.GONE);
		} else {
			pageview.add(imgView);
			if (pageview.size() >= 3)
				llCamera.setVisibility(View.GONE);
			final ImageView fiv = imgView;
			imgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] sfxn = { "设为封面 ", "删除" };
					new AlertDialog.Builder(EtpinfoActivity.this)
							.setTitle("请选择")
							.setItems(sfxn,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Item 0 moves this page to the front, and item 1
											// deletes it. The handlers use fiv, the view that was
											// clicked.
											switch (which) {
											case 0:
												logoPic(fiv);
												break;
											case 1:
												delPic(fiv);
												break;
											}
										}
									}).show();
				}
			});
			adapter.notifyDataSetChanged();
			updateViewPager();
			initPoint(pageview.size());
		}
	}
	private void delPic(ImageView iv) {
		// A stored photo, tagged with ivDel, is queued for deletion with flag 1. A new pick only
		// has ivNew and is just dropped.
		if(iv.getTag(R.id.ivDel)!=null)
			phototask((String)iv.getTag(R.id.ivDel),1);
		pageview.remove(iv);
		// All pager child views are removed before the adapter is notified, so the pages are
		// rebuilt from pageview.
		viewPager.removeAllViews();
		adapter.notifyDataSetChanged();
		updateViewPager();
		initPoint(pageview.size());
		if (pageview.size() < 3)
			llCamera.setVisibility(View.VISIBLE);
	}
	/**
	 * Moving the view to index 0 makes formToEntity list it first in the saved photo list.
	 */
	private void logoPic(ImageView iv) {
		pageview.remove(iv);
		pageview.add(0, iv);
		viewPager.removeAllViews();
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
	}

	// 设置小圆点
	private void selectPoint(int direction) {
		// Marks only the dot at the given page index as focused.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ImageView imageView = (ImageView) viewGroup.getChildAt(i);
			if (i == direction) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
		}
	}

	// 初始化小圆点
	private void initPoint(int size) {
		// Rebuilds one dot per page. The last dot starts focused, which matches updateViewPager
		// moving toward the end after an add.
		viewGroup.removeAllViews();
		for (int i = 1; i <= size; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			if (i == size) {
				imageView.setBackgroundResource(R.drawable.img_indicator_focused);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_indicator_unfocused);
			}
			// The LayoutParams passed to addView replace the earlier 20x20 ones, so each dot wraps
			// its content with 10 px side margins.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			viewGroup.addView(imageView, layoutParams);
		}
	}

	private void destoryBitmap() {
		Bitmap bm;
		if (bitmaps.size() > 0) {
			for (int i = 0; i < bitmaps.size(); i++) {
				bm = bitmaps.get(i);
				// Null entries, which the camera path can add, and already recycled bitmaps are
				// skipped.
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
	}
	@Override
	public void onPickPhotoSuccess(List<String> getImageList,
			int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		Bitmap bitmap;
		// The request code chooses the target: QYZP fills the photo pager and ZZRY fills the image
		// grid.
		switch (requestCode) {
		case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_QYZP:
			if (getImageList == null)
				return;
			try {
				if (getImageList.size() > 0) {
					for (int i = 0; i < getImageList.size(); i++) {
						// Extra selections beyond 3 pages stop the loop with a toast.
						if (pageview.size() >= 3) {
							Toast.makeText(this, "最多只能选择3张",
									Toast.LENGTH_SHORT).show();
							llCamera.setVisibility(View.GONE);
							break;
						}
						Log.e("uri",Uri.parse("file://" + getImageList.get(i))
								.toString());
						bitmap = BitmapUtil
								.getthumbnailimage(getImageList.get(i));
						if (bitmap != null) {
							ImageView imageView = new ImageView(this);
							imageView
									.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
							imageView.setImageBitmap(bitmap);
							// A new pick has no stored path, only its source path under ivNew,
							// which formToEntity later re-encodes and saves.
							imageView.setTag(R.id.ivDel,null);
							imageView.setTag(R.id.ivNew,getImageList.get(i));
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							addPic(imageView);
							bitmaps.add(bitmap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Each image goes through addZzry, which shows its own toast and skips the image once 9
		// are present.
		case GlobalConstants.SELECT_PIC_BY_PICK_PHOTO_ZZRY:
			if (getImageList == null)
				return;
			// Any exception is printed, and the remaining images of that batch are not processed.
			try {
				if (getImageList.size() > 0) {
					for (int i = 0; i < getImageList.size(); i++) {
						bitmap = BitmapUtil
								.getthumbnailimage(getImageList.get(i));
						if (bitmap != null){
							addZzry(bitmap,getImageList.get(i),null);
							bitmaps.add(bitmap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onTackPhotoSuccess(String getImage,
			int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		Bitmap bitmap = null;
		switch (requestCode) {
		case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_QYZP:			
			bitmap = BitmapUtil
					.getthumbnailimage(getImage);
			if (bitmap != null) {
				ImageView imageView = new ImageView(this);
				imageView
						.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setImageBitmap(bitmap);
				imageView.setTag(R.id.ivDel,null);
				// Tagged the same way as a gallery pick, so formToEntity treats both alike.
				imageView.setTag(R.id.ivNew,getImage);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				addPic(imageView);
			}
			break;
		case GlobalConstants.SELECT_PIC_BY_TACK_PHOTO_ZZRY:
			bitmap = BitmapUtil
					.getthumbnailimage(getImage);
			if (bitmap != null){
				addZzry(bitmap,getImage,null);
				bitmaps.add(bitmap);
			}
			break;
		}
		// This also runs when bitmap is null or was already added in case SELECT_PIC_BY_TACK_PHOTO_ZZRY.
		bitmaps.add(bitmap);
	}
	
	@Override
	public void onCropPhotoSuccess(String getImage,
			int requestCode) {
		super.onCropPhotoSuccess(getImage, requestCode);
	}

	@Override
	public void onPhotoFair(String exMessage,int requestCode) {
		super.onPhotoFair(exMessage, requestCode);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destoryBitmap();
		// The progress dialog is hidden here as well, since a save thread may still be running
		// when the activity is destroyed.
		hiddenProgress();
	}
	
	public void updateViewPager(){
		RelativeLayout.LayoutParams cameralp;
		// With photos present, the small camera icon sits bottom-left over the pager. With none,
		// the large icon is centered.
		if(pageview.size() > 0){
			viewPager.setCurrentItem(pageview.size());
			cameralp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cameralp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ivCamera.setImageResource(R.drawable.img_member_camera_small);
			llCamera.setLayoutParams(cameralp);
		}else{
			cameralp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			cameralp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cameralp.addRule(RelativeLayout.CENTER_VERTICAL);
			ivCamera.setImageResource(R.drawable.img_member_camera);
			llCamera.setLayoutParams(cameralp);
		}
	}
	
	private void fillForm(){
		// The name and short name come from the app config, not from etp. On save they are written
		// to both.
		etQymc.setText(GlobalApp.getGlobalApp().GetAppConfig().getUserName());
		etQyjc.setText(GlobalApp.getGlobalApp().GetAppConfig().getShortName());
		etZczb.setText(etp.getEtpRegCapital());
		etZcnf.setText(etp.getEtpRegYear());
		etQyzy.setText(etp.getEtpMainPage());
		etWxgzh.setText(etp.getEtpWeixin());
		// The stored city id is resolved to a short name through CitysDBUtil. An unknown id leaves
		// the label empty.
		if(etp.getSzcs()!=null && !"".equals(etp.getSzcs())){
			Map<String, Object> city = CitysDBUtil.getInstance(this).get(etp.getSzcs());
			if(city != null){
				tvSzcs.setText((String) city.get("SHORTNAME"));	
			}
		}
		if(etp.getIntelligence()!=null && !"".equals(etp.getIntelligence())){
			tvQyzz.setText("已编辑");	
		}
		if(etp.getEtpEngage()!=null && !"".equals(etp.getEtpEngage())){
			tvJynr.setText("已编辑");	
		}
		if(etp.getAddress()!=null && !"".equals(etp.getAddress())){
			tvQydz.setText("已编辑");	
		}
		// The contact label is marked when either the phone or the mobile is set.
		if(etp.getPhone()!=null && !"".equals(etp.getPhone())){
			tvLxfs.setText("已编辑");	
		}
		if(etp.getMobile()!=null && !"".equals(etp.getMobile())){
			tvLxfs.setText("已编辑");	
		}
		if(etp.geteContext()!=null && !"".equals(etp.geteContext())){
			tvQyjj.setText("已编辑");	
		}
		if(etp.getEtpTypeDm()!=null && !"".equals(etp.getEtpTypeDm())){
			tvQylb.setText("已编辑");	
		}
		String url;
		Bitmap bm;
		ImageView imgView;
		if(etp.getPhotoList()!=null && etp.getPhotoList().size()>0){
			for(int i=0;i<etp.getPhotoList().size();i++){
				url = etp.getPhotoList().get(i);
				imgView = new ImageView(this);
				imgView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				bm = BitmapFactory.decodeFile(url);
				imgView.setImageBitmap(bm);
				// Stored photos carry their own path in ivDel, so delPic can queue the file's
				// removal and formToEntity can keep it as is.
				imgView.setTag(R.id.ivDel,url);
				imgView.setTag(R.id.ivNew,null);
				addPic(imgView);
				bitmaps.add(bm);
			}
		}
		if(etp.getIntelligenceList()!=null && etp.getIntelligenceList().size()>0){
			for(int i=0;i<etp.getIntelligenceList().size();i++){
				// Grid images are loaded from the stored path plus "s", the same suffix
				// formToEntity gives a saved thumbnail. That path becomes OldUrl.
				url = etp.getIntelligenceList().get(i)+"s";
				bm = BitmapFactory.decodeFile(url);
				addZzry(bm,null,url);
				bitmaps.add(bm);
			}
		}
		// addPic leaves the pager near the end, so this returns it to the first photo.
		viewPager.setCurrentItem(0);
	}
	
	private void formToEntity(){
		etp.setEtpName(etQymc.getText().toString());
		etp.setShortName(etQyjc.getText().toString());
		// Registration capital and year are written only when non-empty, so clearing either field
		// keeps the value already in etp.
		if(!"".equals(etZczb.getText().toString()))
			etp.setEtpRegCapital(etZczb.getText().toString());
		if(!"".equals(etZcnf.getText().toString()))
			etp.setEtpRegYear(etZcnf.getText().toString());
		etp.setEtpMainPage(etQyzy.getText().toString());
		etp.setEtpWeixin(etWxgzh.getText().toString());
		String url;
		Bitmap bm;
		ImageView imageView;
		List<String> qyzpList = new ArrayList<String>();
		List<String> zzrys = new ArrayList<String>();
		// curPic restarts at zero for each save and counts every image written.
		curPic = 0;
		String bmurl;
		String bmsurl;
		HashMap<String, Object> imgMap;
		Object OldUrl;
		Object imageUrl;
		if(zzryList.size()>0){
			for(int i=0;i<zzryList.size();i++){
				imgMap = zzryList.get(i);
				imageUrl = imgMap.get("ImageUrl");
				OldUrl = imgMap.get("OldUrl");
				// A stored image whose file still exists is kept, after every "_s" in its path is
				// replaced with "_". Entries whose files are gone, and the add tile, which has
				// neither key, are dropped.
				if(OldUrl!=null && new File((String) OldUrl).exists()){
					String nurl = ((String) OldUrl).replace("_s", "_");
					zzrys.add(nurl);
				}else if(imageUrl!=null&&new File((String) imageUrl).exists()){
					// A new pick is re-encoded with getimage and saved under the member/<sysID>
					// media path, then queued with flag 0. A thumbnail is then saved to the same
					// path plus "s" and queued too, but only the main file goes into the saved
					// list.
					bm = BitmapUtil.getimage((String) imageUrl);
					String path = "/member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID();
					String mpath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir,path);
					bmurl = BitmapUtil.saveBitmap(bm,mpath);
					Intelligencetask(bmurl,0);
					bm = BitmapUtil.getthumbnailimage((String) imageUrl);
					bmsurl = BitmapUtil.saveBitmap(bm,mpath+"s");
					Intelligencetask(bmsurl, 0);
					curPic++;
					// This runs on the save worker thread. previewHandle was created in onCreate,
					// so sending the message below makes the progress text with curPic update on that
					// handler's thread.
					new Thread() {
						@Override
						public void run() {
							Message message = previewHandle.obtainMessage();
							message.what = GlobalConstants.HANDLER_MEMBER_SAVE_PIC_STATE;
							previewHandle.sendMessage(message);
						}
					}.start();
					zzrys.add(bmurl);
				}
			}
		}
		etp.setIntelligenceList(zzrys);
		if(pageview.size()>0){
			for(int i=0;i<pageview.size();i++){
				imageView = (ImageView) pageview.get(i);
				// Photos follow the same rules as the grid, except that no thumbnail is written.
				if(imageView.getTag(R.id.ivDel) != null && new File((String) imageView.getTag(R.id.ivDel)).exists()){
					qyzpList.add((String) imageView.getTag(R.id.ivDel));
				}else if(imageView.getTag(R.id.ivNew) != null && new File((String) imageView.getTag(R.id.ivNew)).exists()){
					bm = BitmapUtil.getimage((String) imageView.getTag(R.id.ivNew));
					String path = "/member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID();
					String mpath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir,path);
					url = BitmapUtil.saveBitmap(bm, mpath);					
					phototask(url,0);
					curPic++;
					new Thread() {
						@Override
						public void run() {
							Message message = previewHandle.obtainMessage();
							message.what = GlobalConstants.HANDLER_MEMBER_SAVE_PIC_STATE;
							previewHandle.sendMessage(message);
						}
					}.start();
					qyzpList.add(url);
				}
			}
		}
		etp.setPhotoList(qyzpList);
	}
	private void phototask(String path,Integer isdel) {
		String fileUrl=path;
		// The remote key is "member/<sysID>/" plus the last path segment. For example, with sysID
		// 42, "/a/b/x.jpg" becomes "member/42/x.jpg". A path with no "/" is used whole.
		String filename=fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.length());
		String ossfileurl="member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID()+"/"+filename;
		Integer isdelfile=isdel;
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("FILEURL", fileUrl);
		map.put("OSSFILEURL", ossfileurl);
		map.put("ISDELFILE", isdelfile);
		picTaskList.add(map);
	}
	/**
	 * Builds the same kind of task entry as phototask and adds it to the same picTaskList.
	 */
	private void Intelligencetask(String path,Integer isdel) {
		String fileUrl=path;
		String filename=fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.length());
		String ossfileurl="member/"+GlobalApp.getGlobalApp().GetAppConfig().getSysID()+"/"+filename;
		Integer isdelfile=isdel;
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("FILEURL", fileUrl);
		map.put("OSSFILEURL", ossfileurl);
		map.put("ISDELFILE", isdelfile);
		picTaskList.add(map);
	}	
	/**
	 * Request code 2003 is the business content. Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// super.onActivityResult is called only for OK results.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case GlobalConstants.INPUT_QYZZ:
				String qyzz = data.getStringExtra("content");
				etp.setIntelligence(qyzz);
				if(qyzz!=null && !"".equals(qyzz)){
					tvQyzz.setText("已编辑");	
				}else{
					tvQyzz.setText("");	
				}
				break;
			case 2003:
				String jynr = data.getStringExtra("content");
				etp.setEtpEngage(jynr);
				if(jynr!=null && !"".equals(jynr)){
					tvJynr.setText("已编辑");	
				}else{
					tvJynr.setText("");	
				}
				break;
			case GlobalConstants.INPUT_QYDZ:
				String qydz = data.getStringExtra("content");
				etp.setAddress(qydz);
				if(qydz!=null && !"".equals(qydz)){
					tvQydz.setText("已编辑");	
				}else{
					tvQydz.setText("");	
				}
				break;
			case GlobalConstants.INPUT_QYJJ:
				String qyjj = data.getStringExtra("content");
				etp.seteContext(qyjj);
				if(qyjj!=null && !"".equals(qyjj)){
					tvQyjj.setText("已编辑");	
				}else{
					tvQyjj.setText("");	
				}
				break;
			case GlobalConstants.INPUT_LXFS:
				String qydh = data.getStringExtra("qydh");
				String qysj = data.getStringExtra("qysj");
				etp.setPhone(qydh);
				etp.setMobile(qysj);
				// The label is marked when the phone and mobile strings joined together are
				// non-empty.
				if(!"".equals(qydh+qysj)){
					tvLxfs.setText("已编辑");	
				}else{
					tvLxfs.setText("");	
				}
				break;
			case GlobalConstants.PICK_CITY:
				String cityName = data.getStringExtra("cityName");
				String cityId = data.getStringExtra("cityId");
				// Without an id, the city is looked up by name. A null or 0 result shows a toast
				// and keeps the previous city.
				if(cityId == null || "".equals(cityId)){
					Integer id = CitysDBUtil.getInstance(this).getIdByName(cityName);
					if(id==null || id==0){
						Toast.makeText(this, "未找到当前城市", Toast.LENGTH_SHORT).show();
						break;
					}else{
						cityId = id.toString();
					}
				}
				tvSzcs.setText(cityName);
				etp.setSzcs(cityId);
				break;
			}		
		}
	}
}

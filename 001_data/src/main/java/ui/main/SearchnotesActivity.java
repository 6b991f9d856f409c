/*
 * Searches notes on the server as the user types and lists the results. Each non-empty text change
 * starts a background request whose reply is posted to notelisthandler. The handler parses the
 * reply into NoteListORM rows, fills in city names from CityListDBUtil, and sets a new
 * NoteListAdapter on the list. Location tracking is started on creation.
 */
package ui.main;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerargCallback;
import com.zaldevel.commhandler.HttpargHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.RBaiduLocHelper;

import data.adapter.NoteListAdapter;
import data.database.CityListDBUtil;
import data.entity.NoteListORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchnotesActivity extends BaseActivity {
	ListView lvSearchNotes;
	CityListDBUtil cityDB;
	EditText edtSearch;
	
	/**
	 * Built at the end of onCreate; the background thread reads this field when it sends its
	 * message, so a search is handled only after onCreate has set it.
	 */
	HttpargHandler notelisthandler = null;

	RBaiduLocHelper bdLocHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_searchnotes);

		// 定位启动
		bdLocHelper = new RBaiduLocHelper(this);
		bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);

		cityDB = CityListDBUtil.getInstance(this);

		lvSearchNotes = (ListView) findViewById(R.id.lvSearchNotes);
		
		edtSearch = (EditText) findViewById(R.id.edtSearch);
		
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change that leaves text starts a new request; replies set the list in the
				// order they arrive, and clearing the box leaves the last results showing.
				if (s.length() != 0) {
					getSearchList();
					return;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// init data
        notelisthandler = new  HttpargHandler(new HandlerargCallback() { 
            @Override 
            public  void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2) { 
				hiddenProgress();
				List<NoteListORM> mList = new ArrayList<NoteListORM>();
				
				// "noNotes" gives an empty list, so old results are replaced by an empty adapter.
				if (!obj.toString().equals("noNotes")) {
					
					// Rows are split on "#" and fields on "%", and each row needs at least 13
					// fields: ids, title, city number, flags, reply count, creator, two
					// "yyyy-MM-dd HH:mm:ss" times, sys id and read count.
					String[] slValueList = obj.toString().split("#");
					for (int i = 0; i < slValueList.length; i++) {
						String []  slValue = slValueList[i].split("%");
						
						NoteListORM noteORM = new NoteListORM();
						noteORM.setNoteID(slValue[0]);
						noteORM.setForumID(slValue[1]);
						noteORM.setTitle(slValue[2]);
						noteORM.setCityNo(slValue[3]);
						// The server sends only the city number; the name is looked up in the
						// local city table.
						noteORM.setCityName(cityDB.getCityName(slValue[3]));
						noteORM.setIsImage(slValue[4]);
						noteORM.setIsEssence(slValue[5]);
						noteORM.setIsTop(slValue[6]);
						noteORM.setReplyNum(Integer.parseInt(slValue[7]));
						noteORM.setCreater(slValue[8]);
						
						noteORM.setCreateDate(CommFunClass.getDateFarmat(slValue[9],
								"yyyy-MM-dd HH:mm:ss").getTime());
						noteORM.setModifyDate(CommFunClass.getDateFarmat(slValue[10],
								"yyyy-MM-dd HH:mm:ss").getTime());
						noteORM.setSysID(Integer.parseInt(slValue[11]));
						noteORM.setReadNum(Integer.parseInt(slValue[12]));
						mList.add(noteORM);
					}
				}
				NoteListAdapter noteAdapter = new NoteListAdapter(
						SearchnotesActivity.this, mList, false);

				lvSearchNotes.setAdapter(noteAdapter);
			} 
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			} 
        }); 
	}

	private void getSearchList() {

		getString(com.zaldevel.ewm.R.string.Network_postpgstring);
		// The request runs off the UI thread, and its outcome returns to notelisthandler as a
		// message.
		new Thread() {
			@Override
			public void run() {

				String inputStr = null;
				int iReturnCode;

				try {
					if (NetworkUtils.getCacheNetState()) {

						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();

						// 下载
						// 配置参数
						Map<String, String> mapPost = new HashMap<String, String>();
						// The search text is URL-encoded as UTF-8 before getHttpRequestXML adds it
						// to the URL path.
						mapPost.put("SearchText", URLEncoder.encode(
								edtSearch.getText().toString(), "utf-8"));

						String urlstr = appcon.getGetForumUrl()
								+ "/getSearchNoteList/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						// 获得连接
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);// 设置超时的时间
						// Codes passed to the handler: 1 means HTTP 200 and the body was read, -4
						// means any other status, -1 means no network, and -3 means an exception.
						if (conn.getResponseCode() == 200) {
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

				// The body is sent as obj and the result code as what; obj is still null on every
				// path except success.
				Message httpMessage = notelisthandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				httpMessage.arg1 = 0;

				notelisthandler.sendMessage(httpMessage);
			};
		}.start();
	}
}

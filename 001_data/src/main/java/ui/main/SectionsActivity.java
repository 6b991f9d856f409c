/*
 * Shows two lists of forum sections: a first list that getMainSections fills and caches with
 * section type "1", and a paged list that getSectionList fills and caches with type "2", both
 * through SectionListDBUtil. On create, cached rows are shown if any type "1" rows exist;
 * otherwise the cache is cleared and both lists are fetched. Each fetch runs on its own thread,
 * builds a POST URL, and posts the reply text and a return code to an HttpHandler whose callback
 * parses the reply and rebinds a list. Messages sent to mhandler, which every adapter holds,
 * trigger updateMySection; its callback reloads the first list and can drop a row from the paged
 * list.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import data.adapter.SectionListAdapter;
import data.database.SectionListDBUtil;
import data.entity.SectionListORM;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionsActivity extends BaseActivity {
	TextView tvSearch;
	ListView lvMysections, lvSectionsList;
	Button btnMore;

	/**
	 * Each handler receives the message from exactly one worker method below, and its callback
	 * parses obj as the reply text.
	 */
	HttpHandler mainsectionhandler = null, sectionlisthandler = null,
			updatemysectionhandler = null;

	/**
	 * Handed to every SectionListAdapter; msg.obj is read as a section SysID and msg.what is
	 * forwarded as the OprType of updateMySection.
	 */
	Handler mhandler;

	SectionListAdapter sAdapter;
	PullToRefreshScrollView mPullRefreshScrollView;

	/**
	 * Rows currently bound to lvSectionsList: the first page replaces it, and later pages are
	 * appended to it.
	 */
	List<SectionListORM> bindList = new ArrayList<SectionListORM>();

	SectionListDBUtil sectionlistDB;

	/**
	 * Sent to the server as the page size and also used as the threshold that decides whether
	 * btnMore stays visible.
	 */
	int PageSize = 10;
	/**
	 * Number of rows already in the paged list; it is sent as the offset of the next page and used
	 * as the scroll position after an append.
	 */
	int CurrentNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		sectionlistDB = SectionListDBUtil.getInstance(getBaseContext());
		setContentView(R.layout.main_section);

		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SectionsActivity.this,
						SearchsectionsActivity.class);
				SectionsActivity.this.startActivity(intent);
			}
		});

		lvMysections = (ListView) findViewById(R.id.lvMysections);
		lvSectionsList = (ListView) findViewById(R.id.lvSectionsList);

		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetches the next page, starting at the current value of CurrentNum.
				getSectionList();
			}
		});

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// Pull-to-refresh discards the cache and refetches both lists.
						new GetDataTask().execute();
					}
				});

		// The handlers must exist before loadLocalContent, because it may start threads that post
		// to them and its adapters need mhandler.
		this.initHandler();
		this.loadLocalContent();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
				// The request is sent only when ForumHelper reports a login for the configured
				// user SysID; otherwise the message is ignored.
				if (ForumHelper.IsLoginForum(SectionsActivity.this, appcon.getSysID())) {
					updateMySection(msg.obj.toString(), msg.what);
				}

			}
		};

		mainsectionhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				if (!obj.toString().equals("noSections")) {

					// Records are separated by '#', fields within a record by '%'
					String[] slValueList = obj.toString().split("#");

					List<SectionListORM> mList = new ArrayList<SectionListORM>();

					sectionlistDB.deleteMain();

					for (int i = 0; i < slValueList.length; i++) {
						// Fields are read by position; for example, "7%Name%img%t%3%12%d" gives
						// SysID "7", name "Name", and so on up to the create date at index 6.
						String[] slValue = slValueList[i].split("%");

						SectionListORM sectionORM = new SectionListORM();

						sectionORM.setSysID(slValue[0]);
						sectionORM.setName(slValue[1]);
						sectionORM.setImagePath(slValue[2]);
						sectionORM.setForumType(slValue[3]);
						sectionORM.setDaynoteNum(slValue[4]);
						sectionORM.setConcernNum(slValue[5]);
						sectionORM.setCreateDate(slValue[6]);

						// Type "1" is the key that loadLocalContent uses with getList("1") to
						// rebuild this list from the cache.
						sectionORM.setSectionType("1");

						mList.add(sectionORM);

						sectionlistDB.update(sectionORM);
					}

					SectionListAdapter adapter = new SectionListAdapter(
							SectionsActivity.this, mList, 1, mhandler);
					lvMysections.setAdapter(adapter);
					CommFunClass.setListViewHeight(lvMysections);

				}

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		sectionlisthandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {

				if (!obj.toString().equals("noSections")) {

					String[] slValueList = obj.toString().split("#");

					List<SectionListORM> mList = new ArrayList<SectionListORM>();

					for (int i = 0; i < slValueList.length; i++) {
						String[] slValue = slValueList[i].split("%");

						SectionListORM sectionORM = new SectionListORM();

						sectionORM.setSysID(slValue[0]);
						sectionORM.setName(slValue[1]);
						sectionORM.setImagePath(slValue[2]);
						sectionORM.setForumType(slValue[3]);
						sectionORM.setDaynoteNum(slValue[4]);
						sectionORM.setConcernNum(slValue[5]);
						sectionORM.setCreateDate(slValue[6]);

						sectionORM.setSectionType("2");

						mList.add(sectionORM);

						sectionlistDB.update(sectionORM);
					}

					// A non-zero CurrentNum means this reply is a later page, so it is appended
					// rather than replacing the list.
					if (CurrentNum != 0) {

						for (int i = 0; i < mList.size(); i++)
							bindList.add(mList.get(i));

						sAdapter = new SectionListAdapter(SectionsActivity.this,
								bindList, 2, mhandler);
						lvSectionsList.setAdapter(sAdapter);
						// Selects the first appended row, so the view stays where the appended
						// page begins.
						lvSectionsList.setSelection(CurrentNum);
						// For example, with 10 rows shown and a 4-row reply, the list scrolls to
						// row 10 and CurrentNum becomes 14.
						CurrentNum = CurrentNum + mList.size();
					} else {
						// First page: the reply becomes the whole list and CurrentNum starts from
						// its size.
						bindList = mList;

						sAdapter = new SectionListAdapter(SectionsActivity.this,
								bindList, 2, mhandler);
						lvSectionsList.setAdapter(sAdapter);
						CurrentNum = mList.size();
					}

					// A short page is taken as the last page; with PageSize 10, a 4-row reply
					// hides btnMore, while exactly 10 rows keeps it shown.
					if (PageSize > mList.size()) {
						btnMore.setVisibility(View.GONE);
					} else {
						btnMore.setVisibility(View.VISIBLE);
					}

					CommFunClass.setListViewHeight(lvSectionsList);

				} else {
					btnMore.setVisibility(View.GONE);
				}

			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
			}
		});

		updatemysectionhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// A failure reply gets a toast chosen by its leading digit; any other reply is
				// split on '#' as a type, then a SysID.
				if (obj.equals("0#fail")) {
					CommFunClass.showShortToast(
							SectionsActivity.this,
							SectionsActivity.this.getString(R.string.from_sections_delconcernfail));
				} else if (obj.equals("1#fail")) {
					CommFunClass.showShortToast(
							SectionsActivity.this,
							SectionsActivity.this.getString(R.string.from_sections_setconcernfail));
				} else {

					String[] slValue = obj.toString().split("#");
					// The first list is refetched after every reply that is not a failure.
					getMainSections();

					// Only a reply of type "1" removes the matching row from bindList and the
					// cache, and CurrentNum is reset to the new size so the next page offset
					// matches.
					if (slValue[0].equals("1")) {
						for (int i = 0; i < bindList.size(); i++) {
							if (bindList.get(i).getSysID().equals(slValue[1])) {
								sectionlistDB.delete(bindList.get(i).getSysID());
								bindList.remove(i);
								sAdapter = new SectionListAdapter(
										SectionsActivity.this, bindList, 2,
										mhandler);
								lvSectionsList.setAdapter(sAdapter);
								lvSectionsList.setSelection(i - 1);
								CurrentNum = bindList.size();
							}
						}
					}
				}
				// Hides the progress shown by updateMySection, whichever reply arrived.
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				// On failure, the progress is hidden only when the callback asks for it.
				if (ifHideProgress)
					hiddenProgress();
			}
		});
	}

	private void loadLocalContent() {
		// The presence of cached type "1" rows decides between the cache and the network; if there
		// are none, both lists are fetched.
		List<SectionListORM> mList = sectionlistDB.getList("1");

		if (mList.size() > 0) {
			SectionListAdapter adapter = new SectionListAdapter(this, mList, 1,
					mhandler);
			lvMysections.setAdapter(adapter);
			CommFunClass.setListViewHeight(lvMysections);

			List<SectionListORM> sList = sectionlistDB.getList("2");
			sAdapter = new SectionListAdapter(this, sList, 2, mhandler);
			lvSectionsList.setAdapter(sAdapter);
			CurrentNum = sList.size();
			CommFunClass.setListViewHeight(lvSectionsList);
			// After a load from the cache the button is hidden, so further pages come only after a
			// refresh.
			btnMore.setVisibility(View.GONE);

		} else {
			this.loadServerContent();
		}
	}

	private void loadServerContent() {

		try {
			// Resetting to 0 makes the section-list callback replace bindList instead of appending
			// to it.
			CurrentNum = 0;
			sectionlistDB.deleteAll();
			getMainSections();
			getSectionList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMainSections() {
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					// Return codes: 1 after HTTP 200 with obj set to the body, -4 for any other
					// status, -1 when getCacheNetState is false, and -3 on an exception; obj stays
					// null for every code except 1.
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						// Parameters are encoded into the URL path by getHttpRequestXML, not
						// written to a request body, even though the method is POST.
						String urlstr = appcon.getGetForumUrl() + "/getMainSections/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						// Only a 5000 ms read timeout is set; no connect timeout is set.
						conn.setReadTimeout(5000);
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
				// The message is sent on every outcome, so the handler receives the return code
				// even when nothing was read.
				Message httpMessage = SectionsActivity.this.mainsectionhandler
						.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				mainsectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}

	private void getSectionList() {
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						// The paging parameters are read on this thread when it runs, so they
						// carry the CurrentNum value of that moment.
						mapPost.put("PageSize", PageSize + "");
						mapPost.put("CurrentNum", CurrentNum + "");
						String urlstr = appcon.getGetForumUrl() + "/getSectionList/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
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
				Message httpMessage = SectionsActivity.this.sectionlisthandler
						.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				sectionlisthandler.sendMessage(httpMessage);
			}
		}.start();
	}

	private void updateMySection(final String pSysID, final int pOprType) {
		// The progress is shown before the thread starts and is hidden by the
		// updatemysectionhandler callback.
		this.showProgress(this.getString(R.string.from_sections_setconcern));
		new Thread() {
			public void run() {
				String inputStr = null;
				int iReturnCode;
				try {
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						AppConfig appcon = gApp.GetAppConfig();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("UserID", appcon.getSysID());
						mapPost.put("SysID", pSysID);
						// The value of OprType is the msg.what received by mhandler.
						mapPost.put("OprType", pOprType + "");
						String urlstr = appcon.getGetForumUrl() + "/updateMySection/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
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
				Message httpMessage = SectionsActivity.this.updatemysectionhandler
						.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = inputStr;
				updatemysectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// loadServerContent only starts threads and returns, so onPostExecute can run before
			// either reply arrives.
			loadServerContent();

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Ends the pull-to-refresh indicator once the fetches have been started.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both list heights are recomputed on every resume, not only after a rebind.
		CommFunClass.setListViewHeight(lvMysections);
		CommFunClass.setListViewHeight(lvSectionsList);
	}
}

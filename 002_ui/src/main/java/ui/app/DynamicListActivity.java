/*
 * Shows a paged list of the member's dynamic entries with pull-to-refresh in both directions.
 * loadDynamicList fetches one page with an HTTP GET on a background thread and sends a return code
 * and the body to HttpHandler. The handler's callback parses the comma-separated records of six
 * '#'-separated fields into data, starts background downloads of thumbnails missing on disk,
 * advances pageNo and refreshes the adapter. Pulling down clears data and resets to page 1;
 * pulling up requests the next page. pageNo is read by the worker thread and changed by the
 * refresh listener and the callback.
 */
package ui.app;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.SearchDynamicAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicListActivity extends BaseActivity {
	private PullToRefreshListView lvMyList;
	private SearchDynamicAdapter adapter;

	HttpHandler handler = null;

	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/**
	 * The member SysID is read from the app config once, when the activity is constructed.
	 */
	String mSysid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
	private int pageSize = 10;
	private int pageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_dynamic);

		// lvMyList must be found here before reselfList attaches the adapter and the refresh
		// listener to it.
		init();
		
		reselfList();
		
		handler = new HttpHandler(new HandlerCallback() {

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// "noDynamic" is the worker's default body when there is no network, an error or a
				// non-200 reply; it and an empty body skip parsing and leave pageNo unchanged.
				if (!obj.toString().equals("noDynamic")&&!obj.toString().equals("")) {
					String[] dyList = obj.toString().split(",");
					if(dyList!=null&&dyList.length>0){
						for (int i = 0; i < dyList.length; i++) {
							// The limit of 6 keeps any extra '#' inside the last field, so
							// "7#1#42#Hi#img01#x#y" stores "x#y" as Date.
							String[] dy=dyList[i].split("#",6);
							Map<String, String> map = new HashMap<String, String>();
							map.put("MSysID", dy[0]);
							map.put("RelateType",dy[1]);
							map.put("RelateID", dy[2]);
							map.put("MTitle", dy[3]);
							map.put("PhotoPath", dy[4]);
							map.put("Date", dy[5]);
							data.add(map);
							
							//加载动态图片
							if(dy[4]==null||"".equals(dy[4]))
								continue;
							final String photopath;
							final File pfile;
							// Relate types 1 and 2 both map to the shared media directory plus the
							// photo name and an "s" suffix; other types get an empty path.
							if("1".equals(dy[1]))
								photopath = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"")+dy[4]+"s";
							else if("2".equals(dy[1]))
								photopath = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"")+dy[4]+"s";
							else
								photopath="";
							pfile = new File(photopath);
							// The thumbnail is downloaded only when no local file exists, using
							// the same "s"-suffixed name as the OSS key.
							if(!pfile.exists()){
								OssHelper osshelper = OssHelper.getOssHelper();
								OSSFile ossFile = osshelper.getOSSService().getOssFile(
										osshelper.getBucket(), dy[4]+"s");
								ossFile.downloadToInBackground(photopath, new GetFileCallback() {
									@Override
									public void onSuccess(String objectKey, String savePath) {
										// The refresh is posted through handler so the adapter is
										// notified on the handler's thread, not on the download
										// callback's thread.
										handler.post(new Runnable() {
											  @Override
											  public void run() {
												adapter.notifyDataSetChanged();
											  }
										});
									}
									@Override
									public void onProgress(String objectKey, int byteCount,int totalSize) {}
									@Override
									public void onFailure(String objectKey, OSSException ossException) {
										Log.d("OSSFile", "图片下载失败"+ossException.getMessage());
										// A failed download removes any partial file, so the
										// exists() check above tries again on a later load.
										if(pfile.exists())
											pfile.delete();
									}
								});
							}
						}
					}
					// The page number advances only after a non-empty page, so a later pull-up
					// asks for the following page.
					pageNo++;
				}
				// The pull indicator is closed on both success and failure.
				lvMyList.onRefreshComplete();
				
				adapter.notifyDataSetChanged();
				
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				lvMyList.onRefreshComplete();
				hiddenProgress();
			}
		});

		// This call comes after handler is assigned, because the worker thread sends its result
		// through handler.
		loadDynamicList();

	}

	private void init() {
		lvMyList = (PullToRefreshListView) findViewById(R.id.lvMyList);
		lvMyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});
	}

	private void loadDynamicList() {
		showProgress("正在加载...");
		new Thread() {
			@Override
			public void run() {
				int iReturnCode = 0;
				String getHttpObj = "noDynamic";
				try {
					// Return codes: 1 for a 200 reply, -1 for no network, -4 for any other status,
					// and -3 for any exception.
					if (NetworkUtils.getCacheNetState()) {
						GlobalApp gApp = GlobalApp.getGlobalApp();
						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("MSysID", mSysid);
						mapPost.put("PageSize", pageSize + "");
						mapPost.put("PageNo", pageNo + "");

						String urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Member/getDynamic/"
								+ CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						try {
							conn.setRequestProperty("Content-Type",
									"text/plain; charset=utf-8");
							conn.setRequestMethod("GET");
							conn.setReadTimeout(5000);

							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								String inputStr = CommFunClass
										.getUTF8String(inputStream);
								getHttpObj = inputStr;
								iReturnCode = 1;
							} else {
								iReturnCode = -4;
							}
						} finally {
							// The connection is released in finally, so it is closed even when
							// reading the body throws.
							conn.disconnect();
						}

					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}

				// what carries the return code and obj carries the body, or "noDynamic" if none
				// was read.
				Message httpMessage = handler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				handler.sendMessage(httpMessage);
			}
		}.start();
	}

	private void reselfList() {
		adapter = new SearchDynamicAdapter(this,data);
		lvMyList.setAdapter(adapter);
		lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
		lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is reset and the old rows cleared before the request, so the reply
				// replaces the list instead of being appended to it.
				pageNo = 1;
				data.clear();
				adapter.notifyDataSetChanged();
				loadDynamicList();

			}
			// 上拉加载更多
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDynamicList();

			}

		});
	}
}

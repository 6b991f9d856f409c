/*
 * Shows a paged, pull-to-refresh list of member posts, and lets the user open or install a
 * separate forum app. onCreateView inflates the layout, wires the list to an adapter over
 * dynamicList, builds an HttpHandler whose callback parses each page, and only then starts the
 * first load. loadDynamicList fetches one page on a background thread and sends the response text
 * to that handler. The callback fills dynamicList and starts downloads of missing photos, and each
 * finished download refreshes the list. pageNo is shared state: it is reset to 1 on pull-down or
 * when the account changes, and it advances after each nonempty page.
 */
package ui.main;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.DynamicAdapter;
import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class YellowpageFragment extends Fragment {
	private PullToRefreshListView lvMyList;
	private DynamicAdapter adapter;

	/**
	 * Assigned in onCreateView before the first loadDynamicList, because the loading thread calls
	 * handler.obtainMessage and handler.sendMessage.
	 */
	HttpHandler handler = null;

	private List<Map<String, String>> dynamicList = new ArrayList<Map<String, String>>();

	/**
	 * Captured when the fragment is built; onResume compares it with the current config to detect
	 * an account switch.
	 */
	String mSysid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
	private int pageSize = 10;
	/**
	 * Pages are 1-based; page 1 replaces the list contents in the callback, and later pages append
	 * to it.
	 */
	private int pageNo = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.main_yellowpage, container, false);
		init(convertView);
		reselfList();
		handler = new HttpHandler(new HandlerCallback() {
			public void mHandlerSuccess(Object obj, int returnCode) {
				// Clearing happens only when the response arrives, so old rows stay visible during
				// a pull-down refresh.
				if (pageNo == 1) {
					dynamicList.clear();
				}
				// "noDynamic" or empty text yields no rows, and pageNo is not advanced, so the
				// next pull-up asks for the same page again.
				if (!obj.toString().equals("noDynamic") && !obj.toString().equals("")) {
					String[] dyList = obj.toString().split(",");
					if (dyList != null && dyList.length > 0) {
						for (int i = 0; i < dyList.length; i++) {
							// Records are comma-separated and their fields '#'-separated. The
							// limit of 17 keeps any further '#' inside the last field, MName. Each
							// record is expected to carry all 17 fields, at indexes 0 to 16.
							String[] dy = dyList[i].split("#", 17);
							Map<String, String> map = new HashMap<String, String>();
							map.put("DynamicID", dy[0]);
							map.put("MTitle", dy[1]);
							map.put("MContext", dy[2]);
							map.put("CreateDate", dy[3]);
							map.put("Photos", dy[4]);
							map.put("MSysID", dy[14]);
							map.put("MType", dy[15]);
							map.put("MName", dy[16]);

							// The Eval fields hold parallel ';'-joined lists with one entry per
							// comment, the same layout onActivityResult extends.
							map.put("EvalSysID", dy[5]);
							map.put("EvalMSysID", dy[6]);
							map.put("EvalMName", dy[7]);
							map.put("EvalMType", dy[8]);
							map.put("EvalContent", dy[9]);

							map.put("PraiseMSysID", dy[10]);
							map.put("PraiseMName", dy[11]);
							map.put("PraiseMType", dy[12]);
							map.put("PraiseCount", dy[13]);
							dynamicList.add(map);
							if (dy[4] != null && !"".equals(dy[4])) {
								// Photos is a ';'-separated list of names; each name plus the
								// suffix "s" is both the local file name under dynamic/<MSysID>
								// and the remote object key.
								String[] photos = dy[4].split(";");

								// 文件下载
								for (int j = 0; j < photos.length; j++) {
									final String photo = photos[j];

									File dynamicDir = new File(GlobalApp.SDcardCommDir, "dynamic");
									// Skips names whose resolved path leaves the dynamic
									// directory, for example a name like "../../x".
									if (!isInsideDir(dynamicDir, new File(new File(dynamicDir, dy[14]), photo + "s"))) {
										continue;
									}

									final String photopath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, "/dynamic/" + dy[14]) + photo + "s";


									final File pfile = new File(photopath);
									// Only missing files are downloaded; a file already on storage
									// is reused as is.
									if (!pfile.exists()) {
										OssHelper osshelper = OssHelper.getOssHelper();
										OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "dynamic/" + dy[14] + "/" + photo + "s");
										ossFile.downloadToInBackground(photopath, new GetFileCallback() {
											@Override
											public void onFailure(String arg0, OSSException arg1) {
												Log.d("OSSFile", "图片下载失败"+arg1.getMessage());
												// Removes a partial file so a later load sees it as
												// missing and tries again.
												if (pfile.exists()) {
													pfile.delete();
												}
											}

											@Override
											public void onSuccess(String arg0, String arg1) {
												// The download callback may run off this handler's
												// thread, so the adapter refresh is posted to the
												// handler instead of being run in place.
												handler.post(new Runnable() {
													@Override
													public void run() {
														adapter.notifyDataSetChanged();
													}
												});

											}

											@Override
											public void onProgress(String arg0, int arg1, int arg2) {

											}
										});

									}

								}
							}
						}
					}
					pageNo++;
				}
				// Runs whether or not the page had rows, so the refresh indicator always stops.
				lvMyList.onRefreshComplete();
				adapter.notifyDataSetChanged();
			}

			// On failure only the indicator stops; dynamicList and pageNo keep their values.
			public void mHandlerFair(boolean ifHideProgress) {
				lvMyList.onRefreshComplete();
			}
		});

		loadDynamicList();
		return convertView;
	}

	/**
	 * The trailing separator stops "/x/dynamicA" from counting as inside "/x/dynamic". Canonical
	 * paths resolve ".." and links, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void init(View convertView) {
		lvMyList = (PullToRefreshListView) convertView.findViewById(R.id.lvMyList);

		CheckBox ckbFriend = (CheckBox) convertView.findViewById(R.id.ckbFriend);
		ckbFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both check boxes open a forum screen when that package is installed; otherwise
				// they install the bundled copy.
				if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
					ForumHelper.OpenFriend(v.getContext());
				} else {
					InstallForum();
				}
			}
		});

		CheckBox ckbMessage = (CheckBox) convertView.findViewById(R.id.ckbMessage);
		ckbMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
					ForumHelper.OpenMyChat(v.getContext());
				} else {
					InstallForum();
				}
			}
		});

	}

	// 下载动态列表
	private void loadDynamicList() {
		// With no SysID no request is made, but the pull-to-refresh indicator still has to be
		// cleared, so the call is posted to the list view.
		if (GlobalApp.getGlobalApp().GetAppConfig().getSysID() != null && !"".equals(GlobalApp.getGlobalApp().GetAppConfig().getSysID())) {
			new Thread() {
				public void run() {

					// Codes passed to the handler as Message.what: 1 data read, -4 non-200 status,
					// -1 no network, -3 exception.
					int iReturnCode = 0; // http访问状态
					String inputStr = "";
					// Stays "noDynamic" unless a 200 response is read, so every other path sends
					// that marker.
					String getHttpObj = "noDynamic"; // http返回字符串
					InputStream inputStream = null;

					try {
						if (NetworkUtils.getCacheNetState()) {
							GlobalApp gApp = GlobalApp.getGlobalApp();
							Map<String, String> mapPost = new HashMap<String, String>();
							// pageNo and mSysid are read when the request is built, so a refresh
							// that changes them before this point affects this request.
							mapPost.put("MSysID", mSysid);
							mapPost.put("PageSize", pageSize + "");
							mapPost.put("PageNo", pageNo + "");
							// The parameters are encoded by getHttpRequestXML and appended to the
							// URL path of a GET request.
							String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Member/getDynamic/" + CommFunClass.getHttpRequestXML(mapPost);

							URL url = new URL(urlstr);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
							conn.setRequestMethod("GET");
							// Only the read timeout is set; connecting uses the default timeout.
							conn.setReadTimeout(5 * 1000);// 设置超时时间
							int responseCode = conn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								inputStream = conn.getInputStream();
								// 对对象进行解析
								inputStr = CommFunClass.getUTF8String(inputStream);
								getHttpObj = inputStr;

								iReturnCode = 1; // 有数据返回
							} else {
								iReturnCode = -4; // 无数据返回
							}

						} else {
							iReturnCode = -1; // 无网络
						}
					} catch (Exception e) {
						iReturnCode = -3; // 访问出错
						e.printStackTrace();
					}

					Message domessage = handler.obtainMessage();
					domessage.what = iReturnCode;
					domessage.obj = getHttpObj;
					handler.sendMessage(domessage);
				}
			}.start();

		} else {
			lvMyList.post(new Runnable() {
				@Override
				public void run() {
					lvMyList.onRefreshComplete();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An account switch restarts at page 1; the old rows stay until the first page of the new
		// account arrives and clears them.
		if (!GlobalApp.getGlobalApp().GetAppConfig().getSysID().equals(mSysid)) {
			mSysid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
			pageNo = 1;
			adapter.notifyDataSetChanged();
			loadDynamicList();
		}
	}

	private void reselfList() {
		adapter = new DynamicAdapter(getActivity(), dynamicList);
		lvMyList.setAdapter(adapter);
		// BOTH enables pull-down, which restarts at page 1, and pull-up, which requests the
		// current pageNo.
		lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
		lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新中
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageNo = 1;
				adapter.notifyDataSetChanged();
				loadDynamicList();
			}

			// 上拉刷新中
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// pageNo was already advanced by the callback after the last nonempty page, so
				// this requests the next page.
				loadDynamicList();
			}
		});
	}


	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode 请求码,resultCode 结果码
		if (resultCode == android.app.Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			switch (requestCode) {
				case GlobalConstants.INPUT_PL: {
					String content = intent.getStringExtra("content");
					if (content != null && content.trim().length() > 0) {
						// Falls back to row 0 when the extra is absent.
						int index = intent.getIntExtra("fposition", 0);
						// fposition indexes dynamicList, so it must still be in range when the result
						// returns.
						Map<String, String> map = dynamicList.get(index);
						String uuid = UUID.randomUUID().toString();
						String dynamicID = map.get("DynamicID");
						String msid = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
						String mnme = GlobalApp.getGlobalApp().GetAppConfig().getShortName();
						String mtye = GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
						String evalSysID = map.get("EvalSysID");
						// A row with no comments gets these single values. Otherwise each list
						// gains a ';'-joined entry so the lists stay aligned, for example
						// EvalSysID "a;b" becomes "a;b;<uuid>".
						String newesid = uuid, newemsid = msid, newemn = mnme, newemt = mtye, newec = content;
						if (evalSysID != null && !"".equals(evalSysID)) {
							newesid = evalSysID + ";" + newesid;
							newemsid = map.get("EvalMSysID") + ";" + newemsid;
							newemn = map.get("EvalMName") + ";" + newemn;
							newemt = map.get("EvalMType") + ";" + newemt;
							newec = map.get("EvalContent") + ";" + newec;
						}
						map.put("EvalSysID", newesid);
						map.put("EvalMSysID", newemsid);
						map.put("EvalMName", newemn);
						map.put("EvalMType", newemt);
						map.put("EvalContent", newec);

						// The request carries only the new comment, and it shares the uuid with
						// the entry added to the local row.
						Map<String, String> xmlmap = new HashMap<String, String>();
						xmlmap.put("EvalSysID", uuid);
						xmlmap.put("DynamicID", dynamicID);
						xmlmap.put("MSysID", msid);
						// UTF-8 is always supported in Java, so this catch does not run in
						// practice; if it did, MName and Content would be left out.
						try {
							xmlmap.put("MName", URLEncoder.encode(mnme,"utf-8"));
							xmlmap.put("Content", URLEncoder.encode(content,"utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						xmlmap.put("MType", mtye);

						String xml = CommFunClass.getHttpRequestXML(xmlmap);
						String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/dynamicEval/";
						// The comment is queued in the request cache rather than sent here; the
						// row is shown updated right away.
						RequestCacheDBUtil.getInstance(getActivity()).insert(xml, url, null, null, null, true);
						adapter.notifyDataSetChanged();
					}
					break;
				}
				default:
					break;
			}

		}

    }

	/**
	 * Copies the APK bundled in assets to the download directory, replacing any earlier copy, then
	 * opens the system package installer on that file.
	 */
	private void InstallForum() {
		AssetManager assetManager = GlobalApp.getGlobalApp().getAssets();
		try {
			String fileName = "ZaldevelForum.apk";
			String newFileDir = BaseApplication.SDcardCommDir + "/download/";
			File mediaStorageDir = new File(newFileDir);
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
			InputStream in = assetManager.open(fileName);
			String newFileName = newFileDir + fileName;
			OutputStream out = null;
			try {
				out = new FileOutputStream(newFileName);

				byte[] buffer = new byte[1024];
				int read;
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			} finally {
				// The nested finally still closes out when in.close throws.
				try {
					in.close();
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
			Intent intent = new Intent();
			// NEW_TASK lets the installer start as its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(newFileDir + fileName)),
					"application/vnd.android.package-archive");
			startActivity(intent);

		} catch (Exception e) {
			Log.e("InstallForum", "install failed", e);
			Toast.makeText(GlobalApp.getGlobalApp(), e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
}

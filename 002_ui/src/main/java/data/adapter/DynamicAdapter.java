/*
 * Binds a list of string maps, one per feed post, to rows inflated from item_dynamic, showing a
 * title, content, a shortened date, the poster's avatar, up to three thumbnails, praise names and
 * comments. Taps open member search screens, an image player or an input form. Praise, comment
 * deletion and post deletion edit the row's map in place, queue a request through
 * RequestCacheDBUtil, and then call notifyDataSetChanged so that getView redraws from the edited
 * map. Sharing runs postShare on a worker thread, whose Message reaches sharehandler; that handler
 * hides the shared progress dialog and opens the share UI.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;
import app.calverio.ShareUtil;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.view.RoundImageView;

import data.database.RequestCacheDBUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.app.InputFormActivity;
import ui.member.EtpSearchActivity;
import ui.member.PslSearchActivity;

public class DynamicAdapter extends BaseAdapter {
    /**加载进度*/
    private String message;

    /**提交等待进度框*/
    protected ProgressDialog progress;

    /**
     * Receives the Message built by postShare, whose obj map holds inputStr (the server reply)
     * plus title, content and imagePath. getView also posts the avatar-download refresh through
     * this handler instead of calling notifyDataSetChanged from the download callback.
     */
    HttpHandler sharehandler = new HttpHandler(new HandlerCallback() {
		@Override
		public void mHandlerSuccess(Object obj, int returnCode) {
			// Hides the dialog before the reply is inspected, so it closes whether the share
			// succeeds or fails.
			hiddenProgress();

			Map<String, String> mapobj = (Map<String, String>)obj;
			// A reply of "false" or an empty reply counts as failure. Any other text is taken as
			// the share id and formatted into the share page link.
			if (mapobj.get("inputStr").toString().equals("false") || mapobj.get("inputStr").toString().equals("")) {
				CommFunClass.showShortToast("分享失败");
			} else {
				String pid = mapobj.get("inputStr").toString();
				ShareUtil.ShowShare(context, mapobj.get("title"), String.format("http://share.example/index.php/Home/Share/index/pid/%s.html", pid),
						mapobj.get("content"), mapobj.get("imagePath"));
			}
		}
		
		// Called by HttpHandler on its failure path; the dialog is hidden only when the flag asks
		// for it.
		@Override
		public void mHandlerFair(boolean ifHideProgress) {
			//异常时，隐藏等待进度
			if (ifHideProgress) {
				hiddenProgress();
			}
		}
	});

    /**
     * 创建等待进度显示框
     * @param message	显示文字
     */
    public void showProgress(String message) {
    	// The message text is applied only when the dialog is first built. Later calls show the
    	// existing dialog with the text it was created with.
    	this.message = message;

		if (progress == null) {
			progress = new ProgressDialog(context);						
			progress.setMessage(this.message);
			progress.setCanceledOnTouchOutside(false);
			// The dialog can be dismissed with back but not by touching outside it.
			progress.setCancelable(true);
		}

		progress.show();
	}

    /**
     * 隐藏等待进度
     */
    public void hiddenProgress() {
    	// Does nothing if showProgress was never called, so it can run on any result path.
    	if (progress != null && progress.isShowing()) {
    		progress.dismiss();
		}
	}

	/**
	 * 记录是否有删除按钮
	 */
	private boolean isDel = false;

	/**
	 * Blocks construction without a context and data list.
	 */
	private DynamicAdapter() {
	}

	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;
	private Context context;
	/**
	 * The list is stored, not copied, so the deletions in getView also remove entries from the
	 * caller's list.
	 */
	public DynamicAdapter(Context context,
			List<Map<String, String>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		this.context = context;
	}

    /**
     * 提交分享文章
     * @param relateType 关联类型
     * @param DynamicID  关联对象
	 * @param title	标题
	 * @param content	内容
	 * @param imagePath	图片
     */
    private void postShare(final String relateType, final String DynamicID, final String title,
						   final String content, final String imagePath) {
    	// The dialog is shown on the calling thread before the worker starts; sharehandler hides
    	// it once the reply arrives.
    	showProgress(context.getString(R.string.Network_postpgstring));

		new Thread() {
			public void run() {
				int iReturnCode ;
				Map<String , String> getHttpObj=new HashMap<String , String>();
				try {
					// If the cached network state is false, no request is made and the code is -1.
					if (NetworkUtils.getCacheNetState()) {
						String urlstr;
						GlobalApp gApp = GlobalApp.getGlobalApp();

						Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("RelateType", relateType);
						mapPost.put("RelateID", DynamicID);
						mapPost.put("ShareID", gApp.GetAppConfig().getSysID() + "");

						// The parameters are encoded into the URL path by getHttpRequestXML, so
						// the POST itself carries no body.
						urlstr = gApp.GetAppConfig().getGetMainUrl()
								+ "Share/PostShare/" + CommFunClass.getHttpRequestXML(mapPost);

						URL url = new URL(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");

						// Only a read timeout of 5 seconds is set; the connect timeout keeps the
						// platform default.
						conn.setReadTimeout(5 * 1000);

						try {
							// A 200 response stores the UTF-8 body as inputStr with code 1. Any
							// other status gives -4, and an exception anywhere gives -3.
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								String inputStr = CommFunClass.getUTF8String(inputStream);
								getHttpObj.put("inputStr", inputStr);
								iReturnCode = 1;
							} else {
								iReturnCode = -4;
							}
						} finally {
							// Disconnects in finally so the connection is released even when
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

				// A message is sent on every outcome. title, content and imagePath are added after
				// the try, so the handler receives them even when inputStr is absent.
				Message httpMessage = sharehandler.obtainMessage();
				httpMessage.what = iReturnCode;
				getHttpObj.put("title", title);
				getHttpObj.put("content", content);
				getHttpObj.put("imagePath", imagePath);

				httpMessage.obj = getHttpObj;
				sharehandler.sendMessage(httpMessage);
			}

		}.start();
	}

	public boolean isDel() {
		return isDel;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}	
	
	/**
	 * A null list reports zero rows.
	 */
	public int getCount() {
		return mData!=null ?  mData.size() : 0 ;
	}

	public Object getItem(int position) {
		// Returns the row map, or the boxed position itself when the index is past the end of the
		// list.
		return mData!=null && mData.size()>position ? mData.get(position) :position;
	}

	/**
	 * The id is just the position, so ids shift after a post is removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated row and cached in a ViewHolder stored as the
		// view's tag.
		if (convertView == null) {			
			holder = new ViewHolder();  
			convertView = mInflater.inflate(R.layout.item_dynamic, null);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
			holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
			holder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
			holder.iv1 = (ImageView)convertView.findViewById(R.id.iv1);
			holder.iv2 = (ImageView)convertView.findViewById(R.id.iv2);
			holder.iv3 = (ImageView)convertView.findViewById(R.id.iv3);
			holder.lldel = (LinearLayout)convertView.findViewById(R.id.lldel);
			holder.ivdel = (ImageView)convertView.findViewById(R.id.ivdel);
			holder.ivShare = (ImageView)convertView.findViewById(R.id.ivShare);
			holder.rivIcon = (RoundImageView)convertView.findViewById(R.id.rivIcon);
			holder.llEvalArrow = (LinearLayout)convertView.findViewById(R.id.llEvalArrow);
			holder.llEvalContent = (LinearLayout)convertView.findViewById(R.id.llEvalContent);
			holder.llPraise = (LinearLayout)convertView.findViewById(R.id.llPraise);
			holder.llPraiseUser = (LinearLayout)convertView.findViewById(R.id.llPraiseUser);
			holder.tvPraiseCount = (TextView)convertView.findViewById(R.id.tvPraiseCount);
			holder.llEval = (LinearLayout)convertView.findViewById(R.id.llEval);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);  
		} else {			
			holder = (ViewHolder)convertView.getTag();  
		}
		
		// The delete area follows the adapter-wide isDel flag; it is not set per row.
		if (isDel) {
			holder.lldel.setVisibility(View.VISIBLE);
		} else {
			holder.lldel.setVisibility(View.GONE);
		}

		// The row reads its fields from fixed keys. Multi-valued fields such as praise and
		// comments are parallel strings separated by ';'.
		Map<String, String> map = mData.get(position);
		final String dynamicID = map.get("DynamicID");
		final String content = map.get("MContext");
		String datestr = map.get("CreateDate");
		String photostr = map.get("Photos");
		final String title = map.get("MTitle");

		final String mSysID = map.get("MSysID");
		final String mName = map.get("MName");
		final String mType = map.get("MType");
		// A poster name makes the name clickable. An mType of "2" opens EtpSearchActivity and
		// anything else opens PslSearchActivity; the praise and comment names follow the same
		// rule.
		if (mName!=null && !"".equals(mName)) {
			holder.tvName.setVisibility(View.VISIBLE);
			holder.tvName.setText(mName);
			OnClickListener nameClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("mSysId", mSysID);
					intent.putExtra("mName", mName);
					if ("2".equals(mType)) {
						intent.setClass(context, EtpSearchActivity.class);
					} else {
						intent.setClass(context, PslSearchActivity.class);
					}
					context.startActivity(intent);
				}
			};
			holder.tvName.setOnClickListener(nameClickListener);
		} else {
			holder.tvName.setVisibility(View.GONE);
		}

		final String evalSysId = map.get("EvalSysID");
		final String evalMSysId = map.get("EvalMSysID");
		final String evalMName =map.get("EvalMName");
		final String evalMType =map.get("EvalMType");
		final String evalContent = map.get("EvalContent");
		
		final String praiseMSysID = map.get("PraiseMSysID");
		final String praiseMName = map.get("PraiseMName");
		final String praiseMType = map.get("PraiseMType");
		final String praiseCount = map.get("PraiseCount");
		final String loginSysId = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
		final String loginName = GlobalApp.getGlobalApp().GetAppConfig().getShortName();
		final String loginType = GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
		final int fposition = position;
		
		// Hides every praise and comment section and clears their children, because a recycled row
		// may still hold the names of another post.
		holder.llEvalArrow.setVisibility(View.GONE);
		holder.llEvalContent.setVisibility(View.GONE);
		holder.llPraise.setVisibility(View.GONE);
		holder.llPraiseUser.setVisibility(View.GONE);
		holder.llPraiseUser.removeAllViewsInLayout();
		holder.llPraiseUser.removeAllViews();
		holder.tvPraiseCount.setVisibility(View.GONE);		
		holder.llEval.setVisibility(View.GONE);
		holder.llEval.removeAllViews();
		// 赞
		if (praiseCount != null && !"".equals(praiseCount)) {
			int pCount = Integer.parseInt(praiseCount);
			if (pCount > 0) {
				holder.llEvalArrow.setVisibility(View.VISIBLE);
				holder.llEvalContent.setVisibility(View.VISIBLE);
				holder.llPraise.setVisibility(View.VISIBLE);
				holder.llPraiseUser.setVisibility(View.VISIBLE);
				// With more than two praisers, a text showing the total from praiseCount is added
				// after the names.
				if (pCount > 2) {
					holder.tvPraiseCount.setVisibility(View.VISIBLE);
					holder.tvPraiseCount.setText("等"+praiseCount+"人点了赞");
				}
				String[] praiseMSysIDs = praiseMSysID.split(";");
				String[] praiseMNames = praiseMName.split(";");
				String[] praiseMTypes = praiseMType.split(";");

				// Only the first two names are drawn. For example, IDs "a;b;c" with count 3 show
				// "A、" then "B", followed by the count text.
				for (int i = 0; i < praiseMSysIDs.length; i++) {
					if (i > 1) {
						break;
					} else {
						final String pMSysID = praiseMSysIDs[i];
						final String pMName = praiseMNames[i];
						final String pMType = praiseMTypes[i];
						
						TextView tv1 = (TextView)mInflater.inflate(R.layout.dynamic_view_praise, null);
						// The separator follows the first name only when the count says there is
						// more than one praiser; a single praiser shows a bare name.
						if (i == 0 && i != pCount - 1) {
							tv1.setText(pMName + "、");
						} else {
							tv1.setText(pMName);
						}
						
						OnClickListener evenClickListener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("mSysId", pMSysID);
								intent.putExtra("mName", pMName);
								if ("2".equals(pMType)) {
									intent.setClass(context, EtpSearchActivity.class);
								} else {
									intent.setClass(context, PslSearchActivity.class);
								}
								context.startActivity(intent);
							}
						};
						
						tv1.setOnClickListener(evenClickListener);
						holder.llPraiseUser.addView(tv1);
					}
				}
			}
		}
		
		// 评论
		if (evalSysId != null && !"".equals(evalSysId)) {
			holder.llEvalArrow.setVisibility(View.VISIBLE);
			holder.llEvalContent.setVisibility(View.VISIBLE);
			holder.llEval.setVisibility(View.VISIBLE);
			String[] evalSysIds = evalSysId.split(";");
			String[] evalMSysIds = evalMSysId.split(";");
			String[] evalMNames = evalMName.split(";");
			String[] evalMTypes = evalMType.split(";");
			String[] evalContents = evalContent.split(";");
			for (int i = 0; i < evalSysIds.length; i++) {
				final String eSysId = evalSysIds[i];
				final String eMSysId = evalMSysIds[i];
				final String eMName = evalMNames[i];
				final String eMType = evalMTypes[i];
				final String eCountent = evalContents[i];
				final int evalindex = i;
				
				LinearLayout ll = (LinearLayout)mInflater.inflate(R.layout.dynamic_view_evalll, null);
				TextView tv1 = (TextView)mInflater.inflate(R.layout.dynamic_view_evaltv1, null);		
				tv1.setText(eMName + "：");
				
				OnClickListener evenClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("mSysId", eMSysId);
						intent.putExtra("mName", eMName);
						if ("2".equals(eMType)) {
							intent.setClass(context, EtpSearchActivity.class);
						} else {
							intent.setClass(context, PslSearchActivity.class);
						}
						context.startActivity(intent);
					}
				};
				
				tv1.setOnClickListener(evenClickListener);
				ll.addView(tv1);
				
				TextView tv2 = (TextView)mInflater.inflate(R.layout.dynamic_view_evaltv2, null);
				tv2.setText(eCountent);
				
				tv2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The delete dialog is offered only when the logged-in member owns the
						// post or wrote the comment; otherwise a tap does nothing.
						if (loginSysId.equals(mSysID) || loginSysId.equals(eMSysId)) {
							new AlertDialog.Builder(context).setPositiveButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Rebuilds each list without the entry at evalindex, ending
									// each kept entry with ';'. For example, "1;2;3" minus index 1
									// gives "1;3;". String.split drops the trailing empty piece,
									// so the next bind still sees two entries.
									String newEvalSysID = "";
									String newEvalMSysID = "";
									String newEvalMName = "";
									String newEvalMType = "";
									String newEvalContent = "";
									for (int i = 0; i < evalSysIds.length; i++) {
										if (i != evalindex) {
											newEvalSysID += evalSysIds[i] + ";";
										}
									}
									for (int i = 0; i < evalMSysIds.length; i++) {
										if (i != evalindex) {
											newEvalMSysID += evalMSysIds[i] + ";";
										}
									}
									for (int i = 0; i < evalMNames.length; i++) {
										if (i != evalindex) {
											newEvalMName += evalMNames[i] + ";";
										}
									}
									for (int i = 0; i < evalMTypes.length; i++) {
										if (i != evalindex) {
											newEvalMType += evalMTypes[i] + ";";
										}
									}
									for (int i = 0; i < evalContents.length; i++) {
										if (i != evalindex) {
											newEvalContent += evalContents[i] + ";";
										}
									}

									// Updates the row map in place so that the redraw shows the
									// deletion before the server has processed it.
									Map<String, String> delmap1 = mData.get(fposition);
									delmap1.put("EvalSysID", newEvalSysID);
									delmap1.put("EvalMSysID", newEvalMSysID);
									delmap1.put("EvalMName", newEvalMName);
									delmap1.put("EvalMType", newEvalMType);
									delmap1.put("EvalContent", newEvalContent);

									// 提交更新
									Map<String, String> xmlmap = new HashMap<String, String>();
									xmlmap.put("EvalSysID", eSysId);
									String xml = CommFunClass.getHttpRequestXML(xmlmap);
									String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/delDynamicEval/";

									// The delete request is queued in the request cache database
									// rather than sent here, and the list is refreshed at once.
									RequestCacheDBUtil.getInstance(context).insert(xml, url, null, null, null, true);
									notifyDataSetChanged();
								}
							}).show().setCanceledOnTouchOutside(true);
						}
					}
				});
				
				ll.addView(tv2);

				holder.llEval.addView(ll);
			}
		}
		
		// CreateDate is parsed as "yyyy-MM-dd HH:mm:ss". A time from the current day is shown as
		// hour:minute and an older one as month/day. If parsing fails, the raw string is shown.
		if (datestr!=null && !"".equals(datestr)) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat nyf = new SimpleDateFormat("MM/dd");		
			DateFormat sff = new SimpleDateFormat("HH:mm");
			Date d;
			try {
				d = dateFormat.parse(datestr);
				Date now = new Date();
				// Compares year, month and day of month using the deprecated Date getters, which
				// work in the default time zone.
				if (d.getYear() == now.getYear() && d.getMonth() == now.getMonth() && d.getDate() == now.getDate()) {
					datestr = sff.format(d);
				} else {
					datestr = nyf.format(d);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}	
		final String date = datestr;
		// The avatar is cached as a file named from mSysID with the suffix "_head.jpg_". If the
		// file is missing, a placeholder is shown and the file is downloaded from OSS under the
		// matching "friend/heads/" key.
		String headpath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, "/friend/heads") + mSysID + "_head."+"jpg_";
		final File headimg = new File(headpath);
		if (headimg.exists()) {
			holder.rivIcon.setImageURI(Uri.parse(headpath));
		} else {
			holder.rivIcon.setImageResource(R.drawable.nohead);
			OssHelper osshelper = OssHelper.getOssHelper();
			OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/" + mSysID + "_head." + "jpg_");
			// Each bind that finds no file starts a download. On success the list is redrawn, and
			// the next getView then loads the file from disk.
			ossFile.downloadToInBackground(headpath, new GetFileCallback() {
				@Override
				public void onSuccess(String localPath, String ossKey) {
					sharehandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});

				}

				@Override
				public void onProgress(String s, int i, int i1) {

				}

				@Override
				public void onFailure(String s, OSSException e) {
					Log.d("OSSFile", "图片下载失败"+ e.getMessage());
					// Removes a partly written file after a failed download, so a later bind does
					// not load it and instead tries the download again.
					if (headimg.exists()) {
						headimg.delete();
					}
				}
			});
		}

		// Holds the first photo's local path, which the share action sends as its image; it stays
		// empty when the post has no photos.
		String imagePath = "";
		if (photostr!=null && photostr.length()>0) {
			holder.iv1.setVisibility(View.GONE);
			holder.iv2.setVisibility(View.GONE);
			holder.iv3.setVisibility(View.GONE);
			
			// Local thumbnail paths append "s" to each photo name. The oss string lists the OSS
			// key of every photo, each followed by ",", for the image player, although at most
			// three thumbnails are drawn.
			String[] photos = photostr.split(";");
			String oss = "";
			for (int i = 0,j=photos.length; i < j; i++) {
				String photopath = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir, "/dynamic/" + mSysID) + photos[i] + "s";

				oss += "dynamic/" + mSysID + "/" + photos[i] + ",";

				if (!(photopath==null || "".equals(photopath))) {
					if (i==0) {
						imagePath = photopath;
					}

					File photo = new File(photopath);
					//判断文件存在
					if (photo.exists()) {
						switch (i) {
							case 0:
								holder.iv1.setVisibility(View.VISIBLE);
								holder.iv1.setScaleType(ScaleType.CENTER_CROP);
								holder.iv1.setImageURI(Uri.parse(photopath));
								break;
							case 1:
								holder.iv2.setVisibility(View.VISIBLE);
								holder.iv2.setScaleType(ScaleType.CENTER_CROP);
								holder.iv2.setImageURI(Uri.parse(photopath));
								break;
							case 2:
								holder.iv3.setVisibility(View.VISIBLE);
								holder.iv3.setScaleType(ScaleType.CENTER_CROP);
								holder.iv3.setImageURI(Uri.parse(photopath));
								break;
							default:
								break;
						}
					}
				}
			}

			final String ossPath = oss;
			// Each thumbnail opens the player over all photo keys, starting at its own index "0",
			// "1" or "2".
			holder.iv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePlayerActivity.OpenImagePlay(context, GlobalApp.SDcardCommDir, ossPath, "0");
				}
			});


			holder.iv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePlayerActivity.OpenImagePlay(context, GlobalApp.SDcardCommDir, ossPath, "1");
				}
			});

			holder.iv3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePlayerActivity.OpenImagePlay(context, GlobalApp.SDcardCommDir, ossPath, "2");
				}
			});
		} else {
			// With no photos, all three slots are hidden because a recycled row may have shown
			// some.
			holder.iv1.setVisibility(View.GONE);
			holder.iv2.setVisibility(View.GONE);
			holder.iv3.setVisibility(View.GONE);
		}

		final String path = imagePath;

		// Opens a popup with praise, comment and share actions for this post.
		holder.ivShare.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.dynamic_chat, null);
				LinearLayout llP = (LinearLayout) layout.findViewById(R.id.llPraise);
				LinearLayout llE = (LinearLayout) layout.findViewById(R.id.llEval);
				LinearLayout llS = (LinearLayout) layout.findViewById(R.id.llShare);
				ImageView ivPraise = (ImageView) layout.findViewById(R.id.ivPraise);
				TextView tvPraise = (TextView) layout.findViewById(R.id.tvPraise);
				boolean isPraise = false;
				// If the logged-in member's id appears among the praisers, the praise item
				// switches to its cancel state and the tap will remove the praise.
				if (praiseMSysID != null && !"".equals(praiseMSysID)) {
					String[] pMsIDs = praiseMSysID.split(";");
					for (int i = 0; i < pMsIDs.length; i++) {
						if (loginSysId.equals(pMsIDs[i])) {
							ivPraise.setImageResource(R.drawable.img_priase2);
							tvPraise.setText("取消赞");
							isPraise = true;
						}
					}
				}

				PopupWindow popupWindow = new PopupWindow(layout,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				popupWindow.showAtLocation(v,0, location[0] - popupWindow.getWidth(), location[1]);

				// Captures the praise state found when the popup opened. A second popup opened
				// before the redraw would still see the old strings from this bind.
				final boolean fisp = isPraise;
				llP.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fisp) {
							if (praiseMSysID != null && !"".equals(praiseMSysID)) {
								String[] praiseMSysIDs = praiseMSysID.split(";");
								String[] praiseMNames = praiseMName.split(";");
								String[] praiseMTypes = praiseMType.split(";");
								String newPMSID = "";
								String newPMName = "";
								String newMType = "";

								Integer newPCount = 0;
								int index = 0;
								// Keeps every id except the logged-in member's and records the
								// matching index, so the name and type at the same position are
								// dropped as well.
								for (int i = 0; i < praiseMSysIDs.length; i++) {
									if (!loginSysId.equals(praiseMSysIDs[i])) {
										newPMSID += praiseMSysIDs[i] + ";";
									} else {
										index = i;
									}
								}
								for (int i = 0; i < praiseMNames.length; i++) {
									if (i != index) {
										newPMName += praiseMNames[i] + ";";
									}
								}
								for (int i = 0; i < praiseMTypes.length; i++) {
									if (i != index) {
										newMType += praiseMTypes[i] + ";";
									}
								}
								// The count is decremented from the value read at bind time.
								newPCount = Integer.parseInt(praiseCount) - 1;

								Map<String, String> delmap = mData.get(fposition);
								delmap.put("PraiseMSysID", newPMSID);
								delmap.put("PraiseMName", newPMName);
								delmap.put("PraiseMType", newMType);
								delmap.put("PraiseCount", newPCount.toString());

								// 提交更新
								Map<String, String> xmlmap = new HashMap<String, String>();
								xmlmap.put("DynamicID", dynamicID);
								xmlmap.put("MSysID", loginSysId);
								String xml = CommFunClass.getHttpRequestXML(xmlmap);
								String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/delDynamicPraise/";

								RequestCacheDBUtil.getInstance(context).insert(xml, url, null, null, null, true);
								notifyDataSetChanged();
							}
						} else {
							//新增
							Integer newPCount = 0;
							String newPMSID;
							String newPMName;
							String newMType;

							// Appends the logged-in member to each list, or starts the lists when
							// none exist. For example, "a;b" with count 2 becomes "a;b;me" with
							// count 3.
							if (praiseMSysID != null && !"".equals(praiseMSysID)) {
								newPMSID = praiseMSysID + ";" + loginSysId;
								newPMName = praiseMName + ";" + loginName;
								newMType = praiseMType + ";" + loginType;
								newPCount = Integer.parseInt(praiseCount) + 1;
							} else {
								newPMSID = loginSysId;
								newPMName = loginName;
								newMType = loginType;
								newPCount = 1;
							}

							Map<String, String> delmap = mData.get(fposition);
							delmap.put("PraiseMSysID", newPMSID);
							delmap.put("PraiseMName", newPMName);
							delmap.put("PraiseMType", newMType);
							delmap.put("PraiseCount", newPCount.toString());

							// 提交更新
							Map<String, String> xmlmap = new HashMap<String, String>();
							xmlmap.put("DynamicID", dynamicID);
							xmlmap.put("MSysID", loginSysId);
							try {
								// Only the name is URL-encoded before the XML is built. If UTF-8
								// is reported as unsupported, MName is left out of the request.
								xmlmap.put("MName", URLEncoder.encode(loginName, "utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							xmlmap.put("MType", loginType);
							String xml = CommFunClass.getHttpRequestXML(xmlmap);
							String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/dynamicPraise/";

							RequestCacheDBUtil.getInstance(context).insert(xml, url, null, null, null, true);
							notifyDataSetChanged();
						}
						popupWindow.dismiss();
					}
				});

				// Opens InputFormActivity for result with INPUT_PL and fposition, so the hosting
				// Activity adds the comment; the adapter does not add it itself. The cast requires
				// the context to be an Activity.
				llE.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("maxlength", 50);
						intent.putExtra("content", "");
						intent.putExtra("title", "评论");
						intent.putExtra("hint", "随便说点什么。。。");
						intent.putExtra("lines", 5);
						intent.putExtra("fposition", fposition);
						intent.setClass(context, InputFormActivity.class);
						((Activity) context).startActivityForResult(intent, GlobalConstants.INPUT_PL);
						popupWindow.dismiss();
					}
				});

				llS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty content is replaced with "无内容" before sharing. The relate type is
						// fixed at "9", and path is the first photo or empty.
						String text = content;
						if (text==null || "".equals(text)) {
							text= "无内容";
						}
						postShare("9", dynamicID,title, text, path);
						popupWindow.dismiss();
					}
				});
			}
		});
		
		// The position captured at bind time is the list index removed when deletion is confirmed.
		final int index = position;
		holder.lldel.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)  
			      .setTitle("提示")  
			      .setMessage("确认删除?")  
			      .setPositiveButton("删除", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog,int which) {
						//删除动态
						Map<String, String> map = new HashMap<String, String>();
						map.put("DynamicID",dynamicID);
						String xml = CommFunClass.getHttpRequestXML(map);
						String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/deleteDynamic/" ;				
						
						// Queues the server delete, removes the row locally and redraws, without
						// waiting for the server.
						RequestCacheDBUtil.getInstance(context).insert(xml,url, null, null, null, true);
						
						mData.remove(index);
						notifyDataSetChanged();
					}
			      })
			      .setNegativeButton("取消",null).show();

			}
		});

		// Sets the row's texts; the date is the shortened form or the raw string if it could not
		// be parsed.
		holder.tvTitle.setText(title);
		holder.tvContent.setText(content);
		holder.tvDate.setText(date);

		return convertView;
	}
	
	/**
	 * Caches the child views of one inflated row and is stored as that view's tag for reuse.
	 */
	public final class ViewHolder{  
        public TextView tvTitle;  
        public TextView tvContent;
        public TextView tvDate;
        public ImageView iv1;
        public ImageView iv2;
        public ImageView iv3;  
        public LinearLayout lldel;
        public ImageView ivdel;  
        public ImageView ivShare;
        public RoundImageView rivIcon; 
        public TextView tvName;
        
        public LinearLayout llEvalArrow;
        public LinearLayout llEvalContent;
        public LinearLayout llPraise;
        public LinearLayout llPraiseUser;
        public TextView tvPraiseCount;
        public LinearLayout llEval;
    }
	
}

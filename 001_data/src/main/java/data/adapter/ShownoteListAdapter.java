/*
 * Binds a list of ReplyNoteORM rows into list-item views, where row 0 is the main post and every
 * later row is a reply. getView reuses one ViewHolder per recycled view and fills in the text,
 * date, distance and up to three note images. It also wires clicks to the note screen, a report
 * popup, the image player, the friend screen or a praise/comment popup. Note images and head
 * pictures are read from SD-card files when present and otherwise downloaded from OSS in the
 * background. Praise changes go through updatePraise, which posts on a worker thread and, only on
 * a "true" response, messages getObjecthandler to adjust the shown count and the row data.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.ForumConfig;
import app.calverio.GlobalApp;
import app.calverio.MenuBottomPopupWindow;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.commutils.SerializableLocation;
import com.zaldevel.commutils.SerializableMap;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.BaiduLocHelper;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.view.RoundImageView;

import data.entity.ReplyNoteORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.friend.ShowFriendActivity;
import ui.main.ShownoteActivity;

@SuppressLint("HandlerLeak")
public class ShownoteListAdapter extends BaseAdapter {

	/**
	 * Holds the child views found once per inflated row, so a recycled row skips the findViewById
	 * calls and only rebinds values.
	 */
	public final class ViewHolder {
		public RoundImageView rivImage;
		public TextView tvUserName;
		public TextView tvCreateInfo;
		public LinearLayout layoutContext;
		public TextView tvContext;
		public TextView tvCreateDate;
		public LinearLayout layoutImage;
		public ImageView ItemImage1;
		public ImageView ItemImage2;
		public ImageView ItemImage3;
		public LinearLayout layoutImageNum;
		public TextView tvImageNum;		
		public TextView tvLocation;
		public TextView tvPraise;
		public TextView tvComment;
		public ImageView ivComment;
	}

	private LayoutInflater mInflater;
	/**
	 * The caller's list is held by reference, so changes the caller makes to it show up on the
	 * next bind.
	 */
	private List<ReplyNoteORM> mData;
	private Activity menuActivity;

	// 是否显示图片
	private boolean IfShowImage = true;
	// 记录启动时当前时间，用于区分字符串显示
	private String strDay = CommFunClass.getDateFarmat(new Date(), "yyyyMMdd");
	// 当前位置
	private SerializableLocation serLocation;
	// 赞和评论
	Handler getObjecthandler = null;
	/**
	 * Caller-supplied handler: showOSSImage sends it a message whose obj is the ImageView once
	 * that view's file has been downloaded.
	 */
	Handler setImagehandler = null;

	/**
	 * 构造函数
	 * @param pActivity
	 * @param pData
	 * @param mHandler
	 */
	public ShownoteListAdapter(Activity pActivity, List<ReplyNoteORM> pData, Handler mHandler) {
		this.mInflater = LayoutInflater.from(pActivity);
		this.mData = pData;
		this.menuActivity = pActivity;
		// The location is read once here, so every distance in the list is measured from where the
		// device was when the adapter was built.
		this.serLocation = GlobalApp.getGlobalApp().currentLocation;
		// The show-image setting is also read once; later setting changes do not affect this
		// adapter.
		this.IfShowImage = ForumConfig.getForumConfig().getSetConfig().getIfShowImage();
		this.setImagehandler = mHandler;
		// The no-argument Handler binds to the looper of the constructing thread, so praise
		// results posted from updatePraise's worker thread are applied on that thread.
		this.getObjecthandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any exception here, such as a missing tag or a wrong object type, drops the
				// update without changing the view or the row.
				try {
					// 获取参数
					SerializableMap serMap = (SerializableMap) msg.obj;
					@SuppressWarnings("unchecked")
					TextView tvPraiseNum = (TextView)serMap.getMap().get("tvPraiseNum");
					// The count is kept as the TextView tag, set in getView; for example, tag 5
					// with what 1 becomes 6 and shows "6赞".
					int iPraiseNum = Integer.parseInt(tvPraiseNum.getTag().toString());
					// 更新UI
					if (msg.what == 0) {
						iPraiseNum--;
						tvPraiseNum.setTag(iPraiseNum);
						tvPraiseNum.setText(iPraiseNum+"赞");
					} else {
						iPraiseNum++;
						tvPraiseNum.setTag(iPraiseNum);
						tvPraiseNum.setText(iPraiseNum+"赞");
					}
					// The row's data moves from its own count: the view may show another row by now.
					ReplyNoteORM note = (ReplyNoteORM) serMap.getMap().get("note");
					note.setPraiseNum(note.getPraiseNum() + (msg.what == 0 ? -1 : 1));
					// myPraise becomes 1 after an add and 0 after a delete; getView copies it into
					// the third field of the ivComment tag on the next bind.
					note.setMyPraise(msg.what);
				} catch (Exception e) {
				}
			}
		};
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no view to recycle; its holder is stored as the
		// view tag and read back in the else branch.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_bind_shownote, null);
			holder.rivImage = (RoundImageView) convertView.findViewById(R.id.rivImage);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tvTypeName);
			holder.tvCreateInfo = (TextView) convertView.findViewById(R.id.tvCreateInfo);
			holder.layoutContext = (LinearLayout) convertView.findViewById(R.id.layoutContext);
			holder.tvContext = (TextView) convertView.findViewById(R.id.tvContext);
			holder.tvCreateDate = (TextView) convertView.findViewById(R.id.tvCreateDate);
			holder.layoutImage = (LinearLayout) convertView.findViewById(R.id.layoutImage);
			holder.ItemImage1 = (ImageView) convertView.findViewById(R.id.ItemImage1);
			holder.ItemImage2 = (ImageView) convertView.findViewById(R.id.ItemImage2);
			holder.ItemImage3 = (ImageView) convertView.findViewById(R.id.ItemImage3);
			holder.layoutImageNum = (LinearLayout) convertView.findViewById(R.id.layoutImageNum);
			holder.tvImageNum = (TextView) convertView.findViewById(R.id.tvImageNum);
			holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
			holder.tvPraise = (TextView) convertView.findViewById(R.id.tvPraise);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			holder.ivComment = (ImageView) convertView.findViewById(R.id.ivComment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 0-主楼,1-回复帖
		String strUsertype="主楼";
		// "0" marks the main post and "1" a reply; this becomes the first field of the ivComment
		// tag read by the praise popup.
		String strNoteType = "0";
		String strSysID = mData.get(position).getSysID()+"";
		// 回复类型
		Intent intent = new Intent(menuActivity,ShownoteActivity.class);		
		// Example: position 3 gets the label "3楼" and NoteType "1"; position 0 keeps "主楼" and
		// NoteType "0".
		if (position > 0) {
			strNoteType = "1";
			strUsertype=position+"楼";
			// 装载回复信息
			intent.putExtra("NoteType", "1");
			intent.putExtra("SysID", strSysID);
			intent.putExtra("NoteShow", "0");
		} else {
			// 装载贴子信息
			intent.putExtra("NoteType", "0");
			intent.putExtra("SysID", strSysID);
			intent.putExtra("NoteShow", "0");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 进入回复列表
		holder.layoutContext.setTag(intent);
		// The intent is read from the view tag at click time, so a recycled view starts the intent
		// of its latest binding rather than its first.
		holder.layoutContext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				Intent intent=(Intent)v.getTag();
				menuActivity.startActivity(intent);
			}
		});
		// 帖子发帖人、日期、内容
		holder.tvUserName.setText(mData.get(position).getCreater());
		// 设置用户信息
		holder.tvUserName.setTag(position);
		// The tag holds the row position; rows above 0 open the report menu with type "2", row 0
		// with type "1", and both pass that row's SysID.
		holder.tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int iTag=Integer.parseInt(v.getTag().toString());
				MenuBottomPopupWindow menuBottom = null;
				if(iTag>0){
					menuBottom = MenuBottomPopupWindow.getReport(menuActivity, "2", mData.get(iTag).getSysID()+"");
				}else{
					menuBottom = MenuBottomPopupWindow.getReport(menuActivity, "1", mData.get(iTag).getSysID()+"");
				}	
				
				menuBottom.showMenuBottom(v);
			}
		});
		// strDay is the adapter's construction day, so rows created on that day show "HH:mm" and
		// older rows show "MM-dd", each followed by the floor label.
		if (CommFunClass.getDateFarmat(mData.get(position).getCreateDate(), "yyyyMMdd").equals(strDay)) {
			holder.tvCreateInfo.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(), "HH:mm")+" | "+strUsertype);
		} else {
			holder.tvCreateInfo.setText(CommFunClass.getDateFarmat(mData.get(position).getCreateDate(), "MM-dd")+" | "+strUsertype);
		}
		
		// 转换表情
		SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(menuActivity, mData.get(position).getFContext()+" ");
		holder.tvContext.setText(spannableString);

		// 帖子图片显示
		if (IfShowImage) {
			holder.layoutImage.setVisibility(View.VISIBLE);
			// With no image path, all three thumbnails and the count are hidden; the layout itself
			// stays visible.
			if (CommFunClass.IsEmpty(mData.get(position).getImagePath())) {
				holder.layoutImageNum.setVisibility(View.GONE);
				holder.ItemImage1.setVisibility(View.GONE);
				holder.ItemImage2.setVisibility(View.GONE);
				holder.ItemImage3.setVisibility(View.GONE);
			} else {
				// 准备TAG目录
				String strDaydir = CommFunClass.getDateFarmat(mData.get(position).getCreateDate(), "yyyyMMdd");
				// 准备TAG的图片名
				String strItemImageTag = strDaydir + "%" + mData.get(position).getImagePath();
				// 准备图片名列表
				String[] slValue = mData.get(position).getImagePath().split(",");
				// 显示图片
				holder.ItemImage1.setVisibility(View.VISIBLE);
				// The tag has the form "yyyyMMdd%name1,name2,...%index"; ItemImageClick splits it
				// on "%" to rebuild the full image list and the start index.
				holder.ItemImage1.setTag(strItemImageTag + "%0");
				holder.ItemImage1.setOnClickListener(ItemImageClick);
				// Shows the image at once if its local file exists, otherwise starts a background
				// download.
				this.showOSSImage(holder.ItemImage1, strDaydir, slValue[0]);

				// Only the first three names get thumbnails; the rest are reached through the
				// image player.
				if (slValue.length > 1) {
					holder.ItemImage2.setVisibility(View.VISIBLE);
					holder.ItemImage2.setTag(strItemImageTag + "%1");
					holder.ItemImage2.setOnClickListener(ItemImageClick);
					this.showOSSImage(holder.ItemImage2, strDaydir, slValue[1]);
				} else {
					holder.ItemImage2.setVisibility(View.GONE);
				}
				if (slValue.length > 2) {
					holder.ItemImage3.setVisibility(View.VISIBLE);
					holder.ItemImage3.setTag(strItemImageTag + "%2");
					holder.ItemImage3.setOnClickListener(ItemImageClick);
					this.showOSSImage(holder.ItemImage3, strDaydir, slValue[2]);
				} else {
					holder.ItemImage3.setVisibility(View.GONE);
				}
				// With more than three images the total is shown; for example, five names show
				// "5".
				if (slValue.length > 3) {
					holder.layoutImageNum.setVisibility(View.VISIBLE);
					holder.tvImageNum.setText(slValue.length + "");
				} else {
					holder.layoutImageNum.setVisibility(View.GONE);
				}
			}
		} else {
			holder.layoutImage.setVisibility(View.GONE);
		}

		// 显示位置
		String strLocation = mData.get(position).getCityName();
		try {
			// Distance is skipped when the city is "未知" or the latitude is "0"; a null city or an
			// unparsable coordinate throws, and the catch leaves the plain city name.
			if (strLocation.equals("未知") || mData.get(position).getLatitude().equals("0")) {
			} else {
				// Longitude is passed before latitude for both points, and the result is treated
				// as metres by the branch below.
				double dLocation = BaiduLocHelper.getDistance(serLocation.getLongitude(), serLocation.getLatitude(),
						Double.parseDouble(mData.get(position).getLongitude()),
						Double.parseDouble(mData.get(position).getLatitude()));
				// Example: 2345 becomes "(2.3公里)" and 850 becomes "(850米)".
				if (dLocation > 1000) {
					DecimalFormat df = new DecimalFormat("0.0");
					strLocation = strLocation + "(" + df.format(dLocation / 1000).toString() + "公里)";
				} else {
					DecimalFormat df = new DecimalFormat("0");
					strLocation = strLocation + "(" + df.format(dLocation).toString() + "米)";
				}
			}
		} catch (Exception e) {
		}
		holder.tvLocation.setText(strLocation);

		// 赞和评论
		holder.tvPraise.setText(mData.get(position).getPraiseNum()+"赞");
		// The tag carries the numeric count that getObjecthandler parses and increments or
		// decrements.
		holder.tvPraise.setTag(mData.get(position).getPraiseNum());
		
		holder.tvComment.setText(mData.get(position).getCommentNum()+"评论");
		// The tag has the form "type,SysID,myPraise" and is split on "," when the popup opens.
		holder.ivComment.setTag(strNoteType+","+strSysID+","+mData.get(position).getMyPraise());
		
		// These finals are captured by the popup listeners; the TextView may later be rebound to
		// another row, which is why rowData is also captured.
		final TextView tvPraiseNum = holder.tvPraise;
		final ImageView ivCommentClick = holder.ivComment;
		final ReplyNoteORM rowData = mData.get(position);
		
		holder.ivComment.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				 // A fresh popup is inflated on each click, so its listeners always reflect the
				 // tag as it is at that moment.
				 LinearLayout layout = (LinearLayout) LayoutInflater.from(ShownoteListAdapter.this.menuActivity).inflate(R.layout.main_bind_notecomment, null);  
	             final PopupWindow pPopwindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
	                 
	             final TextView tvPraise = (TextView)layout.findViewById(R.id.tvPraise);
	             LinearLayout layoutPraise = (LinearLayout)layout.findViewById(R.id.layoutPraise);
	             LinearLayout layoutComment = (LinearLayout)layout.findViewById(R.id.layoutComment);
	             
	             //构造SerializableMap 对象  
	             final SerializableMap tvPraiseNumAndlayoutPraise = new SerializableMap();
	             Map<String, Object> ObjMap = new HashMap<String, Object>();
	             ObjMap.put("tvPraiseNum", tvPraiseNum);
	             // The row's data goes too, so a rebind shows the new count and praise state.
	             ObjMap.put("note", rowData);
	             tvPraiseNumAndlayoutPraise.setMap(ObjMap);
	             
				 // 标签格式：类型,SysID,是否已赞
				 final String[] slValue = v.getTag().toString().split(",");	
				 
				 // "0" in the third field means not yet praised, so the popup offers to add a
				 // praise; any other value offers to cancel.
				 if(slValue[2].equals("0")){
					 tvPraise.setText("赞");
					 layoutPraise.setTag(slValue[1]);
					 //没有赞，请赞
	                 layoutPraise.setOnClickListener(new View.OnClickListener(){
	                        @Override
	                        public void onClick(View v) {
	                        	if(slValue[0].equals("0")){
	                        		// The tag is flipped to praised as soon as the request starts,
	                        		// while the count changes only if the server replies "true".
	                        		updatePraise("addNotePraise", slValue[1], 1, tvPraiseNumAndlayoutPraise);
	                        		ivCommentClick.setTag("0,"+slValue[1]+",1");
	                        		tvPraise.setText("取消");
	                        	}else{
	                        		updatePraise("addReplyPraise", slValue[1], 1, tvPraiseNumAndlayoutPraise);	                 
	                        		tvPraise.setText("取消");
	                        		ivCommentClick.setTag("1,"+slValue[1]+",1");
	                        	}
	                            pPopwindow.dismiss();
	                        }
	                 });
				 }else{
					 tvPraise.setText("取消");
					 //已经赞过，取消
	                 layoutPraise.setOnClickListener(new View.OnClickListener(){
	                        @Override
	                        public void onClick(View v) {
	                        	if(slValue[0].equals("0")){
	                        		// Cancelling uses the del functions with operation 0, which
	                        		// makes getObjecthandler decrement the count.
	                        		updatePraise("delNotePraise", slValue[1], 0, tvPraiseNumAndlayoutPraise);
	                        		tvPraise.setText("赞");
	                        		ivCommentClick.setTag("0,"+slValue[1]+",0");
	                        	}else{
	                        		updatePraise("delReplyPraise", slValue[1], 0, tvPraiseNumAndlayoutPraise);
	                        		tvPraise.setText("赞");
	                        		ivCommentClick.setTag("1,"+slValue[1]+",0");
	                        	}
	                            pPopwindow.dismiss();
	                        }
	                 });
				 }
				 
				 // The comment entry opens the note screen with NoteShow "1" only when the user is
				 // logged in; the popup closes either way.
				 layoutComment.setOnClickListener(new View.OnClickListener(){
                     @Override
                     public void onClick(View v) {
                     	AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
                    	if (ForumHelper.IsLoginForum(menuActivity, appcon.getSysID())) {
                    		Intent intent = new Intent(menuActivity,ShownoteActivity.class);
							
                    		intent.putExtra("NoteType", slValue[0]);
                    		intent.putExtra("SysID", slValue[1]);
                    		intent.putExtra("NoteShow", "1");
							
                    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    		
                    		menuActivity.startActivity(intent);
                    	}
                        pPopwindow.dismiss();
                     }
                 });
				 
	             pPopwindow.setTouchable(true);  
	             pPopwindow.setOutsideTouchable(true);  
	             // The background drawable, together with outside-touchable, lets a tap outside
	             // the popup close it.
	             pPopwindow.setBackgroundDrawable(new BitmapDrawable());  
	             pPopwindow.showAsDropDown(v, 0, -60); 
			}
		});
		
		//获取缓存图片
		String filedir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "friend/heads");
		// The head file path is the "friend/heads" media dir plus "<CreateID>_head.jpg_", which
		// matches the OSS key used in downloadOss.
		String filepath = filedir + mData.get(position).getCreateID() + "_head." + "jpg_";
		File f = new File(filepath);
		final RoundImageView riv = holder.rivImage;
		//判断文件是否存在
		if (!f.exists()) {
			riv.setImageDrawable(null);
			downloadOss(f, riv, mData.get(position).getCreateID() + "", filepath);
	     }else{
	    	BitmapFactory.Options options = new BitmapFactory.Options(); 
	 		// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
	 		options.inSampleSize = 2; 
	 		Bitmap bm = BitmapFactory.decodeFile(filepath,options);
	 		holder.rivImage.setImageBitmap(bm);
	     }
		
		// 点击主头像
		// 准备好ID
		holder.rivImage.setTag(mData.get(position).getCreateID());
		// The tag holds the creator ID, which the friend screen receives as "FriendID".
		holder.rivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(menuActivity, ShowFriendActivity.class);
				intent.putExtra("FriendID", v.getTag().toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				menuActivity.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Downloads the OSS object "friend/heads/<friendid>_head.jpg_" to imagePath; on failure, any
	 * existing file at that path is deleted so the next bind's exists check starts a new download.
	 */
	private void downloadOss(final File f, final RoundImageView riv, String friendid,final String imagePath) {
		OssHelper osshelper = OssHelper.getOssHelper();
		OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/"+ friendid + "_head." + "jpg_");
		ossFile.downloadToInBackground(imagePath, new GetFileCallback() {
			@Override
			public void onProgress(String filename, int getlength, int filelength) {
			}
			@Override
			public void onSuccess(String filename, String filepath) {
			}
			@Override
			public void onFailure(String filename, OSSException ossEx) {
				if (f.exists()) {
					f.delete();
				}
			}
		});
	}

	/**
	 * Example: the tag "D%a,b%1" gives "forum/notes/D/a,forum/notes/D/b" with start index "1" for
	 * the image player.
	 */
	private View.OnClickListener ItemImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 分隔参数
			String[] slTag = v.getTag().toString().split("%");
			// 准备OSS目录
			String OssDir = "forum/notes/" + slTag[0] + "/";
			String Index = slTag[2];
			String[] slImage = slTag[1].split(",");
			String ossPath = "";
			for (int i = 0; i < slImage.length; i++) {
				if (CommFunClass.IsEmpty(ossPath)) {
					// The first name is added without a comma; each later one is appended after
					// ",".
					ossPath = OssDir + slImage[i];
				} else {
					ossPath += "," + OssDir + slImage[i];
				}
			}
			// 打开图片浏览
			ImagePlayerActivity.OpenImagePlay(menuActivity, GlobalApp.SDcardCommDir, ossPath, Index);
		}
	};

	private void showOSSImage(final ImageView ItemImage, final String sDayDir, final String sImageName) {
		// The local copy lives under the SD dir "forum/notes/<day>/" with "s" appended to the
		// name, the same suffix used in the OSS key below.
		String strDaydir = BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir + "/" + "forum/notes", sDayDir);
		String filepath = strDaydir + sImageName + "s";
		final File f = new File(filepath);
		final ImageView iv = ItemImage;
		if (!f.exists()) {
			OssHelper osshelper = OssHelper.getOssHelper();
			OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "forum/notes/" + sDayDir + "/" + sImageName + "s");
			ossFile.downloadToInBackground(filepath, new GetFileCallback() {
				@Override
				public void onProgress(String filename, int getlength, int filelength) {
				}
				@Override
				public void onSuccess(String filename, String filepath) {
					// Only the ImageView is handed over; the caller's handler decides what to show
					// in it, and this adapter does not set the image here.
					Message httpMessage = setImagehandler.obtainMessage();
					httpMessage.obj = iv;
					setImagehandler.sendMessage(httpMessage);
				}
				@Override
				public void onFailure(String filename, OSSException ossEx) {
					// Removing a failed file keeps the exists check from treating it as a finished
					// download on the next bind.
					if (f.exists()) {
						f.delete();
					}
				}
			});
		} else {
			// An existing local file is shown directly by URI, without downsampling.
			iv.setImageURI(Uri.fromFile(new File(filepath)));
		}
	}
	
	/**
	 * 更新赞
	 * @param pFunName
	 * @param pSysID
	 * @param pOprType
	 * @param obj
	 */
	private void updatePraise(final String pFunName,final String pSysID,final int pOprType,final Object obj){
		// When the user is not logged in, no request is sent, although the popup has already
		// changed the ivComment tag and the popup text.
		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		if (ForumHelper.IsLoginForum(menuActivity, appcon.getSysID())) {
			// The network call runs on a new thread; its result reaches the UI only through
			// getObjecthandler.
			new Thread() {
				@Override
				public void run() {
					String getHttpObj = "";
					try {
						// When the cached network state is false, getHttpObj stays empty and no
						// message is sent.
						if(NetworkUtils.getCacheNetState()){
							GlobalApp gApp = GlobalApp.getGlobalApp();

							AppConfig appcon = gApp.GetAppConfig();
							Map<String, String> mapPost = new HashMap<String, String>();
							mapPost.put("MSysID", pSysID);
							mapPost.put("CreateID", gApp.GetAppConfig().getSysID());
							String urlstr = appcon.getGetForumUrl();
							// The request URL has the form "<forum url>/<function name>/<request
							// XML built from MSysID and CreateID>".
							urlstr += "/" + pFunName + "/" + CommFunClass.getHttpRequestXML(mapPost);

							URL url = new URL(urlstr);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							conn.setReadTimeout(5 * 1000);
							if (conn.getResponseCode() == 200) {
								InputStream inputStream = conn.getInputStream();
								String inputStr = CommFunClass.getUTF8String(inputStream);
								getHttpObj = inputStr;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only an exact "true" body triggers the UI update; a failed request, a
					// non-200 status or any other body leaves the count unchanged.
					if (getHttpObj.equals("true")) {
						Message httpMessage = getObjecthandler.obtainMessage();
						if(pFunName.equals("addNotePraise")||pFunName.equals("delNotePraise")){
							httpMessage.arg1 = 0;
						}else{
							httpMessage.arg1 = 1;
						}
						// what carries the operation: 1 for add and 0 for delete, which
						// getObjecthandler turns into an increment or a decrement.
						httpMessage.what = pOprType;
						// obj is the SerializableMap holding the count TextView and the row, which
						// the handler unpacks.
						httpMessage.obj = obj;
						getObjecthandler.sendMessage(httpMessage);
					}
				}
			}.start();
		}
	}
}

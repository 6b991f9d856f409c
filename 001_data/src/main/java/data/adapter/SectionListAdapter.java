/*
 * Binds forum sections to rows with a name, a counts line, a round logo and a follow button, and
 * turns taps into screen launches or messages to a handler the caller supplies. With oprtype 1 the
 * follow button is hidden, and long-pressing a type-2 section asks for confirmation and then sends
 * what 0 with the SysID. With any other oprtype the button sends what 1 with the SysID. The
 * section whose SysID is 2 shows a count fetched over HTTP on a worker thread and delivered
 * through updateDownloadNumhandler, and it opens a download screen instead of the home screen.
 * Logos come from an SD card file or a background OSS download.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.forum.R;
import com.zaldevel.view.RoundImageView;

import data.entity.SectionListORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.down.DownClassActivity;
import ui.main.HomeActivity;

/**
 * 主页-分区浏览
 *
 */
public class SectionListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private List<SectionListORM> mData;
	private Context context;
	/**
	 * A value of 1 selects the long-press mode without the follow button; any other value shows
	 * the button.
	 */
	private int oprtype;
	/**
	 * Receives what 0 messages from a confirmed long-press and what 1 messages from the button,
	 * each with the section SysID in obj; when this is null, nothing is sent.
	 */
	private Handler oprhandler;
	Handler updateDownloadNumhandler=null;


	@SuppressLint("HandlerLeak") public SectionListAdapter( Context pcontext , List<SectionListORM> pData  , int ioprType, Handler OprHandler)
	{
		this.mInflater = LayoutInflater.from( pcontext );
		this.oprtype=ioprType;
		this.oprhandler=OprHandler;
		this.mData = pData;
		this.context =pcontext;
		// Handler() binds to the Looper of the constructing thread, so the adapter must be built
		// on a thread that has one, such as the UI thread, for the count text to be set there.
		updateDownloadNumhandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				TextView tv=(TextView) msg.obj;
				// The tag is TRUE only while the view still belongs to the SysID 2 row; getView
				// retags a recycled view FALSE, so a count that arrives late is dropped.
				if(Boolean.TRUE.equals(tv.getTag()))
					tv.setText("资料共"+msg.what+"份");
			}
		};
	}

	public int getCount()
	{
		return this.mData.size();
	}

	public Object getItem( int position )
	{
		return null;
	}

	public long getItemId( int position )
	{
		return 0;
	}

	@SuppressLint("InflateParams") public View getView( final int position , View convertView , ViewGroup parent )
	{
		ViewHolder holder = null;
		if ( convertView == null )
		{
			holder = new ViewHolder();
			convertView = this.mInflater.inflate( R.layout.main_bind_sectionlist , null );
			holder.layoutMain  =(LinearLayout) convertView.findViewById( R.id.layoutMain );
			holder.layoutTitle  =(LinearLayout) convertView.findViewById( R.id.layoutTitle );
			holder.rivIcon =(RoundImageView) convertView.findViewById( R.id.rivIcon );
			holder.tvTitle =(TextView) convertView.findViewById( R.id.tvTitle );
			holder.tvConcern =(TextView) convertView.findViewById( R.id.tvConcern );
			holder.btnConcern =(Button) convertView.findViewById( R.id.btnConcern );
			convertView.setTag( holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The SysID,Name tag feeds both the long-press and the click listeners, which read or
		// split it when they fire.
		holder.layoutMain.setTag(this.mData.get(position).getSysID() + "," + this.mData.get(position).getName());
		// ForumType 2 shows the plain name and may get the unfollow long-press; other types get
		// the [官方] suffix, and any long-press listener left from a recycled row is removed.
		if(this.mData.get(position).getForumType().equals("2"))
		{
			holder.tvTitle.setText( this.mData.get(position).getName() );
			if(this.oprtype==1)
			{
				holder.layoutMain.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final String SysID=v.getTag().toString();
						new AlertDialog.Builder(v.getContext()).setTitle("提示")
								.setMessage("确定取消关注该聊吧？")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try
										{
											// The thread only posts the message; the work runs on
											// whatever thread owns oprhandler's Looper.
											new Thread(new Runnable() {
												public void run() {
													Message msg = new Message();
													msg.obj = SysID;
													msg.what=0;
													if(oprhandler!=null){
														oprhandler.sendMessage(msg);    //发送message对象
													}
												}
											}).start();
										}catch (Exception ex)
										{
											CommFunClass.LogE(ex.getMessage());
										}

									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
						return true;
					}
				});
			}
		}
		else
		{
			holder.tvTitle.setText( this.mData.get(position).getName().toString() + "[官方]" );
			holder.layoutMain.setOnLongClickListener(null);
		}
		// The tag must be set before getDownloadNum runs, so the handler check sees the current
		// owner of this view.
		holder.tvConcern.setTag(Boolean.valueOf(this.mData.get(position).getSysID().equals("2")));
		// Only the SysID 2 row gets the fetched count, and its text is cleared first so a recycled
		// view does not show old counts; other rows show follows and new posts, so 120 and 5 give
		// 120关注|5新内容.
		if(this.mData.get(position).getSysID().equals("2"))
		{
			holder.tvConcern.setText( "" );
			getDownloadNum(holder.tvConcern);
		}
		else
			holder.tvConcern.setText( mData.get(position).getConcernNum().toString() + "关注|" + mData.get(position).getDaynoteNum().toString() + "新内容" );
		// Resetting the image and tag means a row without a logo shows none, and a download
		// started for the previous path cannot draw here.
		holder.rivIcon.setImageDrawable(null);
		holder.rivIcon.setTag(null);
		if(!CommFunClass.IsEmpty(mData.get(position).getImagePath()))
		{
			String filedir=BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir,"forum/flogo" );
			String filepath=filedir + mData.get(position).getImagePath().toString();
			final File f = new File(filepath);
			final RoundImageView riv=holder.rivIcon;
			final String imgPath=mData.get(position).getImagePath().toString();
			// The tag holds the path this view expects; the success callback checks it before
			// setting the bitmap.
			riv.setTag(imgPath);
			if(!f.exists())
			{
				OssHelper osshelper=OssHelper.getOssHelper();
				OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "forum/flogo/" + mData.get(position).getImagePath().toString());
				ossFile.downloadToInBackground(filepath,new GetFileCallback() {
							@Override
							public void onSuccess(String objectKey, String filename) {
								CommFunClass.LogE(objectKey+","+filename);
								BitmapFactory.Options options=new BitmapFactory.Options();
								options.inSampleSize=2;
								final Bitmap bm=BitmapFactory.decodeFile(filename,options);
								// post hands setImageBitmap to the view's UI thread, and the tag
								// check skips it if the row has since been rebound to another
								// logo.
								riv.post(new Runnable() {
									public void run() {
										if(imgPath.equals(riv.getTag()))
											riv.setImageBitmap(bm);
									}
								});
							}

							@Override
							public void onProgress(String objectKey, int byteCount, int totalSize) {

							}
							@Override
							public void onFailure(String objectKey, OSSException ossException) {
								// Deleting a partial file makes the next bind download again
								// instead of decoding a broken file.
								if(f.exists())
									f.delete();
							}
				});
			}
			else
			{
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=2;
				Bitmap bm=BitmapFactory.decodeFile(filepath,options);
				holder.rivIcon.setImageBitmap(bm);
			}
		}
		if(this.oprtype==1)
		{
			holder.btnConcern.setVisibility( View.GONE );
		}
		else
		{
			holder.btnConcern.setVisibility( View.VISIBLE );
			holder.btnConcern.setTag(this.mData.get(position).getSysID().toString());
			holder.btnConcern.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String SysID=v.getTag().toString();
					try
					{
						new Thread(new Runnable() {
							public void run() {
								Message msg = new Message();
								msg.obj = SysID;
								msg.what=1;
								if(oprhandler!=null){
									oprhandler.sendMessage(msg);  //发送message对象
								}
							}
						}).start();
					}catch (Exception ex)
					{
						CommFunClass.LogE(ex.getMessage());
					}

				}
			});
		}
		holder.layoutMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] slValue=v.getTag().toString().split(",");
				// SysID 2 opens DownClassActivity with the section name; every other SysID opens
				// HomeActivity with the ID.
				if(slValue[0].equals("2"))
				{
					Intent intent = new Intent(context, DownClassActivity.class);
					intent.putExtra("ForumName",slValue[1]);//Intent传递页面标识
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(context, HomeActivity.class);
					intent.putExtra("ForumID",slValue[0]);//Intent传递页面标识
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	/**
	 * Fetches the count for the SysID 2 row on a new thread and always sends exactly one message;
	 * the count defaults to 0 when offline, on a non-200 status or on any exception.
	 */
	private void getDownloadNum(final TextView tvConcern)
	{
		new Thread()
		{
			public void run() {
				String getHttpObj="0";
				try
				{
					boolean ifNetConn=NetworkUtils.getCacheNetState();
					if(ifNetConn)
					{
						GlobalApp gApp=GlobalApp.getGlobalApp();
						AppConfig appcon=gApp.GetAppConfig();
						Map<String, String> mapPost =new HashMap<String, String>();
						// getHttpRequestXML turns the empty map into a request string, which is
						// appended to the base URL after /getDownloadNum/.
						String urlstr=appcon.getGetDownloadUrl()+"/getDownloadNum/"+ CommFunClass.getHttpRequestXML(mapPost);
						URL url;
						url = new URL(urlstr);
						HttpURLConnection conn;
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						// A read that takes longer than 5 seconds throws, and the catch below
						// turns that into the default 0.
						conn.setReadTimeout(5 * 1000);
						int hrespcode=conn.getResponseCode();
						if (hrespcode == 200)
						{
							InputStream inputStream = conn.getInputStream();
							String inputStr=CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				Message httpMessage = updateDownloadNumhandler.obtainMessage();						
				// The body must be a plain integer. A non-numeric body is shown as 0.
				int downloadNum=0;
				try
				{
					downloadNum=Integer.parseInt(getHttpObj.toString().trim());
				} catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				// The count travels in what and the target view in obj; for example, a body of "
				// 37\n" trims and parses to 37.
				httpMessage.what = downloadNum;
				httpMessage.obj = tvConcern;
				updateDownloadNumhandler.sendMessage(httpMessage);
			}

		}.start();
	}
	/**
	 * Caches child views in the row tag, so each inflated row looks them up only once.
	 */
	public final class ViewHolder
	{
		public LinearLayout layoutMain;
		public LinearLayout layoutTitle;
		public RoundImageView rivIcon;
		public TextView tvTitle;
		public TextView tvConcern;
		public Button btnConcern;
	}
}

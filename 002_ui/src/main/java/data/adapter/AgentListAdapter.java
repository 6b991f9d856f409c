/*
 * Binds agent rows from string maps keyed UserName, CreateDate, AgentNum, AgentID and MemberType.
 * getView reuses row views through a ViewHolder kept in the view tag, fills the texts, and sets a
 * row click that loads the member from the local database helpers and opens a personal or
 * enterprise preview. Avatars come from a cached file on external storage. If that file is
 * missing, a background OSS download fetches it, and the picture is shown only while the row still
 * belongs to that agent.
 */
package data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.entity.EtpInfo;
import app.entity.PersonalInfo;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;
import com.zaldevel.view.RoundImageView;

import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import ui.member.EtppreviewActivity;
import ui.member.PersonalpreviewActivity;

public class AgentListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> mData;
	private Context context;
	public AgentListAdapter(Context pcontext,List<Map<String, String>> pData) {
		this.mInflater=LayoutInflater.from(pcontext);
		this.mData =pData;
		this.context = pcontext;
	}
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Every position gives null here and id 0 below, so row data is read only from mData
		// inside getView.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	@SuppressLint("InflateParams") 
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// Inflate and look up child views only when no recycled row is offered; the holder rides
		// in the view tag and is recovered on later binds.
		if(convertView==null){
			holder=new ViewHolder();  
			convertView=mInflater.inflate(R.layout.item_agent_list, null);
			holder.layoutMain=(LinearLayout)convertView.findViewById(R.id.layoutMain);
			holder.rivIcon=(RoundImageView)convertView.findViewById(R.id.rivIcon);
			holder.tvUserName=(TextView)convertView.findViewById(R.id.tvUserName);
			holder.tvCreateDate=(TextView)convertView.findViewById(R.id.tvCreateDate);
			holder.tvRight=(TextView)convertView.findViewById(R.id.tvRight);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.tvUserName.setText(mData.get(position).get("UserName"));
		holder.tvCreateDate.setText("加入时间："+mData.get(position).get("CreateDate"));
		holder.tvRight.setText("客户数："+mData.get(position).get("AgentNum"));
		
		//可以在此处加onclick中监听跳转
		holder.layoutMain.setTag(String.valueOf(mData.get(position).get("AgentID"))+","+mData.get(position).get("MemberType"));
		// The tag holds "AgentID,MemberType", e.g. "15,2". It is rewritten on each bind, so a
		// recycled row opens the member it now shows.
		holder.layoutMain.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
				String[] slValue = v.getTag().toString().split(",");
				String memberType = slValue[1];
				String mSysid = slValue[0];
				// Type "1" loads the person and its photos and opens the personal preview; the
				// extra is null if no record matches the id, and the screen still starts.
				if("1".equals(memberType)){
					PersonalInfo personalInfo =  PersonalInfoDBUtil.getInstance(context).get(mSysid);
					if(personalInfo!=null)personalInfo.setPhotoList(PhotoDBUtil.getInstance(context).getList(mSysid));
					Intent intent = new Intent(v.getContext(), PersonalpreviewActivity.class);
					intent.putExtra("personalInfo", personalInfo);
					context.startActivity(intent);
				}
				// Type "2" also loads the intelligence list; any other type makes the click do
				// nothing.
				if("2".equals(memberType)){
					EtpInfo etpInfo =  EtpInfoDBUtil.getInstance(context).get(mSysid);
					if(etpInfo!=null){
						etpInfo.setPhotoList(PhotoDBUtil.getInstance(context).getList(mSysid));
						etpInfo.setIntelligenceList(IntelligenceDBUtil.getInstance(context).getList(mSysid));
					}
					Intent intent = new Intent(v.getContext(), EtppreviewActivity.class);
					intent.putExtra("etpInfo", etpInfo);
					context.startActivity(intent);
				}
            }
		});

		// The name AgentID + "_head.jpg_" matches the OSS key built in downloadOss, so a finished
		// download is found by the next bind.
		String filedir = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir,"friend/heads");
		final String filepath = filedir + mData.get(position).get("AgentID")+"_head.jpg_";
		final File f = new File(filepath);
		final RoundImageView riv = holder.rivIcon; 
		// The placeholder and the AgentID tag are set first, so a recycled row drops the old
		// picture and a late download can tell whether it still applies.
		riv.setImageResource(R.drawable.nohead);
		riv.setTag(String.valueOf(mData.get(position).get("AgentID")));
		if(!f.exists()){
			downloadOss(f,riv, String.valueOf(mData.get(position).get("AgentID")), filepath);
		}else{
			BitmapFactory.Options options = new BitmapFactory.Options();   
			// A sample size of 2 halves each side, e.g. a 400x400 file decodes to 200x200.
			options.inSampleSize = 2;   
			Bitmap bm = BitmapFactory.decodeFile(filepath, options); 
			holder.rivIcon.setImageBitmap(bm);
		}
		
		return convertView;
	}
	
    //OSS 
    private  void downloadOss( final File f, final RoundImageView riv, final String friendid, String imagePath ){
	    OssHelper osshelper = OssHelper.getOssHelper();
	    OSSFile ossFile =  osshelper.getOSSService().getOssFile(osshelper.getBucket(), "friend/heads/"+ friendid+"_head.jpg_");
	    ossFile.downloadToInBackground(imagePath, new GetFileCallback(){
			@Override
			public void onProgress(String name, int currentSize, int totalSize){
				
			}
			
			@Override
			public void onFailure(String name, OSSException ex) {
				// Delete any partial file so getView does not take it as cached and the next bind
				// retries the download.
				if(f.exists()==true){
					f.delete();
	    		}
			}
			
			@Override
			public void onSuccess(String name, String srcPath) {
				CommFunClass.LogE(name+","+srcPath);
				BitmapFactory.Options options = new BitmapFactory.Options();   
				options.inSampleSize = 2;   
				final Bitmap bm = BitmapFactory.decodeFile(srcPath, options); 
				//显示新图像   
				// The callback runs on the storage service's thread.
				riv.post(new Runnable() {
					@Override
					public void run() {
						// If the row was rebound meanwhile, e.g. the tag is "7" for a download
						// started for "5", the bitmap is dropped; the file stays cached for later
						// binds.
						if (friendid.equals(riv.getTag())) {
							riv.setImageBitmap(bm);
						}
					}
				});
			};
		});
    }
    
	/**
	 * Child views of one row, found once at inflate time.
	 */
	public final class ViewHolder{
		public LinearLayout layoutMain;
		public TextView tvUserName;
		public TextView tvCreateDate;
		public TextView tvRight;
		public RoundImageView rivIcon;
	}
}

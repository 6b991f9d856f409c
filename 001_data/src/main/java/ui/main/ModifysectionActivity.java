/*
 * Edits a forum section's description text and logo image, then posts the change and records it
 * locally. onCreate wires the emoji input, image picking and posting, then loads the section by
 * the "ForumID" intent extra. The logo path the section had on load is kept in BImagePath, and the
 * path now shown is kept as the image view's tag. Posting runs the HTTP request on a worker thread
 * and returns the result through sectionhandler, whose success callback compares the two paths to
 * decide whether to queue an image add, delete or replace, and then updates the local section
 * record.
 */
package ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.zaldevel.baseclass.BaseImageActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.emoji.EmojiRelativeLayout;
import com.zaldevel.forum.R;
import com.zaldevel.view.ResizeLayout;

import data.database.BootAppCacheDBUtil;
import data.database.SectionDBUtil;
import data.entity.SectionORM;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifysectionActivity extends BaseImageActivity {

	TextView tvTitle,tvPost;
	ImageView ivSectionImage,ivDelImage;
	EditText edtContext;
	EmojiRelativeLayout emojilayout;
	
	/**
	 * Id of the section being edited; read from the intent and sent to the server as "SysID".
	 */
	String ForumID;
	/**
	 * Full local path of the logo when the screen opened; stays null when the section had no
	 * image, and is compared with the image view's tag after posting.
	 */
	String BImagePath;//原图片路径
	HttpHandler sectionhandler=null;
	ResizeLayout RLayout_Main;	//页面根容器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_modifysection);
		
		tvTitle=(TextView) findViewById(R.id.tvTitle); 
		
		edtContext=(EditText)findViewById(R.id.edtContext);
		emojilayout=(EmojiRelativeLayout)findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		// Binds the emoji panel to the description field so picked emoji go into edtContext.
		emojilayout.initEnojiView(edtContext,true);
		
		RLayout_Main=(ResizeLayout)findViewById(R.id.RLayout_Main);	
		RLayout_Main.setOnResizeListener(new ResizeLayout.OnResizeListener(){
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh, boolean openinput) {
				if(openinput){
					emojilayout.showEmojiView();
				}else{
					emojilayout.hideInputEmojiView();
				}
			}
			
		});		
		
		ivSectionImage=(ImageView)findViewById(R.id.ivSectionImage);
		ivDelImage=(ImageView)findViewById(R.id.ivDelImage);
		ivSectionImage.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				emojilayout.hideEmojiView();
				// The image view's tag holds the path of the displayed logo, so the picker opens
				// only when no image is set; to replace an image the user first removes it with
				// the delete icon.
				if(v.getTag()==null || v.getTag().toString()==""){
					// 10001 and 20001 are the request codes that onTackPhotoSuccess and
					// onPickPhotoSuccess check before they start cropping.
					SelectPhoto(10001,20001,1); 
				}
			 }			
		});
		ivDelImage.setOnClickListener(new View.OnClickListener(){
			@Override
				public void onClick(View v) {
					// Clearing the tag to "" marks the section as having no image, which
					// mHandlerSuccess later reads as a delete when BImagePath was set.
					ivSectionImage.setImageResource(com.zaldevel.ewm.R.drawable.pictures_no) ;
					ivSectionImage.setTag("");
					ivDelImage.setVisibility(View.GONE);
				}			
		});
		
		tvPost=(TextView)findViewById(R.id.tvPost);
		tvPost.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				// An empty description is rejected before any network request starts.
				if(edtContext.getText().toString()!=null && !"".equals(edtContext.getText().toString())){
					setUpdateSection();
				}else{
					CommFunClass.showShortToast(ModifysectionActivity.this,"聊吧主题说明不能为空！");
				}
			 }			
		});		
		sectionhandler=new HttpHandler(new HandlerCallback(){

			@Override
			public void mHandlerSuccess(Object obj, int returnCode) {
				// The worker thread leaves obj as "0" when the request did not succeed, so "0" or
				// an empty body counts as failure; any other body is used as the section id in the
				// image requests.
				if(!obj.toString().equals("0") && !obj.toString().equals("")){
					String NImagePath="";
					// NImagePath is the image shown now, or "" when none; it is compared with
					// BImagePath in the branches below.
					if(ivSectionImage.getTag()!=null && !CommFunClass.IsEmpty(ivSectionImage.getTag().toString())){
						NImagePath=ivSectionImage.getTag().toString();
					}
					// No image before and one now: an image-update request with the new file name
					// is queued in the boot cache, and the local record gets that file name.
					if(CommFunClass.IsEmpty(BImagePath) && !CommFunClass.IsEmpty(NImagePath)){ //新增
						String strImagePath=CommFunClass.getFileNameAndExtend(NImagePath);
						Map<String, String> mapPost=new HashMap<String, String>();
						mapPost.put("SysID", obj.toString());
						mapPost.put("ImagePath", strImagePath);
						String requestUrl=GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl()+"/updateImageSection/";
						BootAppCacheDBUtil.getInstance(getBaseContext()).insert(CommFunClass.getHttpRequestXML(mapPost), requestUrl, NImagePath,"forum/flogo/"+strImagePath,0,true);
						
						SectionDBUtil.getInstance(getBaseContext()).modify(ForumID, edtContext.getText().toString(),strImagePath);
					}else if(!CommFunClass.IsEmpty(BImagePath) && CommFunClass.IsEmpty(NImagePath)){//删除
						String strImagePath=CommFunClass.getFileNameAndExtend(BImagePath);
						Map<String, String> mapPost=new HashMap<String, String>();
						mapPost.put("SysID", obj.toString());
						mapPost.put("ImagePath", "");
						String requestUrl=GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl()+"/deleteImageSection/";
						BootAppCacheDBUtil.getInstance(getBaseContext()).insert(CommFunClass.getHttpRequestXML(mapPost), requestUrl, BImagePath,"forum/flogo/"+strImagePath,1,true);
						
						SectionDBUtil.getInstance(getBaseContext()).modify(ForumID, edtContext.getText().toString(),"");
					}else if(!CommFunClass.IsEmpty(BImagePath) && !CommFunClass.IsEmpty(NImagePath) && !BImagePath.equals(NImagePath)){//修改
						String strImagePath=CommFunClass.getFileNameAndExtend(BImagePath);
						
						String requestUrl=GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl()+"/updateImageSection/";
						
						//删除已存在的缓存
						BootAppCacheDBUtil.getInstance(getBaseContext()).insert(null, null, BImagePath,"forum/flogo/"+strImagePath,1,true);
						
						//再插入新的缓存
						strImagePath=CommFunClass.getFileNameAndExtend(NImagePath);
						Map<String, String> mapPost=new HashMap<String, String>();
						mapPost.put("SysID", obj.toString());
						mapPost.put("ImagePath", strImagePath);
						BootAppCacheDBUtil.getInstance(getBaseContext()).insert(CommFunClass.getHttpRequestXML(mapPost), requestUrl, NImagePath,"forum/flogo/"+strImagePath,0,true);
						
						SectionDBUtil.getInstance(getBaseContext()).modify(ForumID, edtContext.getText().toString(),strImagePath);
					}else{
						// Reached when both paths are empty or identical; only the description is
						// written locally.
						SectionDBUtil.getInstance(getBaseContext()).modify(ForumID, edtContext.getText().toString());
					}
					
					CommFunClass.showShortToast(ModifysectionActivity.this,"聊吧修改成功！");
					// The screen closes only after success; on failure it stays open so the user
					// can retry.
					finish();
				}else{
					CommFunClass.showShortToast(ModifysectionActivity.this,"聊吧修改失败！");
				}
				hiddenProgress();
			}

			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				hiddenProgress();
			}});
		// ForumID must be read before InitShowSection, which looks the section up by it.
		ForumID=getIntent().getStringExtra("ForumID");
		InitShowSection();
	}
	
	private void InitShowSection()
	{
		// Loads the section from the local database; if no record exists, the title, text and
		// image are left as the layout set them.
		SectionORM sectionORM=SectionDBUtil.getInstance(getBaseContext()).get(ForumID);
		
		if(sectionORM!=null){
			tvTitle.setText(sectionORM.getForumName());
			
			// Stored text is turned back into emoji spans before it is placed in the editor.
			SpannableString spannableString = EmojiConversionUtil.getInstace().getExpressionString(getBaseContext(), sectionORM.getFContext());
			edtContext.setText(spannableString);
			if(!CommFunClass.IsEmpty(sectionORM.getImagePath())){
				String filedir=BitmapUtil.getOutputMediaFileDir(GlobalApp.SDcardCommDir,"forum/flogo");
				// The stored image path is only a file name; the local file lives under the
				// forum/flogo cache folder, and the same name under "forum/flogo/" is the remote
				// object key.
				String filepath=filedir+sectionORM.getImagePath();
				String filename=sectionORM.getImagePath();
				File f=new File(filepath);
				
				final ImageView iv=ivSectionImage;
				// BImagePath is set before the file is known to exist, so a failed download still
				// counts as having an image when deciding the update branch.
				this.BImagePath=filepath;
				// A missing local file is downloaded in the background to the same path; otherwise
				// it is decoded directly.
				if (!f.exists())
				{
					OssHelper osshelper=OssHelper.getOssHelper();
					OSSFile ossFile=osshelper.getOSSService().getOssFile(osshelper.getBucket(),"forum/flogo/"+filename); 

					ossFile.downloadToInBackground(filepath,new GetFileCallback(){
						@Override
						public void onProgress(String filename, int getlength,
								int filelength) {
								}

						@Override
						public void onFailure(String filename, OSSException ossEx) {
							// A failed download may leave a partial file behind; deleting it makes
							// the next load try the download again.
							if (f.exists())
								f.delete();
						}

						@Override
						public void onSuccess(String filename, String filepath) {
							BitmapFactory.Options options = new BitmapFactory.Options();  
					        // inSampleSize 2 decodes at half width and half height, for example a
					        // 200×200 file becomes a 100×100 bitmap with a quarter of the pixels.
					        options.inSampleSize = 2;
					        final Bitmap bm = BitmapFactory.decodeFile(filepath, options);
							// The callback runs on the storage service's thread.
							iv.post(new Runnable() {
								@Override
								public void run() {
									iv.setImageBitmap(bm);
									ivDelImage.setVisibility(View.VISIBLE);
									// The tag is set only after the image shows, so until then a
									// tap on the image opens the picker.
									ivSectionImage.setTag(filepath);
								}
							});
						}});	
				}
				else
				{
					BitmapFactory.Options options = new BitmapFactory.Options();  
			        options.inSampleSize = 2;
			        Bitmap bm = BitmapFactory.decodeFile(filepath, options);
					iv.setImageBitmap(bm);
			        this.ivDelImage.setVisibility(View.VISIBLE);
			        ivSectionImage.setTag(filepath);
				}
			}else{
				ivDelImage.setVisibility(View.GONE);
			}
		}
	}

	public void onPickPhotoSuccess(List<String> getImageList,int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		// Every picked image is sent to cropping with request code 30001, which onCropPhotoSuccess
		// handles.
		if(requestCode==20001)
		{
			for(int i=0;i<getImageList.size();i++){
				Uri cropUri = Uri.fromFile(new File(getImageList.get(i)));  
				CropPhoto(cropUri, 1, 1, 200, 200, BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir, "forum/flogo"), 30001);
			}
		}
	}


	public void onTackPhotoSuccess(String getImage,int requestCode) {
		super.onTackPhotoSuccess(getImage,requestCode);
		// A taken photo goes through the same crop step and the same 30001 code as a picked image.
		if(requestCode==10001){
			Uri cropUri = Uri.fromFile(new File(getImage));  
			CropPhoto(cropUri, 1, 1, 200, 200, BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir, "forum/flogo"), 30001);
		}
	}


	public void onCropPhotoSuccess(String getImage,int requestCode) {
		super.onCropPhotoSuccess(getImage,requestCode);
		if(requestCode==30001)
		{
			// The file of the image shown before is deleted so replaced crops do not pile up in
			// the cache folder.
			if(ivSectionImage.getTag()!=null && !CommFunClass.IsEmpty(ivSectionImage.getTag().toString())){
				File file=new File(ivSectionImage.getTag().toString());
				if(file.exists()){
					file.delete();
				}
			}
			
			ivSectionImage.setImageURI(Uri.fromFile(new File(getImage)));
			// The cropped file's path becomes the tag that mHandlerSuccess compares with
			// BImagePath.
			ivSectionImage.setTag(getImage);
			ivDelImage.setVisibility(View.VISIBLE);
		}
	}

	
	public void onPhotoFair(String exMessage,int requestCode) { 
		super.onPhotoFair(exMessage,requestCode);
		CommFunClass.LogE(exMessage);
	}
	
	/**
	 * 点击返回键
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open emoji panel and consumes the key; only when the panel was
			// not open does it ask whether to discard the edit.
			if(emojilayout.hideEmojiView()){
				return true;
			}
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("要放弃该聊吧主题的修改吗？")
					.setPositiveButton("放弃", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int whichButton){
							finish();
						}
					})// 设置确定按钮
					.setNegativeButton("继续编辑", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int whichButton){ 
				             
				         }
					}).show();
			// Returning true consumes Back so the activity stays open until the user chooses to
			// discard.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 
	
	
	
	/**
	 * 聊吧修改
	 */
	private void setUpdateSection()
	{
		showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
		// The request runs off the main thread; its result reaches sectionhandler as a message.
		new Thread()
		{
			public void run()
			{
				// Defaults report failure: body "0" and code -1, which is kept when there is no
				// network.
				String getHttpObj="0";
				int iReturnCode=-1;
				try{
					if(NetworkUtils.getCacheNetState()){
						GlobalApp gApp=GlobalApp.getGlobalApp();
						Map<String, String> mapPost=new HashMap<String, String>();
						mapPost.put("SysID", ForumID);
						// The description is formatted, then URL-encoded as UTF-8, because it is
						// carried in the request URL and not in a body.
						mapPost.put("FContext", URLEncoder.encode( CommFunClass.FormatText(edtContext.getText().toString()),"utf-8"));
						String urlstr=gApp.GetAppConfig().getGetForumUrl() +"/updateSection/"+CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						HttpURLConnection conn=(HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST"); 
						// The read timeout is 5 × 1000 = 5000 ms; no connect timeout is set here.
						conn.setReadTimeout(5 * 1000);
						// Only HTTP 200 reads the body (code 1); other statuses give -4 and any
						// exception gives -3, with the body left as "0".
						if(conn.getResponseCode() == 200){
							InputStream inputStream=conn.getInputStream();
							String inputStr=CommFunClass.getUTF8String(inputStream);
							getHttpObj=inputStr;
							iReturnCode=1;
						}else{
							iReturnCode=-4;//读取出错
						}
					}else{
						iReturnCode=-1;//无网络连接出错
					}
				}catch(Exception e){
					iReturnCode=-3;//服务器无响应
					e.printStackTrace();
				}
				
				//返回处理结果
				Message httpMessage = sectionhandler.obtainMessage();
				httpMessage.what=iReturnCode;
				httpMessage.obj=getHttpObj;
				sectionhandler.sendMessage(httpMessage);
			}
		}.start();
	}
	
}

/*
 * Base activity for taking, picking and cropping photos. SelectPhoto starts the camera or
 * ImageLoaderActivity, and CropPhoto starts a crop intent. onActivityResult sends results to
 * overridable callbacks based on the range of the request code. The camera path passes through
 * SharedPreferences, and every captured file is deleted in onDestroy.
 */
package com.zaldevel.baseclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.imageloader.ImageLoaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseImageActivity extends BaseActivity implements
		DispImageInterface {		

	/**
	 * Crop output path kept between CropPhoto and its result; it is reset to empty after being
	 * delivered.
	 */
	String saveUriPath = "";

	/**
	 * Paths of camera captures, deleted when the activity is destroyed.
	 */
	List<String> ImagePathList = new ArrayList<String>(); 
	
	//照片事件
	// ------------------------------------------------
	public void SelectPhoto(int Request_Ok_Tack_photo, int Request_Ok_Pick_photo,int maxPhotoNum){
		// Request codes must fall in the ranges onActivityResult checks, for example 10001 for the
		// camera and 20001 for the picker. Otherwise the result goes to super.
		final String[] sfxn = {"拍照",  "从相册中选择" };
		new AlertDialog.Builder(this)
				.setTitle("选择照片")
				.setItems(sfxn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 拍照
							String imageUriPath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "Tack");
							Uri imageBaseImageUri = Uri.fromFile(new File(imageUriPath));
							Intent intentTack = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intentTack.putExtra(MediaStore.EXTRA_OUTPUT,
									imageBaseImageUri);		
							intentTack.putExtra("return-data", false);
							startActivityForResult(intentTack, Request_Ok_Tack_photo);	
				            // onActivityResult reads the path back from this key, not from a
				            // field, so it is still found if this activity instance was recreated.
				            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseImageActivity.this);
				            sp.edit().putString( "TackPath", imageUriPath).commit();		            

							break;
						case 1:	//打开系统 选择相册
							Intent intentPick = new Intent();
							intentPick.setClass(BaseApplication.getInstance(),ImageLoaderActivity.class);
							// Passes the selection limit on to the picker.
							intentPick.putExtra("MaxPhotoNum", maxPhotoNum);
							startActivityForResult(intentPick, Request_Ok_Pick_photo);

							break;						
						}
					}
				}).show();

	}

	/**
	 * Request_Ok_Crop_photo must lie between 30000 and 40000, exclusive, for the result to reach
	 * onCropPhotoSuccess with savePath.
	 */
	public void CropPhoto(Uri uri,int aspectX,int aspectY, int outputX, int outputY,String savePath,int Request_Ok_Crop_photo) {

		try{	
			
			saveUriPath = savePath;
			
			Uri saveBaseImageUri = Uri.fromFile(new File(saveUriPath));
			
	       // If no app handles this crop action, the exception is logged and passed to onPhotoFair.
	       Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*");            
	       
		   intent.putExtra("crop", "true");  	
		   intent.putExtra("scale",true);   	                               
		   intent.putExtra("aspectX", aspectX);                  
		   intent.putExtra("aspectY", aspectY);                        
		   intent.putExtra("outputX", outputX);                    
		   intent.putExtra("outputY", outputY); 	            
		   intent.putExtra("return-data", false);
		   // With return-data false, the cropped image comes back only as the file at savePath.
		   intent.putExtra(MediaStore.EXTRA_OUTPUT, saveBaseImageUri);              
		   intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 	               
		   intent.putExtra("noFaceDetection", true); // no face detection
		   intent.putExtra("scaleUpIfNeeded",true); 

	       startActivityForResult(intent, Request_Ok_Crop_photo);      
		   
		}catch(Exception e){
			CommFunClass.LogE(e.getMessage());				
			onPhotoFair(e.getMessage(),Request_Ok_Crop_photo);
		}
		
    }	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			
			// Results other than RESULT_OK, such as a cancel, are dropped for every code,
			// including codes that would otherwise go to super.
			if (resultCode == Activity.RESULT_OK) {
				
				// Bounds are exclusive, so 10000, 20000, 30000 and 40000 themselves fall to super.
				if(requestCode > 10000 && requestCode < 20000 )
				{	
					//拍照事件					
		            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		            // Yields an empty string if no camera call stored a path.
		            String imageUriPath = sp.getString( "TackPath", "");
		            ImagePathList.add(imageUriPath);
					onTackPhotoSuccess(imageUriPath,requestCode);
					
				}else if(requestCode > 20000 && requestCode < 30000 )
				{
					//选择照片事件
					if (data != null) {
						// The picker must return its choice under urlList as a SerializableList.
						// Any cast or null error lands in onPhotoFair.
						SerializableList seriallist = (SerializableList) data.getSerializableExtra("urlList"); 
		    			List<String> urlList = seriallist.getList();
						onPickPhotoSuccess(urlList,requestCode);
					}
					
				}else if(requestCode > 30000 && requestCode < 40000 )
				{
					//剪切照片事件
					onCropPhotoSuccess(saveUriPath,requestCode);
					saveUriPath = "";

				}else{

					super.onActivityResult(requestCode, resultCode, data);

				}
			}

		}catch(Exception e){
			// Reports the exception message with the original request code, so one handler can
			// tell the flows apart.
			onPhotoFair(e.getMessage(),requestCode);
        }
		
	}

	
	//照片事件接口事件
	@Override
	public void onPickPhotoSuccess(List<String> getImageList,int requestCode) {};

	/**
	 * Default callbacks do nothing; subclasses override the ones they use.
	 */
	@Override
	public void onTackPhotoSuccess(String getImage,int requestCode){};

	@Override
	public void onCropPhotoSuccess(String getImage,int requestCode){};

	@Override
	public void onPhotoFair(String exMessage,int requestCode){};
	

	@Override
	protected void onDestroy() {

		// 释放拍照的空间
		if (ImagePathList != null) {
			// Deletes every camera capture, so paths handed to onTackPhotoSuccess stop working
			// after destroy.
			for (int i = 0; i < ImagePathList.size(); i++) {
				File file = new File(ImagePathList.get(i));
				if (file.exists()) {
					file.delete();
				}
			}
			ImagePathList.clear();
		}
		
		super.onDestroy();

	}	

}

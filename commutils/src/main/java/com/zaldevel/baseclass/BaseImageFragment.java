/*
 * Base fragment that gets images from the camera, a multi-select picker activity or the system
 * crop activity, and reports the results through DispImageInterface callbacks, which it leaves
 * empty for subclasses to override. SelectPhoto and CropPhoto start the activities and keep the
 * target file path in fields. onActivityResult later picks that path, or the picker's list, by
 * request-code range and calls the matching callback, or onPhotoFair when an exception is thrown.
 * Captured photo paths are collected so onDestroy can delete those files, and the capture path is
 * kept across instance-state save and restore.
 */
package com.zaldevel.baseclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.imageloader.ImageLoaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseImageFragment extends BaseFragment implements DispImageInterface {
    /**
     * Camera output path for the latest launch; onActivityResult reports this path because the
     * image is written to the EXTRA_OUTPUT file rather than returned in the reply intent.
     */
    String imageUriPath = "";
    /**
     * Crop target path, held from CropPhoto until the crop result arrives, then reset to empty.
     */
    String saveUriPath = "";
    /**
     * Holds each path reported by a successful capture; onDestroy deletes these files, so
     * subclasses must finish using them before the fragment is destroyed.
     */
    List<String> ImagePathList = new ArrayList<String>();

    /**
     * Shows a two-item chooser where item 0 starts the camera and item 1 starts the library
     * picker. The request codes must fall inside the ranges onActivityResult checks, for example
     * 10001 and 20001, or the results go to super instead of the callbacks.
     */
    public void SelectPhoto(final int Request_Ok_Tack_photo, final int Request_Ok_Pick_photo, final int maxPhotoNum) {
        String[] items = new String[]{"拍照", "从相册中选择"};
        new AlertDialog.Builder(this.getActivity()).setTitle("选择照片").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // A new path is made on each camera launch and replaces the previous one,
                        // so only the most recent launch's file is reported.
                        imageUriPath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "Tack");
                        Uri imageBaseImageUri = Uri.fromFile(new File(imageUriPath));
                        Intent intentTack = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intentTack.putExtra(MediaStore.EXTRA_OUTPUT, imageBaseImageUri);
                        intentTack.putExtra("return-data", false);
                        startActivityForResult(intentTack, Request_Ok_Tack_photo);
                        break;
                    case 1:
                        Intent intentPick = new Intent();
                        intentPick.setClass(BaseApplication.getInstance(), ImageLoaderActivity.class);
                        intentPick.putExtra("MaxPhotoNum", maxPhotoNum);
                        startActivityForResult(intentPick, Request_Ok_Pick_photo);
                        break;
                }
            }
        }).show();
    }

    /**
     * Asks the system crop activity to crop uri to the given aspect and output size and to write a
     * JPEG to savePath. Any exception while building or starting the intent, such as no activity
     * handling the crop action, is logged and reported at once through onPhotoFair with
     * Request_Ok_Crop_photo.
     */
    public void CropPhoto(Uri uri, int aspectX, int aspectY, int outputX, int outputY
            , String savePath, int Request_Ok_Crop_photo) {
        try {
            // Set before launching so the result handler can report it; calling CropPhoto again
            // before the result returns replaces it.
            saveUriPath = savePath;
            Uri saveBaseImageUri = Uri.fromFile(new File(saveUriPath));
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveBaseImageUri);
            startActivityForResult(intent, Request_Ok_Crop_photo);
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
            onPhotoFair(e.getMessage(), Request_Ok_Crop_photo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                // request code ranges: 10000-20000 capture, 20000-30000 pick, 30000-40000 crop
                if (requestCode > 10000 && requestCode < 20000) {
                    // Recorded for deletion in onDestroy before the subclass is told.
                    ImagePathList.add(imageUriPath);
                    onTackPhotoSuccess(imageUriPath, requestCode);
                } else if (requestCode > 20000 && requestCode < 30000) {
                    // A picker result with null data is dropped silently; if the urlList extra is
                    // missing, getList() throws and the catch ends in onPhotoFair.
                    if (data != null) {
                        List<String> urlList = ((SerializableList) data.getSerializableExtra("urlList")).getList();
                        onPickPhotoSuccess(urlList, requestCode);
                    }
                } else if (requestCode > 30000 && requestCode < 40000) {
                    onCropPhotoSuccess(saveUriPath, requestCode);
                    // Cleared once reported; CropPhoto sets it again for the next crop.
                    saveUriPath = "";
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            // getMessage() can be null, so onPhotoFair may receive a null message.
            onPhotoFair(e.getMessage(), requestCode);
        }
    }

    /**
     * Empty defaults let subclasses override only the callbacks they need.
     */
    @Override
    public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
    }

    @Override
    public void onTackPhotoSuccess(String getImage, int requestCode) {
    }

    @Override
    public void onCropPhotoSuccess(String getImage, int requestCode) {
    }

    @Override
    public void onPhotoFair(String exMessage, int requestCode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path so that a camera result arriving after the fragment was
        // recreated still finds its file.
        if (savedInstanceState != null) {
            String savedPath = savedInstanceState.getString("imageUriPath");
            if (savedPath != null) {
                imageUriPath = savedPath;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUriPath", imageUriPath);
    }

    @Override
    public void onDestroy() {
        // Deletes each recorded file still on disk, then empties the list before the superclass
        // teardown.
        if (ImagePathList != null) {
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

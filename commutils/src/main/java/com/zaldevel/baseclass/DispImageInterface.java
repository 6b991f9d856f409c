/*
 * Callbacks a fragment receives after a camera capture, a multi-image pick, a crop or a failure,
 * each tagged with the request code that started it.
 */
package com.zaldevel.baseclass;

import java.util.List;

public interface DispImageInterface {
    public void onTackPhotoSuccess(String getImage, int requestCode);

    public void onPickPhotoSuccess(List<String> getImageList, int requestCode);

    public void onCropPhotoSuccess(String getImage, int requestCode);

    public void onPhotoFair(String exMessage, int requestCode);

}

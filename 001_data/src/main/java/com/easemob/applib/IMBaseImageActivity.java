package com.easemob.applib;

import com.zaldevel.baseclass.BaseImageActivity;

/**
 * Base of the chat screens: the photo helpers of BaseImageActivity, and the new-message
 * notification is cleared whenever a chat screen comes to the front.
 */
public class IMBaseImageActivity extends BaseImageActivity {

    @Override
    protected void onResume() {
        super.onResume();
        HXSDKHelper.getInstance().getNotifier().reset();
    }
}

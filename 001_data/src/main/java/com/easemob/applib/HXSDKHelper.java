package com.easemob.applib;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

/**
 * Base of the IM helper: the single instance (the last one constructed), login state, logout and
 * the notifier for new messages.
 */
public class HXSDKHelper {

    private static HXSDKHelper me = null;

    protected Context appContext;
    private HXNotifier notifier;

    public HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    /** Keeps the application context; called once from the application's onCreate. */
    public boolean onInit(Context context) {
        appContext = context;
        notifier = new HXNotifier(context);
        return true;
    }

    public boolean isLogined() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    /** Ends the IM session; callback may be null. */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout();
        if (callback != null)
            callback.onSuccess();
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}

/*
 * Main-thread router for HTTP worker results, where msg.what selects one of four BaseConstants
 * error codes or success. Each error branch calls mHandlerFair with true exactly when msg.obj is
 * null. The net, text and exception errors also show a toast, while the return error shows none.
 * Any other what value goes to mHandlerSuccess with obj and what.
 */
package com.zaldevel.commhandler;

import android.os.Handler;
import android.os.Message;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;

public class HttpHandler extends Handler {
    private HandlerCallback callback;

    public HttpHandler(HandlerCallback handlerCallback) {
        callback = handlerCallback;
    }

    @Override
    public void handleMessage(Message msg) {
        BaseApplication context = BaseApplication.getInstance();
        if (msg.what == BaseConstants.Msg_Http_NetError) {
            CommFunClass.showShortToast(context, context.getString(R.string.Network_nonet));
            if (msg.obj == null)
                callback.mHandlerFair(true);
            else callback.mHandlerFair(false);
        } else if (msg.what == BaseConstants.Msg_Http_TextError) {
            CommFunClass.showShortToast(context, context.getString(R.string.Network_texterror));
            if (msg.obj == null)
                callback.mHandlerFair(true);
            else callback.mHandlerFair(false);
        } else if (msg.what == BaseConstants.Msg_Http_Exception) {
            CommFunClass.showShortToast(context, context.getString(R.string.Network_nonet));
            if (msg.obj == null)
                callback.mHandlerFair(true);
            else callback.mHandlerFair(false);
        } else if (msg.what == BaseConstants.Msg_Http_ReturnError) {
            if (msg.obj == null)
                callback.mHandlerFair(true);
            else callback.mHandlerFair(false);
        } else {
            // Success codes are whatever the sender puts in what, for example 999100 from
            // ErrorActivity, provided they differ from the four error constants.
            callback.mHandlerSuccess(msg.obj, msg.what);
        }
    }
}

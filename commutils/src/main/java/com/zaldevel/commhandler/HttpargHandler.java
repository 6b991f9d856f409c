/*
 * Routes results the same way as HttpHandler, for senders that also need arg1 and arg2. The four
 * BaseConstants error codes call mHandlerFair, with true exactly when msg.obj is null. Every other
 * what value calls mHandlerSuccess with obj, what, arg1 and arg2. All four error branches show a
 * toast here, including the return error, which HttpHandler handles without one.
 */
package com.zaldevel.commhandler;

import android.os.Handler;
import android.os.Message;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;

/**
 * 请求多种返回值类型
 */

public class HttpargHandler extends Handler {
    private HandlerargCallback callback;

    public HttpargHandler(HandlerargCallback handlerCallback) {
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
            CommFunClass.showShortToast(context, context.getString(R.string.Network_returnerror));
            if (msg.obj == null)
                callback.mHandlerFair(true);
            else callback.mHandlerFair(false);
        } else {
            // arg1 and arg2 are passed on as sent; on an obtained Message they are 0 unless the
            // sender set them.
            callback.mHandlerSuccess(msg.obj, msg.what, msg.arg1, msg.arg2);
        }
    }
}

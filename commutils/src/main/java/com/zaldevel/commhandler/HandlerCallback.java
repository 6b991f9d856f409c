package com.zaldevel.commhandler;

/**
 * Result callback of HttpHandler. mHandlerSuccess gets msg.obj and msg.what for any what outside
 * -1..-4; mHandlerFair gets true when the failure message carries no obj.
 */
public interface HandlerCallback {
    void mHandlerSuccess(Object obj, int returnCode);

    void mHandlerFair(boolean noObj);
}

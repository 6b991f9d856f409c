package com.zaldevel.commhandler;

/**
 * Result callback of HttpargHandler: like HandlerCallback, but the success call also carries
 * msg.arg1 and msg.arg2.
 */
public interface HandlerargCallback {
    void mHandlerSuccess(Object obj, int returnCode, int arg1, int arg2);

    void mHandlerFair(boolean noObj);
}

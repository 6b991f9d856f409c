package com.zaldevel.locsdk;

import android.content.Context;

/**
 * BaiduLocHelper for callers holding an RGetLocInterface: the same locating, with the result
 * handed on to that callback type.
 */
public class RBaiduLocHelper {

    private final BaiduLocHelper mHelper;

    public RBaiduLocHelper(Context context) {
        mHelper = new BaiduLocHelper(context);
    }

    public void init(final RGetLocInterface callback) {
        mHelper.init(new GetLocInterface() {
            @Override
            public void onGetBaiduLoc(double Latitude, double Longitude, String CityNo,
                    String CityName, String AddStr) {
                callback.onGetBaiduLoc(Latitude, Longitude, CityNo, CityName, AddStr);
            }
        });
    }

    public void destroyLocManager() {
        mHelper.destroyLocManager();
    }
}

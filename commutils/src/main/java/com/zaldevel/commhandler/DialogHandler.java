/*
 * Handler that, on any message, closes its activity with the result code given at construction and
 * puts the string form of msg.obj under the chooseValue extra. msg.obj must be non-null, because
 * toString() is called on it.
 */
package com.zaldevel.commhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class DialogHandler extends Handler {
    private Activity REQUEST_Activity;
    private int REQUEST_resultCode;

    public DialogHandler(int resultCode, Activity dlgActivity) {
        REQUEST_resultCode = resultCode;
        REQUEST_Activity = dlgActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Intent intent = new Intent();
        intent.putExtra("chooseValue", msg.obj.toString());
        REQUEST_Activity.setResult(REQUEST_resultCode, intent);
        REQUEST_Activity.finish();
    }
}

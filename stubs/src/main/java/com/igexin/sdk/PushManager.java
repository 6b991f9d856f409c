// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager). There is no push service: a run
// delivers a push by sending the broadcast that the app's PushReceiver handles (int extra
// "action" 10001 with byte[] "payload", or 10002 for a new client id).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private boolean initialized;

    public static PushManager getInstance() {
        return instance;
    }

    /** Starts the push client. */
    public synchronized void initialize(Context context) {
        initialized = true;
    }

    /** Binds the alias to this client; false before initialize or for an empty alias. */
    public synchronized boolean bindAlias(Context context, String alias) {
        return initialized && alias != null && alias.length() > 0;
    }
}

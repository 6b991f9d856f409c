// Server replacement: the server's AppItfShare controller (share links for the Home/Share web page).
package com.zaldevel.server;

import static com.zaldevel.server.Store.p;

import java.util.Map;

/** index.php/Admin/AppItfShare/PostShare/: records a share and answers its pid. */
public class AppItfShare implements Controller {
    private final Store store;

    public AppItfShare(Store store) {
        this.store = store;
    }

    public String handle(String action, Map<String, String> params) {
        if (!action.equals("PostShare")) {
            return "false";
        }
        return postShare(store, params);
    }

    /** Stores a share (RelateType, RelateID, ShareID) and returns its pid, or "false". */
    static String postShare(Store store, Map<String, String> params) {
        if (p(params, "RelateType").isEmpty() || p(params, "RelateID").isEmpty()) {
            return "false";
        }
        synchronized (store) {
            String pid = Long.toString(store.nextId());
            Map<String, String> r = store.insert("shares", "SysID", pid, "CreateDate", Store.now());
            Store.put(r, params, "RelateType", "RelateID", "ShareID");
            return pid;
        }
    }
}

// Server replacement: the AppItfDownload controller of the product's HTTP server (resource files of the
// Downloads section).
package com.zaldevel.server;

import static com.zaldevel.server.AppItfForum.first;
import static com.zaldevel.server.AppItfForum.has;
import static com.zaldevel.server.AppItfForum.or;
import static com.zaldevel.server.AppItfForum.rec;
import static com.zaldevel.server.AppItfForum.where;
import static com.zaldevel.server.Store.num;
import static com.zaldevel.server.Store.p;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tables: categories and resources (seeded; resources: SysID, ClassID, Title, OssDir, FileName, FileSize,
 * Creater, CreateDate, DownloadNum, Remark), downloads (ResourceID, CreateID, CreateDate), favorites (RelateType 5,
 * written by AppItfForum). The file itself is the OSS object OssDir/FileName, served under /uploads/ (or a seeded
 * row's Data text).
 */
public class AppItfDownload implements Controller {
    private final Store store;

    public AppItfDownload(Store store) {
        this.store = store;
    }

    @Override
    public String handle(String action, Map<String, String> params) {
        synchronized (store) {
            String sys = p(params, "SysID"), cid = p(params, "CreateID");
            switch (action) {
                case "getDownloadNum":
                    return String.valueOf(store.table("resources").size());
                case "getCategoryList": {
                    List<String> out = new ArrayList<String>();
                    for (Map<String, String> c : store.table("categories")) {
                        int n = 0;
                        for (Map<String, String> r : where(store, "resources", "ClassID", c.get("SysID"))) {
                            n += num(r.get("DownloadNum"), 0);
                        }
                        out.add(rec("%", c.get("SysID"), c.get("Name"), c.get("FContext"), String.valueOf(n)));
                    }
                    return AppItfForum.records(out, "#", "noCategorys");
                }
                case "getResourceList":
                case "getResourceSearch": {
                    // newest first, rows older than the CreateDate cursor
                    String cls = p(params, "ClassID"), cursor = p(params, "CreateDate"), text = p(params, "SearchText");
                    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                    for (Map<String, String> r : store.table("resources")) {
                        if ((cls.isEmpty() || cls.equals(r.get("ClassID")))
                                && (cursor.isEmpty() || or(r.get("CreateDate"), "").compareTo(cursor) < 0)
                                && (action.equals("getResourceList") || has(r.get("Title"), text) || has(r.get("Remark"), text))) {
                            rows.add(r);
                        }
                    }
                    AppItfForum.sort(rows, "CreateDate", true);
                    List<String> out = new ArrayList<String>();
                    for (Map<String, String> r : AppItfForum.head(rows, num(p(params, "PageSize"), 10))) {
                        out.add(rec("%", r.get("SysID"), r.get("Title"), r.get("FileName"), or(r.get("DownloadNum"), "0"),
                                Store.nz(r.get("Creater")), r.get("CreateDate")));
                    }
                    return AppItfForum.records(out, "#", "noData");
                }
                case "getResourceFile": {
                    Map<String, String> r = store.find("resources", "SysID", sys);
                    if (r == null) {
                        return "noData";
                    }
                    String name = or(r.get("FileName"), ""), size = r.get("FileSize");
                    if (size == null || size.isEmpty()) {
                        File f = new File(System.getProperty("oss.standin.dir", System.getProperty("java.io.tmpdir")
                                + "/oss-standin"), r.get("OssDir") + "/" + name);
                        size = String.valueOf(f.length());
                    }
                    boolean fav = first(store, "favorites", "CreateID", cid, "RelateType", "5", "RelateID", sys) != null;
                    return rec("#", sys, r.get("ClassID"), r.get("Title"), r.get("OssDir"), name, size,
                            name.substring(name.lastIndexOf('.') + 1), r.get("CreateDate"), or(r.get("DownloadNum"), "0"),
                            r.get("Remark"), fav ? "1" : "0", String.valueOf(downloadsToday(cid)));
                }
                case "AddDownRecord": {
                    Map<String, String> r = store.find("resources", "SysID", p(params, "ResourceID"));
                    if (r == null || cid.isEmpty()) {
                        return "false";
                    }
                    r.put("DownloadNum", String.valueOf(num(r.get("DownloadNum"), 0) + 1));
                    store.insert("downloads", "ResourceID", r.get("SysID"), "CreateID", cid, "CreateDate", Store.now());
                    return "true";
                }
                default:
                    return "false";
            }
        }
    }

    /** The user's downloads today, over all resources (the client allows a download while this is under 3). */
    private int downloadsToday(String user) {
        int n = 0;
        String today = Store.now().substring(0, 10);
        for (Map<String, String> d : where(store, "downloads", "CreateID", user)) {
            n += d.get("CreateDate").startsWith(today) ? 1 : 0;
        }
        return n;
    }
}

// Server replacement: the product's web pages (Home/Share/index and Admin/AppWeb/<page>, shown in WebViews).
package com.zaldevel.server;

import java.util.Map;

/** Small HTML pages built from the store: news, statements and shared objects. */
final class WebPages {
    private WebPages() {
    }

    /** The page, or null when there is nothing for that pid. kind is "Share" or an AppWeb page name. */
    static String page(Store store, String kind, String pid) {
        synchronized (store) {
            if (kind.equals("shownews")) {
                Map<String, String> n = store.find("news", "SysID", pid);
                return n == null ? null : html(n.get("Title"), n.get("CreateTime"), n.get("Html"));
            }
            if (kind.equals("Share")) {
                return share(store, pid);
            }
            Map<String, String> st = store.find("statements", "SysID", pid);
            return st == null ? null : html(st.get("Title"), "", st.get("Html"));
        }
    }

    /** The page a share link opens: what was shared, or the app download page for pid 0. */
    private static String share(Store store, String pid) {
        Map<String, String> sh = store.find("shares", "SysID", pid);
        if (sh == null) {
            if (!pid.equals("0")) {
                return null;
            }
            StringBuilder b = new StringBuilder();
            for (Map<String, String> v : store.table("appver")) {
                b.append("<p><a href=\"").append(esc(v.get("Url"))).append("\">").append(esc(v.get("Name")))
                        .append(' ').append(esc(v.get("Version"))).append("</a></p>");
            }
            return html("Download", "", b.toString());
        }
        String id = sh.get("RelateID");
        String type = sh.get("RelateType");
        Map<String, String> r;
        String title = "";
        String text = "";
        if (type.equals("2") && (r = store.find("sections", "SysID", id)) != null) {
            title = r.get("Name");
            text = r.get("FContext");
        } else if (type.equals("3") && (r = store.find("notes", "SysID", id)) != null) {
            title = r.get("Title");
            text = r.get("FContext");
        } else if (type.equals("8") && (r = store.find("products", "ProductID", id)) != null) {
            title = r.get("ProductName");
            text = r.get("ProductPrice") + " / " + r.get("ProductUnit") + " " + r.get("Remark");
        } else if (type.equals("9") && (r = store.find("dynamics", "DynamicID", id)) != null) {
            title = r.get("MTitle");
            text = r.get("MContext");
        } else if (store.user(id) != null) {
            title = store.displayName(id);
            Map<String, String> e = store.find("etpinfo", "MSysID", id);
            text = (type.equals("5") || type.equals("6") ? "Invitation from " + title + ". " : "")
                    + (e == null ? "" : e.get("EContext"));
        }
        return html(title, sh.get("CreateDate"), esc(text));
    }

    private static String html(String title, String date, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3><p>" + esc(date) + "</p><div>" + (body == null ? "" : body) + "</div></body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

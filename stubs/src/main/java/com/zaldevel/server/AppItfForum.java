// Server replacement: the AppItfForum controller of the product's HTTP server (sections, notes, replies,
// praise, comments, favourites, browse history, reports and shares).
package com.zaldevel.server;

import static com.zaldevel.server.Store.num;
import static com.zaldevel.server.Store.p;

import com.easemob.chat.EMBroker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Forum data. Tables: sections (seeded; SysID, Name, FContext, ImagePath, ForumType, ForumAdmin, CreateID,
 * CreateDate), concerns (UserID, ForumID), notes (SysID, NoteID, ForumID, Title, FContext, ImagePath, IssueCity,
 * Latitude, Longitude, IssueAddr, CreateDate from the client, ModifyDate = last activity, CreateID, Creater,
 * IsImage, IsEssence, IsTop, ReadNum), replies (SysID, ReplyID, NoteID, ... as notes), praises (SysID, Kind
 * note|reply, MSysID, CreateID), comments (SysID, Kind, MSysID, FContext, CreateID, ShortName, CreateDate),
 * favorites and browses (CreateID, RelateType, RelateID, Title, CreateDate), reports, shares.
 * Reply, praise and comment counts are counted from their tables. The static helpers are shared by the
 * AppItfDownload and AppItfFriend controllers.
 */
public class AppItfForum implements Controller {
    private final Store store;

    public AppItfForum(Store store) {
        this.store = store;
    }

    @Override
    public String handle(String action, Map<String, String> params) {
        List<Object[]> pushes = new ArrayList<Object[]>();
        String res;
        synchronized (store) {
            res = act(action, params, pushes);
        }
        send(pushes);
        return res;
    }

    private String act(String action, Map<String, String> params, List<Object[]> pushes) {
        String uid = p(params, "UserID"), cid = p(params, "CreateID"), sys = p(params, "SysID"), now = Store.now();
        switch (action) {
            case "AppLogin": {
                Map<String, String> u = AppItf.checkLogin(store, params);
                if (u == null) {
                    return "noLogin";
                }
                return rec("#", u.get("SysID"), u.get("UserName"), u.get("Mobile"), u.get("MemberNo"),
                        u.get("MemberRank"), or(u.get("MemberType"), "0"));
            }
            // ---- sections ----
            case "getMainSections":
                return sections(params, uid, Boolean.TRUE, null, 0, Integer.MAX_VALUE);
            case "getSectionList":
                return sections(params, uid, Boolean.FALSE, null, num(p(params, "CurrentNum"), 0), num(p(params, "PageSize"), 10));
            case "getSearchSection":
                return sections(params, uid, null, p(params, "SearchName"), num(p(params, "CurrentNum"), 0), num(p(params, "PageSize"), 10));
            case "getSection": {
                String id = p(params, "ForumID");
                Map<String, String> s = store.find("sections", "SysID", id);
                if (s == null) {
                    return "noSection";
                }
                List<String> names = new ArrayList<String>();
                for (String admin : or(s.get("ForumAdmin"), "").split(",")) {
                    if (store.user(admin.trim()) != null) {
                        names.add(store.displayName(admin.trim()));
                    }
                }
                boolean follows = first(store, "concerns", "UserID", uid, "ForumID", id) != null;
                return rec("#", id, s.get("Name"), s.get("ImagePath"), s.get("FContext"), or(s.get("ForumType"), "1"),
                        s.get("ForumAdmin"), follows ? id : "0", Store.nz(Store.join(",", names)));
            }
            case "updateMySection": {
                String id = sys.split(",")[0].trim(), op = p(params, "OprType");
                if (uid.isEmpty() || store.find("sections", "SysID", id) == null || !op.matches("[01]")) {
                    return op + "#fail";
                }
                Map<String, String> c = first(store, "concerns", "UserID", uid, "ForumID", id);
                if (op.equals("1") && c == null) {
                    store.insert("concerns", "UserID", uid, "ForumID", id, "CreateDate", now);
                } else if (op.equals("0") && c != null) {
                    store.table("concerns").remove(c);
                }
                return op + "#" + id;
            }
            case "addSection": {
                String name = p(params, "Name");
                if (name.isEmpty() || p(params, "CreateID").isEmpty()) {
                    return "0";
                }
                for (Map<String, String> s : store.table("sections")) {
                    if (name.equalsIgnoreCase(s.get("Name"))) {
                        return "IsExist";
                    }
                }
                return store.insert("sections", "SysID", id(), "Name", name, "FContext", p(params, "FContext"), "ImagePath", "",
                        "ForumType", "2", "ForumAdmin", cid, "CreateID", cid, "CreateDate", now, "Audit", "1").get("SysID");
            }
            case "updateSection":
            case "updateImageSection":
            case "deleteImageSection": {
                Map<String, String> s = store.find("sections", "SysID", sys);
                if (s == null) {
                    return action.equals("updateSection") ? "0" : "false";
                }
                String key = action.equals("updateSection") ? "FContext" : "ImagePath";
                s.put(key, p(params, key));
                return action.equals("updateSection") ? sys : "true";
            }
            // ---- notes ----
            case "getFirstNoteList":
                return notes(params, "first");
            case "getNoteList":
                return notes(params, "all");
            case "getHotNoteList":
                return notes(params, "hot");
            case "getCityNoteList":
                return notes(params, "city");
            case "getSearchNoteList":
                return notes(params, "search");
            case "getNotes":
            case "getUpdateNotes": {
                Map<String, String> n = store.find("notes", "SysID", sys);
                if (n == null) {
                    return "noNotes";
                }
                String fav = first(store, "favorites", "CreateID", cid, "RelateType", "6", "RelateID", sys) != null ? sys : "0";
                if (action.equals("getUpdateNotes")) {
                    return rec("#", sys, n.get("IsEssence"), n.get("IsTop")) + "#" + counts("note", n, cid, "#") + "#" + fav;
                }
                Map<String, String> s = store.find("sections", "SysID", n.get("ForumID"));
                return rec("#", sys, n.get("NoteID"), n.get("ForumID"), s == null ? "" : s.get("Name"), n.get("Title"),
                        n.get("FContext"), n.get("IsEssence"), n.get("IsTop"), n.get("ImagePath"), n.get("IssueCity"),
                        n.get("Latitude"), n.get("Longitude"), n.get("CreateDate"), n.get("CreateID"), n.get("Creater"))
                        + "#" + counts("note", n, cid, "#") + "#" + fav;
            }
            case "addNotes":
            case "addReplyNotes": {
                boolean note = action.equals("addNotes");
                String uuid = p(params, note ? "NoteID" : "ReplyID"), img = p(params, "ImagePath");
                if (uuid.isEmpty() || store.find(note ? "notes" : "replies", note ? "NoteID" : "ReplyID", uuid) != null) {
                    return "true"; // a replayed create: already stored
                }
                Map<String, String> r = store.insert(note ? "notes" : "replies", "SysID", id(), note ? "NoteID" : "ReplyID",
                        uuid, note ? "ForumID" : "NoteID", p(params, note ? "ForumID" : "NoteID"), "Title", p(params, "Title"),
                        "FContext", p(params, "FContext"), "ImagePath", img, "IssueCity", p(params, "IssueCity"),
                        "Latitude", p(params, "Latitude"), "Longitude", p(params, "Longitude"), "IssueAddr", p(params, "IssueAddr"),
                        "CreateDate", or(p(params, "CreateDate"), now), "ModifyDate", now, "CreateID", cid,
                        "Creater", or(p(params, "Creater"), store.displayName(cid)), "IsImage", img.isEmpty() ? "0" : "1",
                        "IsEssence", "0", "IsTop", "0", "ReadNum", "0");
                Map<String, String> n = note ? null : store.find("notes", "SysID", r.get("NoteID"));
                if (n != null) {
                    n.put("ModifyDate", now);
                    if (!cid.equals(n.get("CreateID"))) {
                        pushes.add(warn(cid, n.get("CreateID"), n.get("Title"), "hf", n.get("SysID")));
                    }
                }
                return "true";
            }
            case "getUpdateNoteState":
            case "getUpdateReplyNoteState": {
                boolean note = action.equals("getUpdateNoteState");
                Map<String, String> n = store.find(note ? "notes" : "replies", note ? "NoteID" : "ReplyID",
                        p(params, note ? "NoteID" : "ReplyID"));
                return n != null ? n.get("SysID") : note ? "noNotes" : "noReplyNotes";
            }
            case "getUpdateNoteIsEssence":
            case "getUpdateNoteIsTop": {
                String key = action.substring("getUpdateNote".length()), v = p(params, key);
                Map<String, String> n = store.find("notes", "SysID", sys);
                if (n == null || !v.matches("[01]")) {
                    return "false";
                }
                n.put(key, v);
                return v;
            }
            // ---- replies, praise, comments ----
            case "getReplyNoteList": {
                String cursor = p(params, "CreateDate"), land = p(params, "Landlord");
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                for (Map<String, String> r : where(store, "replies", "NoteID", sys)) {
                    if ((land.isEmpty() || land.equals(r.get("CreateID")))
                            && (cursor.isEmpty() || r.get("CreateDate").compareTo(cursor) > 0)) {
                        rows.add(r);
                    }
                }
                sort(rows, "CreateDate", false);
                List<String> out = new ArrayList<String>();
                for (Map<String, String> r : head(rows, num(p(params, "PageSize"), 10))) {
                    out.add(rec("%", r.get("SysID"), r.get("NoteID"), r.get("FContext"), r.get("ImagePath"),
                            r.get("IssueCity"), r.get("Latitude"), r.get("Longitude"), r.get("CreateDate"),
                            r.get("CreateID"), r.get("Creater")) + "%" + counts("reply", r, cid, "%"));
                }
                return records(out, "#", "noReplyNotes");
            }
            case "getUpdateReplyNotes": {
                Map<String, String> r = store.find("replies", "SysID", sys);
                return r == null ? "noNotes" : sys + "#" + counts("reply", r, cid, "#");
            }
            case "addNotePraise":
            case "delNotePraise":
            case "addReplyPraise":
            case "delReplyPraise":
            case "addNoteComment":
            case "addReplyComment": {
                String kind = action.contains("Note") ? "note" : "reply", ms = p(params, "MSysID");
                if (cid.isEmpty() || store.find(kind.equals("note") ? "notes" : "replies", "SysID", ms) == null) {
                    return "false";
                }
                if (action.endsWith("Comment")) {
                    store.insert("comments", "SysID", id(), "Kind", kind, "MSysID", ms, "FContext", p(params, "FContext"),
                            "CreateID", cid, "ShortName", store.displayName(cid), "CreateDate", now);
                    return "true";
                }
                Map<String, String> old = first(store, "praises", "Kind", kind, "MSysID", ms, "CreateID", cid);
                if (action.startsWith("add") && old == null) {
                    store.insert("praises", "SysID", id(), "Kind", kind, "MSysID", ms, "CreateID", cid, "CreateDate", now);
                } else if (action.startsWith("del") && old != null) {
                    store.table("praises").remove(old);
                }
                return "true";
            }
            case "pushComment": {
                // CreateID is the author of the commented item; the notice comes from its latest commenter.
                String type = p(params, "CType");
                List<Map<String, String>> cs = where(store, "comments", "Kind", type.equals("rc") ? "reply" : "note", "MSysID", sys);
                String from = cs.isEmpty() ? "2" : cs.get(cs.size() - 1).get("CreateID");
                if (!cid.isEmpty() && !cid.equals(from)) {
                    pushes.add(warn(from, cid, p(params, "Title"), type, sys));
                }
                return "true";
            }
            case "getNoteCommentList":
            case "getReplyCommentList": {
                List<String> out = new ArrayList<String>();
                for (Map<String, String> c : where(store, "comments", "Kind", action.contains("Note") ? "note" : "reply", "MSysID", sys)) {
                    out.add(rec("%", c.get("SysID"), c.get("FContext"), c.get("CreateDate"), c.get("ShortName"), c.get("CreateID")));
                }
                return records(out, "#", "noComment");
            }
            // ---- favourites, browse history, report, share ----
            case "addFavorit":
            case "delFavorit":
            case "addBrowse": {
                String t = action.equals("addBrowse") ? "browses" : "favorites", type = p(params, "RelateType");
                String rid = p(params, "MSysID").isEmpty() ? p(params, "ProID") : p(params, "MSysID");
                Map<String, String> n = type.equals("6") && action.equals("addBrowse") ? store.find("notes", "SysID", rid) : null;
                if (n != null) {
                    n.put("ReadNum", String.valueOf(num(n.get("ReadNum"), 0) + 1));
                }
                if (cid.isEmpty() || rid.isEmpty()) {
                    return "false";
                }
                Map<String, String> old = first(store, t, "CreateID", cid, "RelateType", type, "RelateID", rid);
                store.table(t).remove(old);
                if (!action.equals("delFavorit")) {
                    store.insert(t, "CreateID", cid, "RelateType", type, "RelateID", rid, "Title", p(params, "Title"), "CreateDate", now);
                }
                return "true";
            }
            case "getMyFavoriteList":
            case "getMyBrowseList": {
                List<String> out = new ArrayList<String>();
                for (Map<String, String> f : where(store, action.equals("getMyBrowseList") ? "browses" : "favorites", "CreateID", cid)) {
                    // '&' between records: a product RelateID holds '#'
                    out.add(0, strip(f.get("RelateID"), "&%") + "%" + strip(f.get("RelateType"), "&%") + "%"
                            + strip(f.get("Title"), "&%") + "%" + f.get("CreateDate"));
                }
                return records(out, "&", "noData");
            }
            case "addReport":
                store.insert("reports", "SysID", id(), "RelateID", sys, "RelateType", p(params, "RelateType"),
                        "ReportType", p(params, "ReportType"), "CreateID", cid, "CreateDate", now);
                return "true";
            case "PostShare":
                if (p(params, "RelateID").isEmpty()) {
                    return "false";
                }
                return store.insert("shares", "SysID", id(), "RelateType", p(params, "RelateType"), "RelateID", p(params, "RelateID"),
                        "ShareID", p(params, "ShareID"), "CreateDate", now).get("SysID");
            default:
                return "false";
        }
    }

    /** Section list records: followed (TRUE), not followed (FALSE) or all (null), optionally by name. */
    private String sections(Map<String, String> q, String uid, Boolean followed, String search, int from, int size) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        String today = Store.now().substring(0, 10);
        for (Map<String, String> s : store.table("sections")) {
            String id = s.get("SysID");
            if ((followed != null && followed != (first(store, "concerns", "UserID", uid, "ForumID", id) != null))
                    || (search != null && !has(s.get("Name"), search)) || i++ < from || out.size() >= size) {
                continue;
            }
            int dayNotes = 0;
            for (Map<String, String> n : where(store, "notes", "ForumID", id)) {
                dayNotes += n.get("CreateDate").startsWith(today) ? 1 : 0;
            }
            out.add(rec("%", id, s.get("Name"), s.get("ImagePath"), or(s.get("ForumType"), "1"), String.valueOf(dayNotes),
                    String.valueOf(where(store, "concerns", "ForumID", id).size()), or(s.get("CreateDate"), "2015-01-01 00:00:00")));
        }
        return records(out, "#", "noSections");
    }

    /** Note list records, newest activity first; all but the first page and search stop before the cursor. */
    private String notes(Map<String, String> q, String kind) {
        String forum = p(q, "ForumID"), cursor = p(q, "CreateDate"), city = p(q, "CityNo"), text = p(q, "SearchText");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> n : store.table("notes")) {
            boolean ok = kind.equals("search") ? has(n.get("Title"), text) || has(n.get("FContext"), text)
                    : forum.equals(n.get("ForumID"))
                    && (kind.equals("first") || cursor.isEmpty() || n.get("ModifyDate").compareTo(cursor) < 0)
                    && (!kind.equals("hot") || "1".equals(n.get("IsEssence")) || !where(store, "replies", "NoteID", n.get("SysID")).isEmpty())
                    && (!kind.equals("city") || (!city.isEmpty() && city.equals(n.get("IssueCity"))));
            if (ok) {
                rows.add(n);
            }
        }
        sort(rows, "ModifyDate", true);
        List<String> out = new ArrayList<String>();
        for (Map<String, String> n : head(rows, num(p(q, "PageSize"), 50))) {
            out.add(rec("%", n.get("NoteID"), n.get("ForumID"), n.get("Title"), n.get("IssueCity"), n.get("IsImage"),
                    n.get("IsEssence"), n.get("IsTop"), String.valueOf(where(store, "replies", "NoteID", n.get("SysID")).size()),
                    n.get("Creater"), n.get("CreateDate"), n.get("ModifyDate"), n.get("SysID"), or(n.get("ReadNum"), "0")));
        }
        return records(out, "#", "noNotes");
    }

    /** "[ReplyNum#]PraiseNum#CommentNum#MyPraise" (sep between) of a note or reply as the viewer sees it. */
    private String counts(String kind, Map<String, String> r, String viewer, String sep) {
        String id = r.get("SysID");
        Map<String, String> mine = first(store, "praises", "Kind", kind, "MSysID", id, "CreateID", viewer);
        return (kind.equals("note") ? where(store, "replies", "NoteID", id).size() + sep : "")
                + where(store, "praises", "Kind", kind, "MSysID", id).size() + sep
                + where(store, "comments", "Kind", kind, "MSysID", id).size() + sep + (mine == null ? "0" : mine.get("SysID"));
    }

    private String id() {
        return String.valueOf(store.nextId());
    }

    // ---- helpers shared by the forum, download and friend controllers ----

    /** Values joined by sep, each stripped of the separators # % & (commas and line breaks are kept). */
    static String rec(String sep, String... values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : sep).append(strip(values[i], "#%&"));
        }
        return b.toString();
    }

    /** Records joined by sep, or the empty-result sentinel. */
    static String records(List<String> recs, String sep, String empty) {
        return recs.isEmpty() ? empty : Store.join(sep, recs);
    }

    static String strip(String s, String seps) {
        return s == null ? "" : s.replaceAll("[" + java.util.regex.Pattern.quote(seps) + "]", "");
    }

    static String or(String v, String def) {
        return v == null || v.isEmpty() ? def : v;
    }

    static boolean has(String s, String part) {
        return s != null && !part.isEmpty() && s.toLowerCase().contains(part.toLowerCase());
    }

    /** Rows of a table matching all key/value pairs (a copy, in table order). Caller holds the store. */
    static List<Map<String, String>> where(Store store, String table, String... kv) {
        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
        outer:
        for (Map<String, String> r : store.table(table)) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] == null || !kv[i + 1].equals(r.get(kv[i]))) {
                    continue outer;
                }
            }
            res.add(r);
        }
        return res;
    }

    static Map<String, String> first(Store store, String table, String... kv) {
        List<Map<String, String>> r = where(store, table, kv);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Stable sort by a text key (dates sort as text). */
    static void sort(List<Map<String, String>> rows, final String key, final boolean desc) {
        Collections.sort(rows, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> x, Map<String, String> y) {
                int c = or(x.get(key), "").compareTo(or(y.get(key), ""));
                return desc ? -c : c;
            }
        });
    }

    static <T> List<T> head(List<T> rows, int n) {
        return rows.subList(0, Math.max(0, Math.min(rows.size(), n)));
    }

    /** A "MessageWarn" IM command (forum notice) to the author of a note or reply. */
    static Object[] warn(String from, String to, String title, String type, String sysId) {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("Title", or(title, ""));
        attrs.put("MType", type);
        attrs.put("MSysID", sysId);
        attrs.put("CreateDate", String.valueOf(System.currentTimeMillis()));
        return new Object[] {from, to, "MessageWarn", attrs};
    }

    /** Sends the collected IM commands {from, to, action, attributes}, outside the store lock. */
    @SuppressWarnings("unchecked")
    static void send(List<Object[]> pushes) {
        for (Object[] c : pushes) {
            if (c[1] != null && !((String) c[1]).isEmpty()) {
                EMBroker.sendCmd((String) c[0], (String) c[1], (String) c[2], (Map<String, String>) c[3]);
            }
        }
    }
}

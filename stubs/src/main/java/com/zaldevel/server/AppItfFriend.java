// Server replacement: the AppItfFriend controller of the product's HTTP server (friends, friend requests,
// member cards and head images as the forum app shows them).
package com.zaldevel.server;

import static com.zaldevel.server.AppItfForum.first;
import static com.zaldevel.server.AppItfForum.has;
import static com.zaldevel.server.AppItfForum.or;
import static com.zaldevel.server.AppItfForum.rec;
import static com.zaldevel.server.AppItfForum.records;
import static com.zaldevel.server.AppItfForum.where;
import static com.zaldevel.server.Store.p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables: friends (MSysID, FriendID, AliasName, CreateDate; one row per direction), friendrequests (SysID,
 * MSysID = applicant, FriendID = target, Remark, State 0 pending / 1 accepted / 2 rejected, CreateDate),
 * heads (SysID, Names = '#'-joined head image names, the first being the default; mirrored to users.HeadPhoto).
 * Profiles, products, dynamics (dynamics) and evaluations (evals) are the member data of AppItfMember and
 * AppItfProduct.
 */
public class AppItfFriend implements Controller {
    private final Store store;

    public AppItfFriend(Store store) {
        this.store = store;
    }

    @Override
    public String handle(String action, Map<String, String> params) {
        List<Object[]> pushes = new ArrayList<Object[]>();
        String res;
        synchronized (store) {
            res = act(action, params, pushes);
        }
        AppItfForum.send(pushes);
        return res;
    }

    private String act(String action, Map<String, String> params, List<Object[]> pushes) {
        String me = p(params, "MSysID"), fid = p(params, "FriendID"), sys = p(params, "SysID"), now = Store.now();
        switch (action) {
            case "getFriendList": {
                List<String> out = new ArrayList<String>();
                for (Map<String, String> f : where(store, "friends", "MSysID", p(params, "UserID"))) {
                    String alias = or(f.get("AliasName"), "");
                    out.add(rec("%", f.get("FriendID"), alias.isEmpty() ? store.displayName(f.get("FriendID")) : alias,
                            signature(f.get("FriendID")), or(f.get("CreateDate"), now)));
                }
                return records(out, "#", "noFriend");
            }
            case "getSearchFriend": {
                String text = p(params, "SearchText");
                List<String> out = new ArrayList<String>();
                for (Map<String, String> u : store.table("users")) {
                    if (text.equals(u.get("Mobile")) || text.equals(u.get("MemberNo")) || has(u.get("ShortName"), text)
                            || has(u.get("UserName"), text)) {
                        out.add(rec("%", u.get("SysID"), signature(u.get("SysID")), store.displayName(u.get("SysID"))));
                    }
                }
                return records(AppItfForum.head(out, 20), "#", "noFriend");
            }
            case "setAddFriend": {
                if (store.user(me) == null || store.user(fid) == null || me.equals(fid)) {
                    return "false";
                }
                Map<String, String> r = first(store, "friendrequests", "MSysID", me, "FriendID", fid, "State", "0");
                if (r == null) {
                    r = store.insert("friendrequests", "SysID", String.valueOf(store.nextId()), "MSysID", me, "FriendID", fid,
                            "State", "0", "CreateDate", now);
                }
                r.put("Remark", p(params, "Remark"));
                return r.get("SysID");
            }
            case "pushAF": {
                Map<String, String> r = store.find("friendrequests", "SysID", sys);
                if (r != null) {
                    Map<String, String> attrs = new HashMap<String, String>();
                    attrs.put("SysID", sys);
                    attrs.put("MSysID", r.get("MSysID"));
                    pushes.add(new Object[] {r.get("MSysID"), or(fid, r.get("FriendID")), "AddFriend", attrs});
                }
                return "true";
            }
            case "getAddFriendList": {
                List<String> out = new ArrayList<String>();
                for (Map<String, String> r : where(store, "friendrequests", "FriendID", p(params, "UserID"), "State", "0")) {
                    out.add(rec("%", r.get("SysID"), r.get("MSysID"), store.displayName(r.get("MSysID")), r.get("FriendID"),
                            Store.nz(r.get("Remark"))));
                }
                return records(out, "#", "noAddFriend");
            }
            case "auditAddFriend": {
                // MSysID is the applicant, FriendID the user who audits
                String state = p(params, "State");
                Map<String, String> r = first(store, "friendrequests", "MSysID", me, "FriendID", fid, "State", "0");
                if (r == null || !state.matches("[12]")) {
                    return state.equals("1") && first(store, "friends", "MSysID", fid, "FriendID", me) != null ? "true" : "false";
                }
                r.put("State", state);
                for (Map<String, String> other : where(store, "friendrequests", "MSysID", fid, "FriendID", me, "State", "0")) {
                    other.put("State", state); // a crossed request is settled too
                }
                if (state.equals("1")) {
                    for (String[] d : new String[][] {{me, fid}, {fid, me}}) {
                        if (first(store, "friends", "MSysID", d[0], "FriendID", d[1]) == null) {
                            store.insert("friends", "MSysID", d[0], "FriendID", d[1], "AliasName", "", "CreateDate", now);
                        }
                    }
                }
                return "true";
            }
            case "setAliasName": {
                Map<String, String> f = first(store, "friends", "MSysID", me, "FriendID", fid);
                if (f == null) {
                    return "false";
                }
                f.put("AliasName", p(params, "AliasName"));
                return "true";
            }
            case "setDelFriend":
                store.table("friends").removeAll(where(store, "friends", "MSysID", me, "FriendID", fid));
                store.table("friends").removeAll(where(store, "friends", "MSysID", fid, "FriendID", me));
                return "true";
            case "getFriendName":
                return store.user(fid) == null ? "noFriendName" : fid + "#" + store.displayName(fid);
            case "getFriendInfo": {
                Map<String, String> u = store.user(sys);
                if (u == null) {
                    return "noInfo";
                }
                // Rating: average evaluation total (0-100) as 0-5 stars
                double sum = 0;
                List<Map<String, String>> evals = where(store, "evals", "EtpSysID", sys);
                for (Map<String, String> e : evals) {
                    sum += Store.num(e.get("Total"), 0);
                }
                String rating = evals.isEmpty() ? "0" : String.valueOf(Math.round(sum / evals.size() / 2) / 10.0);
                return rec("#", store.displayName(sys), Store.nz(u.get("UserName")), Store.nz(u.get("MemberNo")),
                        or(u.get("MemberType"), "0"), rating, or(u.get("City"), "0"));
            }
            case "getEtpInfo":
            case "getPersonalInfo":
                return new AppItfMember(store).handle(action, params);
            case "getOneProInfoByMSysID": {
                String list = new AppItfProduct(store).handle("getProInfoByMSysID", params);
                return list == null || list.isEmpty() || list.startsWith("no") ? "noData" : list.split(",")[0];
            }
            case "getDynamicInfo": {
                List<Map<String, String>> rows = where(store, "dynamics", "MSysID", me);
                AppItfForum.sort(rows, "CreateDate", true);
                if (rows.isEmpty()) {
                    return "noDynamic";
                }
                Map<String, String> d = rows.get(0);
                // Field 0 is the author's SysID: the client keys the thumbnail dynamic/<it>/ and opens that list
                return rec("#", d.get("MSysID"), d.get("MTitle"), d.get("CreateDate"), or(d.get("Photos"), "").split(";")[0]);
            }
            // ---- head images (Index is 1-based; 1 = the default head) ----
            case "getFriendHead":
                return records(heads(sys), "#", "noHeads");
            case "AddHeadIcon": {
                List<String> h = heads(sys);
                int i = Store.num(p(params, "Index"), 0);
                String name = AppItfForum.strip(p(params, "ImageName"), "#%&/\\");
                if (store.user(sys) == null || name.isEmpty()) {
                    return "false";
                }
                if (i >= 1 && i <= h.size()) {
                    h.set(i - 1, name);
                } else {
                    h.add(name);
                }
                return saveHeads(sys, h) ? "true" : "false";
            }
            case "setMrHead":
            case "setDelHead": {
                List<String> h = heads(sys);
                int i = Store.num(p(params, "Index"), 0);
                if (i < 1 || i > h.size()) {
                    return "false";
                }
                String name = h.remove(i - 1);
                if (action.equals("setMrHead")) {
                    h.add(0, name);
                }
                saveHeads(sys, h);
                return action.equals("setMrHead") ? name : "true";
            }
            default:
                return "false";
        }
    }

    /** A member's signature (AppItfMember keeps the personal profile's there). */
    private String signature(String sysId) {
        Map<String, String> u = store.user(sysId);
        return u == null ? "" : or(u.get("Signature"), "");
    }

    private List<String> heads(String sysId) {
        Map<String, String> r = store.find("heads", "SysID", sysId);
        String names = r == null ? "" : r.get("Names");
        return new ArrayList<String>(names.isEmpty() ? new ArrayList<String>() : Arrays.asList(names.split("#")));
    }

    private boolean saveHeads(String sysId, List<String> names) {
        Map<String, String> r = store.find("heads", "SysID", sysId);
        if (r == null) {
            r = store.insert("heads", "SysID", sysId);
        }
        r.put("Names", Store.join("#", names));
        Map<String, String> u = store.user(sysId);
        if (u != null) {
            u.put("HeadPhoto", names.isEmpty() ? "" : names.get(0));
        }
        return true;
    }
}

// Server replacement: the server's AppItfMember controller (cities, home page, enterprise and personal
// profiles, member photos, evaluations, dynamics).
package com.zaldevel.server;

import static com.zaldevel.server.Store.clean;
import static com.zaldevel.server.Store.join;
import static com.zaldevel.server.Store.now;
import static com.zaldevel.server.Store.nz;
import static com.zaldevel.server.Store.p;
import static com.zaldevel.server.Store.page;
import static com.zaldevel.server.Store.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** index.php/Admin/AppItfMember/<Action>/. */
public class AppItfMember implements Controller {
    static final String[] ETP_KEYS = {"EtpName", "ShortName", "EtpType", "Intelligence", "EtpRegCapital",
            "EtpRegYear", "EtpMainPage", "EtpWeixin", "EtpEngage", "Phone", "Mobile", "Address", "EContext", "City"};
    static final String[] PSL_KEYS = {"PersonalName", "Sex", "Birthday", "Signature", "Occupation", "CompanyName",
            "SchoolName", "Phone", "Mobile", "QQ", "Email", "Interest", "EContext", "City"};
    private final Store store;

    public AppItfMember(Store store) {
        this.store = store;
    }

    public String handle(String action, Map<String, String> params) {
        String id = p(params, "MSysID");
        synchronized (store) {
            switch (action) {
                case "getCityList":
                    return or(list(store.table("cities"), "#", ",", "ID", "AREANAME", "PARENTID", "SHORTNAME", "LNG",
                            "LAT", "LEVEL", "SORT", "FIRST", "PYM"), "noCitys");
                case "getHomeNews":
                    return or(list(store.table("news"), "#", ",", "Seq", "SysID", "Title", "CreateTime"), "noNews");
                case "getHomeDynamic": {
                    List<String> res = new ArrayList<String>();
                    for (Map<String, String> d : newest(store.table("dynamics"))) {
                        Map<String, String> u = store.user(d.get("MSysID"));
                        if (u != null && "2".equals(u.get("MemberType")) && res.size() < 10) {
                            res.add((res.size() + 1) + "#" + row(d, "#", "DynamicID", "MSysID", "MTitle") + "#"
                                    + row(u, "#", "UserName", "ShortName"));
                        }
                    }
                    return or(join(",", res), "noDyn");
                }
                case "getEtpInfo":
                    return etpInfo(store, id);
                case "getPersonalInfo":
                    return personalInfo(store, id);
                case "getPhoto":
                case "getIntelligence":
                    return photos(id, action.equals("getPhoto") ? "photo" : "intelligence");
                case "getEtpTotal":
                case "getEtpTotalDetail": {
                    List<Map<String, String>> ev = store.findAll("evals", "EtpSysID", id);
                    if (ev.isEmpty()) {
                        return action.equals("getEtpTotal") ? "0#0" : "noMain";
                    }
                    String head = avg(ev, "Total") + "#" + ev.size();
                    return action.equals("getEtpTotal") ? head
                            : head + "#" + avg(ev, "ServicePoints") + "#" + avg(ev, "PricePoints") + "#" + avg(ev, "QualityPoints");
                }
                case "getEtpEval":
                    return or(list(page(newest(store.findAll("evals", "EtpSysID", id)), params), "#", ",",
                            "EvalSysID", "MName", "Total", "CreateDate", "Content", "Photos", "MSysID", "Anonymous"), "noItem");
                case "saveEval":
                    return saveEval(params);
                case "saveEtpInfo":
                case "savePersonalInfo":
                    return saveProfile(action.equals("saveEtpInfo"), id, params);
                case "getDynamic":
                case "getDynamicByEtp": {
                    boolean feed = action.equals("getDynamic");
                    Set<String> authors = new HashSet<String>(Collections.singleton(id));
                    for (Map<String, String> f : feed ? store.findAll("friends", "MSysID", id)
                            : new ArrayList<Map<String, String>>()) {
                        authors.add(f.get("FriendID"));
                    }
                    List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
                    for (Map<String, String> d : newest(store.table("dynamics"))) {
                        if (authors.contains(d.get("MSysID"))) {
                            mine.add(d);
                        }
                    }
                    List<String> res = new ArrayList<String>();
                    for (Map<String, String> d : page(mine, params)) {
                        res.add(dynamic(d, feed));
                    }
                    return or(join(",", res), "noDynamic");
                }
                case "getDynamicByEtp5": {
                    List<String> res = new ArrayList<String>();
                    for (Map<String, String> d : newest(store.findAll("dynamics", "MSysID", id))) {
                        if (res.size() < 5) {
                            res.add(row(d, "#", "DynamicID", "MTitle", "MContext", "CreateDate") + "#"
                                    + d.get("Photos").split(";")[0]);
                        }
                    }
                    return join(",", res);
                }
                case "saveDynamic": {
                    // Replays carry the same client DynamicID: only the first creates it.
                    String did = p(params, "DynamicID");
                    if (did.isEmpty() || id.isEmpty()) {
                        return "false";
                    }
                    if (store.find("dynamics", "DynamicID", did) == null) {
                        Map<String, String> d = store.insert("dynamics", "DynamicID", did, "MSysID", id);
                        Store.put(d, params, "MTitle", "MContext");
                        d.put("Photos", join(";", Store.nested(params.get("Photos"), "Photo")));
                        d.put("CreateDate", now());
                    }
                    return "true";
                }
                case "dynamicEval":
                case "dynamicPraise": {
                    boolean eval = action.equals("dynamicEval");
                    String did = p(params, "DynamicID");
                    if (store.find("dynamics", "DynamicID", did) == null || id.isEmpty()) {
                        return "false";
                    }
                    Map<String, String> old = eval ? store.find("dynamicevals", "EvalSysID", p(params, "EvalSysID"))
                            : praise(did, id);
                    if (old == null && (!eval || !p(params, "EvalSysID").isEmpty())) {
                        Map<String, String> r = store.insert(eval ? "dynamicevals" : "dynamicpraise", "DynamicID", did,
                                "MSysID", id, "MName", p(params, "MName").isEmpty() ? store.displayName(id) : p(params, "MName"),
                                "MType", p(params, "MType"), "CreateDate", now());
                        if (eval) {
                            Store.put(r, params, "EvalSysID", "Content");
                        }
                    }
                    return "true";
                }
                case "delDynamicEval":
                    store.delete("dynamicevals", "EvalSysID", p(params, "EvalSysID"));
                    return "true";
                case "delDynamicPraise":
                    store.table("dynamicpraise").remove(praise(p(params, "DynamicID"), id));
                    return "true";
                case "deleteDynamic":
                    for (String t : new String[] {"dynamics", "dynamicevals", "dynamicpraise"}) {
                        store.delete(t, "DynamicID", p(params, "DynamicID"));
                    }
                    return "true";
                default:
                    return "false";
            }
        }
    }

    /**
     * The 18-field enterprise string, or "noEtpinfo". Its readers differ (api.md 7.1): EtpSearchActivity
     * splits it into 18 fields (ShortName, MemberNo at 16, 17); the owner's preview and the product screens
     * split it into 16 and take field 15 up to the next '#' as the name. An enterprise member that never
     * saved a profile has an empty one.
     */
    static String etpInfo(Store store, String id) {
        Map<String, String> e = store.find("etpinfo", "MSysID", id);
        Map<String, String> u = store.user(id);
        if (u == null || e == null && !"2".equals(u.get("MemberType"))) {
            return "noEtpinfo";
        }
        if (e == null) {
            e = new java.util.HashMap<String, String>(Collections.singletonMap("EtpName", u.get("UserName")));
        }
        return Store.fields(e, "#", "#", "MSysID", "EtpType", "EtpType", "Intelligence", "EtpRegCapital", "EtpRegYear",
                "EtpMainPage", "EtpWeixin", "EtpEngage", "Phone", "Mobile", "Address", "EContext", "ModifyDate",
                "City", "EtpName") + "#" + Store.fields(u, "#", "#", "ShortName", "MemberNo");
    }

    /** The 17-field personal string (empty fields for a personal member that never saved one), or "". */
    static String personalInfo(Store store, String id) {
        Map<String, String> e = store.find("personalinfo", "MSysID", id);
        Map<String, String> u = store.user(id);
        if (e == null && u != null && "1".equals(u.get("MemberType"))) {
            e = new java.util.HashMap<String, String>(Collections.singletonMap("PersonalName", u.get("UserName")));
        }
        return e == null ? "" : Store.fields(e, "#", "#", "MSysID", "MSysID", "Sex", "Birthday", "Signature", "Occupation",
                "CompanyName", "SchoolName", "QQ", "Email", "Interest", "EContext", "ModifyDate", "City", "Phone",
                "Mobile", "PersonalName");
    }

    private String photos(String id, String kind) {
        List<String> names = new ArrayList<String>();
        for (Map<String, String> ph : store.findAll("photos", "MSysID", id)) {
            if (ph.get("Kind").equals(kind)) {
                names.add(ph.get("FileName"));
            }
        }
        return join("#", names);
    }

    private String saveProfile(boolean etp, String id, Map<String, String> params) {
        Map<String, String> u = store.user(id);
        if (u == null) {
            return "false";
        }
        Map<String, String> e = store.upsert(etp ? "etpinfo" : "personalinfo", "MSysID", id);
        Store.put(e, params, etp ? ETP_KEYS : PSL_KEYS);
        e.put("ModifyDate", now());
        String name = p(params, etp ? "EtpName" : "PersonalName");
        if (!name.isEmpty()) {
            u.put("UserName", name);
        }
        if (etp && !p(params, "ShortName").isEmpty()) {
            u.put("ShortName", p(params, "ShortName"));
        }
        if (!etp) {
            u.put("Signature", p(params, "Signature"));
        }
        // The lists sent replace the stored ones (a missing list means the user removed them all).
        for (String kind : etp ? new String[] {"photo", "intelligence"} : new String[] {"photo"}) {
            for (Map<String, String> ph : store.findAll("photos", "MSysID", id)) {
                if (ph.get("Kind").equals(kind)) {
                    store.table("photos").remove(ph);
                }
            }
            String tag = kind.equals("photo") ? "Photo" : "Intelligence";
            for (String f : Store.nested(params.get(tag + "s"), tag)) {
                store.insert("photos", "MSysID", id, "Kind", kind, "FileName", f);
            }
        }
        return "true";
    }

    private String saveEval(Map<String, String> params) {
        String target = p(params, "EtpSysID");
        if (store.user(target) == null || p(params, "MSysID").isEmpty()) {
            return "false";
        }
        String photos = join(";", Store.nested(params.get("Photos"), "Photo"));
        // saveEval carries no client id: a replay is the same evaluator, target, scores, text and photos.
        for (Map<String, String> ev : store.findAll("evals", "EtpSysID", target)) {
            if (ev.get("MSysID").equals(p(params, "MSysID")) && ev.get("Content").equals(p(params, "Content"))
                    && ev.get("Total").equals(p(params, "Total")) && ev.get("Photos").equals(photos)) {
                return "true";
            }
        }
        Map<String, String> ev = store.insert("evals", "EvalSysID", Long.toString(store.nextId()), "EtpSysID", target);
        Store.put(ev, params, "MSysID", "MName", "Total", "ServicePoints", "PricePoints", "QualityPoints", "Content",
                "Anonymous");
        ev.put("Total", Integer.toString(Store.num(ev.get("Total"), 0)));
        ev.put("Photos", photos);
        ev.put("CreateDate", now());
        return "true";
    }

    private Map<String, String> praise(String dynamicId, String member) {
        for (Map<String, String> r : store.findAll("dynamicpraise", "DynamicID", dynamicId)) {
            if (r.get("MSysID").equals(member)) {
                return r;
            }
        }
        return null;
    }

    /** The 17-field dynamic record (14 fields without the author). */
    private String dynamic(Map<String, String> d, boolean withAuthor) {
        List<Map<String, String>> ev = store.findAll("dynamicevals", "DynamicID", d.get("DynamicID"));
        List<Map<String, String>> pr = store.findAll("dynamicpraise", "DynamicID", d.get("DynamicID"));
        String s = row(d, "#", "DynamicID", "MTitle", "MContext", "CreateDate") + "#" + d.get("Photos")
                + "#" + sub(ev, "EvalSysID") + "#" + sub(ev, "MSysID") + "#" + sub(ev, "MName") + "#" + sub(ev, "MType")
                + "#" + sub(ev, "Content") + "#" + sub(pr, "MSysID") + "#" + sub(pr, "MName") + "#" + sub(pr, "MType")
                + "#" + pr.size();
        if (!withAuthor) {
            return s;
        }
        Map<String, String> u = store.user(d.get("MSysID"));
        return s + "#" + d.get("MSysID") + "#" + (u == null ? "1" : u.get("MemberType")) + "#" + store.displayName(d.get("MSysID"));
    }

    /** A ';'-joined list of one key of the rows, no entry empty (the client drops trailing empties). */
    private static String sub(List<Map<String, String>> rows, String key) {
        List<String> res = new ArrayList<String>();
        for (Map<String, String> r : rows) {
            res.add(nz(clean(r.get(key), "#%,&;")));
        }
        return join(";", res);
    }

    /** Rows joined as records (fields cleaned of every separator). */
    static String list(List<Map<String, String>> rows, String fieldSep, String recordSep, String... keys) {
        List<String> res = new ArrayList<String>();
        for (Map<String, String> r : rows) {
            res.add(row(r, fieldSep, keys));
        }
        return join(recordSep, res);
    }

    /** The rows, newest (last added) first. */
    static List<Map<String, String>> newest(List<Map<String, String>> rows) {
        List<Map<String, String>> res = new ArrayList<Map<String, String>>(rows);
        Collections.reverse(res);
        return res;
    }

    static String or(String s, String empty) {
        return s.isEmpty() ? empty : s;
    }

    private static String avg(List<Map<String, String>> rows, String key) {
        double sum = 0;
        for (Map<String, String> r : rows) {
            sum += Store.num(r.get(key), 0);
        }
        return String.format(java.util.Locale.US, "%.1f", sum / rows.size());
    }
}

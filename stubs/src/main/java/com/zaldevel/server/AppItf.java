// Server replacement: the server's AppItf controller (login, registration, verify codes, stats, feedback,
// version check, adverts, names, site messages).
package com.zaldevel.server;

import static com.zaldevel.server.Store.clean;
import static com.zaldevel.server.Store.now;
import static com.zaldevel.server.Store.p;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** index.php/Admin/AppItf/<Action>/. No SMS exists: verify codes are kept in the store and printed to stdout. */
public class AppItf implements Controller {
    private final Store store;
    private final Random random = new Random();

    public AppItf(Store store) {
        this.store = store;
    }

    public String handle(String action, Map<String, String> params) {
        if (action.equals("IMsendMessage")) {
            return sendMessage(params);
        }
        synchronized (store) {
            Map<String, String> u = store.user(p(params, "SysID"));
            String mobile = p(params, "Mobile");
            switch (action) {
                case "AppLogin":
                    return login(params);
                case "RegAppLogin":
                    return u == null ? "noLogin" : loginString(u);
                case "QQAppLogin":
                    return loginString(other("QQ", p(params, "QQID")));
                case "WXAppLogin":
                    return loginString(other("WX", p(params, "WexinID")));
                case "IMRegUser":
                    if (u == null) {
                        return "false";
                    }
                    if (u.get("IMPassword").isEmpty()) {
                        u.put("IMPassword", Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
                    }
                    u.put("IMState", "1");
                    return "true";
                case "GetVerifyCode":
                    return mobile.isEmpty() ? "Fail" : registered(mobile) ? "ExistMobile" : issueCode(mobile, "reg");
                case "getForgetVerifyCode":
                    return mobile.isEmpty() ? "Fail" : !registered(mobile) ? "noMobile" : issueCode(mobile, "forget");
                case "RegUser":
                    return regUser(params);
                case "RegUserOther":
                    return regUserOther(params);
                case "RegInfo":
                    if (u == null) {
                        return "false";
                    }
                    u.put("UserName", p(params, "QcName"));
                    u.put("ShortName", p(params, "JcName"));
                    u.put("MemberType", p(params, "MemberType").equals("2") ? "2" : "1");
                    return "true";
                case "ForgetVerifyCode": {
                    Map<String, String> v = code(mobile, "forget", p(params, "VerifyCode"));
                    if (v == null) {
                        return "noVerify";
                    }
                    v.put("Verified", "1");
                    return "true";
                }
                case "ModifyPassword": {
                    // Only a mobile that passed ForgetVerifyCode may set a new password.
                    Map<String, String> v = code(mobile, "forget", null);
                    Map<String, String> user = store.userByMobile(mobile);
                    if (v == null || !"1".equals(v.get("Verified")) || user == null || p(params, "Password").isEmpty()) {
                        return "false";
                    }
                    user.put("Password", p(params, "Password"));
                    store.table("verify").remove(v);
                    return "true";
                }
                case "UserStat":
                case "Feedback":
                    store.table(action.equals("UserStat") ? "stats" : "feedback").add(copy(params));
                    return "true";
                case "GetAppVer": {
                    Map<String, String> v = store.find("appver", "AppID", p(params, "AppID"));
                    return v == null ? "false" : v.get("Version") + "#" + v.get("Url");
                }
                case "getAdvertise": {
                    List<String> ads = new ArrayList<String>();
                    for (Map<String, String> a : store.findAll("adverts", "AdType", p(params, "AdType"))) {
                        if (a.get("CityID").equals("0") || a.get("CityID").equals(p(params, "CityID"))) {
                            ads.add(clean(a.get("AdUrl"), "#,") + "#" + clean(a.get("PhotoName"), "#,"));
                        }
                    }
                    return ads.isEmpty() ? "noAdvertise" : Store.join(",", ads);
                }
                case "getUserName": {
                    Map<String, String> m = store.user(p(params, "MSysID"));
                    if (m == null) {
                        return "noName";
                    }
                    String name = clean(m.get("UserName"), "#");
                    return (name.isEmpty() ? clean(m.get("ShortName"), "#") : name) + "#" + m.get("MemberType");
                }
                case "getMemberNoByMSysID": {
                    Map<String, String> m = store.user(p(params, "MSysID"));
                    return m == null ? "noNo" : m.get("MemberNo");
                }
                default:
                    return "false";
            }
        }
    }

    /** The 11-field login string, or "noLogin". */
    static String loginString(Map<String, String> u) {
        return u == null ? "noLogin" : Store.fields(u, "#", "#", "SysID", "UserName", "Mobile", "MemberNo", "MemberType",
                "MemberRank", "ShortName", "IsAgent", "IMState", "IMPassword", "City");
    }

    /** The user whose mobile or member number is LoginID and whose password matches, or null. */
    static Map<String, String> checkLogin(Store store, Map<String, String> params) {
        String id = p(params, "LoginID");
        String pw = p(params, "Password");
        Map<String, String> u = store.userByMobile(id);
        if (u == null) {
            u = store.find("users", "MemberNo", id);
        }
        return id.isEmpty() || pw.isEmpty() || u == null || !pw.equals(u.get("Password")) ? null : u;
    }

    private String login(Map<String, String> params) {
        return loginString(checkLogin(store, params));
    }

    private Map<String, String> other(String type, String id) {
        for (Map<String, String> u : store.findAll("users", "OtherID", id)) {
            if (!id.isEmpty() && type.equals(u.get("OtherType"))) {
                return u;
            }
        }
        return null;
    }

    private boolean registered(String mobile) {
        return store.userByMobile(mobile) != null;
    }

    private String issueCode(String mobile, String purpose) {
        Map<String, String> v = code(mobile, purpose, null);
        if (v == null) {
            v = store.insert("verify", "Mobile", mobile, "Purpose", purpose);
        }
        String c = String.format("%06d", random.nextInt(1000000));
        v.put("Code", c);
        v.put("Verified", "0");
        System.out.println("VERIFY " + mobile + " " + c);
        return "true";
    }

    /** The code issued to that mobile for that purpose (and matching code, unless null), or null. */
    private Map<String, String> code(String mobile, String purpose, String code) {
        for (Map<String, String> v : store.findAll("verify", "Mobile", mobile)) {
            if (v.get("Purpose").equals(purpose) && (code == null || v.get("Code").equals(code))) {
                return v;
            }
        }
        return null;
    }

    private Map<String, String> newUser(Map<String, String> params, String mobile, String type) {
        String id = Long.toString(store.nextId());
        Map<String, String> u = store.insert("users", "SysID", id, "Mobile", mobile, "Password", "",
                "UserName", "", "ShortName", "", "MemberNo", Long.toString(100000 + Long.parseLong(id)),
                "MemberType", type, "MemberRank", "1", "City", "", "IsAgent", "0", "IMState", "0",
                // The IM password exists from the start: the login string hands it to the chat.
                "IMPassword", Long.toString(random.nextLong() & Long.MAX_VALUE, 36),
                "HeadPhoto", "", "Signature", "", "OtherType", "", "OtherID", "",
                "CreateDate", now());
        for (String k : new String[] {"DeviceId", "SDK", "Model", "Release"}) {
            u.put(k, p(params, k));
        }
        return u;
    }

    private String regUser(Map<String, String> params) {
        String mobile = p(params, "Mobile");
        Map<String, String> v = code(mobile, "reg", p(params, "VerifyCode"));
        if (v == null) {
            return "noVerify";
        }
        if (registered(mobile) || p(params, "Password").isEmpty()) {
            return "false";
        }
        Map<String, String> u = newUser(params, mobile, "0");
        u.put("Password", p(params, "Password"));
        store.table("verify").remove(v);
        return u.get("SysID");
    }

    private String regUserOther(Map<String, String> params) {
        String type = p(params, "OtherType");
        String id = p(params, "OtherID");
        String mobile = p(params, "Mobile");
        if (type.isEmpty() || id.isEmpty()) {
            return "false";
        }
        Map<String, String> u = other(type, id);
        if (u != null) {
            return u.get("SysID");
        }
        if (!mobile.isEmpty() && registered(mobile)) {
            return "ExistMobile";
        }
        u = newUser(params, mobile, p(params, "MemberType").equals("2") ? "2" : "1");
        u.put("OtherType", type);
        u.put("OtherID", id);
        u.put("UserName", p(params, "UserName"));
        u.put("ShortName", p(params, "ShortName"));
        return u.get("SysID");
    }

    private String sendMessage(Map<String, String> params) {
        String from = p(params, "msgFrom");
        String text = p(params, "msgMessage");
        if (from.isEmpty() || text.isEmpty()) {
            return "false";
        }
        synchronized (store) {
            store.table("messages").add(copy(params));
        }
        // Delivered outside the store lock: the broker may call back into the apps.
        for (String to : p(params, "msgTo").split(",")) {
            if (!to.trim().isEmpty()) {
                com.easemob.chat.EMBroker.sendText(from, to.trim(), text);
            }
        }
        return "true";
    }

    private static Map<String, String> copy(Map<String, String> params) {
        Map<String, String> row = new java.util.LinkedHashMap<String, String>(params);
        row.put("CreateDate", now());
        return row;
    }
}

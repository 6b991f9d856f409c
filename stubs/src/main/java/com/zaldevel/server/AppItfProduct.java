// Server replacement: the server's AppItfProduct controller (product classes and members' products).
package com.zaldevel.server;

import static com.zaldevel.server.AppItfMember.list;
import static com.zaldevel.server.AppItfMember.or;
import static com.zaldevel.server.Store.join;
import static com.zaldevel.server.Store.now;
import static com.zaldevel.server.Store.p;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** index.php/Admin/AppItfProduct/<Action>/. At most 5 products per member. */
public class AppItfProduct implements Controller {
    private final Store store;

    public AppItfProduct(Store store) {
        this.store = store;
    }

    public String handle(String action, Map<String, String> params) {
        String id = p(params, "MSysID");
        synchronized (store) {
            Map<String, String> pro = store.find("products", "ProductID", p(params, "ProductID"));
            switch (action) {
                case "getClassList":
                    return or(list(store.table("classes"), "#", ",", "ClassID", "ClassName", "ParentID", "Remark"), "noClass");
                case "getProList":
                    return proList(params);
                case "getProInfoByMSysID":
                    return records(store.findAll("products", "MSysID", id));
                case "getProductNum":
                    return Integer.toString(store.findAll("products", "MSysID", id).size());
                case "getProInfo":
                    return pro == null ? "noProinfo" : Store.fields(pro, "#", "#", "MSysID", "ProductType", "ProductID",
                            "ProductName", "ClassID", "ProductPrice", "ProductBrand", "ValidTime", "ProductUnit", "Remark",
                            "PublishDate");
                case "getPhoto":
                    return pro == null ? "" : pro.get("Photos").replace(';', '#');
                case "saveProInfo": {
                    // An upsert keyed on the client's ProductID, so a replay changes nothing.
                    if (store.user(id) == null || p(params, "ProductID").isEmpty()
                            || (pro == null && store.findAll("products", "MSysID", id).size() >= 5)
                            || (pro != null && !id.equals(pro.get("MSysID")))) {
                        return "false";
                    }
                    if (pro == null) {
                        pro = store.insert("products", "ProductID", p(params, "ProductID"), "MSysID", id);
                    }
                    Store.put(pro, params, "ProductType", "ProductName", "ClassID", "ProductPrice", "ValidTime",
                            "ProductBrand", "ProductUnit", "Remark");
                    pro.put("Photos", join(";", Store.nested(params.get("Photos"), "Photo")));
                    pro.put("PublishDate", now());
                    return "true";
                }
                case "delProduct":
                    store.delete("products", "ProductID", p(params, "ProductID"));
                    return "true";
                case "rePublish":
                case "rePublishAll":
                    for (Map<String, String> r : action.equals("rePublish") ? store.findAll("products", "ProductID",
                            p(params, "ProductID")) : store.findAll("products", "MSysID", id)) {
                        r.put("PublishDate", now());
                    }
                    return "true";
                default:
                    return "false";
            }
        }
    }

    /** Product records MSysID#ProductID#ProductName#ProductPrice#ProductUnit#ProductType#PhotoName#PublishDate. */
    private static String records(List<Map<String, String>> products) {
        List<String> res = new ArrayList<String>();
        for (Map<String, String> r : products) {
            res.add(Store.row(r, "#", "MSysID", "ProductID", "ProductName", "ProductPrice", "ProductUnit", "ProductType")
                    + "#" + r.get("Photos").split(";")[0] + "#" + Store.clean(r.get("PublishDate"), "#,"));
        }
        return join(",", res);
    }

    /** Members with their matching products: members split by ", ,", fields by "# #", products by '#' and ','. */
    private String proList(Map<String, String> params) {
        String search = p(params, "SearchStr");
        String city = p(params, "CityNo");
        String cls = p(params, "ClassID");
        String type = p(params, "ProType").equals("3") ? "" : p(params, "ProType");
        String mtype = p(params, "MemberType").equals("3") ? "" : p(params, "MemberType");
        final Map<String, List<Map<String, String>>> byMember = new LinkedHashMap<String, List<Map<String, String>>>();
        List<Map<String, String>> all = new ArrayList<Map<String, String>>(store.table("products"));
        all.sort(Comparator.comparing((Map<String, String> r) -> r.get("PublishDate")).reversed());
        for (Map<String, String> r : all) {
            Map<String, String> u = store.user(r.get("MSysID"));
            Map<String, String> c = store.find("classes", "ClassID", r.get("ClassID"));
            if (u == null || (!mtype.isEmpty() && !mtype.equals(u.get("MemberType")))
                    || (!city.isEmpty() && !city.equals(cityOf(u)))
                    || (!cls.isEmpty() && !cls.equals(r.get("ClassID")) && (c == null || !cls.equals(c.get("ParentID"))))
                    || (!type.isEmpty() && !type.equals(r.get("ProductType")) && !"3".equals(r.get("ProductType")))
                    || (!search.isEmpty() && !(r.get("ProductName") + " " + u.get("UserName") + " " + u.get("ShortName"))
                            .contains(search))) {
                continue;
            }
            byMember.computeIfAbsent(u.get("SysID"), k -> new ArrayList<Map<String, String>>()).add(r);
        }
        List<String> members = new ArrayList<String>(byMember.keySet());
        String order = p(params, "ScreenPrice") + p(params, "ScreenTotal") + p(params, "ScreenPopu");
        if (!order.isEmpty()) {
            Comparator<String> cmp = Comparator.comparingDouble(m -> !p(params, "ScreenPrice").isEmpty()
                    ? price(byMember.get(m)) : !p(params, "ScreenTotal").isEmpty() ? total(m) : popularity(m));
            members.sort(order.equals("desc") ? cmp.reversed() : cmp);
        }
        List<String> res = new ArrayList<String>();
        for (String m : Store.page(members, params)) {
            Map<String, String> u = store.user(m);
            List<String> pros = new ArrayList<String>();
            for (Map<String, String> r : byMember.get(m)) {
                pros.add(Store.row(r, ",", "ProductName", "ProductPrice", "ProductUnit", "ProductType", "ClassID")
                        + "," + r.get("Photos").split(";")[0] + "," + r.get("ProductID"));
            }
            String name = u.get("UserName").isEmpty() ? u.get("ShortName") : u.get("UserName");
            String t = total(m) < 0 ? "0" : String.format(java.util.Locale.US, "%.1f", total(m));
            res.add(m + "# #" + Store.clean(name, "#%,&").trim() + "# #" + u.get("MemberRank") + "# #" + u.get("MemberType")
                    + "# #" + t + "# #" + Store.clean(u.get("Mobile"), "#, ") + "# #" + join("#", pros));
        }
        return or(join(", ,", res), "noData");
    }

    /** A member's city: the profile's City, else the login City. */
    private String cityOf(Map<String, String> u) {
        for (String t : new String[] {"etpinfo", "personalinfo"}) {
            Map<String, String> e = store.find(t, "MSysID", u.get("SysID"));
            if (e != null && !p(e, "City").isEmpty()) {
                return e.get("City");
            }
        }
        return u.get("City");
    }

    private static double price(List<Map<String, String>> products) {
        double min = Double.MAX_VALUE;
        for (Map<String, String> r : products) {
            try {
                min = Math.min(min, Double.parseDouble(r.get("ProductPrice")));
            } catch (RuntimeException e) {
                // not a number: not counted
            }
        }
        return min;
    }

    /** The member's average evaluation score (0-100), or -1 without evaluations. */
    private double total(String member) {
        List<Map<String, String>> ev = store.findAll("evals", "EtpSysID", member);
        double sum = 0;
        for (Map<String, String> r : ev) {
            sum += Store.num(r.get("Total"), 0);
        }
        return ev.isEmpty() ? -1 : sum / ev.size();
    }

    /** How often the member's page or products were browsed (the forum controller's browses table). */
    private double popularity(String member) {
        int n = 0;
        for (Map<String, String> b : store.table("browses")) {
            String rel = String.valueOf(b.get("RelateID"));
            n += rel.equals(member) || rel.endsWith("#" + member) ? 1 : 0;
        }
        return n;
    }
}

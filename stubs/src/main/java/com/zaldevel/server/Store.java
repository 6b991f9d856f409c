// Server replacement: the in-memory database behind the product's HTTP server.
package com.zaldevel.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All server data, kept in memory as named tables of rows (LinkedHashMap of strings).
 * Thread-safe by synchronizing on the store; callers that iterate or change rows hold
 * {@code synchronized (store)}. Seeded from server-seed.txt: lines {@code table|Key=Value|Key=Value...},
 * blank lines and lines starting with '#' ignored.
 * <p>Tables (all values strings; dates yyyy-MM-dd HH:mm:ss):
 * users (SysID, Mobile, Password, UserName, ShortName, MemberNo, MemberType, MemberRank, City, IsAgent,
 * IMState, IMPassword, HeadPhoto, Signature, OtherType, OtherID, CreateDate); verify (Mobile, Code, Purpose
 * reg|forget, Verified 0|1); cities (ID, AREANAME, PARENTID, SHORTNAME, LNG, LAT, LEVEL, SORT, FIRST, PYM);
 * classes (ClassID, ClassName, ParentID, Remark); sections, resources, categories (seeded forum data, see the
 * seed file); adverts (AdType, CityID, AdUrl, PhotoName); news (SysID, Seq, Title, CreateTime, Html);
 * statements (SysID, Title, Html); appver (AppID, Name, Version, Url, File = APK served for Url); etpinfo and personalinfo (MSysID + the save parameters, ModifyDate);
 * photos (MSysID, Kind photo|intelligence, FileName); evals (EvalSysID, EtpSysID, MSysID, MName, Total,
 * ServicePoints, PricePoints, QualityPoints, Content, Anonymous, Photos ;-joined, CreateDate);
 * dynamics (DynamicID, MSysID, MTitle, MContext, Photos ;-joined, CreateDate); dynamicevals (EvalSysID,
 * DynamicID, MSysID, MName, MType, Content, CreateDate); dynamicpraise (DynamicID, MSysID, MName, MType);
 * products (ProductID, MSysID, ProductType, ProductName, ClassID, ProductPrice, ProductBrand, ProductUnit,
 * Remark, ValidTime, PublishDate, Photos ;-joined); shares (SysID = pid, RelateType, RelateID, ShareID,
 * CreateDate); agents (SysID, MSysID, AgentID, AgentType, State, CreateDate, + Applyfor fields);
 * friends (MSysID, FriendID, AliasName, CreateDate; one row per direction, read by getDynamic);
 * stats, feedback, messages (logs).
 */
public class Store {
    private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
    private long lastId = 1000;

    public Store() {
        InputStream in = Store.class.getResourceAsStream("/server-seed.txt");
        if (in != null) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    loadLine(line);
                }
                r.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read server-seed.txt", e);
            }
        } else {
            System.err.println("Store: server-seed.txt is not on the class path; starting empty");
        }
    }

    /** Adds one seed line ({@code table|K=V|...}) as a row. */
    public synchronized void loadLine(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\|");
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                row.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        table(parts[0].trim()).add(row);
        try {
            lastId = Math.max(lastId, Long.parseLong(row.get("SysID")));
        } catch (NumberFormatException e) {
            // no numeric SysID: no effect on ids
        }
    }

    /** A new unique numeric id (above every seeded one). */
    public synchronized long nextId() {
        return ++lastId;
    }

    /** The table of that name, created on demand. */
    public synchronized List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, String>>();
            tables.put(name, t);
        }
        return t;
    }

    /** The first row of a table whose key has that value, or null. */
    public synchronized Map<String, String> find(String table, String key, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, String> row : table(table)) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    /** All rows of a table whose key has that value (a copy of the list). */
    public synchronized List<Map<String, String>> findAll(String table, String key, String value) {
        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(key))) {
                res.add(row);
            }
        }
        return res;
    }

    /** Appends a row built from key/value pairs and returns it. */
    public synchronized Map<String, String> insert(String table, String... kv) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            row.put(kv[i], kv[i + 1]);
        }
        table(table).add(row);
        return row;
    }

    /** Removes the rows of a table whose key has that value; returns how many. */
    public synchronized int delete(String table, String key, String value) {
        int n = table(table).size();
        table(table).removeIf(r -> value != null && value.equals(r.get(key)));
        return n - table(table).size();
    }

    /** The row of a table whose key has that value, inserted (holding just that key) when missing. */
    public synchronized Map<String, String> upsert(String table, String key, String value) {
        Map<String, String> row = find(table, key, value);
        return row != null ? row : insert(table, key, value);
    }

    /** Copies the named parameters (as {@link #p} gives them) into the row. */
    public static void put(Map<String, String> row, Map<String, String> params, String... keys) {
        for (String k : keys) {
            row.put(k, p(params, k));
        }
    }

    public synchronized Map<String, String> user(String sysId) {
        return find("users", "SysID", sysId);
    }

    public synchronized Map<String, String> userByMobile(String mobile) {
        return find("users", "Mobile", mobile);
    }

    // ---- shared helpers for controllers ----

    /** The parameter, or "" when absent or the literal "null". */
    public static String p(Map<String, String> params, String key) {
        String v = params.get(key);
        return v == null || v.equals("null") ? "" : v.trim();
    }

    /** The current time as yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** The value with the given separator characters removed; null gives "". */
    public static String clean(String s, String seps) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (seps.indexOf(c) < 0) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A row's fields joined by sep, each cleaned of the record and field separators #%,&. */
    public static String row(Map<String, String> row, String sep, String... keys) {
        return fields(row, "#%,&", sep, keys);
    }

    /** A row's fields joined by sep, each cleaned of the characters in strip. */
    public static String fields(Map<String, String> row, String strip, String sep, String... keys) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            b.append(i == 0 ? "" : sep).append(clean(row.get(keys[i]), strip));
        }
        return b.toString();
    }

    /** The strings joined by sep. */
    public static String join(String sep, List<String> items) {
        return String.join(sep, items);
    }

    /** The value, or "-" when empty (for fields a client reads after split() dropped trailing empties). */
    public static String nz(String s) {
        return s == null || s.trim().isEmpty() ? "-" : s;
    }

    /** The page of rows that PageSize (default 10) and PageNo (1-based) ask for. */
    public static <T> List<T> page(List<T> rows, Map<String, String> params) {
        int size = Math.max(1, num(p(params, "PageSize"), 10));
        int from = Math.max(0, (num(p(params, "PageNo"), 1) - 1) * size);
        return new ArrayList<T>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
    }

    /** A member's display name: ShortName, else UserName, else "-". */
    public synchronized String displayName(String sysId) {
        Map<String, String> u = user(sysId);
        if (u == null) {
            return "-";
        }
        String n = clean(u.get("ShortName"), "#%,&;");
        return n.isEmpty() ? nz(clean(u.get("UserName"), "#%,&;")) : n;
    }

    /** Parses an int, giving def for anything else. */
    public static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The texts of the nested {@code <tag>..</tag>} elements, minus thumbnail duplicates (X followed by Xs). */
    public static List<String> nested(String value, String tag) {
        List<String> res = new ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + tag + ">(.*?)</" + tag + ">")
                .matcher(value == null ? "" : value);
        while (m.find()) {
            String v = clean(m.group(1).trim(), "#%,&;");
            if (!v.isEmpty() && !res.contains(v)) {
                res.add(v);
            }
        }
        List<String> thumbs = new ArrayList<String>();
        for (String v : res) {
            if (v.endsWith("s") && res.contains(v.substring(0, v.length() - 1))) {
                thumbs.add(v);
            }
        }
        res.removeAll(thumbs);
        return res;
    }
}

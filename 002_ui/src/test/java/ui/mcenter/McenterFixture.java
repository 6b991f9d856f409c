package ui.mcenter;

import app.calverio.GlobalApp;

import com.zaldevel.server.Store;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import support.Harness;

/** Members in the server replacement and the preferences that the app's login writes for them. */
public final class McenterFixture {
    public static Store store() {
        return Harness.server(RuntimeEnvironment.getApplication()).getStore();
    }

    /** A new member (type 1 person, 2 enterprise; isAgent 0, 1 or 2); returns its SysID. */
    public static String member(String name, String type, String isAgent) {
        Store s = store();
        synchronized (s) {
            String id = Long.toString(s.nextId());
            s.insert("users", "SysID", id, "Mobile", "138" + id, "Password", "pw", "UserName", name, "ShortName",
                    name, "MemberNo", "8" + id, "MemberType", type, "MemberRank", "1", "IsAgent", isAgent, "City", "",
                    "HeadPhoto", "", "CreateDate", Store.now());
            return id;
        }
    }

    public static Map<String, String> row(String id) {
        Store s = store();
        synchronized (s) {
            return s.user(id);
        }
    }

    /** The 11 login fields in the order of the server's login string, saved as LoginActivity saves them. */
    public static void login(String id) {
        Map<String, String> u = row(id);
        String[] keys = {"SysID", "UserName", "Mobile", "MemberNo", "MemberType", "MemberRank", "ShortName", "IsAgent",
                "IMState", "IMPassword", "City"};
        String[] v = new String[keys.length];
        for (int i = 0; i < keys.length; i++) v[i] = u.containsKey(keys[i]) ? u.get(keys[i]) : "";
        GlobalApp.getGlobalApp().SaveLoginInfo(v, u.get("Mobile"));
    }

    public static void logout() {
        store();
        GlobalApp.getGlobalApp().ClearLoginInfo();
    }
}

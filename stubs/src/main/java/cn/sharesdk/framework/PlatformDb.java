// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb (social sign-in and sharing SDK): the
// signed-in account of one platform, kept in the app's preferences as the SDK keeps it.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    static final String PREFS = "cn_sharesdk_standin";

    private final SharedPreferences prefs;
    private final String name;

    PlatformDb(Context context, String name) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.name = name;
    }

    String get(String key) {
        return prefs.getString(name + "." + key, "");
    }

    void put(String key, String value) {
        prefs.edit().putString(name + "." + key, value).commit();
    }

    public String getUserId() {
        return get("userId");
    }

    public String getUserName() {
        return get("userName");
    }

    public String getUserIcon() {
        return get("userIcon");
    }
}

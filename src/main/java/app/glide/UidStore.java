/*
 * Lazily created singleton that keeps one random identifier for the app in the private
 * "pref_setting" preferences under the key "uid". getInstance loads any stored value on first use;
 * getUid generates a UUID only while the value is empty, writes it back synchronously with commit,
 * and rechecks inside a lock on the class so a caller that waited on the lock reuses the value the
 * first caller stored.
 */
package app.glide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.core.BaseApplication;

import java.util.UUID;

import util.StringUtils;

public class UidStore {

    private static UidStore instance = null;

    private String uid;

    public static synchronized UidStore getInstance() {
        if (instance == null) {
            instance = new UidStore();
            SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences("pref_setting", Activity.MODE_PRIVATE);
            instance.uid = prefs.getString("uid", "");
        }

        return instance;
    }

    private static SharedPreferences getPrefs() {
        Context ctx = BaseApplication.getAppContext();
        return ctx.getSharedPreferences("pref_setting", Activity.MODE_PRIVATE);
    }

    //获取UID
    public String getUid() {
        if (StringUtils.isEmpty(uid)) {
            synchronized (UidStore.class) {
                if (StringUtils.isEmpty(uid)) {
                    uid = UUID.randomUUID().toString();
                    //保存UID
                    getPrefs().edit().putString("uid", uid).commit();
                }
            }
        }
        return uid;
    }

}

/*
 * Reads and writes the app's settings in SharedPreferences: the path names the preferences file
 * and the key the entry, so UhfConnectionManager and the settings page meet under "pda".
 */
package com.calvevia.hcpda.uhf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置持久化（SharedPreferences）。
 */
public final class HcPreferences {

    private static final HcPreferences INSTANCE = new HcPreferences();

    private HcPreferences() {
    }

    public static HcPreferences getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context, String path) {
        return context.getApplicationContext().getSharedPreferences(path, Context.MODE_PRIVATE);
    }

    public int getInt(Context context, String path, String key, int defValue) {
        return prefs(context, path).getInt(key, defValue);
    }

    public boolean getBoolean(Context context, String path, String key, boolean defValue) {
        return prefs(context, path).getBoolean(key, defValue);
    }

    public void setInt(Context context, String path, String key, int value) {
        prefs(context, path).edit().putInt(key, value).apply();
    }

    public void setBoolean(Context context, String path, String key, boolean value) {
        prefs(context, path).edit().putBoolean(key, value).apply();
    }

    /** 删除该 path 下的全部设置，读取时回到默认值。 */
    public void clear(Context context, String path) {
        prefs(context, path).edit().clear().apply();
    }
}

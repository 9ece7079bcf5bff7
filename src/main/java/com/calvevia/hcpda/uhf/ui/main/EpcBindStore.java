/*
 * Stores EPC-to-name bindings in a private SharedPreferences file through one lazily created
 * instance per process, normalising each EPC the same way for both lookup and bind.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * EPC ↔ 名称 绑定本地存储（以去空格、转大写后的 EPC 作为 key）。
 * 用 SharedPreferences 直接持久化。
 */
public final class EpcBindStore {

    private static final String PREF_NAME = "epc_bind";

    /**
     * Volatile is needed for double-checked locking, so no thread sees a partly built instance.
     */
    private static volatile EpcBindStore instance;
    private final SharedPreferences pref;

    private EpcBindStore(Context ctx) {
        // Keeping the application context stops the singleton from holding on to whichever
        // activity first asked for it.
        this.pref = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static EpcBindStore getInstance(Context ctx) {
        if (instance == null) {
            synchronized (EpcBindStore.class) {
                if (instance == null) instance = new EpcBindStore(ctx);
            }
        }
        return instance;
    }

    private static String key(String epc) {
        // Example: " e200ab " becomes "E200AB", so spacing and case differences hit the same
        // entry.
        return epc == null ? "" : epc.trim().toUpperCase();
    }

    /** 返回已绑定的名称；未绑定返回 null。 */
    public String getName(String epc) {
        return pref.getString(key(epc), null);
    }

    /** 是否已绑定名称。 */
    public boolean isBound(String epc) {
        return getName(epc) != null;
    }

    /** 绑定名称（覆盖已有）。 */
    public void bind(String epc, String name) {
        // A null name is stored as an empty string, so isBound reports true afterwards; apply
        // updates memory at once and writes to disk later.
        pref.edit().putString(key(epc), name == null ? "" : name.trim()).apply();
    }
}

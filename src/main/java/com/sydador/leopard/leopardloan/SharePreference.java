/*
 * Keeps a one-way login flag in the private "loginstate" preferences. getState reads "state",
 * which defaults to true until setState writes false, and nothing here sets it back.
 */
package com.sydador.leopard.leopardloan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description 登录状态：setState()调用之前getState()为true，表示还没有登录
 */
public class SharePreference {
    private SharedPreferences sharedPreferences;

    public SharePreference(Context context) {
        sharedPreferences = context.getSharedPreferences("loginstate", Context.MODE_PRIVATE);
    }

    public boolean getState() {
        return sharedPreferences.getBoolean("state", true);
    }

    public void setState() {
        // commit writes synchronously, so a later getState sees false at once.
        sharedPreferences.edit().putBoolean("state", false).commit();
    }
}

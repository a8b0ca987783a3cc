/*
 * Stand-in for the QQ SDK's Tencent (com.tencent.tauth), which no registry serves: written from its caller
 * (LoginActivity). QQ sign-in is a service this machine lacks, so this is a plain sign-in stand-in: login()
 * answers, on the main thread, as the QQ app does after the user approves, with the JSON that
 * LoginActivity reads (openid, access_token, expires_in). The openid is made once and kept for this
 * install, so the same user comes back each time; the token is new for each sign-in and keeps the session
 * valid until it expires. No sign-in screen is started, so no activity result carries an answer.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {

    private static final long EXPIRES_IN_SECONDS = 90L * 24 * 3600;

    private final String appId;
    private final Context context;
    private long expiresAtMillis;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return System.currentTimeMillis() < expiresAtMillis;
    }

    /**
     * scope and activity are ignored here, whereas the QQ SDK starts its authorisation from that
     * activity and asks for the scope's permissions.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    response.put("openid", openId());
                    response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
                    response.put("expires_in", EXPIRES_IN_SECONDS);
                    expiresAtMillis = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError());
                }
            }
        });
    }

    /** Sign-in answers reach the listener from login() itself, so there is never a result to handle here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private String openId() {
        SharedPreferences prefs = context.getSharedPreferences("qq_signin_" + appId, Context.MODE_PRIVATE);
        String openId = prefs.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs.edit().putString("openid", openId).apply();
        }
        return openId;
    }
}

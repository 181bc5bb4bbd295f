// Stand-in for the Facebook Android SDK 4.x (com.facebook.login.LoginManager). There is no
// Facebook sign-in here: logInWithReadPermissions signs in at once with a token this stand-in
// makes ("fb-" and a random UUID) and hands it to the registered callback on the main looper.
// Like the real SDK, the token stays the current one (kept in the app's preferences once
// FacebookSdk.sdkInitialize has run) until logOut, so logging in again gives the same token.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "LoginManager(stand-in)";
    private static final String PREFS = "com.facebook.login.stand-in";
    private static final String KEY_TOKEN = "token";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private String token;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(currentToken(), new HashSet<String>(permissions));
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        Log.i(TAG, "logOut");
        token = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_TOKEN).commit();
        }
    }

    private synchronized String currentToken() {
        SharedPreferences prefs = prefs();
        if (token == null && prefs != null) {
            token = prefs.getString(KEY_TOKEN, null);
        }
        if (token == null) {
            token = "fb-" + UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
        }
        return token;
    }

    /** Null before FacebookSdk.sdkInitialize; the token is then kept in memory only. */
    private static SharedPreferences prefs() {
        Context context = FacebookSdk.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

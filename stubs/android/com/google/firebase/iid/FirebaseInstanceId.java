/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served here), with the
 * members TaskActivity calls. The token identifies this install: a random id made on first use
 * and kept in the app's preferences. The real library gets the application context from its own
 * start-up provider; this one takes the app's, from Copia_Drive_Android.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.norridex.drive.Copia_Drive_Android;

import java.util.UUID;

/**
 * The identity of this install of the app.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This install's token, made on the first call and the same afterwards, across restarts.
     * Null while the application has not started.
     */
    public synchronized String getToken() {
        Context context = Copia_Drive_Android.getAppContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // Made at once; the real getToken may return null while a token is fetched.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}

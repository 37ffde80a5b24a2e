/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (not served
 * here), so that MyFirebaseMessagingService compiles and can be declared in the manifest. No push
 * messages reach this build, so onMessageReceived is never called.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service told of pushed messages.
 */
public class FirebaseMessagingService extends Service {
    /**
     * Called for each message pushed to the app.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Not bindable.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Never bindable here; Firebase's class keeps onBind final and returns its own binder.
        return null;
    }
}

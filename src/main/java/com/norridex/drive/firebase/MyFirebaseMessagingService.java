/*
 * A Firebase messaging service subclass that overrides onMessageReceived, the callback Firebase
 * invokes for each incoming message.
 */
package com.norridex.drive.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    private Context context = this;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (not served here): the
 * parameter type of MyFirebaseMessagingService.onMessageReceived; no member of it is used.
 */
package com.google.firebase.messaging;

/**
 * A message pushed to the app.
 */
public final class RemoteMessage {
    /**
     * Cannot be built here; Firebase's class offers RemoteMessage.Builder.
     */
    private RemoteMessage() {
    }
}

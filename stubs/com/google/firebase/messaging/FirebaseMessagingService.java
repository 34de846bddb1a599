// Stand-in for com.google.firebase.messaging.FirebaseMessagingService. Nothing pushes here:
// a run or test delivers a token or a message by calling onNewToken / onMessageReceived on the
// app's subclass (e.g. a service built with Robolectric.setupService).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}

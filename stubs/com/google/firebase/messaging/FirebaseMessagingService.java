/*
 * Stand-in for Firebase Cloud Messaging (the push service and its SDK are a host that can't run
 * here): only the members the app calls. Robolectric creates the app's service and a caller hands
 * it messages, as the push service would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  /** A new registration token for this app. */
  public void onNewToken(String token) {
  }

  /** A message that the push service delivered. */
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

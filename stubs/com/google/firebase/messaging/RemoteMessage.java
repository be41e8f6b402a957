/*
 * Stand-in for Firebase Cloud Messaging (the push service and its SDK are a host that can't run
 * here): only the members the app calls. Robolectric creates the app's service and a caller hands
 * it messages, as the push service would.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message made from the string fields the push service delivers: fields named
 * "notification.title" and "notification.body" make its notification, all others its data.
 */
public final class RemoteMessage implements Parcelable {
  private static final String NOTIFICATION_PREFIX = "notification.";

  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      // Only notification. keys are dropped here; Firebase's getData also leaves out reserved keys
      // such as from, collapse_key and the google. and gcm. ones.
      if (!key.startsWith(NOTIFICATION_PREFIX)) {
        data.put(key, bundle.getString(key));
      }
    }
    return data;
  }

  /** The notification part, or null when the message has none. */
  public Notification getNotification() {
    // Firebase reads the notification from gcm.notification. or gcm.n. keys, not these.
    String title = bundle.getString(NOTIFICATION_PREFIX + "title");
    String body = bundle.getString(NOTIFICATION_PREFIX + "body");
    return title == null && body == null ? null : new Notification(title, body);
  }

  public static class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(bundle);
  }

  public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
    @Override
    public RemoteMessage createFromParcel(Parcel source) {
      return new RemoteMessage(source.readBundle(RemoteMessage.class.getClassLoader()));
    }

    @Override
    public RemoteMessage[] newArray(int size) {
      return new RemoteMessage[size];
    }
  };
}

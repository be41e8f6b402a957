/*
 * Stand-in for Google Play services' advertising id (an ad service that can't be had here): only
 * the members the app calls.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
  /** This device's advertising id: a random UUID, made once per process. */
  private static final String ID = UUID.randomUUID().toString();

  public static Info getAdvertisingIdInfo(Context context) throws IOException,
      GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    // As the service does, it refuses a caller on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("getAdvertisingIdInfo must not be called on the main thread");
    }
    // Never throws the declared exceptions, unlike Play services when its service is missing or
    // unreachable.
    return new Info(ID);
  }

  public static final class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}

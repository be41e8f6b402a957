/*
 * Stand-in for Google Play services' advertising id (an ad service that can't be had here): only
 * the members the app calls.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

  /** A new random advertising id on each call. */
  public static Info getAdvertisingIdInfo(Context context) throws IOException,
      GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    return new Info(UUID.randomUUID().toString());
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

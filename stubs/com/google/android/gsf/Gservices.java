/*
 * Stand-in for the Google services framework's Gservices class, which no registry serves: only the
 * content URI that WristGesturesConfig.register() observes.
 */
package com.google.android.gsf;

import android.net.Uri;

public final class Gservices {
  public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

  private Gservices() {}
}

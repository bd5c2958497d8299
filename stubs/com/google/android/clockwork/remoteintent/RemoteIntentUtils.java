/*
 * Stand-in for the watch's remote-intent helper, which no registry serves. No phone is paired
 * here, so the intent to open a Uri on the phone is one that views that Uri.
 */
package com.google.android.clockwork.remoteintent;

import android.content.Intent;
import android.net.Uri;

public final class RemoteIntentUtils {
  private RemoteIntentUtils() {}

  public static Intent intentToOpenUriOnPhone(Uri uri) {
    return new Intent(Intent.ACTION_VIEW, uri);
  }
}

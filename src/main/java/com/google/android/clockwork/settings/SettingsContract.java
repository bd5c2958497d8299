/*
 * Names the watch's settings provider URIs that the gesture tutorial reads and writes, and the one
 * query helper its callers share. Each URI answers a query with key/value rows: the key in column
 * 0 and its integer value in column 1.
 */
package com.google.android.clockwork.settings;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Settings provider contract for the wrist gesture settings.
 */
public final class SettingsContract {
  public static final String AUTHORITY = "com.google.android.clockwork.settings";

  public static final Uri WRIST_GESTURES_ENABLED_URI = settingsUri("wrist_gestures_enabled");
  public static final Uri WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI =
      settingsUri("wrist_gestures_enabled_programmatic");
  public static final Uri WRIST_GESTURES_ENABLED_PREF_EXISTS_URI =
      settingsUri("wrist_gestures_enabled_pref_exists");
  public static final Uri MASTER_GESTURES_ENABLED_URI = settingsUri("master_gestures_enabled");
  public static final Uri UPDOWN_GESTURES_ENABLED_URI = settingsUri("updown_gestures_enabled");
  public static final Uri UNGAZE_ENABLED_URI = settingsUri("ungaze_enabled");
  public static final Uri DISPLAY_SHAPE_URI = settingsUri("display_shape");

  // Prevents instantiation.
  private SettingsContract() {}

  private static Uri settingsUri(String path) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
        .appendPath(path).build();
  }

  /**
   * Returns 1 when the row for key holds value, 0 when it holds another value, and -1 when the
   * query gives no cursor or no row has the key.
   */
  public static int queryIsValueEqualsForKeyStrict(ContentResolver resolver, Uri uri, String key,
      int value) {
    Cursor cursor = resolver.query(uri, null, null, null, null);
    if (cursor == null) {
      return -1;
    }
    try {
      while (cursor.moveToNext()) {
        if (key.equals(cursor.getString(0))) {
          return cursor.getInt(1) == value ? 1 : 0;
        }
      }
      return -1;
    } finally {
      cursor.close();
    }
  }
}

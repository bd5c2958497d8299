/*
 * Stand-in for the watch's settings provider, which belongs to the host, not to this project. It
 * keeps key/value rows for each URI under SettingsContract.AUTHORITY, answers a query with them
 * (key in column 0, integer value in column 1), stores what update is given (a boolean as 1 or 0)
 * and notifies the changed URI. The example and the tests register it; the app's manifest does not
 * ship it.
 */
package com.google.android.clockwork.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsProviderStandIn extends ContentProvider {
  private final Map<Uri, Map<String, Integer>> mRows = new HashMap<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
    Map<String, Integer> rows = mRows.get(uri);
    if (rows != null) {
      for (Map.Entry<String, Integer> row : rows.entrySet()) {
        cursor.addRow(new Object[] {row.getKey(), row.getValue()});
      }
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Map<String, Integer> rows = mRows.computeIfAbsent(uri, u -> new LinkedHashMap<>());
    for (String key : values.keySet()) {
      Object value = values.get(key);
      rows.put(key, value instanceof Boolean ? ((Boolean) value ? 1 : 0)
          : ((Number) value).intValue());
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return values.size();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}

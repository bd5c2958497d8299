/*
 * Keeps cached copies of the wrist gesture settings read from a settings content provider, and
 * tells one listener when the combined enabled state flips. register() creates a main-looper
 * Handler and a single ContentObserver, registers that observer on the gesture setting URIs and
 * the Gservices URI, and then loads every cached flag. Each change notification re-reads the flags
 * through updateValues. isWristGesturesEnabled combines the cached flags and throws until
 * register() has run. The static helpers query single settings directly and need no instance.
 */
package com.google.android.clockwork.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gsf.Gservices;

import javax.annotation.Nullable;

/**
 * Wrist Gestures Config class and helper, for obtaining and modifying the current config.
 *
 * Watches for updates in the wrist gestures enabled state, and passes them to interested listeners.
 */
public final class WristGesturesConfig {

  // Wrist Gestures config fields.
  private boolean mWristGesturesEnabledManually;
  /**
   * These cached flags are all false until register() calls initValues.
   */
  private boolean mWristGesturesEnabledProgrammatic;
  private boolean mMasterWristGesturesEnabled;
  private boolean mUpDownGesturesEnabled;
  private boolean mUngazeEnabled;

  private final Context mContext;
  @Nullable private ContentObserver mObserver = null;
  /**
   * Both stay null until the first register(). A non-null mHandler is also the marker that
   * isWristGesturesEnabled checks.
   */
  @Nullable private Handler mHandler = null;
  /**
   * May be null, and updateValues then skips the callback.
   */
  private WristGesturesConfigListener mWristGesturesConfigListener;

  /**
   * Interface definition for a callback that notifies that the wrist gestures config has changed.
   */
  public interface WristGesturesConfigListener {

    /**
     * Callback that notifies when wrist gestures config changes.
     *
     * @param wGEnabled specifies whether wrist gesture are enabled now.
     */
    void onWristGesturesConfigUpdated(boolean wGEnabled);
  }

  public WristGesturesConfig(Context context) {
    // Every resolver call and the observer use this application context.
    mContext = context.getApplicationContext();
  }

  /**
   * Sets the one listener told when the combined enabled state flips; null removes it.
   */
  public void setWristGesturesConfigListener(WristGesturesConfigListener listener) {
    mWristGesturesConfigListener = listener;
  }

  /**
   * Initialization that should be called inside register() for initiating local member values
   * based on corresponding xml preference and backed settings value. If this is not called prior to
   * using the configuration support or the caller with unregister the configuration listener then
   * these values will be set to false and may reflect inaccurate settings.
   */
  private void initValues(Context context) {
    // The manual and programmatic reads each query the master flag first, so both come out false
    // whenever master is off.
    mWristGesturesEnabledManually = isWristGesturesEnabledManually(context);
    mWristGesturesEnabledProgrammatic = isWristGesturesEnabledProgrammatic(context);
    mMasterWristGesturesEnabled = isMasterWristGesturesEnabled(context);
    mUpDownGesturesEnabled = isUpDownGesturesEnabled(context);
    mUngazeEnabled = isUngazeEnabled(context);
  }

  /**
   * Update values when an event is observer.
   */
  private void updateValues(Context context) {
    boolean wGesturesManualNew = isWristGesturesEnabledManually(context);
    boolean wGesturesProgrammaticNew = isWristGesturesEnabledProgrammatic(context);
    // This is read before the cached fields are overwritten, so the comparison below sees the
    // previous combined state. The call cannot throw here, because the observer only exists once
    // register() has run.
    boolean wGesturesOld = isWristGesturesEnabled();
    // The master flag is refreshed first, so the new combined state below is not computed from a
    // stale master value.
    mMasterWristGesturesEnabled = isMasterWristGesturesEnabled(context);

    // If any of the gestures flags changed, the overall state might have changed too.
    if (mWristGesturesEnabledManually != wGesturesManualNew
        || mWristGesturesEnabledProgrammatic != wGesturesProgrammaticNew) {
      mWristGesturesEnabledManually = wGesturesManualNew;
      mWristGesturesEnabledProgrammatic = wGesturesProgrammaticNew;

      // Example: if the manual flag goes from true to false while the programmatic flag stays
      // true, the combined state stays true and no callback is made.
      boolean wGesturesNew = isWristGesturesEnabled();
      // And if the whole shebang overall is now different, then inform the listener.
      if (mWristGesturesConfigListener != null && wGesturesNew != wGesturesOld) {
        mWristGesturesConfigListener.onWristGesturesConfigUpdated(wGesturesNew);
      }
    }
    // These two flags are refreshed on every notification, whether or not the branch above ran.
    mUpDownGesturesEnabled = isUpDownGesturesEnabled(context);
    mUngazeEnabled = isUngazeEnabled(context);
  }

  /**
   * Get the current state of wrist gesture enablement.
   *
   * @return true if wrist gestures are enabled, false if they are disabled.
   */
  public boolean isWristGesturesEnabled() {
    // unregister() leaves mHandler set, so reads still succeed after unregistering, but they
    // return the values last cached.
    if (mHandler == null) {
      throw new IllegalStateException("Attempting to access state without "
          + "registering.");
    }
    // Example: manual false, programmatic true and master true give true. A master value of false
    // always gives false.
    return (mWristGesturesEnabledManually || mWristGesturesEnabledProgrammatic)
        && mMasterWristGesturesEnabled;
  }

  /**
   * Start listening for gestures state changes.
   */
  public void register() {
    // The handler and observer are built once and reused, so calling register() again registers
    // the same observer object again.
    if (mHandler == null) {
      mHandler = new Handler(Looper.getMainLooper());
      mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
          updateValues(mContext);
        }
      };
    }

    // Passing false for notifyForDescendants means only changes to exactly these URIs notify the
    // observer.
    mContext.getContentResolver().registerContentObserver(
        SettingsContract.WRIST_GESTURES_ENABLED_URI, false, mObserver);
    mContext.getContentResolver().registerContentObserver(
        SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI, false, mObserver);
    mContext.getContentResolver().registerContentObserver(
        SettingsContract.UPDOWN_GESTURES_ENABLED_URI, false, mObserver);
    mContext.getContentResolver().registerContentObserver(
        SettingsContract.UNGAZE_ENABLED_URI, false, mObserver);
    // Any change under the Gservices URI also triggers a full updateValues pass.
    mContext.getContentResolver().registerContentObserver(Gservices.CONTENT_URI, false, mObserver);

    // The observers are registered before the initial load, so a change that lands during the load
    // still triggers a later update.
    initValues(mContext);
  }

  /**
   * Stop listening for gestures state changes.
   */
  public void unregister() {
    // This guard skips an unregister() made before any register(). Because the observer is kept, a
    // later register() reuses it.
    if (mObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
  }

  /**
   * Returns whether the master wrist gestures are enabled, and specifically in the manual case.
   *
   * @param context Application context to extract the wrist gestures and master enabled settings.
   * @return true if wrist gestures are enabled, false if they are disabled or error occurs.
   */
  public static boolean isWristGesturesEnabledManually(Context context) {
    // When master is off, the per-flag query is skipped and the result is false.
    if (isMasterWristGesturesEnabled(context)) {
      // Only a query result of 1 counts as enabled. A result of -1 is logged as an error and, like
      // any other value, gives false.
      int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
          SettingsContract.WRIST_GESTURES_ENABLED_URI,
          "com.google.android.clockwork.settings.prop_wrist_gest_enabled",
          1);
      if (retValue == -1) {
        Log.e("WristGestureConfig", "Error retrieving wrist gestures enabled manually state.");
      }
      return retValue == 1;
    } else {
      return false;
    }
  }

 /**
   * Returns whether the master wrist gestures are enabled, and specifically in the programmatic
   * case.
   *
   * @param context Application context to extract the wrist gestures and master enabled settings.
   * @return true if wrist gestures are enabled, false if they are disabled or error occurs.
   */
  public static boolean isWristGesturesEnabledProgrammatic(Context context) {
    // Like the manual variant, this depends on the master flag before it reads its own key.
    if (isMasterWristGesturesEnabled(context)) {
      int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
          SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI,
          "com.google.android.clockwork.settings.prop_wrist_gest_enabled_programmatic",
          1);
      if (retValue == -1) {
        Log.e("WristGestureConfig", "Error retrieving wrist gestures enabled "
            + "programmatically state.");
      }
      return retValue == 1;
    } else {
      return false;
    }
  }
  /**
   * Returns whether the master wrist gestures are enabled.
   *
   * @param context Application context in order to extract the master wrist gestures setting.
   * @return true if master wrist gestures are enabled, false if they are disabled or if and error
   *         occurs.
   */
  public static boolean isMasterWristGesturesEnabled(Context context) {
    // This query has no prerequisite, and the up/down and ungaze reads below stand alone in the
    // same way.
    int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
        SettingsContract.MASTER_GESTURES_ENABLED_URI,
        "master_gestures_enabled",
        1);
    if (retValue == -1) {
      Log.e("WristGestureConfig", "Error retrieving gestures master enabled state.");
    }
    return retValue == 1;
  }

  /**
   * Return whether UpDown gestures are enabled.
   *
   * @param context Application context in order to extract the UpDown gestures setting.
   * @return true UpDown gestures are enabled, false if they are disabled or if and error occurs.
   */
  public static boolean isUpDownGesturesEnabled(Context context) {
    int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
        SettingsContract.UPDOWN_GESTURES_ENABLED_URI,
        "updown_gestures_enabled",
        1);
    if (retValue == -1) {
      Log.e("WristGestureConfig", "Error retrieving up/down gestures enabled state.");
    }
    return retValue == 1;
  }

  /**
   * Return whether Ungazing gesture is enabled.
   *
   * @param context Application context in order to extract the ungaze setting.
   * @return true if ungaze is enabled, false if it is disabled or if and error occurs.
   */
  public static boolean isUngazeEnabled(Context context) {
    int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
        SettingsContract.UNGAZE_ENABLED_URI, "ungaze_enabled",
        1);
    if (retValue == -1) {
      Log.e("WristGestureConfig", "Error retrieving ungaze enabled state.");
    }
    return retValue == 1;
  }

  /**
   * Updates the settings provider with new, non-preference state and returns the number of rows
   * updated.
   *
   * @param context Application context used to access preferences.
   * @param enabled Boolean flag representing the state of wrist gestures. True to enable wrist
   *                gestures, false to disable.
   * @return Number of settings entries updated (0 if there was an error).
   */
  public static int setWristGesturesEnabledProgrammatic(Context context, boolean enabled) {
    // Holds a single key, and the boolean is stored under the programmatic key that
    // isWristGesturesEnabledProgrammatic reads.
    ContentValues values = new ContentValues(1);
    values.put("com.google.android.clockwork.settings.prop_wrist_gest_enabled_programmatic",
        enabled);
    // Passing no selection means the update applies to the whole URI.
    int retValue = context.getContentResolver().update(
        SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI, values, null, null);
    // A count of 0 is logged as a failure, and the count is returned to the caller unchanged in
    // every case.
    if (retValue == 0) {
      String verb = enabled ? "ENABLE" : "DISABLE";
      Log.e("WristGestureConfig", "Failed to " + verb + " wrist gestures non-programmatically.");
    }
    return retValue;
  }

  /**
   * Return whether the wrist gestures preference exists.
   *
   * @return true if the wrist gestures preference exists, false if it does not or an error occurs.
   */
  public boolean gestureEnabledPreferenceExists(Context context) {
    // This is an instance method, but it uses the context passed in and leaves the cached state
    // untouched.
    int retValue = SettingsContract.queryIsValueEqualsForKeyStrict(context.getContentResolver(),
        SettingsContract.WRIST_GESTURES_ENABLED_PREF_EXISTS_URI,
        "com.google.android.clockwork.settings.prop_wrist_gest_enabled_pref_exists",
        1);
    if (retValue == -1) {
      Log.e("WristGestureConfig", "Error retrieving getsure pref exists state.");
    }
    return retValue == 1;
  }
}

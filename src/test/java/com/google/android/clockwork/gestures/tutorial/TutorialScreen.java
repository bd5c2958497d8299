package com.google.android.clockwork.gestures.tutorial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.clockwork.settings.SettingsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Plays the watch's part for the tutorial under Robolectric: the gesture settings, the wrist
 * gestures and taps, and the texts on screen.
 */
public final class TutorialScreen {
  public static final String MANUAL = "com.google.android.clockwork.settings.prop_wrist_gest_enabled";
  public static final String PROGRAMMATIC = MANUAL + "_programmatic";

  private TutorialScreen() {}

  /** Writes one setting through the settings provider stand-in and runs what it notifies. */
  public static void put(Uri uri, String key, int value) {
    ContentValues values = new ContentValues();
    values.put(key, value);
    RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, null, null);
    idle(0);
  }

  /** The preference present, and the given master, manual and programmatic flags. */
  public static void gestures(int master, int manual, int programmatic) {
    put(SettingsContract.MASTER_GESTURES_ENABLED_URI, "master_gestures_enabled", master);
    put(SettingsContract.WRIST_GESTURES_ENABLED_PREF_EXISTS_URI, MANUAL + "_pref_exists", 1);
    put(SettingsContract.WRIST_GESTURES_ENABLED_URI, MANUAL, manual);
    put(SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI, PROGRAMMATIC, programmatic);
  }

  /**
   * Sends the launch broadcast, as the watch's settings do, and starts the activity that the
   * receiver asks for.
   */
  static ActivityController<TutorialActivity> launch() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(
        new Intent("com.google.android.clockwork.settings.LAUNCH_WRIST_GESTURE_TUTORIAL"));
    idle(0);
    ActivityController<TutorialActivity> controller = Robolectric.buildActivity(
        TutorialActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    idle(2000);
    return controller;
  }

  /** Runs posted work and animations for the given time. */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Applies one gesture: next, previous and home send the key code the watch gives for it, tap
   * touches the middle of the screen, and wait stays still long enough for the skip offer.
   */
  static void gesture(Activity activity, String gesture) {
    switch (gesture) {
      case "next":
        key(activity, KeyEvent.KEYCODE_NAVIGATE_NEXT);
        break;
      case "previous":
        key(activity, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS);
        break;
      case "home":
        key(activity, KeyEvent.KEYCODE_HOME);
        break;
      case "tap":
        View root = activity.getWindow().getDecorView();
        touch(activity, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f);
        touch(activity, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f);
        break;
      case "wait":
        idle(12000);
        break;
      default:
        throw new IllegalArgumentException("Unknown gesture: " + gesture);
    }
    idle(2000);
  }

  static void key(Activity activity, int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  private static void touch(Activity activity, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The texts that show in the tutorial's content frame, joined by " | ". */
  static String text(Activity activity) {
    StringBuilder text = new StringBuilder();
    collect(activity.findViewById(R.id.frame_tutorial_contents), text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }
}

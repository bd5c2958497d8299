/*
 * Starts TutorialActivity when a broadcast carrying the tutorial launch action arrives, and
 * ignores every other action.
 */
package com.google.android.clockwork.gestures.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for starting the wrist gesture tutorial.
 */
public class WristGesturesTutorialReceiver extends BroadcastReceiver {
  private static final String TAG = "WGTutorialReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("com.google.android.clockwork.settings.LAUNCH_WRIST_GESTURE_TUTORIAL")) {
      Log.d(TAG, "onReceive " + intent.getAction() + ", launching tutorial app.");
      launchTutorial(context);
    }
  }

  private static void launchTutorial(Context context) {
    Intent i = new Intent(context, TutorialActivity.class);
    // A receiver's context is not an Activity, and Android requires a new task when an activity is
    // started from such a context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }
}

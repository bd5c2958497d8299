package com.google.android.clockwork.gestures.tutorial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.SettingsProviderStandIn;
import com.google.android.clockwork.settings.WristGesturesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the watch's part. It sends the launch broadcast, starts the activity that the
 * receiver asks for and applies the gestures in -Dgestures (next, previous, home, tap, wait; by
 * default the whole tutorial), printing the screen after each. Not part of the test suite:
 * mvn test -Dtest=TutorialExample -Dgestures=next,next
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialExample {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(SettingsProviderStandIn.class, SettingsContract.AUTHORITY);
    // Master on, manual and programmatic off, as in TutorialActivityTest's setUp, so the run shows
    // the tutorial turning gestures on and back off.
    TutorialScreen.gestures(1, 0, 0);

    ActivityController<TutorialActivity> controller = TutorialScreen.launch();
    System.out.println("Started: " + controller.get().getIntent());
    System.out.println("Screen: " + TutorialScreen.text(controller.get()));

    // The default is the test suite's nine-gesture walk plus one more home, which
    // TutorialActivityTest expects to finish the activity.
    String gestures = System.getProperty("gestures",
        "next,next,next,tap,previous,previous,previous,tap,home,home");
    for (String gesture : gestures.split(",")) {
      TutorialScreen.gesture(controller.get(), gesture.trim());
      // Once the activity is finishing, its screen is not read.
      System.out.println(gesture.trim() + " -> "
          + (controller.get().isFinishing() ? "(finished)" : TutorialScreen.text(controller.get())));
    }

    // Pausing is where TutorialActivityTest expects the end notification, the completed broadcast
    // and the programmatic flag's reset, when the run has reached the last step.
    controller.pause();
    NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(notifications).getAllNotifications()) {
      System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action action : n.actions) {
        System.out.println("  action: " + action.title);
      }
    }
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      System.out.println("Broadcast: " + broadcast.getAction());
    }
    System.out.println("Settings: master " + WristGesturesConfig.isMasterWristGesturesEnabled(app)
        + ", manual " + WristGesturesConfig.isWristGesturesEnabledManually(app)
        + ", programmatic " + WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
  }
}

/*
 * Checks that the launch broadcast, delivered through the main looper, starts TutorialActivity
 * with FLAG_ACTIVITY_NEW_TASK, and that WristGesturesTutorialReceiver called directly with another
 * action starts nothing.
 */
package com.google.android.clockwork.gestures.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WristGesturesTutorialReceiverTest {

  @Test
  public void launchBroadcastStartsTutorialInNewTaskAndOtherActionsNothing() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(
        new Intent("com.google.android.clockwork.settings.LAUNCH_WRIST_GESTURE_TUTORIAL"));
    // Runs the queued broadcast so the receiver has acted before the started intent is read.
    TutorialScreen.idle(0);

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    new WristGesturesTutorialReceiver().onReceive(app, new Intent("some.other.ACTION"));
    // getNextStartedActivity takes intents off a queue and the launch one is already taken, so
    // null means the other action started nothing.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}

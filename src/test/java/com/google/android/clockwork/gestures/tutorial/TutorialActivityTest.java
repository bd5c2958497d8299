package com.google.android.clockwork.gestures.tutorial;

import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.gesture;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.idle;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.SettingsProviderStandIn;
import com.google.android.clockwork.settings.WristGesturesConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
  /** The gestures that reach the last step, and the text each step after the first shows. */
  private static final String[] GESTURES =
      {"next", "next", "next", "tap", "previous", "previous", "previous", "tap", "home"};
  /**
   * Read in step with GESTURES, so both keep nine entries: SCREENS[i] must show after GESTURES[i],
   * for example the tap at index 3 leads to flick_wrist_in.
   */
  private static final int[] SCREENS = {R.string.use_scroll_down, R.string.scroll_down_again,
      R.string.you_scrolled_down, R.string.flick_wrist_in, R.string.use_scroll_up,
      R.string.flick_in_tip, R.string.you_scrolled_up, R.string.shake_wrist_primer,
      R.string.shake_wrist};

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(SettingsProviderStandIn.class, SettingsContract.AUTHORITY);
    TutorialScreen.gestures(1, 0, 0);
  }

  /**
   * A substring test on the joined text, so it ignores order and any other text on screen.
   */
  private boolean shows(TutorialActivity activity, int string) {
    return text(activity).contains(activity.getString(string));
  }

  @Test
  public void walkFollowsExpectedGesturesAndFinishesWhenQueueIsEmpty() {
    TutorialActivity activity = TutorialScreen.launch().get();
    assertTrue(text(activity).startsWith("1 of 3 | " + activity.getString(R.string.flick_wrist_out)));

    // Previous on the first step must leave its prompt showing.
    gesture(activity, "previous");
    assertTrue(shows(activity, R.string.flick_wrist_out));

    // gesture() idles 2000 ms after each input, so each check sees the finished transition; the
    // message names the gesture and its 1-based step.
    for (int i = 0; i < GESTURES.length; i++) {
      gesture(activity, GESTURES[i]);
      assertTrue(GESTURES[i] + " at step " + (i + 1), shows(activity, SCREENS[i]));
    }
    assertTrue(text(activity).startsWith("3 of 3"));
    assertFalse(activity.isFinishing());
    // The home in GESTURES only reached the last prompt; this second home must finish.
    gesture(activity, "home");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void quickDoubleTapOnSuccessScreenAdvancesOneStep() {
    TutorialActivity activity = TutorialScreen.launch().get();
    for (int i = 0; i < 3; i++) {
      gesture(activity, "next");
    }
    // After three nexts the content frame's first child is the success view; two clicks with no
    // idle between must advance one step, to step 2's flick_wrist_in, not two.
    View success = ((ViewGroup) activity.findViewById(R.id.frame_tutorial_contents)).getChildAt(0);
    success.performClick();
    success.performClick();
    idle(2000);
    assertTrue(text(activity).startsWith("2 of 3 | " + activity.getString(R.string.flick_wrist_in)));
  }

  @Test
  public void skipOfferShowsAfterTwelveSecondsAndOnlyThenTapCompletes() {
    TutorialActivity activity = TutorialScreen.launch().get();
    gesture(activity, "tap");
    assertTrue(shows(activity, R.string.flick_wrist_out));
    assertFalse(shows(activity, R.string.skip_gesture));

    // wait idles 12000 ms and gesture() adds 2000 ms; the tap before it must not advance, the tap
    // after it must.
    gesture(activity, "wait");
    assertTrue(shows(activity, R.string.skip_gesture));
    gesture(activity, "tap");
    assertTrue(shows(activity, R.string.use_scroll_down));
  }

  @Test
  public void pausingAtLastStepNotifiesBroadcastsRestoresGesturesAndFinishes() {
    ActivityController<TutorialActivity> controller = TutorialScreen.launch();
    for (String g : GESTURES) {
      gesture(controller.get(), g);
    }
    // The walk ends on the last prompt without finishing; pause does the ending.
    controller.pause();

    NotificationManager manager =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Looked up by tag "GestureTutorialEnd" and id 9; its actions are checked in order.
    Notification notification = shadowOf(manager).getNotification("GestureTutorialEnd", 9);
    assertEquals(app.getString(R.string.tutorial_complete),
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(R.string.revisit_tutorial),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(3, notification.actions.length);
    assertEquals(app.getString(R.string.restart_tutorial), notification.actions[0].title);
    assertEquals(app.getString(R.string.settings_app), notification.actions[1].title);
    assertEquals(app.getString(R.string.open_wrist_gestures_tips_on_phone),
        notification.actions[2].title);
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(
        "com.google.android.clockwork.settings.NOTIFY_WRIST_GESTURES_TUTORIAL_COMPLETED")));
    // setUp left programmatic off, so pausing must put it back off.
    assertFalse(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void gesturesTurnOnWhileRunningAndOffOnPauseOnlyIfTheyWereOff() {
    ActivityController<TutorialActivity> controller = TutorialScreen.launch();
    // Launch with gestures off turns programmatic on; pause before the last step turns it off
    // without finishing.
    assertTrue(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
    controller.pause();
    assertFalse(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
    assertFalse(controller.get().isFinishing());

    TutorialScreen.gestures(1, 1, 0);
    int notified = shadowOf(app.getContentResolver()).getNotifiedUris().size();
    TutorialScreen.launch().pause();
    assertEquals(notified, shadowOf(app.getContentResolver()).getNotifiedUris().size());
  }

  @Test
  public void bottomOffsetPadsContentFrameAndRoundScreenPadsCards() {
    // A 30 px offset must pad the content frame but not the intro overlay; the round launch with
    // no offset reverses this.
    TutorialScreen.put(SettingsContract.DISPLAY_SHAPE_URI, "bottom_offset", 30);
    TutorialActivity activity = TutorialScreen.launch().get();
    assertEquals(30, activity.findViewById(R.id.frame_tutorial_contents).getPaddingBottom());
    assertEquals(0, activity.findViewById(R.id.intro_overlay).getPaddingBottom());

    TutorialScreen.put(SettingsContract.DISPLAY_SHAPE_URI, "bottom_offset", 0);
    RuntimeEnvironment.setQualifiers("+round");
    activity = TutorialScreen.launch().get();
    assertEquals(0, activity.findViewById(R.id.frame_tutorial_contents).getPaddingBottom());
    assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.round_chinless_bottom_margin),
        activity.findViewById(R.id.intro_overlay).getPaddingBottom());
  }

  @Test
  public void screenStaysOnUntilTwentySecondsWithoutInteraction() {
    // Each KEYCODE_A counts as interaction and restarts the timer: 19000 ms after the second key
    // the flag is still set, and at 21000 ms, past 20 s, it must be cleared.
    TutorialActivity activity = TutorialScreen.launch().get();
    assertTrue(keptOn(activity));
    TutorialScreen.key(activity, KeyEvent.KEYCODE_A);
    idle(19000);
    assertTrue(keptOn(activity));
    TutorialScreen.key(activity, KeyEvent.KEYCODE_A);
    idle(19000);
    assertTrue(keptOn(activity));
    idle(2000);
    assertFalse(keptOn(activity));
  }

  private static boolean keptOn(TutorialActivity activity) {
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void recreatedActivityStartsAgainFromFirstStep() {
    ActivityController<TutorialActivity> controller = TutorialScreen.launch();
    gesture(controller.get(), "next");
    // recreate() rebuilds the activity; after one next, the new instance must show step 1's prompt
    // again.
    controller.recreate();
    idle(2000);
    assertTrue(text(controller.get()).startsWith(
        "1 of 3 | " + controller.get().getString(R.string.flick_wrist_out)));
  }
}

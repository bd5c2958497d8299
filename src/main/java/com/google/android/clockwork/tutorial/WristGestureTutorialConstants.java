/*
 * Holds one fixed Uri constant, and the private constructor keeps the class from being
 * instantiated.
 */
package com.google.android.clockwork.tutorial;

import android.net.Uri;

/**
 * Wrist Gesture Tutorial Constants.
 */
public class WristGestureTutorialConstants {
  public static final Uri TARGET_LINK =
      Uri.parse("https://support.google.com/androidwear/?p=gestures");

  // Prevents instantiation.
  private WristGestureTutorialConstants() {}
}

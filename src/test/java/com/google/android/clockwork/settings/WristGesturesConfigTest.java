package com.google.android.clockwork.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.MANUAL;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.PROGRAMMATIC;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.gestures;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.idle;
import static com.google.android.clockwork.gestures.tutorial.TutorialScreen.put;

import android.app.Application;

import com.google.android.gsf.Gservices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WristGesturesConfigTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(SettingsProviderStandIn.class, SettingsContract.AUTHORITY);
  }

  @Test
  public void readsEachSettingAndMasterGatesManualAndProgrammatic() {
    // Master and manual on, programmatic off, plus an up/down row set to 1.
    gestures(1, 1, 0);
    put(SettingsContract.UPDOWN_GESTURES_ENABLED_URI, "updown_gestures_enabled", 1);

    assertTrue(WristGesturesConfig.isMasterWristGesturesEnabled(app));
    assertTrue(WristGesturesConfig.isWristGesturesEnabledManually(app));
    assertFalse(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
    assertTrue(WristGesturesConfig.isUpDownGesturesEnabled(app));
    assertTrue(new WristGesturesConfig(app).gestureEnabledPreferenceExists(app));
    // No ungaze row at all reads as false.
    assertFalse(WristGesturesConfig.isUngazeEnabled(app));

    // With master off, manual and programmatic flags set to 1 both read false.
    gestures(0, 1, 1);
    assertFalse(WristGesturesConfig.isWristGesturesEnabledManually(app));
    assertFalse(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
  }

  @Test
  public void combinedStateNeedsRegisterEitherFlagAndMaster() {
    // Reading the combined state before register() must throw IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> new WristGesturesConfig(app).isWristGesturesEnabled());

    // The cases trace master AND (manual OR programmatic): 1,1,0 and 1,0,1 give on; 1,0,0 and
    // 0,1,1 give off.
    gestures(1, 1, 0);
    assertTrue(registered().isWristGesturesEnabled());
    gestures(1, 0, 1);
    assertTrue(registered().isWristGesturesEnabled());
    gestures(1, 0, 0);
    assertFalse(registered().isWristGesturesEnabled());
    gestures(0, 1, 1);
    assertFalse(registered().isWristGesturesEnabled());
  }

  /**
   * A fresh config per case, so each reads the flags as they are when it registers.
   */
  private WristGesturesConfig registered() {
    WristGesturesConfig config = new WristGesturesConfig(app);
    config.register();
    return config;
  }

  @Test
  public void setProgrammaticWritesWhatIsReadAndCountsRows() {
    gestures(1, 0, 0);
    assertEquals(1, WristGesturesConfig.setWristGesturesEnabledProgrammatic(app, true));
    assertTrue(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
    WristGesturesConfig.setWristGesturesEnabledProgrammatic(app, false);
    assertFalse(WristGesturesConfig.isWristGesturesEnabledProgrammatic(app));
  }

  @Test
  public void listenerHearsFlipsOnlyWhileRegistered() {
    gestures(1, 0, 0);
    WristGesturesConfig config = registered();
    List<Boolean> heard = new ArrayList<>();
    config.setWristGesturesConfigListener(heard::add);

    // Manual 1 turns the state on: one call with true.
    put(SettingsContract.WRIST_GESTURES_ENABLED_URI, MANUAL, 1);
    // Still on: no second call.
    put(SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI, PROGRAMMATIC, 1);
    // Programmatic is still 1, so the state stays on and nothing is heard.
    put(SettingsContract.WRIST_GESTURES_ENABLED_URI, MANUAL, 0);
    // Both flags now 0: one call with false.
    put(SettingsContract.WRIST_GESTURES_ENABLED_PROGRAMMATIC_URI, PROGRAMMATIC, 0);
    config.unregister();
    // Not heard, since the config no longer observes.
    put(SettingsContract.WRIST_GESTURES_ENABLED_URI, MANUAL, 1);

    assertEquals(List.of(true, false), heard);
    // Reads false though the stored flags now give on, matching the last state heard while
    // registered.
    assertFalse(config.isWristGesturesEnabled());

    // Master turned on while the manual flag is set, seen through a Gservices change.
    gestures(0, 1, 0);
    config.register();
    put(SettingsContract.MASTER_GESTURES_ENABLED_URI, "master_gestures_enabled", 1);
    app.getContentResolver().notifyChange(Gservices.CONTENT_URI, null);
    // Delivers the Gservices notification so the listener has run before the check.
    idle(0);
    assertEquals(List.of(true, false, true), heard);
  }
}

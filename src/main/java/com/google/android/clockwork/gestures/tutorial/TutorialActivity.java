/*
 * Runs a three-gesture wrist-gesture tutorial as a fixed queue of fragments. populateStoryboard
 * fills mStoryboard once in onCreate, and each startNextFragment call polls the next
 * StoryboardElement and swaps its fragment in with that element's animations. Each fragment moves
 * the queue forward itself, on a tap or on the key code its gesture produces, either at once or
 * after a completion animation through mAdvanceCallback. mIsActive and mTransitionPending are
 * shared by all fragments; they stop transitions while paused and replay a missed one in onResume.
 * onResume turns wrist gestures on for the tutorial, and onPause turns them back off if they were
 * off before; once the last step is reached, onPause also posts a completion notification and
 * finishes.
 */
package com.google.android.clockwork.gestures.tutorial;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.clockwork.remoteintent.RemoteIntentUtils;
import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.WristGesturesConfig;
import com.google.android.clockwork.tutorial.WristGestureTutorialConstants;

import java.util.LinkedList;

public class TutorialActivity extends Activity {

    /**
     * Main-thread handler that runs the inactivity timeout and the delayed advance posted by the
     * intro fragments.
     */
    private Handler mHandler;
    private WristGesturesConfig mWristGesturesConfig;
    /**
     * Clears the keep-screen-on flag; keepDeviceAwake(true) reposts it each time, so it only fires
     * after INACTIVITY_TIMEOUT_MS with no user interaction.
     */
    private Runnable mTimeoutCallback;
    /**
     * Posted by an intro fragment after its completion animation; it goes through
     * startNextFragment, so it does nothing while mIsActive is false.
     */
    private Runnable mAdvanceCallback;
    private FragmentManager mFragmentManager;

    /**
     * Both values are captured in every onResume, before the tutorial forces gestures on, so
     * onPause can tell whether the user had them off.
     */
    private static boolean mWristGesturePrefExists;
    private static boolean mWristGesturesEnabled;
    /**
     * Set by startNextFragment once at most one storyboard element is left after a poll, which
     * means the final step is on screen.
     */
    private boolean mFinishedTutorial = false;
    /**
     * True only between onResume and onPause; startNextFragment ignores every request while it is
     * false.
     */
    private boolean mIsActive = false;
    /**
     * Starts true so the first onResume shows the first fragment; completion handlers set it again
     * so a transition missed while paused runs on the next resume.
     */
    private boolean mTransitionPending = true;

    /**
     * Durations below are in milliseconds; TOTAL_NUMBER_OF_GESTURES is the "n" in each fragment's
     * progress text.
     */
    private static final int TOTAL_NUMBER_OF_GESTURES = 3;
    private static final int SHORT_ANIMATION_TIME_MS = 200;
    private static final int MID_ANIMATION_TIME_MS = 400;
    private static final int SHORT_ANIMATION_DELAY_TIME_MS = 1000;
    private static final int HIDE_INTRO_TEXT_DELAY_MS = 3000;
    private static final int DISTRESS_TIMEOUT_DELAY_MS = 12000;
    private static final int VIBRATE_DURATION_MS = 350;
    private static final int INACTIVITY_TIMEOUT_MS = 20000;

    /**
     * Bottom inset in pixels read from the display-shape settings; 0 when no such row exists.
     */
    private int mBottomOffset = 0;
    /**
     * True only on a round screen that reported no positive bottom offset; fragments then add side
     * and bottom padding to their card layouts.
     */
    private boolean mAdjustLayout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        setContentView(R.layout.activity_tutorial);
        mFragmentManager = getFragmentManager();

        // This must run before populateStoryboard and before any fragment view is made, because
        // the fragments read mAdjustLayout when they inflate.
        fetchShapeInfo();

        // A positive offset pads the whole content frame, so every fragment's content sits above
        // the inset.
        if (mBottomOffset > 0) {
            ViewGroup mainView = (ViewGroup) findViewById(R.id.frame_tutorial_contents);
            mainView.setPadding(0, 0, 0, mBottomOffset);
        }

        // The fragments are built here but stay hidden; the first one appears in onResume, because
        // mTransitionPending starts true.
        populateStoryboard();

        mTimeoutCallback = new Runnable() {
            @Override
            public void run() {
                keepDeviceAwake(false);
            }
        };

        mAdvanceCallback = new Runnable() {
            @Override
            public void run() {
                startNextFragment();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsActive = true;

        keepDeviceAwake(true);
        // On the first resume this shows storyboard element one. On later resumes it replays an
        // advance that a completed fragment asked for while the activity was paused.
        if (mTransitionPending) {
            startNextFragment();
            mTransitionPending = false;
        }

        // A new config object is made on every resume, because onPause unregisters the old one
        // (and disableWristGestureSettings also sets the field to null).
        mWristGesturesConfig = new WristGesturesConfig(this);
        mWristGesturesConfig.register();

        mWristGesturePrefExists = mWristGesturesConfig.gestureEnabledPreferenceExists(this);
        mWristGesturesEnabled = mWristGesturesConfig.isWristGesturesEnabled();

        // Gestures are switched on for the tutorial even when the user had them off;
        // mWristGesturesEnabled keeps the earlier value for onPause.
        if (!mWristGesturesEnabled) {
            WristGesturesConfig.setWristGesturesEnabledProgrammatic(this, true);
        }
    }

    /**
     * Reads key/value rows from the display-shape settings, with the key in column 0 and the
     * integer in column 1, and stops at the first "bottom_offset" row. A null cursor leaves
     * mBottomOffset at 0.
     */
    private void fetchShapeInfo() {
        Cursor cursor = this.getContentResolver().query(
            SettingsContract.DISPLAY_SHAPE_URI,
            null,
            null,
            null,
            null
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    if (key.equals("bottom_offset")) {
                        mBottomOffset = cursor.getInt(1);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Example: an offset of 30 pads the main frame and sets mAdjustLayout to false; an offset
        // of 0 on a round screen sets it to true, so fragments pad themselves with the
        // round_chinless_bottom_margin dimension.
        mAdjustLayout = (mBottomOffset <= 0) ?
            getResources().getBoolean(R.bool.screen_round) :
            false;
    }

    /**
     * Short haptic pulse that confirms a completed gesture; only animateComplete calls it.
     */
    private void vibrate() {
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vib.vibrate(VIBRATE_DURATION_MS);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the 20-second keep-awake window.
        keepDeviceAwake(true);
    }

    // Make sure we don't hold list of fragments in state.
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super removes the fragment manager's saved state, so a recreated activity
        // receives an empty bundle and starts again from a freshly built storyboard.
        outState.clear();
    }

    // Make sure we don't hold list of fragments in state.
    @Override
    public void onSaveInstanceState (Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.clear();
        // The persistent bundle is cleared for the same reason, so nothing survives a restart
        // either.
        outPersistentState.clear();
    }

    /**
     * true keeps the screen on and restarts the INACTIVITY_TIMEOUT_MS timer; false cancels the
     * timer and lets the screen sleep normally.
     */
    private void keepDeviceAwake(boolean keepAwake) {
        if (keepAwake) {
            // Removing the pending timeout first means repeated calls push the deadline back
            // rather than stacking several timeouts.
            mHandler.removeCallbacks(mTimeoutCallback);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mHandler.postDelayed(mTimeoutCallback, INACTIVITY_TIMEOUT_MS);
        } else {
            mHandler.removeCallbacks(mTimeoutCallback);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Ordered queue of the tutorial steps; startNextFragment consumes it from the head, so each
     * element is shown at most once per activity instance.
     */
    private final LinkedList<StoryboardElement> mStoryboard = new LinkedList<>();

    /**
     * Builds ten steps: intro, how-to and when-to card, and success for flick-out (1) and for
     * flick-in (2), then a shake primer and a shake intro (3). Each step's expected key code is
     * the one its wrist gesture sends.
     */
    private void populateStoryboard() {
        mStoryboard.clear();

        addIntroFragment(
                1,
                R.string.flick_wrist_out,
                R.drawable.flick_out_anim,
                KeyEvent.KEYCODE_NAVIGATE_NEXT,
                R.anim.exit_to_left,
                R.anim.enter_from_right
        );

        addHowToUseFragment(
                1,
                /*isUp=*/ false,
                KeyEvent.KEYCODE_NAVIGATE_NEXT,
                R.anim.fade_out,
                R.anim.fade_in
        );

        addWhenToUseFragment(
                1,
                /*isUp=*/ false,
                KeyEvent.KEYCODE_NAVIGATE_NEXT,
                R.anim.exit_to_top,
                R.anim.enter_from_bottom
        );

        addSuccessFragment(
                1,
                R.string.you_scrolled_down,
                R.anim.exit_to_top,
                R.anim.enter_from_bottom
        );

        addIntroFragment(
                2,
                R.string.flick_wrist_in,
                R.drawable.flick_in_anim,
                KeyEvent.KEYCODE_NAVIGATE_PREVIOUS,
                R.anim.fade_out,
                R.anim.fade_in
        );

        addHowToUseFragment(
                2,
                /*isUp=*/ true,
                KeyEvent.KEYCODE_NAVIGATE_PREVIOUS,
                R.anim.fade_out,
                R.anim.fade_in
        );

        addWhenToUseFragment(
                2,
                /*isUp=*/ true,
                KeyEvent.KEYCODE_NAVIGATE_PREVIOUS,
                R.anim.exit_to_bottom,
                R.anim.enter_from_top
        );

        addSuccessFragment(
                2,
                R.string.you_scrolled_up,
                R.anim.exit_to_bottom,
                R.anim.enter_from_top
        );

        // The shake steps have no success fragment; completing the last intro empties the queue,
        // and the next startNextFragment finishes the activity.
        addShakePrimerFragment(
                3,
                R.layout.fragment_shake_wrist_a,
                KeyEvent.KEYCODE_HOME,
                R.anim.fade_out,
                R.anim.fade_in
        );

        addIntroFragment(
                3,
                R.string.shake_wrist,
                R.drawable.shake_anim,
                KeyEvent.KEYCODE_HOME,
                R.anim.fade_out,
                R.anim.fade_in
        );
    }

    /**
     * Adds a card with a prompt to repeat the gesture. With isUp set, it swaps in the flick-in tip
     * and prompt texts. A tap or the expected key press moves to the next step.
     */
    private void addWhenToUseFragment(final int number, final boolean isUp,
            final int expectedKeyCode, int exitAnimation, int enterAnimation) {
        final Fragment fragment = new Fragment() {

            boolean isComplete = false;

            // The isComplete guard keeps a second tap or a repeated key press from polling two
            // storyboard elements for one gesture.
            private void onGestureCompleted() {
                if (isComplete) {
                    return;
                }

                isComplete = true;
                startNextFragment();
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                View view = inflater.inflate(R.layout.fragment_when_to_use_layout, container, false);

                TextView progressText = (TextView) view.findViewById(R.id.x_of_n);

                // Skipped when the inflated layout has no progress view.
                if (progressText != null) {
                    // Example: for number 2, the x_of_n format receives (2, 3).
                    String progress = String.format(getResources().getString(R.string.x_of_n), number, TOTAL_NUMBER_OF_GESTURES);
                    progressText.setText(progress);
                }

                if (mAdjustLayout) {
                    View cardView = view.findViewById(R.id.card_content);
                    int sidePix = getResources().getDimensionPixelSize(R.dimen.outer_side_margin);
                    int botPix = getResources().getDimensionPixelSize(R.dimen.round_chinless_bottom_margin);
                    cardView.setPaddingRelative(sidePix, 0, sidePix, botPix);
                }

                if (isUp) {
                    TextView tipText = (TextView) view.findViewById(R.id.tip_text);

                    tipText.setText(R.string.flick_in_tip);

                    TextView promptText = (TextView) view.findViewById(R.id.prompt_text);
                    promptText.setText(R.string.scroll_up_again);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onGestureCompleted();
                    }
                });
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only ACTION_DOWN counts, so one press advances once. Other keys return
                        // false and keep their default handling.
                        if (keyCode == expectedKeyCode
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            onGestureCompleted();
                            return true;
                        }

                        return false;
                    }
                });

                // The view must be focused, or the gesture key events never reach this
                // OnKeyListener.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();

                return view;
            }
        };
        mStoryboard.add(new StoryboardElement(exitAnimation, enterAnimation, fragment));
    }

    /**
     * Adds the "how to use it" card. With isUp set, it shows the scroll-up text and the wrist-down
     * indicator instead of the default ones. A tap or the expected key press moves to the next
     * step.
     */
    private void addHowToUseFragment(final int number, final boolean isUp, final int expectedKeyCode, int exitAnimation, int enterAnimation) {
        final Fragment fragment = new Fragment() {

            boolean isComplete = false;

            private void onGestureCompleted() {
                if (isComplete) {
                    return;
                }

                isComplete = true;
                startNextFragment();
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                View view = inflater.inflate(R.layout.fragment_how_to_use_layout, container, false);

                TextView progressText = (TextView) view.findViewById(R.id.x_of_n);
                if (progressText != null) {
                    String progress = String.format(getResources().getString(R.string.x_of_n), number, TOTAL_NUMBER_OF_GESTURES);
                    progressText.setText(progress);
                }

                final TextView promptText = (TextView) view.findViewById(R.id.use_it_prompt);

                if (isUp) {
                    TextView whenToUseIt = (TextView) view.findViewById(R.id.when_to_use_it);
                    whenToUseIt.setText(R.string.use_scroll_up);
                    promptText.setText(R.string.scroll_up_page);

                    ImageView indicator = (ImageView) view.findViewById(R.id.indicator_image);
                    indicator.setImageResource(R.drawable.ic_tut_wrist_down);
                }

                // The prompt's line count is known only after layout. If it wraps past four lines,
                // the text drops to medium_text size; getDimension returns pixels, which is why
                // COMPLEX_UNIT_PX is used.
                promptText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (promptText.getLineCount() > 4) {
                            promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text));
                        }

                        // The listener removes itself after the first layout, so the resize it
                        // causes does not trigger another check.
                        promptText.removeOnLayoutChangeListener(this);
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onGestureCompleted();
                    }
                });
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == expectedKeyCode
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            onGestureCompleted();
                            return true;
                        }

                        return false;
                    }
                });

                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();

                return view;
            }
        };
        mStoryboard.add(new StoryboardElement(exitAnimation, enterAnimation, fragment));
    }

    /**
     * Shows the head of the storyboard, or finishes once it is empty. Example: after the ninth
     * element (the shake primer) is polled, one element is left, so mFinishedTutorial becomes true
     * while the shake intro is still ahead.
     */
    private void startNextFragment() {
        // Delayed callbacks and clicks that arrive after onPause stop here. mTransitionPending
        // stays as it was, so onResume can replay the step.
        if (!mIsActive) {
            return;
        }

        if (mStoryboard.size() > 0) {
            setCurrentFragment(mStoryboard.poll());
            mTransitionPending = false;
            if (mStoryboard.size() < 2) {
                mFinishedTutorial = true;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing mIsActive first means any advance that fires from now on is ignored until the
        // next resume.
        mIsActive = false;

        mHandler.removeCallbacks(mAdvanceCallback);

        keepDeviceAwake(false);

        // Reaching the final step counts as completion even if the shake gesture itself was never
        // done, because the flag is set when the last element is polled.
        if (mFinishedTutorial) {
            Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_user_education)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(getString(R.string.tutorial_complete))
                .setContentText(getString(R.string.revisit_tutorial))
                .extend(new Notification.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.bg_tutorial_general))
                        .setHintHideIcon(true));

            // The three actions reopen this tutorial, open the wrist-gesture settings dialog, and
            // open gesture tips on the paired phone.
            Intent openActivityIntent = new Intent(this, TutorialActivity.class)
                    .setAction("android.intent.action.MAIN");
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0, openActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_replay_white_36dp, getString(R.string.restart_tutorial), pendingActivityIntent);

            Intent openSettingsIntent = new Intent("com.google.android.clockwork.settings.WRIST_GESTURE_SETTINGS_DIALOG");
            PendingIntent pendingSettingsIntent = PendingIntent.getActivity(this, 0, openSettingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_settings_white_36dp, getString(R.string.settings_app), pendingSettingsIntent);

            Intent openOnPhoneIntent = RemoteIntentUtils.intentToOpenUriOnPhone(WristGestureTutorialConstants.TARGET_LINK);
            PendingIntent pendingOpenOnPhone = PendingIntent.getActivity(this, 0, openOnPhoneIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_full_openonphone, getString(R.string.open_wrist_gestures_tips_on_phone), pendingOpenOnPhone);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The tag and id together name the notification, so finishing the tutorial again
            // replaces it rather than adding a second one.
            notificationManager.notify("GestureTutorialEnd", 9, builder.build());
            sendBroadcast(new Intent("com.google.android.clockwork.settings.NOTIFY_WRIST_GESTURES_TUTORIAL_COMPLETED"));

            // Gestures are turned back off only if a preference existed and the user had them
            // disabled before the tutorial forced them on.
            if (mWristGesturePrefExists && !mWristGesturesEnabled) {
                disableWristGestureSettings();
            }

            // Pausing at the final step ends the activity, so it never resumes at the end of the
            // tutorial.
            if (!isFinishing()) {
                finish();
            }
        } else if (!mWristGesturesEnabled) {
            disableWristGestureSettings();
        }

        // onResume registers a new config each time, so the one left here is unregistered.
        if (mWristGesturesConfig != null) {
            mWristGesturesConfig.unregister();
        }
    }

    /**
     * Idempotent: the null check plus clearing the field means a second call neither writes the
     * setting again nor unregisters twice.
     */
    private void disableWristGestureSettings() {
        if (mWristGesturesConfig != null) {
            WristGesturesConfig.setWristGesturesEnabledProgrammatic(this, false);
            mWristGesturesConfig.unregister();
            mWristGesturesConfig = null;
        }
    }

    private void setCurrentFragment(StoryboardElement storyboardElement) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The element's enter animation plays on its own fragment and its exit animation on the
        // fragment being replaced. So an element's exit animation is seen when that element
        // appears, not when it leaves.
        ft.setCustomAnimations(storyboardElement.animationEnter, storyboardElement.animationExit);
        ft.replace(R.id.frame_tutorial_contents, storyboardElement.fragment);
        // Allows the commit even after state is saved, since transitions can be started from
        // delayed handler callbacks.
        ft.commitAllowingStateLoss();
    }

    /**
     * Convenience overload that passes 0 for the background; 0 skips the background setup in the
     * full overload.
     */
    private void addIntroFragment(int number, int titleResource,
            int gestureAnimationResource, int expectedKeyCode,
            int exitAnimation, int enterAnimation) {
        addIntroFragment(
                number,
                titleResource,
                gestureAnimationResource,
                0,                  // no optional background
                expectedKeyCode,
                exitAnimation,
                enterAnimation
        );
    }

    /**
     * Adds the animated gesture intro. A looping hand animation plays with a "try it" overlay that
     * fades out. After DISTRESS_TIMEOUT_DELAY_MS without the gesture, a skip option appears. The
     * expected key press, or a tap in the skip state, runs animateComplete.
     */
    private void addIntroFragment(final int number, final int titleResource,
            final int gestureAnimationResource, final int optionalBackgroundResource,
            final int expectedKeyCode, int exitAnimation, int enterAnimation) {
        final Fragment fragment = new Fragment() {

            ImageView mImageView;
            ImageView mCheckView;
            FrameLayout mIntroOverlay;
            AnimationDrawable mHandAnimation;
            TextView mTryItText;
            LinearLayout mSkipGestureLayout;
            View mMainView;
            // A separate handler owned by this fragment; it shadows the activity's mHandler inside
            // this class.
            Handler mHandler;

            boolean isCompleted = false;

            // Fires once, 12 seconds after the view is created. It does nothing if the gesture was
            // already done. Otherwise it shows the skip layout, hides the try-it text, brings the
            // overlay back, and rebinds tap to complete the step.
            public void triggerDistressState() {
                if (!isCompleted) {
                    mSkipGestureLayout.setVisibility(View.VISIBLE);
                    mTryItText.setVisibility(View.INVISIBLE);

                    mIntroOverlay.animate()
                            .setStartDelay(0)
                            .setDuration(SHORT_ANIMATION_TIME_MS)
                            .alpha(1f)
                            .setListener(null)
                            .start();

                    mMainView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            animateComplete();
                        }
                    });
                }
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                mMainView = inflater.inflate(R.layout.fragment_intro_layout, container, false);

                if (optionalBackgroundResource != 0) {
                    FrameLayout frameLayout = (FrameLayout) mMainView.findViewById(R.id.background_frame);
                    FrameLayout introLayout = (FrameLayout) mMainView.findViewById(R.id.intro_layout);
                    frameLayout.setBackgroundResource(optionalBackgroundResource);
                    introLayout.setBackgroundColor(getResources().getColor(R.color.tutorial_background_offwhite_transparent));

                    if (mAdjustLayout) {
                        int sidePix = getResources().getDimensionPixelSize(R.dimen.outer_side_margin);
                        int botPix = getResources().getDimensionPixelSize(R.dimen.round_chinless_bottom_margin);
                        introLayout.setPaddingRelative(sidePix, 0, sidePix, botPix);
                    }
                }

                TextView progressText = (TextView) mMainView.findViewById(R.id.x_of_n);
                String progress = String.format(getResources().getString(R.string.x_of_n),
                    number, TOTAL_NUMBER_OF_GESTURES);
                progressText.setText(progress);

                TextView gestureText = (TextView) mMainView.findViewById(R.id.gesture_title);
                gestureText.setText(titleResource);
                mImageView = (ImageView) mMainView.findViewById(R.id.gesture_animation_image_view);
                mImageView.setImageResource(gestureAnimationResource);
                // The drawable must be an AnimationDrawable, since it is cast here.
                // setOneShot(false) makes it loop until the gesture is done.
                mHandAnimation = (AnimationDrawable) mImageView.getDrawable();
                mHandAnimation.setOneShot(false);
                mCheckView = (ImageView) mMainView.findViewById(R.id.gesture_check_image);
                mIntroOverlay = (FrameLayout) mMainView.findViewById(R.id.intro_overlay);

                // Only the bottom is padded here; the side padding applies only to the optional
                // background branch above.
                if (mAdjustLayout) {
                    int botPix = getResources().getDimensionPixelSize(R.dimen.round_chinless_bottom_margin);
                    mIntroOverlay.setPaddingRelative(0, 0, 0, botPix);
                }

                mTryItText = (TextView) mMainView.findViewById(R.id.try_it_text);
                mSkipGestureLayout = (LinearLayout) mMainView.findViewById(R.id.skip_gesture_layout);
                mHandler = new Handler();

                mMainView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == expectedKeyCode
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            animateComplete();
                            return true;
                        }

                        return false;
                    }
                });

                // Trigger distress state after a few seconds, in case user is having issues triggering
                // the correct gesture.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        triggerDistressState();
                    }
                }, DISTRESS_TIMEOUT_DELAY_MS);

                // hide try it after 3 seconds
                mIntroOverlay.animate()
                        .alpha(0f)
                        .setDuration(MID_ANIMATION_TIME_MS)
                        .setStartDelay(HIDE_INTRO_TEXT_DELAY_MS)
                        .start();

                // Before the distress state, a tap does not complete the step. It fades the
                // overlay back in over 200 ms, then fades it out again after another 3 seconds.
                mMainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntroOverlay.animate()
                            .alpha(1f)
                            .setStartDelay(0)
                            .setDuration(SHORT_ANIMATION_TIME_MS)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // hide try it after 3 seconds
                                    mIntroOverlay.animate()
                                        .alpha(0f)
                                        .setStartDelay(HIDE_INTRO_TEXT_DELAY_MS)
                                        .setDuration(MID_ANIMATION_TIME_MS)
                                        .setListener(null)
                                        .start();
                                }
                            })
                            .start();
                    }
                });

                mMainView.setFocusable(true);
                mMainView.setFocusableInTouchMode(true);
                mMainView.requestFocus();

                return mMainView;
            }

            // nextAnim is the animator resource chosen by setCustomAnimations. When this fragment
            // is entering, the hand animation starts only after the slide or fade in has ended.
            @Override
            public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
                Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

                if (enter) {
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mHandAnimation.start();
                        }
                    });
                }

                return anim;
            }

            // Runs once per fragment. It removes both listeners so no further input reaches this
            // step, vibrates, scales and fades in the check mark from 0.5 to 1.0 over 200 ms, and
            // dims the hand image to 25%.
            public void animateComplete() {
                if (isCompleted) {
                    return;
                }

                isCompleted = true;

                mMainView.setOnClickListener(null);
                mMainView.setOnKeyListener(null);

                mIntroOverlay.setVisibility(View.INVISIBLE);
                vibrate();

                mCheckView.setAlpha(0);
                mCheckView.setScaleX(0.5f);
                mCheckView.setScaleY(0.5f);
                mCheckView.setVisibility(View.VISIBLE);
                mCheckView.animate()
                        .alpha(1f)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(SHORT_ANIMATION_TIME_MS)
                        .setListener(null);

                // Switching to one-shot lets the running hand animation stop after its last frame
                // instead of looping.
                mHandAnimation.setOneShot(true);
                mImageView.animate()
                    .alpha(0.25f)
                    .setDuration(SHORT_ANIMATION_TIME_MS)
                    .setListener(null);

                // Marking the transition pending first means that if a pause swallows the delayed
                // advance, onResume still performs it.
                mTransitionPending = true;
                // The advance runs 1000 ms later, after the 200 ms check animation has finished.
                // It goes on the activity's handler, from which onPause removes it.
                TutorialActivity.this.mHandler.postDelayed(mAdvanceCallback, SHORT_ANIMATION_DELAY_TIME_MS);
            } // animateComplete

        };
        mStoryboard.add(new StoryboardElement(exitAnimation, enterAnimation, fragment));
    }

    /**
     * Adds a primer screen built from the given layout, which leads into the shake intro. A tap or
     * the expected key press moves on right away.
     */
    private void addShakePrimerFragment(final int number, final int layoutResource, final int expectedKeyCode, int exitAnimation, int enterAnimation) {
        final Fragment fragment = new Fragment() {

            boolean isComplete = false;

            private void onGestureCompleted() {
                if (isComplete) {
                    return;
                }

                isComplete = true;

                // The transition is flagged before the attempt, so if the activity is not active
                // it happens on the next onResume.
                mTransitionPending = true;
                startNextFragment();
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                View view = inflater.inflate(layoutResource, container, false);

                TextView progressText = (TextView) view.findViewById(R.id.x_of_n);
                if (progressText != null) {
                    String progress = String.format(getResources().getString(R.string.x_of_n), number, TOTAL_NUMBER_OF_GESTURES);
                    progressText.setText(progress);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onGestureCompleted();
                    }
                });
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == expectedKeyCode
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            onGestureCompleted();
                            return true;
                        }

                        return false;
                    }
                });

                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();

                return view;
            }
        };
        mStoryboard.add(new StoryboardElement(exitAnimation, enterAnimation, fragment));
    }

    /**
     * Convenience overload with no background (0); every success step in the storyboard uses it.
     */
    private void addSuccessFragment(int n, int successTextResource, int exitAnimation, int enterAnimation) {
        addSuccessFragment(n, successTextResource, exitAnimation, enterAnimation, 0);
    }

    /**
     * Adds the success screen. When its enter animation ends, the layout fades in, then the check
     * mark grows in and the next button appears. A tap anywhere moves on.
     */
    private void addSuccessFragment(final int number, final int successTextResource, int exitAnimation, int enterAnimation, final int optionalBackgroundResource) {
        final Fragment fragment = new Fragment() {

            FrameLayout mSuccessLayout;
            ImageView mNextButton;
            ImageView mSuccessCheckmark;
            boolean mWithBackground;

            boolean isComplete = false;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.fragment_success_layout, container, false);

                mSuccessLayout = (FrameLayout) view.findViewById(R.id.gesture_success_layout);

                if (mAdjustLayout) {
                    int sidePix = getResources().getDimensionPixelSize(R.dimen.outer_side_margin);
                    int botPix = getResources().getDimensionPixelSize(R.dimen.round_chinless_bottom_margin);
                    mSuccessLayout.setPaddingRelative(sidePix, 0, sidePix, botPix);
                }

                // With a background, the success layout starts fully transparent and is revealed
                // by the 400 ms fade in animateCheckAndNextButton.
                mWithBackground = (optionalBackgroundResource != 0);

                if (mWithBackground) {
                    FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.background_frame);
                    frameLayout.setBackgroundResource(optionalBackgroundResource);
                    mSuccessLayout.setBackgroundColor(getResources().getColor(R.color.tutorial_green_transparent));
                    mSuccessLayout.setAlpha(0f);
                }

                TextView progressText = (TextView) view.findViewById(R.id.x_of_n);
                String progress = String.format(getResources().getString(R.string.x_of_n),
                    number, TOTAL_NUMBER_OF_GESTURES);
                progressText.setText(progress);

                TextView successMessage = (TextView) view.findViewById(R.id.success_message);
                successMessage.setText(successTextResource);

                mNextButton = (ImageView) view.findViewById(R.id.next_gesture_button);
                mSuccessCheckmark = (ImageView) view.findViewById(R.id.success_checkmark);

                // The check mark starts at half size; animateCheckAndNextButton scales it to full
                // size.
                mSuccessCheckmark.setScaleX(0.5f);
                mSuccessCheckmark.setScaleY(0.5f);

                // The tap is accepted at any time, even before the check animation finishes;
                // pending is set first so a tap that arrives while paused is replayed on resume.
                // The isComplete guard keeps a second quick tap from polling another element.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isComplete) {
                            return;
                        }

                        isComplete = true;
                        mTransitionPending = true;
                        startNextFragment();
                    }
                };

                view.setOnClickListener(listener);

                return view;
            }

            @Override
            public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

                Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

                if (enter) {
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animateCheckAndNextButton();
                        }
                    });
                }

                return anim;
            }

            // The steps are chained: a 400 ms layout fade, then a 200 ms check-mark grow and fade,
            // and the next button fades in 1000 ms after that chain starts.
            private void animateCheckAndNextButton() {
                mSuccessLayout
                        .animate()
                        .alpha(1f)
                        .setDuration(MID_ANIMATION_TIME_MS)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mSuccessCheckmark
                                        .animate()
                                        .alpha(1.0f)
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(SHORT_ANIMATION_TIME_MS);

                                mNextButton
                                        .animate()
                                        .alpha(1f)
                                        .setDuration(SHORT_ANIMATION_TIME_MS)
                                        .setStartDelay(SHORT_ANIMATION_DELAY_TIME_MS);
                            }
                        });
            }
        };
        mStoryboard.add(new StoryboardElement(exitAnimation, enterAnimation, fragment));
    }

    /**
     * Pairs a storyboard fragment with the animator resources passed to setCustomAnimations when
     * it replaces the current fragment. The constructor takes the exit animation before the enter
     * animation, unlike setCustomAnimations.
     */
    public static class StoryboardElement {
        public final int animationEnter;
        public final int animationExit;
        public final Fragment fragment;

        public StoryboardElement(int animationExit, int animationEnter, Fragment fragment) {
            this.animationEnter = animationEnter;
            this.animationExit = animationExit;
            this.fragment = fragment;
        }
    }
}

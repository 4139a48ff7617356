/*
 * Drives bundled lesson 125 through the real screens under Robolectric. It covers the pre-game
 * screen with its mode lock, the loading screen that fetches the lesson and preset, and a full
 * step-mode game played by tapping pads as the game waits for each note. It also covers the
 * results screen with its notification prompt and ad view, and the balloon tips. Each test starts
 * with external storage mounted, the bundled catalogue imported and no user logged in, so progress
 * and statistics belong to the guest user id "". Screens are chained by taking the intent each one
 * starts from the shadow application.
 */
package com.calrozo.rhythms.Screens.Game.View;

import static com.calrozo.rhythms.Screens.ScreenTests.importBundledCatalogue;
import static com.calrozo.rhythms.Screens.ScreenTests.setPoints;
import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.GameActivity;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.GameLoadingActivity;
import com.calrozo.rhythms.Screens.GameResults.GameResultsActivity;
import com.calrozo.rhythms.Screens.PreGameActivity;
import com.calrozo.rhythms.Views.RhythmsNativeAdsView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The bundled tutorial lesson 125 (preset 102) from the pre-game screen to the results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayLessonTest {
    /**
     * Extra keys the screens pass the lesson id and game mode under; as the pre-game buttons show,
     * mode 0 is step mode and 1 is live mode.
     */
    private static final String LESSON_ID = "RhythmsConstants_INTENT_EXTRAS_LESSON_ID";
    private static final String GAME_MODE = "RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE";

    /**
     * The application from importBundledCatalogue, used for started-intent checks and for the
     * audio player.
     */
    private MainApplication mApp;

    @Before
    public void setUp() {
        // Storage is marked mounted before anything touches lesson files, and logging out
        // afterwards makes every test start as the guest whose user id is "".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = importBundledCatalogue();
        UserManager.logOut();
    }

    @Test
    public void preGameShowsTheLessonAndLocksLiveModeUntilItHasStepPoints() {
        PreGameActivity preGame = Robolectric.buildActivity(PreGameActivity.class, lessonIntent(PreGameActivity.class, 0)).setup().get();
        assertEquals("First Beat", text(preGame, R.id.menu_select_params_title));
        assertEquals(View.VISIBLE, preGame.findViewById(R.id.lesson_activity_no_score_circle).getVisibility());
        assertEquals(View.GONE, preGame.findViewById(R.id.lesson_activity_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, preGame.findViewById(R.id.lesson_activity_live_mode_lock).getVisibility());
        // With no step points live mode is locked, so the click starts nothing.
        preGame.findViewById(R.id.lesson_activity_live_mode_button).performClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        preGame.findViewById(R.id.lesson_activity_step_mode_button).performClick();
        Intent loading = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameLoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(125, loading.getIntExtra(LESSON_ID, 0));
        assertEquals(0, loading.getIntExtra(GAME_MODE, -1));

        // Fifty step-mode points for lesson 125 make the step bar read 50% and the overall bar
        // 25%, half of it, and the live lock disappears.
        setPoints(125, 0, 50);
        preGame = Robolectric.buildActivity(PreGameActivity.class, lessonIntent(PreGameActivity.class, 0)).setup().get();
        assertEquals("25%", text(preGame, R.id.lesson_activity_progress_bar_text));
        assertEquals("50%", text(preGame, R.id.lesson_activity_step_mode_progress_bar_text));
        assertEquals(View.GONE, preGame.findViewById(R.id.lesson_activity_live_mode_lock).getVisibility());
        preGame.findViewById(R.id.lesson_activity_live_mode_button).performClick();
        assertEquals(1, shadowOf(mApp).getNextStartedActivity().getIntExtra(GAME_MODE, -1));
    }

    @Test
    public void loadingPutsTheBundledPresetAndLessonIntoThePlayerAndOpensTheGame() {
        Intent game = load(0);

        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(125, game.getIntExtra(LESSON_ID, 0));
        // The lesson file exists after loading, and the audio player reports a fully loaded preset
        // before the game is opened.
        assertTrue(LessonFileUtils.isLessonDownloaded(mApp, LessonsManager.getLessonById(125)));
        assertEquals(1.0, mApp.getOboeAudioPlayer().getProgress(), 0);
        assertFalse(mApp.getOboeAudioPlayer().isLoadingPreset());
    }

    @Test
    public void stepGamePlayedThroughThePadsIsSavedAndOpensTheResults() throws Exception {
        int attemptsBefore = attempts();
        // The game intent comes from running the loading screen, so the lesson and preset are in
        // place when the game starts.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, load(0)).setup().get();
        GameViewImpl gameView = activity.findViewById(R.id.game_view);
        View pads = activity.findViewById(R.id.game_pads_view);
        // The presenter's Game supplies the notes, the cell duration and the pad that step mode is
        // waiting for.
        Game game = gameView.mPresenter.getGame();
        // The surface is ready: the renderer thread starts and follows the looper's clock.
        shadowOf(gameView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 360);

        // A player on time: the clock jumps to just past each note, where step mode stops it,
        // and the note's pad is hit.
        int played = 0;
        // The first jump is 4 s; later jumps default to 400 ms and are replaced by the gap to the
        // next note once a note is hit.
        long step = 4000;
        // Wall-clock limit, since otherwise the loop runs until the game starts the results
        // screen.
        long deadline = System.currentTimeMillis() + 60000;
        while (shadowOf(mApp).peekNextStartedActivity() == null) {
            assertTrue("the game did not end", System.currentTimeMillis() < deadline);
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            // Idling the main looper runs posted work that is due at the new time, which is also
            // the clock the renderer thread follows.
            shadowOf(Looper.getMainLooper()).idle();
            step = 400;
            if (played < game.getNotes().size() && waitForNote(game, game.getNote(played).index)) {
                tapPad(pads, game.getNote(played++).index);
                if (played < game.getNotes().size()) {
                    // For example, a next note two cells later with a 125 ms cell gives 251 ms,
                    // landing 1 ms past it so that step mode has stopped there.
                    step = (long) ((game.getNote(played).cellStart - game.getNote(played - 1).cellStart) * game.getCellDurationMs()) + 1;
                }
            } else if (played == game.getNotes().size()) {
                // All notes are hit; the pause gives the other threads time to end the game and
                // start the results.
                Thread.sleep(100);
            }
        }

        Intent results = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameResultsActivity.class.getName(), results.getComponent().getClassName());
        // Each of the 16 notes was hit once, so clicks equal notes, there are no wrong clicks and
        // accuracy is 100.
        assertEquals(16, played);
        assertEquals(16, results.getIntExtra("INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT", 0));
        assertEquals(16, results.getIntExtra("INTENT_EXTRAS_LESSON_STAT_CLICKS", 0));
        assertEquals(0, results.getIntExtra("INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS", -1));
        assertEquals(100, results.getFloatExtra("INTENT_EXTRAS_LESSON_STAT_ACCURACY", 0), 0);
        int points = results.getIntExtra("INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS", 0);
        assertTrue(points > 0);
        assertEquals(attemptsBefore + 1, attempts());
        // The result is stored for the guest user id "" in step mode 0, and the best score equals
        // this attempt's points.
        assertEquals(points, LessonBestStatisticsManager.getLessonPoints("", 125, 0));
        assertTrue(UserLevelStatisticsManager.getUserLevelStatistic("", false).getUserPoints() > 0);

        // In a vertically scrolling parent the pads get no height limit and keep their ratio.
        pads.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A width of 300 gives a height of 400: four rows of pads by three columns, matching the
        // A..D and 1..3 labels tapPad looks for.
        assertEquals(400, pads.getMeasuredHeight());
    }

    @Test
    public void ninthGameAsksALoggedInUserForTheNotificationPromptAndLetsAGuestGoOn() {
        // Seeds the games count that the results flow reads from these shared preferences.
        mApp.getSharedPreferences("GameActivitiesCoordinator_SHARED_PREFERENCES_NAME", 0).edit()
                .putInt("GameActivitiesCoordinator_PARAM_GAMES_COUNT", 9).commit();
        GameResultsActivity guest = Robolectric.buildActivity(GameResultsActivity.class, resultsIntent()).setup().get();
        guest.findViewById(R.id.menu_completed_next_lesson_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A guest gets no notification prompt and goes straight on to the pre-game screen, closing
        // the results.
        assertNull(guest.findViewById(R.id.fragment_subscribe_to_push_notify_button));
        assertNull(guest.findViewById(R.id.fragment_subscribe_to_email_notify_button));
        assertEquals(PreGameActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        User user = new User();
        user.setId("results-user");
        // The user row is saved through Realm with both notifications off before logIn, which
        // takes only the id.
        user.setNotifications(UserManager.getUserNotificationsJSONParam(false, false));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
        UserManager.logIn("results-user");
        GameResultsActivity loggedIn = Robolectric.buildActivity(GameResultsActivity.class, resultsIntent()).setup().get();
        loggedIn.findViewById(R.id.menu_completed_next_lesson_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A logged-in user sees the prompt instead, and no next screen starts.
        assertNotNull(loggedIn.findViewById(R.id.fragment_subscribe_to_push_notify_button));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void anAdViewShowsOnlyTheMainMediaOfItsCurrentAdAndNoneAsABanner() {
        GameResultsActivity results = Robolectric.buildActivity(GameResultsActivity.class, resultsIntent()).setup().get();
        RhythmsNativeAdsView adView = results.findViewById(R.id.menu_completed_ad);
        // This ad reports video content through its controller, while the image ad carries a red
        // drawable as its image.
        UnifiedNativeAd videoAd = new UnifiedNativeAd("Video", "Body", "Install", null) {
            @Override
            public VideoController getVideoController() {
                return new VideoController() {
                    @Override
                    public boolean hasVideoContent() {
                        return true;
                    }
                };
            }
        };
        UnifiedNativeAd imageAd = new UnifiedNativeAd("Image", "Body", "Install", new NativeAd.Image(new ColorDrawable(Color.RED)));

        adView.populateUnifiedNativeAdView(videoAd, false, null);
        // The same view is reused: after the video ad, the image ad must show its image and hide
        // the media view again.
        adView.populateUnifiedNativeAdView(imageAd, false, null);
        assertEquals(View.VISIBLE, adView.findViewById(R.id.ad_image).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_media).getVisibility());

        // With the second argument true, neither the image nor the media is shown, even for an
        // image ad.
        adView.populateUnifiedNativeAdView(imageAd, true, null);
        assertEquals(View.GONE, adView.findViewById(R.id.ad_image).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_media).getVisibility());
    }

    @Test
    public void aTooEarlyTipPickedAgainWhileItFadesOutIsShown() {
        FrameLayout root = new FrameLayout(mApp);
        BalloonTipsManager tips = new BalloonTipsManager(root);
        // The manager adds its views to the root; children 1 and 2 are the two tips.
        View tooEarly = root.getChildAt(1);
        View waitForIt = root.getChildAt(2);
        // One of the two tips is picked at random, so the same one soon comes twice in a row.
        for (long time = 0; time < 20000; time += 1000) {
            tips.showTooEarly(100, 100, 50, 1000);
            // The tip just picked is the one carrying an animation.
            View shown = tooEarly.getAnimation() != null ? tooEarly : waitForIt;
            assertEquals(View.VISIBLE, shown.getVisibility());
            // Frames 0 and 300 ms in end the 200 ms fade-in; one at 400 ms starts the fade-out.
            drawFrame(shown, time);
            drawFrame(shown, time + 300);
            drawFrame(shown, time + 400);
        }
    }

    /** Steps the view's animation as a frame drawn at that time does. */
    private static void drawFrame(View view, long timeMs) {
        // Calling getTransformation with a frame time moves the animation to that time, running
        // its start and end as drawing would, with no canvas needed.
        view.getAnimation().getTransformation(timeMs, new Transformation());
    }

    /** The renderer thread draws a frame when it sees the clock move, then sleeps 500 ms without a canvas. */
    private static boolean waitForNote(Game game, int pad) throws InterruptedException {
        // Polls up to 30 times at 50 ms, 1.5 s in all, which spans the renderer's 500 ms sleeps;
        // false means step mode never reached that pad.
        for (int i = 0; i < 30 && game.getStepModeWaitingForNoteIndex() != pad; i++) {
            Thread.sleep(50);
        }
        return game.getStepModeWaitingForNoteIndex() == pad;
    }

    /** Runs the loading screen for lesson 125 and returns the game intent it starts. */
    private Intent load(int gameMode) {
        // The loading activity is only set up; its outcome is the game intent it starts, which can
        // arrive after setup returns.
        Robolectric.buildActivity(GameLoadingActivity.class, lessonIntent(GameLoadingActivity.class, gameMode)).setup();
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // peek only checks, while get takes the intent off the queue so that later checks see what
        // comes next.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Intent lessonIntent(Class<? extends Activity> activity, int gameMode) {
        return new Intent(mApp, activity).putExtra(LESSON_ID, 125).putExtra(GAME_MODE, gameMode);
    }

    private Intent resultsIntent() {
        // A fixed outcome for the results screen tests: 16 notes, 17 clicks with 1 wrong, 90%
        // accuracy and 85 points.
        return lessonIntent(GameResultsActivity.class, 0)
                .putExtra("INTENT_EXTRAS_LESSON_STAT_LESSON_NAME", "First Beat")
                .putExtra("INTENT_EXTRAS_LESSON_STAT_ACCURACY", 90f)
                .putExtra("INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT", 16)
                .putExtra("INTENT_EXTRAS_LESSON_STAT_CLICKS", 17)
                .putExtra("INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS", 1)
                .putExtra("INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS", 85);
    }

    private int attempts() {
        int count = 0;
        // Counts stored step-mode attempts at lesson 125 for the guest user id "".
        List<LessonDetailedStatistic> results = LessonDetailedStatisticsManager.getLessonResultsForUserId("");
        for (LessonDetailedStatistic result : results) {
            if (result.getLessonId() == 125 && result.getGameMode() == 0) {
                count++;
            }
        }
        return count;
    }

    /** Pad i is labelled by its row A..D and column 1..3; the pad is the label's parent. */
    private static void tapPad(View pads, int index) {
        // For example, index 4 is row 4 / 3 = 1, which is B, and column 4 % 3 + 1 = 2, so the
        // label is B2.
        String label = "ABCD".charAt(index / 3) + "" + (index % 3 + 1);
        View pad = (View) findText(pads, label).getParent();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time, at (1, 1) in the pad's own coordinates, make one tap.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first search that returns the first TextView in child order whose text equals the
     * label, or null if none does.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Walks the onboarding screens by launching each screen from the intent the previous one started,
 * tapping its button and taking the next started intent. This repeats until the splash screen is
 * reached. The splash is then built from that intent, and the test waits for it to start the game
 * screen, checking the lesson id, game mode and onboarding state it passes. The bundled catalogue
 * is imported first, and the catalogue update URLs point at a closed local port, so the update the
 * splash starts fails without a network.
 */
package com.calrozo.rhythms.OnboardingActivities;

import static com.calrozo.rhythms.Screens.ScreenTests.importBundledCatalogue;
import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.GameActivity;
import com.calrozo.rhythms.Screens.SplashScreenActivity;
import com.calrozo.rhythmsshared.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivitiesTest {

    /** Taps the button on the screen the intent opens and returns the intent of the next screen. */
    private static Intent tap(Intent intent, int buttonId) throws Exception {
        // The screen class is taken from the intent's component name, so the same helper serves
        // every step.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void leadsFromTheFirstScreenToTheTutorialLessonInStepMode() throws Exception {
        importBundledCatalogue();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Leaving the splash starts a catalogue update: point it at a closed local port.
        Settings.LESSONS_CONFIG_FILE_URL = Settings.PRESETS_CONFIG_FILE_URL = "http://127.0.0.1:9/";

        Intent next = new Intent().setClassName("com.calrozo.rhythms", OnboardingActivityStartMakeBeats.class.getName());
        next = tap(next, R.id.buttonStart);
        next = tap(next, R.id.lessonCardContainer);
        next = tap(next, R.id.onboardingStepButton);
        next = tap(next, R.id.gotItButton);
        // Four taps lead through the onboarding screens back to the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());

        // The splash copies the bundled sounds and lesson, loads them and starts the lesson.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        Intent[] game = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        waitFor(() -> (game[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(GameActivity.class.getName(), game[0].getComponent().getClassName());
        assertEquals(125, game[0].getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 0));
        // Mode 0 is the step mode named in the test.
        assertEquals(0, game[0].getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", -1));
        assertEquals(1, game[0].getIntExtra("PlayActivity_PARAM_ONBOARDING_STATE", 0));
    }
}

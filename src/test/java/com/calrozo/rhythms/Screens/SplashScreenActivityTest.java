/*
 * Robolectric tests of where the splash activity sends the user. With no saved flag, the splash is
 * only created, and it must start the onboarding activity and finish. With the
 * onboarding-completed flag written first, the splash is fully set up and the main looper is
 * stepped until it starts an activity. That activity must be the menu, and by then the bundled
 * catalogue must already be transferred.
 */
package com.calrozo.rhythms.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.OnboardingActivities.OnboardingActivityStartMakeBeats;
import com.calrozo.rhythms.Screens.Menu.MenuFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void freshInstallOpensOnboarding() {
        // Like the system, stop after onCreate: an activity that finishes there is not resumed.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnboardingActivityStartMakeBeats.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withOnboardingCompletedImportsBundledCatalogueAndOpensMenu() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before the splash activity is
        // built.
        app.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", 0).edit()
                .putBoolean("PARAM_IS_ONBOARDING_COMPLETED", true).commit();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s of real time. Each round advances the looper 200 ms and sleeps 20
        // ms so the catalogue import's background work can proceed; the loop ends at the first
        // recorded activity start.
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }

        // A null intent means the deadline passed without the splash starting anything.
        assertNotNull("the splash opened nothing", next);
        assertEquals(MenuFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The transfer flag is checked as soon as the menu intent appears, so the test fails if
        // the menu is started before the import has finished.
        assertTrue(app.getPresetsAndLessonsConfigManager().isDefaultConfigTransferred());
        // The tutorial lesson comes with the bundled catalogue.
        assertNotNull(LessonsManager.getLessonById(125));
    }
}

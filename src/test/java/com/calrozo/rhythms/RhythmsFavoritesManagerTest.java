/*
 * Checks that favourites toggled on one manager and then applied are seen by a new manager on the
 * same context: lesson 5, toggled once, stays a favourite, while lesson 9, toggled twice, does
 * not.
 */
package com.calrozo.rhythms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RhythmsFavoritesManagerTest {

    @Test
    public void appliedFavoritesAreReadBackByANewManager() {
        Context context = RuntimeEnvironment.getApplication();
        RhythmsFavoritesManager manager = new RhythmsFavoritesManager(context);
        manager.toggleLessonFavorites(5);
        manager.toggleLessonFavorites(9);
        manager.toggleLessonFavorites(9);
        // The second manager below reads what this call writes.
        manager.applyFavorites();

        RhythmsFavoritesManager reloaded = new RhythmsFavoritesManager(context);
        assertTrue(reloaded.isLessonFavorite(5));
        assertFalse(reloaded.isLessonFavorite(9));
    }
}

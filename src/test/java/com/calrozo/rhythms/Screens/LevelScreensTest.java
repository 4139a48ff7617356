/*
 * Checks two level screens after seeding lesson points through setPoints. The level-up screen must
 * show the old level, the new level and the new level's lesson count. The other screen lists the
 * lower-scoring lessons of the current level, with bonus lessons first.
 */
package com.calrozo.rhythms.Screens;

import static com.calrozo.rhythms.Screens.ScreenTests.importBundledCatalogue;
import static com.calrozo.rhythms.Screens.ScreenTests.setPoints;
import static com.calrozo.rhythms.Screens.ScreenTests.shownRows;
import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.calrozo.rhythms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LevelScreensTest {

    @Test
    public void levelUpShowsTheNewLevelAndItsLessonCount() {
        importBundledCatalogue();
        // Level 1 needs 400 points: twice the weights of its four lessons.
        for (int lessonId = 125; lessonId <= 128; lessonId++) {
            setPoints(lessonId, 0, 100);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnlockedLevelActivity.class)
                .putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 128)
                .putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);
        UnlockedLevelActivity levelUp = Robolectric.buildActivity(UnlockedLevelActivity.class, intent).setup().get();

        assertEquals("1", ((TextView) levelUp.findViewById(R.id.level_up_user_previous_level)).getText().toString());
        assertEquals("2", ((TextView) levelUp.findViewById(R.id.level_up_user_level)).getText().toString());
        // Level 2 holds two lessons, the same two the lessons menu lists under it.
        assertEquals("2 lessons in this level",
                ((TextView) levelUp.findViewById(R.id.level_up_lesson_count_text_view)).getText().toString());
    }

    @Test
    public void levelNotEnoughListsTheWeakestLessonsOfTheLevelWithBonusLessonsFirst() {
        importBundledCatalogue();
        // Scores of 10, 20, 30 and 40 fix the expected order. Bonus lesson 128 comes first, then
        // 125 and 126 by rising score. Lesson 127, with the highest score, is left out of the
        // three rows.
        setPoints(125, 0, 10);
        setPoints(126, 0, 20);
        setPoints(128, 0, 30); // the bonus lesson
        setPoints(127, 0, 40);
        LevelNotEnoughActivity screen = Robolectric.buildActivity(LevelNotEnoughActivity.class).setup().get();
        // Polls until exactly three rows are shown instead of reading the list right after setup.
        waitFor(() -> shownRows(screen.findViewById(R.id.lessonsListView)).size() == 3);

        assertEquals("Level 1", ((TextView) screen.findViewById(R.id.levelLabel)).getText().toString());
        assertEquals(Arrays.asList("Funky Groove", "First Beat", "Rock Basics"),
                shownRows(screen.findViewById(R.id.lessonsListView)));
    }
}

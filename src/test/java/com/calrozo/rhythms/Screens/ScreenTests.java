/*
 * Static helpers shared by the screen tests. They reset the Realm store and re-import the bundled
 * lesson and preset catalogue, store a user's result as a game would, poll until a condition
 * holds, and read what a lessons RecyclerView shows. waitFor is the loop the rest rely on: the
 * catalogue import waits on it before and after the transfer, and tests use it to let fragment
 * changes and background work finish. shownRows and shownLesson see only the RecyclerView's
 * attached children, so rows not laid out are absent.
 */
package com.calrozo.rhythms.Screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatistic;
import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.drumpads24.PresetsAndLessonsConfig.PresetsAndLessonsConfigManager;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Views.LessonListItemCardView;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the screen tests share: a freshly imported bundled catalogue, a player's points, waits. */
public final class ScreenTests {
    /**
     * Private constructor, since the class holds only static helpers.
     */
    private ScreenTests() {
    }

    /**
     * The store outlives each test, so the catalogue and statistics are emptied and the bundled
     * catalogue is imported again, as on a fresh install.
     */
    public static MainApplication importBundledCatalogue() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PresetsAndLessonsConfigManager configManager = app.getPresetsAndLessonsConfigManager();
        // Waiting for STATE_IDLE first keeps the deletion from overlapping a transfer that is
        // already running.
        waitFor(() -> configManager.getState() == PresetsAndLessonsConfigManager.STATE_IDLE);
        Realm realm = Realm.getDefaultInstance();
        // All four deletions share one transaction, so no reader sees lessons removed while
        // statistics remain.
        realm.beginTransaction();
        realm.where(Lesson.class).findAll().deleteAllFromRealm();
        realm.where(Preset.class).findAll().deleteAllFromRealm();
        realm.where(LessonBestStatistic.class).findAll().deleteAllFromRealm();
        realm.where(UserLevelStatistic.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        configManager.startDefaultConfigTransfer();
        // The import runs through the config manager; this second wait blocks until it reports
        // STATE_IDLE again.
        waitFor(() -> configManager.getState() == PresetsAndLessonsConfigManager.STATE_IDLE);
        return app;
    }

    /** Stores a result of the current user, as a finished game does, and recounts the level. */
    public static void setPoints(int lessonId, int gameMode, int points) {
        // A current user is required, since getCurrentUser() is used without a null check.
        String userId = UserManager.getCurrentUser().getId();
        LessonDetailedStatistic result = new LessonDetailedStatistic();
        result.setUserId(userId);
        result.setLessonId(lessonId);
        result.setGameMode(gameMode);
        result.setPoints(points);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The best-result update and the level recount run in one transaction. The level is
        // therefore computed from the result just written, and both are committed together.
        LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, result);
        UserLevelStatisticsManager.updateUserLevelStatistic(realm, userId);
        realm.commitTransaction();
        realm.close();
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second deadline is measured in real time, not looper time, because the condition
        // may depend on background threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each round advances the main looper's clock by 100 ms and runs the tasks due in that
            // window. It then sleeps 10 ms of real time so other threads can progress; a condition
            // that never holds ends in an AssertionError after about 20 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The rows a lessons list shows, top to bottom: the level bars' texts and the lesson names,
     * with " (locked)" after a lesson whose lock is shown.
     */
    public static List<String> shownRows(View lessonsList) {
        List<String> rows = new ArrayList<>();
        // find takes the first RecyclerView in a depth-first search of the list. Only the rows it
        // has laid out as children are read.
        RecyclerView recyclerView = find(lessonsList, RecyclerView.class);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            TextView levelBar = row.findViewById(R.id.user_level_progress_text);
            // The card test comes first, so a lesson card is listed by its name even if it also
            // holds a level text. Rows that are neither a card nor a level bar are skipped.
            if (row instanceof LessonListItemCardView) {
                LessonListItemCardView card = (LessonListItemCardView) row;
                rows.add(card.name.getText()
                        + (card.lockedLevelImage.getVisibility() == View.VISIBLE ? " (locked)" : ""));
            } else if (levelBar != null) {
                rows.add(levelBar.getText().toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first attached lesson card whose name text equals name exactly. A card that is
     * not laid out counts as not shown, and the AssertionError then names the missing lesson.
     */
    public static LessonListItemCardView shownLesson(View lessonsList, String name) {
        RecyclerView recyclerView = find(lessonsList, RecyclerView.class);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (row instanceof LessonListItemCardView
                    && ((LessonListItemCardView) row).name.getText().toString().equals(name)) {
                return (LessonListItemCardView) row;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    /**
     * Pre-order, depth-first search: root itself is tested, then each child subtree in index
     * order. Subclasses match because isInstance is used, and null means no such view exists.
     */
    public static <T extends View> T find(View root, Class<T> viewClass) {
        if (viewClass.isInstance(root)) {
            return viewClass.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), viewClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

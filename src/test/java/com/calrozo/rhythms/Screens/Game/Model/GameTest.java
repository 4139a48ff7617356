/*
 * Drives the game model and its presenter through scripted timelines. Each test writes a small
 * MIDI lesson file and builds a Game plus a presenter whose proxy views return only the context.
 * It then feeds presentation times to update and pad events to onGameControlEvent. The value
 * update returns is game time, 2000 ms behind presentation time until step-mode waits or pauses
 * hold it back. The checks cover step-mode waiting, live-mode misses and wrong clicks, the end and
 * tail of a game, result counts and points, pausing, and that closing the game leaves no realm
 * write transaction open.
 */
package com.calrozo.rhythms.Screens.Game.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.LessonsConstants;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenterImpl;
import com.calrozo.rhythms.Screens.Game.View.GameActivityView;
import com.calrozo.rhythms.Screens.Game.View.GamePadsView;
import com.calrozo.rhythms.Screens.Game.View.GameView;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * At 120 bpm a beat is 500 ms and a cell 125 ms; game time starts at -2000 ms, a bar of count-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameTest {
    /**
     * These are the MIDI note numbers of the pads used. The presses below show A1 on pad 0, A2 on
     * pad 1, C1 on pad 6 and D1 on pad 9.
     */
    private static final int A1 = 96, A2 = 97, B1 = 92, C1 = 88, D1 = 84;

    private Context mContext;
    private Game mGame;
    private GamePresenterImpl mPresenter;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void stepModeWaitsAtNoteUntilItsPadIsPressed() throws Exception {
        // D1 (pad 9) at cell 4 = 500 ms, A2 (pad 1) at cell 8 = 1000 ms.
        start(0, D1, 4, 5, A2, 8, 9);

        // Presentation time 2500 is game time 500, the start of the D1 note. Step mode holds game
        // time there, so 3000 also gives 500, and the 500 ms in between is counted as waiting.
        assertEquals(500, mPresenter.update(2500));
        assertEquals(500, mPresenter.update(3000));
        assertEquals(500, mGame.getStats().accumulatedWaitTimeMs, 0.001);
        // The value 9 matches D1's pad.
        assertEquals(9, mGame.getStepModeWaitingForNoteIndex());

        press(9);
        assertEquals(1.0, mGame.getNote(0).score, 0.001);
        // After the press, time runs on with the 500 ms wait taken off: 3100 − 2000 − 500 = 600.
        assertEquals(600, mPresenter.update(3100));
        assertEquals(-1, mGame.getStepModeWaitingForNoteIndex());

        // 50 ms early is 0.4 cells, inside AGE_0_8.
        mPresenter.update(3450);
        press(1);
        assertEquals(0.8, mGame.getNote(1).score, 0.001);
        // 3600 − 2000 − 500 = 1100. No new wait was added, because A2 was pressed before its time.
        assertEquals(1100, mPresenter.update(3600));
        assertEquals(500, mGame.getStats().accumulatedWaitTimeMs, 0.001);
    }

    @Test
    public void liveModeMissesPassedNoteAndCountsEmptyPadPress() throws Exception {
        start(1, A1, 4, 5);
        // Game time 500, the start of the A1 note on pad 0.
        mPresenter.update(2500);

        // Pad 5 has no note, so the press counts as a click and a wrong click and leaves the A1
        // note alone.
        press(5);
        assertEquals(1, mGame.getStats().clicks);
        assertEquals(1, mGame.getStats().wrongClicks);
        assertFalse(mGame.getNote(0).isMissed);

        // By game time 688, past the note's end at cell 5 (625 ms), the unpressed note has been
        // marked missed.
        assertEquals(688, mPresenter.update(2688));
        assertTrue(mGame.getNote(0).isMissed);
    }

    @Test
    public void lastNoteEndsGameThenTailAndResultCarriesCounts() throws Exception {
        // A1 hit, B1 missed, C1 held over its four cells (1500..1875 ms); the game lasts 2000 ms.
        start(1, A1, 4, 5, B1, 8, 9, C1, 12, 16);
        mGame.update(2500);
        press(0);
        // getHitNote hands out the last hit note once and then returns null.
        assertSame(mGame.getNote(0), mGame.getHitNote());
        assertNull(mGame.getHitNote());
        press(5);
        mGame.update(3500);
        // Game time is 1500 here, C1's start. Pad 6 goes down and is not released.
        mPresenter.onGameControlEvent(6, 1); // held down
        mGame.update(3875);
        // At 1875 ms the held note is complete, so both its completed part and its end score reach
        // 1.
        assertEquals(1.0, mGame.getNote(2).completedPart, 0.001);
        assertEquals(1.0, mGame.getNote(2).scoreEnd, 0.001);
        assertFalse(mGame.isGameCompleted());

        mGame.update(4000);
        assertTrue(mGame.isGameCompleted());
        // The tail lasts a further 1000 ms: it is not done at game time 2999 and is done at 3000.
        mGame.update(4999);
        assertFalse(mGame.isGameTailCompleted());
        mGame.update(5000);
        assertTrue(mGame.isGameTailCompleted());

        LessonDetailedStatistic result = mGame.getLessonResult();
        assertEquals(3, result.getRequiredClicks());
        assertEquals(1, result.getMissedClicks());
        assertEquals(3, result.getTotalClicks());
        // The clicks are pads 0, 5 and 6, and pad 5 is the wrong one, so one wrong click in three
        // gives the 33 % used for points.
        assertEquals(1, result.getWrongClicks());
        assertEquals(2000, result.getActualDuration());
        // The two notes on time score 1 and the missed one 0, so 2 of 3 = 66.7, truncated to 66.
        assertEquals(66, result.getAccuracy());
        // 100 - 0.9 * (100 - 66) - 0.7 * 33 wrong-click percent.
        assertEquals(46, result.getPoints());
    }

    @Test
    public void pauseFreezesTimeAndPausingTwiceKeepsCounts() throws Exception {
        start(1, A1, 4, 5, A1, 8, 9);
        mPresenter.update(2500);
        press(0);
        // Game time 600, after the first note was hit at 500.
        mPresenter.update(2600);

        // As GameActivity.onPause does in a regular game.
        mPresenter.pauseGame();
        mPresenter.pauseGame();
        // While paused, game time stays at 600 however far presentation time moves.
        assertEquals(600, mPresenter.update(9000));
        LessonDetailedStatistic saved = LessonDetailedStatisticsManager.getTempLessonDetailedStatistics(mContext);
        // Only the first note has been reached, so there is one required click. The second pause
        // did not count it again.
        assertEquals(1, saved.getRequiredClicks());
        assertEquals(0, saved.getMissedClicks());
        assertEquals(1, mGame.getLessonResult().getRequiredClicks());

        mPresenter.unPauseGame();
        // Unpausing resumes from 600, so presentation time 9100 counts as 100 ms later.
        assertEquals(700, mPresenter.update(9100));
    }

    @Test
    public void slowButAccurateStepGameScoresZeroRatherThanNegativePoints() throws Exception {
        // The game lasts 625 ms; 3000 ms waited at the note make the overrun 480 %.
        start(0, D1, 4, 5);
        mPresenter.update(2500);
        // Three seconds pass while the game waits at the D1 note.
        mPresenter.update(5500);
        press(9);
        mPresenter.update(5700);

        LessonDetailedStatistic result = mGame.getLessonResult();
        assertEquals(100, result.getAccuracy());
        // The overrun penalty outweighs the full accuracy, and the points stop at 0 instead of
        // going negative.
        assertEquals(0, result.getPoints());
    }

    @Test
    public void gameClosedBeforeItsResultsAreSavedLeavesNoWriteTransactionOpen() throws Exception {
        start(1, A1, 4, 5);
        mPresenter.update(2500);
        press(0);
        // As GameActivity.onDestroy does; the statistics thread then stops after it begins its
        // transaction.
        mPresenter.onDestroyActivity();
        // These updates take the 625 ms game to its end, which starts saving its results on a
        // separate thread.
        mPresenter.update(3000);
        mPresenter.update(4000);
        // Reflection reaches the presenter's private save thread, so the test can wait for that
        // thread to stop.
        Field field = GamePresenterImpl.class.getDeclaredField("mSaveDetailedStatisticsThread");
        field.setAccessible(true);
        ((Thread) field.get(mPresenter)).join(5000);

        // Realm lets only one thread hold a write transaction at a time, so this thread would
        // block in beginTransaction if the save thread had left one open.
        Thread writer = new Thread(() -> {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.cancelTransaction();
            realm.close();
        });
        // A daemon thread, so a blocked writer does not keep the JVM alive after the test.
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertFalse("another thread could not begin a transaction", writer.isAlive());
    }

    private void press(int pad) {
        // 1 is pad down and 0 is pad up, as the held-down call above shows.
        mPresenter.onGameControlEvent(pad, 1);
        mPresenter.onGameControlEvent(pad, 0);
    }

    /**
     * Writes lesson.mid with the notes given as (midi note, start cell, end cell) and starts a game
     * at presentation time 0.
     */
    private void start(int gameMode, int... notes) throws Exception {
        Lesson lesson = new Lesson();
        // bpm 120 gives the 500 ms beat and 125 ms cell that the timings in this class rely on.
        lesson.parseFromJSONObject(new JSONObject("{id:902, presetId:102, name:'Test', weight:1, bpm:120,"
                + " difficulty:1, midi:'', scene:1, level:1}"));
        File lessonDir = LessonFileUtils.createLessonDir(mContext, lesson);
        try (FileOutputStream out = new FileOutputStream(new File(lessonDir, LessonsConstants.LESSON_FILE_NAME))) {
            out.write(midiFile(notes));
        }

        mGame = new Game(mContext, null, lesson, gameMode, 0, null);
        // The game reads lesson.mid while it is constructed, so the file has to be written before
        // the Game is built.
        assertTrue(mGame.isLessonMidiFileLoadedSuccessfully());
        mPresenter = new GamePresenterImpl(view(GameView.class), view(GamePadsView.class),
                view(GameActivityView.class), null);
        mPresenter.setGame(mGame);
        // The first update, at presentation time 0, sets the start and returns the count-in as
        // −2000.
        assertEquals(-2000, mPresenter.update(0));
    }

    private <T> T view(Class<T> type) {
        // Every view method returns null except getContext, so the presenter runs without real
        // views.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("getContext") ? mContext : null));
    }

    /**
     * A format 0 Standard MIDI File at 4 ticks per beat, one tick per cell. The notes must not
     * overlap in time, so each NoteOff comes before the next NoteOn.
     */
    private static byte[] midiFile(int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int tick = 0;
        // Each note is a (pitch, start cell, end cell) triple. The inner loop writes a NoteOn at
        // the start cell and a NoteOff at the end cell.
        for (int i = 0; i < notes.length; i += 3) {
            for (int j = 1; j <= 2; j++) {
                // The delta time is the gap in cells since the previous event, written as a single
                // byte, so each gap must be under 128 and the notes must come in time order. For
                // D1 4–5 and then A2 8–9 the deltas are 4, 1, 3 and 1.
                track.write(notes[i + j] - tick);
                track.write(j == 1 ? 0x90 : 0x80);
                track.write(notes[i]);
                // Velocity is 100 on NoteOn and 0 on NoteOff.
                track.write(j == 1 ? 100 : 0);
                tick = notes[i + j];
            }
        }
        // The end-of-track meta event, at delta 0.
        track.write(0);
        track.write(0xFF);
        track.write(0x2F);
        track.write(0);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Only the last byte of the track length holds track.size(), so the track must stay under
        // 256 bytes.
        file.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 4, 'M', 'T', 'r', 'k', 0, 0, 0,
                (byte) track.size()}, 0, 22);
        file.write(track.toByteArray(), 0, track.size());
        return file.toByteArray();
    }
}

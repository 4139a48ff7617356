package com.calrozo.rhythms.Screens.Game.Model;

import android.content.Context;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.LessonsConstants;
import com.calrozo.presets.Presets.Pad;
import com.calrozo.rhythms.Screens.Game.Presenter.GameControlsState;
import com.calrozo.rhythms.Screens.Game.Utils.GameConstants;
import com.calrozo.rhythms.Screens.Game.Utils.GameUtils;
import com.calrozo.rhythms.Screens.Game.Utils.RhythmMidiParser;
import com.calrozo.rhythms.UserSettings;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.System.MyLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game model. update() runs on the renderer thread and onControlEvent() on the UI thread, so
 * both, and every method that reads or changes the play state, are synchronized.
 * Game time starts one bar (BEAT_COUNT_PER_BAR beats) before cell 0, the "3, 2, 1, GO" count-in,
 * and a note is on the centre line when game time equals cellStart * cellDuration. Mode 0 (step)
 * waits at the next unplayed note, mode 1 (live) runs on and misses the notes that pass, mode 2
 * (preview) plays the notes itself.
 */
public class Game {

    public interface PreviewNotesPlayer {
        void playNote(int midiPitch);
        void stopNote(int midiPitch);
    }

    /**
     * Timing windows in cells, from the best score down; a press further than AGE_0_1 cells from
     * the note hits nothing.
     */
    private static final double[] AGES = {GameConstants.AGE_1_0, GameConstants.AGE_0_9,
            GameConstants.AGE_0_8, GameConstants.AGE_0_7, GameConstants.AGE_0_6, GameConstants.AGE_0_5,
            GameConstants.AGE_0_4, GameConstants.AGE_0_3, GameConstants.AGE_0_2, GameConstants.AGE_0_1};
    private static final double[] SCORES = {GameConstants.AGE_1_0_SCORE, GameConstants.AGE_0_9_SCORE,
            GameConstants.AGE_0_8_SCORE, GameConstants.AGE_0_7_SCORE, GameConstants.AGE_0_6_SCORE,
            GameConstants.AGE_0_5_SCORE, GameConstants.AGE_0_4_SCORE, GameConstants.AGE_0_3_SCORE,
            GameConstants.AGE_0_2_SCORE, GameConstants.AGE_0_1_SCORE};
    /**
     * Held parts of a long note, from the best end score down; less than LONG_AGE_0_2 still
     * scores AGE_0_1_SCORE.
     */
    private static final double[] LONG_AGES = {GameConstants.LONG_AGE_1_0, GameConstants.LONG_AGE_0_9,
            GameConstants.LONG_AGE_0_8, GameConstants.LONG_AGE_0_7, GameConstants.LONG_AGE_0_6,
            GameConstants.LONG_AGE_0_5, GameConstants.LONG_AGE_0_4, GameConstants.LONG_AGE_0_3,
            GameConstants.LONG_AGE_0_2};

    private Context mContext;
    private String mUserId;
    private Lesson mLesson;
    private int mGameMode;
    private int mOnboardingState;
    private PreviewNotesPlayer mPreviewNotesPlayer;
    private boolean mIsLessonMidiFileLoaded = false;

    private ArrayList<Note> mNotes = new ArrayList<>();
    private long mLastNoteEndCell = 0;
    private GameStatistic mStats;
    private GameControlsState mControlsState = new GameControlsState();
    private double[] mNoteFadeAlphas = new double[RhythmsConstants.SCENE_PADS_COUNT];

    private double mBeatDurationMs;
    private double mCellDurationMs;

    private double mGameTimeMs;
    private long mLastPresentationTimeMs = -1;
    private boolean mIsPaused = false;
    private boolean mIsGameCompleted = false;
    private double mGameCompletedTimeMs;

    private Note mStepModeWaitingForNote;
    private Note mStepModeWaitingForNoteToShow;
    private Note mHitNote;
    private Note mTooEarlyNote;
    private ArrayList<Note> mPreviewSoundingNotes = new ArrayList<>();

    public Game(Context context, String userId, Lesson lesson, int gameMode, int onboardingState,
                PreviewNotesPlayer previewNotesPlayer) {
        mContext = context;
        // A guest plays as "", so callers can test the id with isEmpty().
        mUserId = userId == null ? "" : userId;
        mLesson = lesson;
        mGameMode = gameMode;
        mOnboardingState = onboardingState;
        mPreviewNotesPlayer = previewNotesPlayer;

        mBeatDurationMs = 60000.0 / lesson.getBpm();
        mCellDurationMs = mBeatDurationMs / GameConstants.MIDI_EVENTS_GRID_STEP;
        mGameTimeMs = -GameConstants.BEAT_COUNT_PER_BAR * mBeatDurationMs;

        File midiFile = new File(LessonFileUtils.getLessonDir(context, lesson), LessonsConstants.LESSON_FILE_NAME);
        try {
            mIsLessonMidiFileLoaded = RhythmMidiParser.fromMidiFile(this, midiFile);
        } catch (IOException e) {
            MyLog.e("Failed to read lesson midi file " + midiFile + ": " + e.toString());
        }
        mStats = new GameStatistic(mUserId, getGameDurationMs());
    }

    /**
     * Called by the parser with the notes in start order. Onboarding lights only the pads the
     * lesson uses; the others are dimmed and silent.
     */
    public void setData(ArrayList<Note> notes, long lastNoteEndCell) {
        mNotes = notes;
        mLastNoteEndCell = lastNoteEndCell;

        NoteSublinesPreprocessor preprocessor = new NoteSublinesPreprocessor();
        for (Note note : notes) {
            preprocessor.addNote(note);
        }
        preprocessor.processSubLinePositions();

        Arrays.fill(mNoteFadeAlphas, mOnboardingState == 0 ? 1 : 0);
        for (Note note : notes) {
            mNoteFadeAlphas[note.index] = 1;
        }
    }

    public boolean isLessonMidiFileLoadedSuccessfully() {
        return mIsLessonMidiFileLoaded;
    }

    /**
     * Moves game time on by the presentation time passed since the last call, unless paused, and
     * returns the game time.
     */
    public synchronized long update(long presentationTimeMs) {
        long timeDiffMs = mLastPresentationTimeMs < 0 ? 0 : presentationTimeMs - mLastPresentationTimeMs;
        mLastPresentationTimeMs = presentationTimeMs;
        if (!mIsPaused) {
            advance(timeDiffMs);
        }
        return (long) mGameTimeMs;
    }

    private void advance(long timeDiffMs) {
        double targetTimeMs = mGameTimeMs + timeDiffMs;
        Note waitingForNote = mStepModeWaitingForNote;
        mStepModeWaitingForNote = null;

        if (mGameMode == RhythmsConstants.GAME_MODE_STEP) {
            Note nextNote = getNextUnplayedNote();
            if (nextNote != null && targetTimeMs > getNoteTimeMs(nextNote)) {
                mStats.accumulatedWaitTimeMs += targetTimeMs - getNoteTimeMs(nextNote);
                targetTimeMs = getNoteTimeMs(nextNote);
                if (waitingForNote != nextNote) {
                    mStepModeWaitingForNoteToShow = nextNote;
                }
                mStepModeWaitingForNote = nextNote;
            }
        }
        mGameTimeMs = targetTimeMs;

        boolean allNotesDone = true;
        for (Note note : mNotes) {
            note.hasPassedCenterLine = mGameTimeMs >= getNoteTimeMs(note);

            if (mGameMode == RhythmsConstants.GAME_MODE_LIVE && !note.isCompleted() && !note.isMissed
                    && mGameTimeMs > (note.cellStart + GameConstants.AGE_0_1) * mCellDurationMs) {
                note.isMissed = true;
            }
            if (mGameMode == RhythmsConstants.GAME_MODE_PREVIEW && !note.isCompleted() && note.hasPassedCenterLine) {
                playPreviewNote(note);
            }
            if (note.isHold) {
                note.completedPart = Math.max(0, Math.min(1, (mGameTimeMs - getNoteTimeMs(note))
                        / ((note.getOccupiedCells() - 1) * mCellDurationMs)));
                if (note.completedPart >= 1) {
                    releaseNote(note);
                }
            }
            allNotesDone = allNotesDone && (note.isCompletedEnd() || note.isMissed);
        }
        if (mGameMode == RhythmsConstants.GAME_MODE_PREVIEW) {
            stopPreviewNotes();
        }

        if (!mIsGameCompleted) {
            mStats.gameActualDurationMs = (long) (Math.max(0, Math.min(mGameTimeMs, getGameDurationMs()))
                    + mStats.accumulatedWaitTimeMs);
            if (allNotesDone && mGameTimeMs >= getGameDurationMs()) {
                mIsGameCompleted = true;
                mGameCompletedTimeMs = mGameTimeMs;
            }
        }
    }

    private Note getNextUnplayedNote() {
        for (Note note : mNotes) {
            if (!note.isCompleted() && !note.isMissed) {
                return note;
            }
        }
        return null;
    }

    private double getNoteTimeMs(Note note) {
        return note.cellStart * mCellDurationMs;
    }

    private void playPreviewNote(Note note) {
        note.score = 1;
        note.isHold = note.isLong();
        note.completedPresentationTimeMs = mLastPresentationTimeMs;
        mPreviewNotesPlayer.playNote(GameUtils.getNoteIndex(note.index, mLesson.getScene()));
        mPreviewSoundingNotes.add(note);
    }

    /**
     * Lifts the preview's finger at each note's end; as with a pad, a playFully sample keeps
     * sounding.
     */
    private void stopPreviewNotes() {
        for (int i = mPreviewSoundingNotes.size() - 1; i >= 0; i--) {
            Note note = mPreviewSoundingNotes.get(i);
            if (mGameTimeMs >= (note.cellEnd + 1) * mCellDurationMs) {
                int noteIndex = GameUtils.getNoteIndex(note.index, mLesson.getScene());
                Pad pad = mLesson.getPreset() == null ? null : mLesson.getPreset().getPadWithIndex(noteIndex);
                if (pad == null || !pad.playFully) {
                    mPreviewNotesPlayer.stopNote(noteIndex);
                }
                mPreviewSoundingNotes.remove(i);
            }
        }
    }

    /**
     * Called with 1 when a pad goes down and 0 when it goes up. A press scores the nearest unplayed
     * note on the pad within AGE_0_1 cells; otherwise it is a wrong click.
     */
    public synchronized void onControlEvent(int padIndex, int action) {
        if (mGameMode == RhythmsConstants.GAME_MODE_PREVIEW || mIsPaused || mIsGameCompleted) {
            return;
        }

        if (action == GameControlsState.STATE_DOWN) {
            mControlsState.onPadDown(padIndex);
            mStats.clicks++;

            Note hitNote = null;
            Note nextNote = null;
            double hitAgeCells = GameConstants.AGE_0_1;
            for (Note note : mNotes) {
                if (note.index != padIndex || note.isCompleted() || note.isMissed) {
                    continue;
                }
                double ageCells = Math.abs(mGameTimeMs - getNoteTimeMs(note)) / mCellDurationMs;
                if (ageCells <= hitAgeCells) {
                    hitNote = note;
                    hitAgeCells = ageCells;
                } else if (nextNote == null && getNoteTimeMs(note) > mGameTimeMs) {
                    nextNote = note;
                }
            }

            if (hitNote == null) {
                mStats.wrongClicks++;
                mTooEarlyNote = nextNote;
                return;
            }
            hitNote.score = getHitScore(hitAgeCells);
            hitNote.completedPresentationTimeMs = mLastPresentationTimeMs;
            mHitNote = hitNote;
            if (hitNote.isLong()) {
                hitNote.isHold = true;
                mControlsState.onPadHold(padIndex);
            }
        } else {
            if (mControlsState.getState(padIndex) == GameControlsState.STATE_HOLD) {
                for (Note note : mNotes) {
                    if (note.isHold && note.index == padIndex) {
                        releaseNote(note);
                    }
                }
            }
            mControlsState.onPadUp(padIndex);
        }
    }

    private static double getHitScore(double ageCells) {
        for (int i = 0; i < AGES.length; i++) {
            if (ageCells <= AGES[i]) {
                return SCORES[i];
            }
        }
        return 0;
    }

    /**
     * Ends the hold of a long note and scores its end by the part that was held.
     */
    private void releaseNote(Note note) {
        note.isHold = false;
        note.scoreEnd = GameConstants.AGE_0_1_SCORE;
        for (int i = 0; i < LONG_AGES.length; i++) {
            if (note.completedPart >= LONG_AGES[i]) {
                note.scoreEnd = SCORES[i];
                break;
            }
        }
    }

    public synchronized void pauseGame() {
        mIsPaused = true;
    }

    public synchronized void unPauseGame() {
        mIsPaused = false;
    }

    public synchronized boolean isPaused() {
        return mIsPaused;
    }

    /**
     * True once every note is done and game time has reached the last note's end; the tail runs
     * from there.
     */
    public synchronized boolean isGameCompleted() {
        return mIsGameCompleted;
    }

    public synchronized boolean isGameTailCompleted() {
        return mIsGameCompleted && mGameTimeMs >= mGameCompletedTimeMs + getGameTailDurationMs();
    }

    public long getGameTailDurationMs() {
        return (long) (GameConstants.GAME_TAIL_LENGTH_CELLS * mCellDurationMs);
    }

    public long getGameDurationMs() {
        return (long) (mLastNoteEndCell * mCellDurationMs);
    }

    public double getBeatDurationMs() {
        return mBeatDurationMs;
    }

    public double getCellDurationMs() {
        return mCellDurationMs;
    }

    public double[] getNoteFadeAlphas() {
        return mNoteFadeAlphas;
    }

    /**
     * The pad of the note step mode is waiting at, or -1.
     */
    public synchronized int getStepModeWaitingForNoteIndex() {
        return mStepModeWaitingForNote == null ? -1 : mStepModeWaitingForNote.index;
    }

    /**
     * The note step mode started waiting at, once per note; null after that.
     */
    public synchronized Note getStepModeWaitingForNote() {
        Note note = mStepModeWaitingForNoteToShow;
        mStepModeWaitingForNoteToShow = null;
        return note;
    }

    /**
     * The last note hit, once; null after that.
     */
    public synchronized Note getHitNote() {
        Note note = mHitNote;
        mHitNote = null;
        return note;
    }

    /**
     * The next note on a pad pressed too early, once; null after that.
     */
    public synchronized Note getTooEarlyNote() {
        Note note = mTooEarlyNote;
        mTooEarlyNote = null;
        return note;
    }

    public boolean isMetronomeEnabled() {
        return mGameMode == RhythmsConstants.GAME_MODE_STEP ? UserSettings.isStepModeMetronomeEnabled(mContext)
                : UserSettings.isLiveModeMetronomeEnabled(mContext);
    }

    public int getMetronomeVolume() {
        return UserSettings.getMetronomeVolume(mContext);
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public Note getNote(int i) {
        return mNotes.get(i);
    }

    public GameStatistic getStats() {
        return mStats;
    }

    public synchronized LessonDetailedStatistic getLessonResult() {
        return mStats.getLessonResult(this);
    }

    public Lesson getLesson() {
        return mLesson;
    }

    public int getGameMode() {
        return mGameMode;
    }

    public int getOnboardingState() {
        return mOnboardingState;
    }

    public String getUserId() {
        return mUserId;
    }
}

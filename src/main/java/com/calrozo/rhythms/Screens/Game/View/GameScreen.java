/*
 * Owns the ordered list of sprites that the renderer updates and draws, and keeps it in step with
 * game time. setGame must come before onSurfaceChanged, which reads the game to build the fixed
 * sprites, compute the visible note window and pre-fill the sprite pools. Each tick, update()
 * pulls note sprites from the pools as their cells come into view and returns them once they have
 * passed the center line. updateMetronome drives the center-line pulse, the count-in text and the
 * metronome ticks played through the presenter.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Model.Note;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenter;
import com.calrozo.rhythms.Screens.Game.Utils.GameConstants;
import com.calrozo.rhythms.Screens.Game.View.sprites.BackgroundSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.CenterLineSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.DoneTextSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.LongNoteSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.NoteSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.NoteSpriteParams;
import com.calrozo.rhythms.Screens.Game.View.sprites.NoteSpritePools;
import com.calrozo.rhythms.Screens.Game.View.sprites.NoteSpriteProvider;
import com.calrozo.rhythms.Screens.Game.View.sprites.ProgressBarSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.Sprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.StartTextSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem.ParticleSprite;
import com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem.ParticleSpritesPool;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Views.FontsCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameScreen {

    private static final int START_TEXT_ANIMATION_BEATS_COUNT = 4;
    private static final double PLAY_METRONOME_AFTER_TICK_PART = 0.98;

    private Context mContext;

    private int mGameViewWidth;
    private int mGameViewHeight;

    private Game mGame;
    private double mBeatDuration;
    private boolean mIsMetronomeEnabled;

    private ArrayList<Sprite> mSprites;
    private NoteSpriteParams mNoteSpriteParams;

    /**
     * Index of the next note in the game's list that has no sprite yet; it only grows, so each
     * note is shown once.
     */
    private int mNextNoteIndexToShow = 0;
    private int mVisibleCellsForward = 0;

    private Typeface mNotesTypeface;
    private Typeface mTextLabelsTypeface;

    private Sprite mCenterLine;
    private Sprite mBackground;
    private Sprite mStartTextSprite;
    private Sprite mDoneTextSprite;
    private Sprite mProgressBarSprite;

    private GamePresenter mGamePresenter;

    /**
     * Starts at 1.0 so that the first fraction seen, which is below 1, counts as a wrap and plays
     * the first tick.
     */
    private double mLastBeatFraction = 1.0;
    private int mMetronomeBeatCount = 0;
    /**
     * Set when a beat was ticked early at the 0.98 mark, so that the following wrap to a new beat
     * does not play it a second time.
     */
    private boolean mLastBeatCountedByTickPart = false;

    private int mMetronomeVolume;
    /**
     * Long.MIN_VALUE marks the start time as not captured yet; updateMetronome fills both on its
     * first unpaused call.
     */
    private long mStartGameTimeMs = Long.MIN_VALUE;
    private long mStartMetronomeTimeMs = Long.MIN_VALUE;

    public GameScreen(Context context, GamePresenter gamePresenter) {
        mContext = context;
        mSprites = new ArrayList<>();

        mNotesTypeface = FontsCache.getCachedTypeface(mContext,
                "quicksand",
                mContext.getResources().getString(R.string.font_style_bold));

        mTextLabelsTypeface = FontsCache.getCachedTypeface(mContext,
                "roboto",
                mContext.getResources().getString(R.string.font_style_bold));

        mGamePresenter = gamePresenter;
    }

    public void setGame(Game game) {
        mGame = game;
        mMetronomeVolume = mGame.getMetronomeVolume();
    }

    /**
     * Expected to run once per GameScreen, because every call appends the fixed sprites and
     * refills the pools again. GameRenderer calls it only on the first surface change.
     */
    public void onSurfaceChanged(int width, int height) {

        mGameViewWidth = width;

        Resources res = mContext.getResources();

        mGameViewHeight = height;

        // Calculate spaceForProgressBar
        int spaceForProgressBar = res.getDimensionPixelSize(R.dimen.ldp_game_progress_bar_height);
        // The board excludes the progress bar strip, and the note parameters receive a quarter of
        // the board height, e.g. 880 px board gives 220.
        int gameBoardHeight = mGameViewHeight - spaceForProgressBar;

        mNoteSpriteParams =
                new NoteSpriteParams(mContext, (float)gameBoardHeight / 4);

        //Sprites
        mBackground = new BackgroundSprite(mNoteSpriteParams,
                mGameViewWidth, gameBoardHeight,
                res.getColor(R.color.ldp_background),
                res.getColor(R.color.ldp_background_light),
                mNotesTypeface);

        mCenterLine = new CenterLineSprite(res.getDimensionPixelSize(R.dimen.ldp_game_center_line_width),
                gameBoardHeight, mNoteSpriteParams.getCellSize(),
                res.getColor(R.color.ldp_center_line),
                res.getColor(R.color.ldp_center_line_background),
                mGame.getBeatDurationMs(),
                mGame.isMetronomeEnabled());

        mStartTextSprite = new StartTextSprite(mTextLabelsTypeface,
                new String[]{res.getString(R.string.game_start_anim_3),
                        res.getString(R.string.game_start_anim_2),
                        res.getString(R.string.game_start_anim_1),
                        res.getString(R.string.game_start_anim_go)},
                mGameViewWidth,
                mGameViewHeight,
                mNoteSpriteParams.getCellSize());

        mBeatDuration = mGame.getBeatDurationMs();
        mIsMetronomeEnabled = mGame.isMetronomeEnabled();

        mProgressBarSprite = new ProgressBarSprite(mGame.getGameDurationMs(), mGameViewWidth,
                spaceForProgressBar, gameBoardHeight,
                res.getColor(R.color.ldp_center_line_foreground),
                res.getColor(R.color.ldp_background_dark));

        // Add all non note sprites
        mSprites.add(mBackground);
        mSprites.add(mProgressBarSprite);
        mSprites.add(mCenterLine);
        mSprites.add(mStartTextSprite);

        //Initialize mVisibleCellsForward
        mVisibleCellsForward = (int) (mGameViewWidth / mNoteSpriteParams.getCellSize()) + 1;
        mVisibleCellsForward -= GameConstants.CENTER_LINE_OFFSET;

        fillPools();
    }

    public void addDoneTextSprite(long doneTextAnimationDurationMs) {

        Resources res = mContext.getResources();

        mDoneTextSprite = new DoneTextSprite(
                mTextLabelsTypeface,
                res.getString(R.string.game_start_anim_done),
                doneTextAnimationDurationMs,
                mGameViewWidth, mGameViewHeight,
                mNoteSpriteParams.getCellSize());

        mSprites.add(mDoneTextSprite);
    }

    public List<Sprite> getSprites() {
        return mSprites;
    }

    public void update(long gameTimeMs) {
        addVisibleNotes(gameTimeMs);
        removeInvisibleNotes(gameTimeMs);
    }

    /**
     * Returns while paused, so the start times are captured on the first unpaused call and the
     * beat count is measured from there.
     */
    public void updateMetronome(long presentationTimeMs, long gameTimeMs) {

        if(mGame.isPaused()) {
            return;
        }

        if(mStartGameTimeMs == Long.MIN_VALUE) {
            mStartGameTimeMs = gameTimeMs;
        }
        if(mStartMetronomeTimeMs == Long.MIN_VALUE) {
            mStartMetronomeTimeMs = presentationTimeMs;
        }

        long gameElapsed = gameTimeMs - mStartGameTimeMs;
        long startMetronomeTimeMs = presentationTimeMs - mStartMetronomeTimeMs;

        double beatCount;
        // Live mode counts beats from game time and other modes count from presentation time. With
        // a 500 ms beat and 1250 ms elapsed, beatCount is 2.5, so the whole part is 2, the
        // fraction is 0.5 and the fraction in ms is 250.
        if(mGame.getGameMode() == RhythmsConstants.GAME_MODE_LIVE) {
            beatCount = gameElapsed / mBeatDuration;
        } else {
            beatCount = startMetronomeTimeMs / mBeatDuration;
        }

        long beatCountInt = (long)beatCount;
        double beatCountFraction = beatCount - beatCountInt;

        double beatCountFractionMs = mBeatDuration * beatCountFraction;

        ((CenterLineSprite) mCenterLine).updateMetronome(beatCountFractionMs);

        // The count-in text is shown for the first four beats, then removed from the list once;
        // setting the field to null keeps later calls from removing it again.
        if (beatCount < START_TEXT_ANIMATION_BEATS_COUNT) {
            ((StartTextSprite) mStartTextSprite).updateMetronome(beatCountInt, beatCountFraction);
        } else if (mStartTextSprite != null) {
            mSprites.remove(mStartTextSprite);
            mStartTextSprite = null;
        }

        playMetronome(beatCountFraction);
    }

    /**
     * Finds a visible note sprite by its cell range rather than by identity and returns the first
     * match, or null when no such sprite is on screen.
     */
    public RectF getNoteCoordsRect(Note note) {
        long start = note.cellStart;
        long end = note.cellEnd;

        for (int i = 0; i < mSprites.size(); i++) {
            Sprite sprite = mSprites.get(i);
            if (sprite instanceof NoteSprite) {
                NoteSprite noteSprite = (NoteSprite) sprite;
                long cellStart = noteSprite.getNote().cellStart;
                long cellEnd = noteSprite.getNote().cellEnd;

                if (cellStart == start && cellEnd == end) {
                    return noteSprite.getCoordsRect();
                }
            }
        }
        return null;
    }

    /**
     * A tick plays when the fraction wraps to a new beat, unless that beat was already played
     * early. For example, with fractions 0.96, 0.99 and 0.02, the tick plays at 0.99 and the wrap
     * at 0.02 only clears the flag. If a frame jumps from 0.96 to 0.03, the wrap itself plays the
     * tick.
     */
    private void playMetronome(double beatCountFraction) {
        boolean shouldPlay = false;
        if(beatCountFraction < mLastBeatFraction) {
            if(!mLastBeatCountedByTickPart) {
                shouldPlay = true;
            } else {
                mLastBeatCountedByTickPart = false;
            }
        }

        if(beatCountFraction >= PLAY_METRONOME_AFTER_TICK_PART && !mLastBeatCountedByTickPart) {
            mLastBeatCountedByTickPart = true;
            shouldPlay = true;
        }

        // Once the game is completed, no tick plays and the beat count stops advancing.
        if(mGame.isGameCompleted()) {
            shouldPlay = false;
        }
        if(shouldPlay) {
            // With the metronome disabled, only the first bar still sounds as a count-in. Sound 0
            // marks each bar's first beat and sound 1 marks the other beats; with four beats per
            // bar, counts 0 and 4 use sound 0. The count advances even when no sound plays.
            if (mIsMetronomeEnabled || mMetronomeBeatCount < GameConstants.BEAT_COUNT_PER_BAR) {
                boolean secondSound = mMetronomeBeatCount % GameConstants.BEAT_COUNT_PER_BAR != 0;
                mGamePresenter.playSound((secondSound) ? 1 : 0, mMetronomeVolume);
            }
            mMetronomeBeatCount++;
        }
        mLastBeatFraction = beatCountFraction;
    }

    private void fillPools() {
        for(int i = 0; i < ParticleSpritesPool.POOL_SIZE; i++) {
            ParticleSprite sprite = new ParticleSprite();
            ParticleSpritesPool.getInstance().release(sprite);
        }

        // Note sprites are built in rhythms mode for every mode except preview.
        boolean rythmsMode = (mGame.getGameMode() != RhythmsConstants.GAME_MODE_PREVIEW);

        for(int i = 0; i < NoteSpritePools.POOL_SIZE; i++) {
            NoteSprite noteSprite = new NoteSprite(mNoteSpriteParams, mNotesTypeface, rythmsMode);
            NoteSpritePools.getNotesPoolInstance().release(noteSprite);

            LongNoteSprite longNoteSprite = new LongNoteSprite(mNoteSpriteParams, mNotesTypeface, rythmsMode);
            NoteSpritePools.getLongNotesPoolInstance().release(longNoteSprite);
        }
    }

    /**
     * Relies on the notes being ordered by starting cell, because it stops at the first note that
     * is not yet in view.
     */
    private void addVisibleNotes(long gameTimeMs) {
        boolean done = false;
        while (!done) {
            if (mNextNoteIndexToShow == mGame.getNotes().size()) {
                break;
            }

            Note note = mGame.getNote(mNextNoteIndexToShow);

            // A note appears once game time reaches its start cell minus the visible-cell window.
            // For example, with cellStart 10, a window of 6 and 250 ms cells, it appears at
            // (10-6)*250 = 1000 ms.
            if (gameTimeMs >= (note.cellStart - mVisibleCellsForward) * mGame.getCellDurationMs()) {
                NoteSprite noteSprite = NoteSpriteProvider.acquireNoteSprite(note, mGame.getCellDurationMs());
                if (noteSprite != null) {
                    mSprites.add(noteSprite);
                    mNextNoteIndexToShow++;
                }
            } else {
                done = true;
            }
        }
    }

    /**
     * Uses the iterator's remove so that sprites can leave the list while it is being walked.
     */
    private void removeInvisibleNotes(long gameTimeMs) {
        Iterator<Sprite> it = mSprites.iterator();
        while (it.hasNext()) {
            Sprite sprite = it.next();
            if (sprite instanceof NoteSprite) {
                NoteSprite noteSprite = (NoteSprite) sprite;
                Note note = noteSprite.getNote();
                // A note stays until its end cell plus the center-line offset plus one cell has
                // passed. With cellEnd 12, offset 2 and 250 ms cells, it is removed at
                // (12+2+1)*250 = 3750 ms.
                if (gameTimeMs >= (note.cellEnd + GameConstants.CENTER_LINE_OFFSET + 1) * mGame.getCellDurationMs()) {
                    it.remove();
                    releaseNoteIntoPool(noteSprite);
                }
            }
        }
    }

    private void releaseNoteIntoPool(NoteSprite noteSprite) {
        noteSprite.recycle();

        // The sprite goes back to the pool matching its note type, so long-note sprites return to
        // the long-note pool.
        if(noteSprite.getNote().isLong()) {
            NoteSpritePools.getLongNotesPoolInstance().release((LongNoteSprite)noteSprite);
        } else {
            NoteSpritePools.getNotesPoolInstance().release(noteSprite);
        }
    }
}

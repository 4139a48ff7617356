/*
 * Draws one note as a rounded rectangle that scrolls horizontally with game time, with a label or
 * score in the middle and a particle burst when it is hit. Sprites are reused: init binds a note
 * and computes its vertical placement and particle setup once, then update must run each frame
 * before draw so the rectangle and animation values are current. Animations are latched once, when
 * the note is first seen missed or completed. A completed note's fill fades out over 250 ms, and a
 * missed note shrinks to 0.8 scale and blends to grey over 250 ms.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.calrozo.rhythms.Screens.Game.Model.Note;
import com.calrozo.rhythms.Screens.Game.Utils.GameConstants;
import com.calrozo.rhythms.Screens.Game.Utils.GameUtils;
import com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem.ParticleSystem;

public class NoteSprite implements Sprite {

    /**
     * Final size a missed note shrinks to, as a fraction of its full rectangle and text size.
     */
    protected static final float MISSED_NOTE_ANIMATION_SCALE = 0.8f;
    protected static final int NOTE_COMPLETED_ANIMATION_DURATION = 250; //ms
    protected static final int NOTE_MISSED_ANIMATION_DURATION = 250; //ms

    protected static final int NOTE_HIT_PARTICLES_COUNT = 20;
    protected static final int MISSED_NOTE_ANIMATION_COLOR = Color.argb(255, 127, 127, 127);

    /**
     * Multiplier for text size, taken from getAnimatedScale on each update.
     */
    protected float mAnimatedScale;
    protected float mAnimatedNoteHeight;

    protected Paint mPaint = new Paint();
    protected Note mNote;
    protected int mNoteLine;
    protected float mCellSize;
    protected double mCellDurationMs;
    protected long mTimeMs;
    protected float mCellLeft;
    protected float mNoteTop;
    protected float mTextSize;

    protected float mNoteMarginX; //just for visual effect
    protected int mNoteHeight;
    protected float mCornerRadius;
    /**
     * -1 means no animation has started yet, and updateAnimations uses it to record the start time
     * only once.
     */
    protected long mAnimationStartTimeMs = -1;

    protected RectF mCoordsRect = new RectF();

    protected Rect mTextBounds = new Rect();

    protected ParticleSystem mParticleSystem = new ParticleSystem();


    /**
     * Stays -1 until the hit burst fires, and is reset by init.
     */
    protected long mNoteHitParticlesEmitStart = -1;

    protected int mAnimatedColor;
    protected float mAnimatedFillAlpha;

    protected NoteSpriteParams mNoteSpriteParams;


    /**
     * When true, completed notes show their score in place of their label.
     */
    protected boolean mAllowScores;

    public NoteSprite(NoteSpriteParams noteSpriteParams, Typeface typeface, boolean allowScores) {
        mNoteSpriteParams = noteSpriteParams;
        mCellSize = mNoteSpriteParams.getCellSize();
        mAllowScores = allowScores;

        mPaint.setTypeface(typeface);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    /**
     * Resets both animation markers because a pooled sprite may still hold state from its previous
     * note.
     */
    public void init(Note note, double cellDurationMs) {
        mAnimationStartTimeMs = -1;
        mNoteHitParticlesEmitStart = -1;

        mNote = note;
        mCellDurationMs = cellDurationMs;
        mNoteLine = note.index / 3;
        calcFixedValues();

        mTextSize = mNoteSpriteParams.getTextSize();
        // A note that shares its cell with other sub-lines gets the smaller text so it fits the
        // shorter box.
        if (mNote.subLinesUsed > 1) {
            mTextSize = mNoteSpriteParams.getTextSizeSmall();
        }
    }

    /**
     * With cellSize 100 and SIZE_RATIO 0.8, standardIndent is 10. One sub-line gives height 80.
     * With two sub-lines of 50, the outer edge keeps 10 and the shared edge gets 5, giving height
     * 35, and index 1 starts 55 into the cell. With three sub-lines of 33.33, the separator
     * spacing is 3.33. The middle note's indents of 6.67 each make it 20 high, the same as the
     * outer ones (33.33 - 10 - 3.33), so all three sub-notes match.
     */
    private void calcFixedValues() {
        float subLineSize = mCellSize / mNote.subLinesUsed;
        float standardIndent = mCellSize * ((1.0f - NoteSpriteParams.SIZE_RATIO) / 2.0f);
        float topIndent, bottomIndent;

        switch (mNote.subLinesUsed) {

            case 1:
                topIndent = standardIndent;
                bottomIndent = standardIndent;
                break;

            case 2:
                switch (mNote.subLineIndex) {

                    case 0:
                        topIndent = standardIndent;
                        bottomIndent = subLineSize * ((1.0f-NoteSpriteParams.SIZE_RATIO) / 2.0f);
                        break;

                    case 1:
                        topIndent = subLineSize * ((1.0f-NoteSpriteParams.SIZE_RATIO) / 2.0f);
                        bottomIndent = standardIndent;
                        break;

                    default:
                        topIndent = 0;
                        bottomIndent = 0;
                }
                break;

            case 3:
                switch (mNote.subLineIndex) {

                    case 0:
                        topIndent = standardIndent;
                        bottomIndent = subLineSize * ((1.0f-NoteSpriteParams.SIZE_RATIO) / 2.0f);
                        break;

                    case 1:
                        float separatorLineSpacing = subLineSize * ((1.0f-NoteSpriteParams.SIZE_RATIO) / 2.0f);
                        topIndent = (subLineSize - (subLineSize - standardIndent - separatorLineSpacing)) / 2.0f; //(!) not same as standard indent
                        bottomIndent = topIndent;
                        break;

                    case 2:
                        topIndent = subLineSize * ((1.0f-NoteSpriteParams.SIZE_RATIO) / 2.0f);
                        bottomIndent = standardIndent;
                        break;

                    default:
                        topIndent = 0;
                        bottomIndent = 0;
                }
                break;

            // Any other sub-line count or index gets no indent and takes the full sub-line height.
            default:
                topIndent = 0;
                bottomIndent = 0;
        }

        // The cast to int truncates, so a height of 35.9 becomes 35.
        mNoteHeight = (int)(subLineSize - topIndent - bottomIndent);
        // Row offset plus sub-line offset plus the top indent, measured from the top of the lane
        // area.
        mNoteTop = mNoteLine * mCellSize + mNote.subLineIndex * mCellSize/mNote.subLinesUsed + topIndent;
        // The horizontal margin is always the standard indent, so width stays 80 percent of the
        // cell however many sub-lines there are.
        mNoteMarginX = standardIndent;
        mCornerRadius = mCellSize * NoteSpriteParams.CORNER_RADIUS_FACTOR;

        initParticleSystem();
    }

    /**
     * Runs again on each init, so particles take the current note's column colour and height.
     */
    protected void initParticleSystem() {
        mParticleSystem.init(
                mNoteSpriteParams,
                mNoteSpriteParams.getNoteColor(mNote),
                NoteSpriteParams.PARTICLE_LIFETIME_FROM_MS,
                NoteSpriteParams.PARTICLE_LIFETIME_TO_MS,
                mNoteHeight);
        mParticleSystem.setEmittingArea(mCoordsRect);
    }

    public Note getNote() {
        return mNote;
    }

    /**
     * Particles are drawn first so the note is painted over them. The stroke reuses the colour
     * fillNote set, so fill must come before stroke.
     */
    public void draw(Canvas canvas) {
        mParticleSystem.draw(canvas, mTimeMs);

        fillNote(canvas);
        strokeNote(canvas);
        drawNoteText(canvas);
    }

    @Override
    public int getZindex() {
        return 0;
    }

    /**
     * Example: cellStart 10, gameTime 2000 and cellDuration 500 put the note 6 cells from the
     * origin, plus the center-line offset. It reaches that offset when gameTime equals cellStart
     * times cellDuration. The rectangle is rebuilt unscaled each frame, so the missed-note shrink
     * does not compound.
     */
    public void update(long systemTimeMS, long gameTimeMs) {
        mTimeMs = systemTimeMS;
        mCellLeft = (float)((mNote.cellStart - (double)gameTimeMs / mCellDurationMs) * mCellSize + mCellSize * GameConstants.CENTER_LINE_OFFSET);
        mCoordsRect.set(mCellLeft+mNoteMarginX, mNoteTop, mCellLeft+mCellSize-mNoteMarginX, mNoteTop+mNoteHeight);

        // Must come before the getters below, because they subtract mAnimationStartTimeMs.
        updateAnimations();
        // Empty here; it is an override hook that runs after the animation start is known.
        stopCompletedAnimations();
        scaleAnimatedCoordsRect();
        mAnimatedFillAlpha = getAnimatedFillAlpha();
        mAnimatedColor = getAnimatedColor();
        mAnimatedScale = getAnimatedScale();

        // Particles advance on system time, not game time.
        mParticleSystem.update(systemTimeMS);
    }

    public RectF getCoordsRect() {
        return mCoordsRect;
    }

    /**
     * setColor also sets the paint's alpha from the colour, so the fade alpha must be applied
     * after it.
     */
    protected void fillNote(Canvas canvas) {
        mPaint.setColor(mAnimatedColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha((int)(mAnimatedFillAlpha * 255));
        canvas.drawRoundRect(mCoordsRect, mCornerRadius, mCornerRadius, mPaint);
    }

    /**
     * Alpha is reset to 255 so the outline stays opaque while the fill fades.
     */
    protected void strokeNote(Canvas canvas) {
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mNoteSpriteParams.getStrokeWidth());
        canvas.drawRoundRect(mCoordsRect, mCornerRadius, mCornerRadius, mPaint);
    }

    /**
     * Text shrinks along with a missed note's rectangle through mAnimatedScale.
     */
    protected void drawNoteText(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mTextSize *mAnimatedScale);
        String displayNoteString = getNoteString(mNote);

        if (mNote.isCompleted() && mAllowScores) {
            displayNoteString = formatScoreString(mNote.score);
        }

        mPaint.getTextBounds(displayNoteString , 0, displayNoteString.length(), mTextBounds);
        float textWidth = mPaint.measureText(displayNoteString);
        // The baseline goes half the text bounds' height below the center, which centers the
        // glyphs vertically.
        float textCenterY = (mCoordsRect.bottom - mCoordsRect.top)/2f + mCoordsRect.top;
        canvas.drawText(displayNoteString, (mCoordsRect.right - mCoordsRect.left)/2f + mCoordsRect.left - textWidth/2,
                textCenterY + mTextBounds.height()/2f, mPaint);

    }

    /**
     * The early return means the start time and the hit burst are each triggered once per init.
     */
    protected void updateAnimations() {
        if (mAnimationStartTimeMs != -1) {
            return;
        }

        if (mNote.isMissed || isNoteCompleted()) {
            mAnimationStartTimeMs = mTimeMs;
        }

        if (mNote.isCompleted() && !mNote.isLong()) {
            mNoteHitParticlesEmitStart = mTimeMs;
            mParticleSystem.startEmitting(NOTE_HIT_PARTICLES_COUNT);
        }
    }

    protected void stopCompletedAnimations() {
    }

    protected boolean isNoteCompleted() {
        return mNote.isCompleted();
    }

    /**
     * Example: 100 ms into the animation the alpha is 1 - 100/250 = 0.6, and from 250 ms on it
     * stays 0.
     */
    protected float getAnimatedFillAlpha() {
        float alpha = 1.0f;

        if (isNoteCompleted()) {
            long drawDurationMs = mTimeMs - mAnimationStartTimeMs;
            if (drawDurationMs > NOTE_COMPLETED_ANIMATION_DURATION) {
                drawDurationMs = NOTE_COMPLETED_ANIMATION_DURATION;
            }

            alpha = 1.0f - (float)drawDurationMs / (float)NOTE_COMPLETED_ANIMATION_DURATION;
        }

        return alpha;
    }

    /**
     * Example: at 125 ms the linear part is 0.5, mapped to 0.8 + 0.5 * 0.2 = 0.9. From 250 ms on
     * it stays 0.8.
     */
    protected float getAnimatedScale() {
        float scale = 1.0f;
        if (mNote.isMissed) {
            long drawDurationMs = mTimeMs - mAnimationStartTimeMs;
            if (drawDurationMs > NOTE_MISSED_ANIMATION_DURATION) {
                drawDurationMs = NOTE_MISSED_ANIMATION_DURATION;
            }

            scale = 1.0f - (float)drawDurationMs / (float)NOTE_MISSED_ANIMATION_DURATION;
            scale = MISSED_NOTE_ANIMATION_SCALE + scale * (1.0f - MISSED_NOTE_ANIMATION_SCALE);
        }
        return scale;
    }

    /**
     * Shrinks the rectangle about its own center, so a missed note stays in place while it gets
     * smaller.
     */
    protected void scaleAnimatedCoordsRect() {
        if (mNote.isMissed) {
            float centerX = (mCoordsRect.right - mCoordsRect.left)/2f + mCoordsRect.left;
            float centerY = (mCoordsRect.bottom - mCoordsRect.top)/2f + mCoordsRect.top;
            float width = mCoordsRect.width();
            float height = mCoordsRect.height();

            float animatedScale = getAnimatedScale();
            mAnimatedNoteHeight = height*animatedScale;
            mCoordsRect.set(
                    centerX-width*animatedScale/2,
                    centerY-mAnimatedNoteHeight/2,
                    centerX+width*animatedScale/2,
                    centerY+mAnimatedNoteHeight/2
            );
        } else {
            mAnimatedNoteHeight = mCoordsRect.height();
        }
    }

    /**
     * Blends linearly from the column colour to grey over the missed duration, then holds the
     * grey.
     */
    protected int getAnimatedColor() {
        if (mNote.isMissed) {
            long drawDurationMs = mTimeMs - mAnimationStartTimeMs;
            if (drawDurationMs < NOTE_MISSED_ANIMATION_DURATION) {
                float colorBlendedFactor = (float)drawDurationMs / (float)NOTE_MISSED_ANIMATION_DURATION;
                return blendColor(
                        mNoteSpriteParams.getNoteColor(mNote),
                        MISSED_NOTE_ANIMATION_COLOR,
                        colorBlendedFactor);
            } else {
                return MISSED_NOTE_ANIMATION_COLOR;
            }
        } else {
            return mNoteSpriteParams.getNoteColor(mNote);
        }

    }

    /**
     * Blends each ARGB channel separately and truncates it, so 0 to 127 at factor 0.5 gives 63.
     */
    protected int blendColor(int color1, int color2, float factor) {
        int a = (int)blendValues(Color.alpha(color1), Color.alpha(color2), factor);
        int r = (int)blendValues(Color.red(color1), Color.red(color2), factor);
        int g = (int)blendValues(Color.green(color1), Color.green(color2), factor);
        int b = (int)blendValues(Color.blue(color1), Color.blue(color2), factor);

        return Color.argb(a, r, g, b);
    }

    protected float blendValues(float from, float to, float factor) {
        return from * (1f - factor) + to * factor;
    }

    /**
     * Combines the row prefix with the 1-based position in the row, so index 4 gives the prefix
     * followed by "2".
     */
    protected String getNoteString(Note note) {
        return GameUtils.getNotesLinePrefix(note.index) +
                (note.index % 3 + 1);
    }

    /**
     * The score is scaled by 100 and rounded, so 0.876 shows as "88".
     */
    protected String formatScoreString(double score) {
        return "" + Math.round(score * 100);
    }

    /**
     * Only recycles the particle system; it does not put this sprite back into a pool.
     */
    public void recycle() {
        mParticleSystem.recycle();
    }
}

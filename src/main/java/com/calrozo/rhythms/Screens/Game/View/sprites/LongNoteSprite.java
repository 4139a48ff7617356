/*
 * Adds to the base note sprite the long body of a note that spans several cells. The body is drawn
 * beneath the base drawing. Each update() runs the base update first, then rebuilds the body
 * rectangle from the head rectangle and the note's cell span. It also rebuilds the completed-part
 * rectangle from the completed fraction and starts particles while the note is held. In this
 * class, emission stops only once the note's end is completed, and only then does the body get an
 * outline and, if scores are allowed, a score label.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class LongNoteSprite extends NoteSprite {
    private static final float LONG_NOTE_COLOR_ALPHA = 0.5f;
    private static final int LONG_NOTE_HIT_EMITTER_SPEED = 200;

    private RectF mLongCoordsRect = new RectF();
    private RectF mLongCompletedCoordsRect = new RectF();
    private RectF mLongNoteEmittingRect = new RectF();

    public LongNoteSprite(NoteSpriteParams params, Typeface mainTypeFace, boolean allowScores) {
        super(params, mainTypeFace, allowScores);
    }

    @Override
    public void draw(Canvas canvas) {
        // The body is painted first, so the base drawing lands on top of it.
        drawLongNote(canvas);

        super.draw(canvas);
    }

    @Override
    protected void initParticleSystem() {
        super.initParticleSystem();
        // Set after super.initParticleSystem(), so this speed is the one the long note's system is
        // left with.
        mParticleSystem.setEmitterSpeed(LONG_NOTE_HIT_EMITTER_SPEED);
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {
        super.update(systemTimeMS, gameTimeMs);

        // Init long coordinates
        float longCoordsRectWidth = mCoordsRect.left - mCellLeft;
        float longCoordsRectRightBoundWidth = mNote.cellEnd - mNote.cellStart + 1;
        // The body ends at the centre of the last occupied cell. With cells 2 to 5, a 50-pixel
        // cell and the head 5 pixels into its cell, the width is 4 * 50 - 5 - 25 = 170, so the
        // right edge is mCellLeft + 175.
        float longCoordsRectWidthTotal = longCoordsRectRightBoundWidth * mCellSize -
                longCoordsRectWidth -
                mCellSize / 2 ;

        mLongCoordsRect.set(
                mCellLeft + longCoordsRectWidth,
                mCoordsRect.top,
                mCellLeft + longCoordsRectWidth + longCoordsRectWidthTotal,
                mCoordsRect.top + mAnimatedNoteHeight
        );

        // Init completed part of note
        if (mNote.completedPart > 0) {
            // While nothing is completed, the completed and emitting rectangles keep their
            // previous values, and drawCompletedPart() skips them under the same test.
            updateLongNoteCompletedCoordsRect();
        }

        updateLongNoteAnimation();
    }

    private void updateLongNoteCompletedCoordsRect() {
        double completedPartFactor = mNote.completedPart;
        // Progress runs from the centre of the first cell to the centre of the last. With 4
        // occupied cells of 50 pixels and completedPart 0.5, the right edge is mCellLeft + 150 *
        // 0.5 + 25 = mCellLeft + 100.
        double longCoordsRectWidthTotal = (mNote.getOccupiedCells() - 1.0) * mCellSize;

        mLongCompletedCoordsRect.set(
                mLongCoordsRect.left,
                mLongCoordsRect.top,
                (float) (mCellLeft + (longCoordsRectWidthTotal * completedPartFactor + mCellSize / 2.0)),
                mLongCoordsRect.bottom);


        // Particles come from a strip one maximum particle size wide at the leading edge of the
        // completed part.
        mLongNoteEmittingRect.set(
                mLongCompletedCoordsRect.right - mNoteSpriteParams.getParticleSizeMax(),
                mLongCompletedCoordsRect.top,
                mLongCompletedCoordsRect.right,
                mLongCompletedCoordsRect.bottom
        );

        mParticleSystem.setEmittingArea(mLongNoteEmittingRect);
    }

    @Override
    protected void stopCompletedAnimations() {
        super.stopCompletedAnimations();

        if (mParticleSystem.isEmitting()) {
            if (mNote.isCompletedEnd()) {
                mParticleSystem.stopEmitting();
            }
        }
    }

    @Override
    protected boolean isNoteCompleted() {
        return mNote.isCompletedEnd();
    }

    private void updateLongNoteAnimation() {
        if (!isNoteCompleted()) {
            if (mNote.isHold) {
                if (!mParticleSystem.isEmitting()) {
                    mParticleSystem.startEmitting();
                }
            }
        }
    }

    private void drawLongNote(Canvas canvas) {
        fillLongNote(canvas);
        strokeLongNote(canvas);
        drawCompletedPart(canvas);
        drawEndText(canvas);
    }

    private void fillLongNote(Canvas canvas) {
        mPaint.setColor(mAnimatedColor);
        mPaint.setAlpha((int) (255 * mAnimatedFillAlpha * LONG_NOTE_COLOR_ALPHA));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(
                mLongCoordsRect,
                mCornerRadius,
                mCornerRadius,
                mPaint);
    }

    private void strokeLongNote(Canvas canvas) {
        if (!mNote.isCompletedEnd()) {
            return;
        }

        // The outline fades in as the fill alpha fades out, and it keeps the colour set by
        // fillLongNote().
        mPaint.setAlpha((int)(255 * (1 - mAnimatedFillAlpha)));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(
                mLongCoordsRect,
                mCornerRadius,
                mCornerRadius,
                mPaint);
    }

    private void drawCompletedPart(Canvas canvas) {
        if (mNote.completedPart > 0) {
            mPaint.setAlpha((int) (255 * mAnimatedFillAlpha));
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(
                    mLongCompletedCoordsRect,
                    mCornerRadius,
                    mCornerRadius,
                    mPaint
            );
        }
    }

    private void drawEndText(Canvas canvas) {
        if (mNote.isCompletedEnd() && mAllowScores) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);

            mPaint.setTextSize(mTextSize *mAnimatedScale);

            String scoreStr = formatScoreString(mNote.scoreEnd);
            float noteCenterY = (mCoordsRect.bottom - mCoordsRect.top) / 2 +
                    mCoordsRect.top;

            // The label starts one stroke width right of the body. Subtracting half of descent
            // plus ascent, a negative sum, centres the glyphs vertically on the head's centre.
            canvas.drawText(scoreStr,
                    mLongCoordsRect.right + mNoteSpriteParams.getStrokeWidth(),
                    noteCenterY - (mPaint.descent() + mPaint.ascent()) / 2,
                    mPaint
            );
        }
    }
}

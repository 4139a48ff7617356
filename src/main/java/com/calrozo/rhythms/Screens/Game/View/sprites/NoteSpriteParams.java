/*
 * Turns one cell size into the pixel sizes and column colours used to draw notes and their
 * particles. Every size is computed once in the constructor as a fraction of the cell size, and
 * the getters return the stored values. Particle speed and force ranges scale with the cell size,
 * and the rotation range does not.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.content.Context;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.Model.Note;

public class NoteSpriteParams {

    public static final int PARTICLE_LIFETIME_FROM_MS = 300;
    public static final int PARTICLE_LIFETIME_TO_MS = 600;
    private static final float PARTICLE_SPEED_VECTOR_RANGE_MODULUS = 3.0f;
    private static final float PARTICLE_FORCE_VECTOR_RANGE_MODULUS = 8.0f;
    private static final float PARTICLE_ROTATION_SPEED_RANGE_MODULUS_DEG = 200.0f;

    public static final float CORNER_RADIUS_FACTOR = 0.11f;
    /**
     * Fraction of the cell a note fills. NoteSprite splits the remainder into equal indents on
     * each side.
     */
    public static final float SIZE_RATIO = 0.80f;
    private static final float STROKE_WIDTH = 0.05f; //% of cell size
    private static final float TEXT_SIZE = 0.45f;
    private static final float PARTICLE_SIZE_MIN = 0.4f;
    private static final float PARTICLE_SIZE_MAX = 0.70000005f;

    public float getParticleSpeedVectorRangeModulus() {
        return mCellSize * PARTICLE_SPEED_VECTOR_RANGE_MODULUS;
    }

    public float getParticleForceVectorRangeModulus() {
        return mCellSize * PARTICLE_FORCE_VECTOR_RANGE_MODULUS;
    }

    public float getParticleRotationSpeedRangeModulusDeg() {
        return PARTICLE_ROTATION_SPEED_RANGE_MODULUS_DEG;
    }

    private float mTextSizeSmall;
    private static final float TEXT_SIZE_SMALL = 0.3f;
    private float mCellSize;
    private int[] mNoteColorsByColumn;

    private float mTextSize;
    private float mStrokeWidth;
    private float mParticleSizeMin;
    private float mParticleSizeMax;

    /**
     * Example: a cell size of 100 gives text 45, small text 30, stroke 5 and particle sizes from
     * 40 to 70.
     */
    public NoteSpriteParams(Context context, float cellSize) {
        mCellSize = cellSize;

        // Colours are stored by column index 0, 1 and 2, in this order.
        mNoteColorsByColumn = new int[]{
                context.getResources().getColor(R.color.ldp_pad_green),
                context.getResources().getColor(R.color.ldp_pad_blue),
                context.getResources().getColor(R.color.ldp_pad_purple)
        };

        mTextSize = mCellSize * TEXT_SIZE;

        mTextSizeSmall = mCellSize * TEXT_SIZE_SMALL;

        mStrokeWidth = mCellSize * STROKE_WIDTH;

        mParticleSizeMin = mCellSize * PARTICLE_SIZE_MIN;
        mParticleSizeMax = mCellSize * PARTICLE_SIZE_MAX;
    }

    public float getCellSize() {
        return mCellSize;
    }

    /**
     * The column must be 0, 1 or 2, or the array lookup throws.
     */
    public int getNoteColor(Note note) {
        return mNoteColorsByColumn[note.getColumn()];
    }

    public float getTextSize() {
        return mTextSize;
    }

    public float getTextSizeSmall() {
        return mTextSizeSmall;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public float getParticleSizeMin() {
        return mParticleSizeMin;
    }

    public float getParticleSizeMax() {
        return mParticleSizeMax;
    }
}

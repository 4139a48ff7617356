/*
 * Emits, ages and draws ParticleSprite objects taken from the shared pool, placing each at random
 * inside a rectangle. init sets color, lifetime range and note height and clears emission state.
 * The emitting area, emitter speed and NoteSpriteParams must be set before any emission, because
 * emitParticle reads them. Emission is either continuous at mEmitterSpeed particles per second or
 * a single burst of a fixed count that stops itself. Each update emits, then returns expired
 * particles to the pool, then moves the rest, and draw renders them with the same clock.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.calrozo.rhythms.Screens.Game.View.sprites.NoteSpriteParams;

import java.util.ArrayList;

public class ParticleSystem {

    private static final int PARTICLES_ARRAY_INITIAL_CAPACITY = 200;

    private NoteSpriteParams mNoteSpriteParams;
    private boolean mIsEmitting = false;

    private RectF mEmittingArea;
    private float mNoteHeight;
    private int mEmitterSpeed;
    /**
     * Part of a particle owed but not yet emitted, kept between updates so that slow rates still
     * emit over time.
     */
    private double mEmitCountFractionalPart = 0;
    private int mEmitterColor;

    /**
     * -1 selects continuous emission; any other value is a burst size that the next update emits
     * all at once.
     */
    private int mEmitAtOnceCount = -1;

    private float mParticleLifetimeMinMs;
    private float mParticleLifetimeMaxMs;

    private ArrayList<ParticleSprite> mParticles = new ArrayList<>(PARTICLES_ARRAY_INITIAL_CAPACITY);
    private long mLastEmitTimeMs = -1;

    public void init(NoteSpriteParams noteSpriteParams, int color, int particleLifetimeMinMs, int particleLifetimeMaxMs, float noteHeight) {
        mEmitterColor = color;
        mNoteSpriteParams = noteSpriteParams;
        mParticleLifetimeMinMs = particleLifetimeMinMs;
        mParticleLifetimeMaxMs = particleLifetimeMaxMs;
        mNoteHeight = noteHeight;

        mLastEmitTimeMs = -1;
        mEmitAtOnceCount = -1;
        mEmitCountFractionalPart = 0;
        mIsEmitting = false;
        mParticles.clear();
    }

    public void setEmitterSpeed(int emitterSpeed) {
        this.mEmitterSpeed = emitterSpeed;
    }

    public void startEmitting() {
        mIsEmitting = true;
        mEmitAtOnceCount = -1;
        mEmitCountFractionalPart = 0;
        // As after init, the first update only sets the time base, so the stopped time emits
        // nothing.
        mLastEmitTimeMs = -1;
    }

    /**
     * Burst mode: the next update emits emitAtOnceCount particles with the same emit time and then
     * stops emitting.
     */
    public void startEmitting(int emitAtOnceCount) {
        mIsEmitting = true;
        mEmitCountFractionalPart = 0;
        mEmitAtOnceCount = emitAtOnceCount;
    }

    public void stopEmitting() {
        mIsEmitting = false;
    }

    public boolean isEmitting() {
        return mIsEmitting;
    }

    public void setEmittingArea(RectF emittingArea) {
        this.mEmittingArea = emittingArea;
    }

    /**
     * Expired particles are removed before the update loop so they are not moved. Particles
     * emitted here get their first update in the same call, which only sets their time base.
     */
    public void update(long nowTimeMs) {
            emit(nowTimeMs);
            removeOldParticles(nowTimeMs);
            updateParticles(nowTimeMs);
    }

    public void updateParticles(long timeMs)    {
        for (ParticleSprite particle : mParticles) {
            particle.update(timeMs);
        }
    }

    public void draw(Canvas canvas, long timeMs) {
        for (ParticleSprite particle : mParticles) {
            particle.draw(canvas, timeMs);
        }
    }

    private void emit(long emitTimeMs) {
        if (!mIsEmitting)
            return;

        if (mEmitAtOnceCount != -1) {
            for (int i = 0; i < mEmitAtOnceCount; i++)
                emitParticle(emitTimeMs);

            stopEmitting();
            return;
        }

        double emitterSpeed = mEmitterSpeed;

        if (mLastEmitTimeMs != -1 && emitTimeMs - mLastEmitTimeMs < (emitterSpeed / 1000 / 1000))
            return;

        // The first continuous update after start only records the time, so no particles come from
        // the time before it.
        if (mLastEmitTimeMs == -1) {
            mLastEmitTimeMs = emitTimeMs;
            return;
        }

        double timeDiff = emitTimeMs - mLastEmitTimeMs;
        mLastEmitTimeMs = emitTimeMs;

        // The fractional remainder is carried over to the next emit
        double particlesToEmitWithFractionalPart = timeDiff / 1000.0 * mEmitterSpeed + mEmitCountFractionalPart;
        // Example: 30 particles per second, 50 ms since the last emit and 0.2 carried over gives
        // 1.5 + 0.2 = 1.7, so one particle is emitted now and 0.7 is carried over.
        int particlesToEmitWithoutFractionalPart = (int) particlesToEmitWithFractionalPart;
        mEmitCountFractionalPart = particlesToEmitWithFractionalPart - particlesToEmitWithoutFractionalPart;

        for (int i = 0; i < particlesToEmitWithoutFractionalPart; i++) {
            emitParticle(emitTimeMs);
        }
    }

    private void emitParticle(long emitTimeMs) {
        // acquire returns null when the pool holds no free sprite, and then this particle is not
        // emitted.
        ParticleSprite particle = ParticleSpritesPool.getInstance().acquire();

        if (particle == null)
            return;

        // A random size between the min and max, scaled by note height over cell size: 4 with note
        // height 60 and cell size 20 gives 12 px.
        particle.sizePx = getRandomValueRange(mNoteSpriteParams.getParticleSizeMin(), mNoteSpriteParams.getParticleSizeMax()) * (mNoteHeight / mNoteSpriteParams.getCellSize());

        float x = getRandomValueRange(mEmittingArea.left, mEmittingArea.right);
        float y = getRandomValueRange(mEmittingArea.top, mEmittingArea.bottom);

        //Keep the particle inside the emitting area
        float leftPart = mEmittingArea.right - particle.sizePx;
        float topPart = mEmittingArea.bottom - particle.sizePx;

        // The corner is drawn within the area, so clamping only the right and bottom edges keeps
        // the square inside, as long as it is no wider or taller than the area.
        if (x > leftPart) {
            x = leftPart;
        }

        if (y > topPart) {
            y = topPart;
        }

        float speedModule = mNoteSpriteParams.getParticleSpeedVectorRangeModulus();
        float forceModule = mNoteSpriteParams.getParticleForceVectorRangeModulus();
        float rotationModule = mNoteSpriteParams.getParticleRotationSpeedRangeModulusDeg();

        // Each component is drawn on its own in [-m, m], so the direction and speed spread over a
        // square rather than a circle.
        float speedX = getRandomValueRange(-speedModule, +speedModule);
        float speedY = getRandomValueRange(-speedModule, +speedModule);
        float forceX = getRandomValueRange(-forceModule, +forceModule);
        float forceY = getRandomValueRange(-forceModule, +forceModule);

        float rotationSpeed = getRandomValueRange(-rotationModule, +rotationModule);

        long lifetimeMs = (long) getRandomValueRange(mParticleLifetimeMinMs, mParticleLifetimeMaxMs);

        particle.x = x ;
        particle.y = y;
        particle.speedX = speedX;
        particle.speedY = speedY;
        particle.color = this.mEmitterColor;
        particle.emitTimeMs = emitTimeMs;
        particle.forceX = forceX;
        particle.forceY = forceY;
        particle.rotationSpeed = rotationSpeed;
        particle.lifetimeMs = lifetimeMs;
        // reset is needed for a reused sprite, so that its first update sets a new time base and
        // does not use the time from its last life.
        particle.reset();

        mParticles.add(particle);
    }

    private void removeOldParticles(long currentTimeMs) {
        int size = mParticles.size();
        int i = 0;
        while (i < size)  {
            ParticleSprite particle = mParticles.get(i);

            // Emitted at 1000 with lifetime 800, the particle is released at 1800 or later.
            if (currentTimeMs - particle.emitTimeMs >= particle.lifetimeMs)  {
                ParticleSpritesPool.getInstance().release(mParticles.get(i));
                mParticles.remove(i);
                // i is not advanced after a removal, because the next particle has shifted into
                // index i.
                size = mParticles.size();
                continue;
            }
            i++;
        }

    }

    private float getRandomValueRange(float min, float max) {
        // Math.random is in [0, 1), so the result is in [min, max).
        return (float) (min + Math.random() * (max - min));
    }

    /**
     * Returns each current particle to the shared pool.
     */
    public void recycle() {
        for(int i = 0; i < mParticles.size(); ++i) {
            ParticleSpritesPool.getInstance().release(mParticles.get(i));
        }
    }
}

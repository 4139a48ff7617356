/*
 * Simulates and draws one square particle. update moves it by its speed and turns it by
 * rotationSpeed over the elapsed seconds, and adds force to speed. draw fades and shrinks the
 * square to nothing as its age nears lifetimeMs. The owner fills the public fields, calls reset,
 * then calls update and draw with the same clock.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ParticleSprite {

    private static final float PARTICLE_MAX_ALPHA = 0.9f;

    public float x, y;
    public float speedX, speedY;
    public float forceX, forceY;
    public int color;
    public float sizePx;
    public float rotationSpeed;
    public long emitTimeMs;
    public long lifetimeMs;

    //Variables for internal compute
    private float mRotation = 0;
    private RectF mCoords = new RectF();
    private Paint mPaint = new Paint();
    /**
     * -1 means no update has run yet, so the first update after reset only records the time and a
     * reused sprite does not jump by the gap since its last use.
     */
    private long mLastUpdateTimeMs = -1;

    public ParticleSprite()   {
        mPaint.setAntiAlias(false);
        mPaint.setFilterBitmap(false);
    }

    public void draw(Canvas canvas, long nowTimeMs) {
        // Centre of the square, used as the pivot for both rotate and scale so the particle spins
        // and shrinks in place.
        float xWithOffset = x + sizePx / 2;
        float yWithOffset = y + sizePx / 2;

        mCoords.set(x, y, x + sizePx, y + sizePx);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.color);

        // Age as a fraction of the lifetime: emitted at 1000, lifetime 500, drawn at 1250 gives
        // 0.5.
        float timeScale = (float) ((double) (nowTimeMs - emitTimeMs) / (double) lifetimeMs);

        if (timeScale > 1)
            timeScale = 1;

        // setAlpha after setColor replaces the color's own alpha; at timeScale 0.5 this is
        // (int)(0.9 * 127.5) = 114, and at 1 it is 0.
        mPaint.setAlpha((int) (PARTICLE_MAX_ALPHA * (255 - 255 * timeScale)));

        // save and restore keep this particle's rotate and scale from applying to whatever is
        // drawn next on the canvas.
        canvas.save();
        canvas.rotate(mRotation, xWithOffset, yWithOffset);
        canvas.scale(1 - timeScale, 1 - timeScale, xWithOffset, yWithOffset);
        canvas.drawRect(mCoords, mPaint);
        canvas.restore();
    }

    public void update(long nowTimeMs) {
        if (mLastUpdateTimeMs == -1)  {
            mLastUpdateTimeMs = nowTimeMs;
            return;
        }

        float dt = (float) ((nowTimeMs - mLastUpdateTimeMs) / 1000.0);
        mLastUpdateTimeMs = nowTimeMs;

        // Position moves with the speed from before this step, and force changes speed afterwards:
        // speedX 100, forceX 50, dt 0.5 moves x by 50 and leaves speedX at 125.
        float newX = x + speedX * dt;
        float newY = y + speedY * dt;

        float newSpeedX = speedX + forceX * dt;
        float newSpeedY = speedY + forceY * dt;

        x = newX;
        y = newY;

        speedX = newSpeedX;
        speedY = newSpeedY;

        mRotation += rotationSpeed * dt;
    }

    public void reset()  {
        mLastUpdateTimeMs = -1;
    }
}

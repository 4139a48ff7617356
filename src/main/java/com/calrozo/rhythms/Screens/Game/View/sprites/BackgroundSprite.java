/*
 * Paints four equal horizontal lanes into a bitmap once, in the constructor, and copies that
 * bitmap on every draw. The lanes alternate two colours. Each lane carries a label drawn in the
 * other colour inside the second cell column. update() is empty, so the image never changes after
 * construction.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.calrozo.rhythms.Screens.Game.Utils.GameUtils;

/**
 * Sprite for background of the game view
 */
public class BackgroundSprite implements Sprite {
    private int mWidth;
    private float mLineHeight;
    private int mColorEven;
    private int mColorOdd;
    private Paint mPaint = new Paint();
    private float mTextSize;
    private float mCellSize;

    /**
     * Holds the whole view-sized image, built once because the lanes depend only on constructor
     * arguments.
     */
    private Bitmap mCachedImage;


    public BackgroundSprite(NoteSpriteParams params,
                            int viewWidth,
                            int viewHeight,
                            int colorEven,
                            int colorOdd,
                            Typeface mainTypeFace) {
        mWidth = viewWidth;
        mLineHeight = viewHeight / 4.0f;
        mColorEven = colorEven;
        mColorOdd = colorOdd;
        mCellSize = params.getCellSize();

        // The height is four lane heights, which gives back the view height up to float rounding;
        // a zero width or height makes createBitmap throw.
        mCachedImage = Bitmap.createBitmap(mWidth, (int) (mLineHeight * 4), Bitmap.Config.ARGB_8888);

        mTextSize = params.getTextSize();
        mPaint.setTypeface(mainTypeFace);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextSize(mTextSize);

        Canvas canvas = new Canvas(mCachedImage);
        canvas.drawColor(mColorOdd);

        drawDirectionLines(canvas);
    }

    private void drawDirectionLines(Canvas canvas) {
        Rect textBounds = new Rect();
        String text;

        for (int i = 0; i < 4; i++) {
            float top = i * mLineHeight;
            float bottom = (i + 1) * mLineHeight;

            if (i % 2 == 0) {
                mPaint.setColor(mColorEven);
            } else {
                mPaint.setColor(mColorOdd);
            }

            canvas.drawRect(0, top, mWidth, bottom, mPaint);


            if (i % 2 != 0) {
                mPaint.setColor(mColorEven);
            } else {
                mPaint.setColor(mColorOdd);
            }

            // The argument is i * 3, so lanes 0 to 3 ask for 0, 3, 6 and 9.
            text = GameUtils.getNotesLinePrefix(i * 3);
            mPaint.getTextBounds(text, 0, text.length(), textBounds);
            float textWidth = mPaint.measureText(text);

            // x centres the label in the cell from mCellSize to 2 * mCellSize: with cell 80 and
            // text 30 wide, x = 25 + 80 = 105. The baseline sits half the glyph-bounds height
            // below the lane middle, so lane 1 of height 100 with bounds 20 gives 150 + 10 = 160.
            canvas.drawText(text,
                    ((mCellSize - textWidth) / 2) + 1 * mCellSize,
                    top + (bottom - top) / 2 + textBounds.height() / 2.0f,
                    mPaint);
        }
    }


    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mCachedImage, 0, 0, mPaint);
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {

    }

    @Override
    public int getZindex() {
        return 0;
    }
}

/*
 * A tooltip with a colored body and a triangular pointer above or below it, inflated into this
 * LinearLayout. Callers compute margins from a target point, pick the pointer side and shift the
 * pointer. The vertical helper reads the measured height, so it gives a meaningful result only
 * after layout.
 */
package com.calrozo.rhythms.Views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calrozo.rhythms.R;

public class BalloonTipView extends LinearLayout {
    private ImageView mPointerDown;
    private ImageView mPointerUp;
    private View mBody;
    private TextView mBodyText;

    public BalloonTipView(Context context) {
        super(context);
        init();
    }

    public BalloonTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalloonTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BalloonTipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.balloon_tip_with_triangle, this);

        mPointerDown =
                findViewById(R.id.balloon_tip_with_triangle_pointer_down);
        mPointerUp =
                findViewById(R.id.balloon_tip_with_triangle_pointer_up);
        mBody =
                findViewById(R.id.balloon_tip_with_triangle_body);
        mBodyText =
                findViewById(R.id.balloon_tip_with_triangle_text);

        //Show only body and pointer down as default
        mPointerUp.setVisibility(View.GONE);
    }

    public void setColor(int color){
        mPointerDown.setColorFilter(color);
        mPointerUp.setColorFilter(color);
        // SRC_IN keeps the background's shape and replaces its color; both pointers are tinted so
        // either orientation matches the body.
        mBody.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public int getMarginYForTargetY(int targetY){
        // Puts the bottom edge at targetY: a 120 px tip aimed at y 500 gets 380, and before layout
        // the height is 0.
        return targetY - getHeight();
    }

    public int getMarginXForTargetX(int targetX){
        // Centers a default-margin pointer on targetX: with a 24 px margin and a 16 px pointer
        // width, x 300 gives 268.
        return targetX
                - getResources().getDimensionPixelSize(R.dimen.ldp_balloon_tip_pointer_default_margin)
                - getResources().getDimensionPixelSize(R.dimen.ldp_balloon_tip_pointer_width) / 2;
    }

    public int getPointerWidth(){
        return mPointerDown.getWidth();
    }

    /**
     * Writes the value as leftMargin, in pixels, on both pointers so either side lines up. The
     * casts require a LinearLayout parent, and requestLayout is needed because editing params in
     * place does not relayout.
     */
    public void setPointerMargin(int dpValue){
        ((LinearLayout.LayoutParams) mPointerDown.getLayoutParams())
                .leftMargin = dpValue;
        mPointerDown.requestLayout();
        ((LinearLayout.LayoutParams) mPointerUp.getLayoutParams())
                .leftMargin = dpValue;
        mPointerUp.requestLayout();
    }

    public void setPointerType(boolean isPointerDownVisible){
        // GONE removes the hidden pointer from layout, so it takes no space.
        mPointerDown.setVisibility(
                isPointerDownVisible ? View.VISIBLE : View.GONE);
        mPointerUp.setVisibility(
                isPointerDownVisible ? View.GONE : View.VISIBLE);
    }

    public void setText(@NonNull final String text){
        mBodyText.setText(text);
    }

    public void setDefaultPointerMargin(){
        setPointerMargin(
                getResources().getDimensionPixelSize(R.dimen.ldp_balloon_tip_pointer_default_margin));
    }
}

/*
 * A lesson list item that uses the card layout and also exposes a top-margin view.
 */
package com.calrozo.rhythms.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.rhythms.R;

public class LessonListItemCardView extends LessonListItemView {
    /**
     * Assigned during the superclass constructor, before this class's field initializers run, so
     * adding an initializer would overwrite the found view.
     */
    public View topItemMargin;

    public LessonListItemCardView(Context context) {
        super(context);
    }

    public LessonListItemCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LessonListItemCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LessonListItemCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void inflateViews() {
        inflate(getContext(), R.layout.lesson_menu_item, this);
    }

    @Override
    protected void initViews(){
       // The superclass lookups run first, against the card layout inflated above.
       super.initViews();
        topItemMargin = findViewById(R.id.preset_list_item_top_item_margin);
    }
}

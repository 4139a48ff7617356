/*
 * A lesson list row that inflates a layout and exposes its child views as public fields for a
 * caller to fill. Construction runs inflateViews, then initViews, and subclasses override both to
 * swap the layout and find extra views. Several children are optional: lookups that find nothing
 * leave the field null, and the progress bar setup and tag tinting run only when their bars exist.
 */
package com.calrozo.rhythms.Views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrozo.rhythms.R;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Views.DoubleArcProgressBar;

public class LessonListItemView extends FrameLayout {
    public TextView name;
    public TextView presetName;
    public DoubleArcProgressBar previewPlayProgressBar;
    public ImageView favoritesImageView;

    public TextView tagNew;
    public TextView tagLevel;
    public TextView tagBonus;

    public ImageView lockedLevelImage;
    public ImageView playButton;
    public ImageView playButtonIcon;
    public FrameLayout clickableArea;

    public View userProgressBarContainer;
    public DoubleArcProgressBar userProgressBar;
    public TextView userProgressText;

    public LessonListItemView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public LessonListItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LessonListItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LessonListItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflation must come before the lookups. Both steps can be overridden and run from the
     * superclass constructor, before subclass field initializers.
     */
    public void init(@NonNull Context context){
        inflateViews();
        initViews();
    }

    public void setMediaPlayerProgressBarValue(boolean hasSecondary,
                                               float primaryProgress,
                                               float secondaryProgress){
        // Layouts without a preview bar leave the field null, which makes this call a no-op.
        if (previewPlayProgressBar != null) {
            previewPlayProgressBar.setProgress(hasSecondary, primaryProgress, secondaryProgress);
        }
    }

    public void setDifficulty(int difficulty){
        // 1 - easy, 2 - medium, 3 - hard
        switch (difficulty){
            case RhythmsConstants.LESSON_DIFFICULTY_EASY:{
                playButton.setImageResource(R.drawable.lesson_circle_difficulty_easy);
                break;
            }
            case RhythmsConstants.LESSON_DIFFICULTY_MEDIUM:{
                playButton.setImageResource(R.drawable.lesson_circle_difficulty_medium);
                break;
            }
            case RhythmsConstants.LESSON_DIFFICULTY_HARD:{
                playButton.setImageResource(R.drawable.lesson_circle_difficulty_hard);
                break;
            }
        }
    }

    protected void inflateViews(){
        inflate(getContext(), R.layout.lesson_menu_item_content, this);
    }

    protected void initViews(){
        Resources resources = getResources();
        // The row itself serves as the clickable area, not a child view.
        clickableArea = this;
        playButtonIcon = findViewById(R.id.lesson_play_button);
        playButton = findViewById(R.id.lesson_play_button_background);
        name = findViewById(R.id.lesson_name);
        presetName = findViewById(R.id.lesson_preset_name);
        lockedLevelImage = findViewById(R.id.lesson_locked_image);
        previewPlayProgressBar = findViewById(R.id.lesson_preview_play_progress_bar);

        // Styled only when the layout contains it; setStyle gets dark and white colors, the stroke
        // width in pixels, false and 0.
        if (previewPlayProgressBar != null){
            previewPlayProgressBar.setStyle(
                    resources.getColor(R.color.ldp_main_dark),
                    resources.getColor(R.color.ldp_white),
                    resources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width),
                    false, 0);
        }

        userProgressText = findViewById(R.id.lesson_user_progress_bar_text);
        userProgressBar = findViewById(R.id.lesson_user_progress_bar);
        userProgressBarContainer = findViewById(R.id.lesson_user_progress_bar_container);

        // The tag labels are looked up and tinted only inside this branch, so in a layout without
        // the user progress bar, tagNew, tagLevel and tagBonus stay null.
        if (userProgressBar != null){
            // Unlike the preview bar, this passes true and a background color as the last two
            // arguments.
            userProgressBar.setStyle(
                    resources.getColor(R.color.ldp_step),
                    resources.getColor(R.color.ldp_live),
                    resources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width),
                    true,
                    resources.getColor(R.color.ldp_background));

            tagNew = findViewById(R.id.lesson_tag_new_label);
            tagLevel = findViewById(R.id.lesson_tag_level);
            tagBonus = findViewById(R.id.lesson_tag_bonus);

            MiscUtils.setViewBackgroundTint(tagNew, resources.getColor(R.color.ldp_new_tag));
            MiscUtils.setViewBackgroundTint(tagLevel, resources.getColor(R.color.ldp_level_tag));
            MiscUtils.setViewBackgroundTint(tagBonus, resources.getColor(R.color.ldp_bonus));
        }

        // Looked up last and unconditionally, so it is null if the layout has no favorites button.
        favoritesImageView = findViewById(R.id.lesson_card_favorites_button);
    }
}

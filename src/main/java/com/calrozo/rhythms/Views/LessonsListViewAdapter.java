/*
 * Builds the rows of a RecyclerView that lists rhythm lessons in one of three modes: lessons in
 * level order with level-progress bars between them, lessons grouped by preset into expandable
 * cards, or only the user's favorite lessons. changeDataSet prepares the shared state that the
 * binding methods read later: the lesson list, the level-bar positions, the preset groups and the
 * user's level statistic. getItemCount and getItemViewType turn that state into rows, and
 * onBindViewHolder sends each row to the level-bar, lesson-card or preset-card setup. Lesson rows
 * can also play an audio preview, tracked through one MediaPlayer, the id of the playing lesson
 * and a Handler loop that refreshes progress. The owner should call onPause and onDestroy so the
 * player is released and pending callbacks are cancelled.
 */
package com.calrozo.rhythms.Views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.presets.Presets.PresetsManager;
import com.calrozo.rhythms.LessonDisplayTracker;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.RhythmsFavoritesManager;
import com.calrozo.rhythms.Screens.LevelNotEnoughActivity;
import com.calrozo.rhythms.Screens.PreGameActivity;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.DoubleArcProgressBar;
import com.tordevio.rhythmsuser.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class LessonsListViewAdapter extends RecyclerView.Adapter<LessonsListViewAdapter.ViewHolder>{

    /**
     * Values for mCurrentLessonType, passed to changeDataSet(int, ...); they decide the row count,
     * the view types and how each row is bound.
     */
    public static final int LESSON_TYPE_LEVELS      = 0;
    public static final int LESSON_TYPE_PRESETS     = 1;
    public static final int LESSON_TYPE_FAVORITES   = 2;

    /**
     * Row view types returned by getItemViewType; adapter position 0 always gets
     * VIEW_TYPE_NO_FAVORITES_PLACEHOLDER, whatever the mode.
     */
    private static final int VIEW_TYPE_LESSON                       = 2;
    private static final int VIEW_TYPE_LEVEL_BAR                    = 3;
    private static final int VIEW_TYPE_NO_FAVORITES_PLACEHOLDER     = 0;
    private static final int VIEW_TYPE_PRESETS_LIST                 = 4;


    /**
     * Alpha applied to the name and preset name of lessons above the user's level; the unlocked
     * branch of setupLessonListItem sets it back to 1.
     */
    private static final float INACTIVE_ALPHA = 0.5f;

    /**
     * Delay between progress refreshes of the playing preview; postMediaPlayerUpdateRunnable
     * reposts itself at this interval.
     */
    public static final int AUDIO_PREVIEW_PROGRESS_UPDATE_INTERVAL_MS = 50;

    /**
     * While this is true, the play button's click handler returns at once and no preview is ever
     * created.
     */
    private static boolean                  NO_AUDIO_PREVIEW        = true;
    /**
     * Number of rows ahead of the content; every content index is the adapter position minus this
     * value.
     */
    private static final int                TOP_VIEWS_COUNT         = 1;

    /**
     * Id of the current user, refreshed on each changeDataSet and used for every points and
     * records lookup.
     */
    private String                                  mUserId;

    private Context                         mContext;
    private Resources                       mResources;

    private List<Lesson>   mDataSet;
    private boolean                         mIsFullList;
    /**
     * Mode of the list; it is only changed by changeDataSet(int, ...), so the other overload keeps
     * the current mode.
     */
    private int                             mCurrentLessonType      = LESSON_TYPE_LEVELS;

    /**
     * Read by the lock checks; when false, lessons and groups above the user's level are shown as
     * locked.
     */
    private boolean                         mIsUserSubscribed;

    /**
     * One expanded flag per preset group, indexed like mPresetsList; it is rebuilt all false on
     * every preset regrouping.
     */
    private boolean[]                       mPresetGroupExpandedStates;
    /**
     * Preset groups in the order each preset first appears in mDataSet; these are the rows of the
     * presets mode.
     */
    private ArrayList<LessonByPresetListItem> mPresetsList;
    /**
     * Maps a content row index (adapter position minus TOP_VIEWS_COUNT) to the level that the bar
     * in that row shows; it is empty when the list is not a full list.
     */
    private HashMap<Integer,Integer>        mLevelBarsMap;

    private UserLevelStatistic              mUserLevelStatistic;

    private LessonDisplayTracker mLessonDisplayTracker;

    /**
     * The single preview player; it is null when nothing is playing, and resetCurrentMediaPlayer
     * releases it before a new one is made.
     */
    private MediaPlayer                     mPreviewMediaPlayer = null;
    /**
     * Runs the progress loop on the thread that created the adapter; onDestroy removes all of its
     * callbacks.
     */
    private Handler                         mHandler;
    /**
     * Set by onDestroy so that a preview finishing preparation afterwards is not started.
     */
    private boolean                         mIsDestroyed = false;
    private boolean                         mShowInfoBlock = false;
    private RhythmsFavoritesManager         mFavoritesWorker;

    //used for filling empty recyclerView (noFavoritesPlaceholder)
    private int                             mRecyclerViewHeight = 0;

    /**
     * Handler tokens, so that the progress loop and click-animation callbacks can be cancelled
     * apart from each other.
     */
    private Object mMediaPlayerToken = new Object();
    private Object mClickAnimationToken = new Object();

    /**
     * Id of the lesson whose preview is active; 0 means no preview.
     */
    private int mNowPlayingId = 0;
    /**
     * Lesson view that shows the preview progress. It is cleared when that view is detached and
     * set again when the playing lesson is bound.
     */
    private LessonListItemView mCurrentPlayingItem;

    private boolean mFinishActivityOnClick = false;

    /**
     * This adapter is used to generate lessons list
     * for displaying list of a certain mDataSet, i.e. all lessons or lessons list for certain level, single preset etc
     * @param dataSet any set of Lesson objects
     * @param isFullList should be true if this adapter rendering full list of lessons to display level lines & statistics
     */
    public LessonsListViewAdapter(Context context, RhythmsFavoritesManager favoritesWorker, List<Lesson> dataSet, boolean showInfoBlock, boolean isFullList) {
        // changeDataSet at the end of the constructor sets mUserId, the level statistic and the
        // row maps, so the adapter is ready before the first layout.
        mContext = context;
        mResources = mContext.getResources();
        mShowInfoBlock = showInfoBlock;
        mHandler = new Handler();

        mFavoritesWorker = favoritesWorker;

        //fixme null
        mUserLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(mUserId, false);

        mLessonDisplayTracker = new LessonDisplayTracker(mContext);

        changeDataSet(dataSet, isFullList);
    }

    /**
     * Releases the player before setting the destroyed flag, then drops every pending Handler
     * callback, including the progress loop.
     */
    public void onDestroy() {
        resetCurrentMediaPlayer();
        mIsDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onPause() {
        resetCurrentMediaPlayer();
    }

    public void setFinishActivityOnClick(boolean finishActivityOnClick) {
        mFinishActivityOnClick = finishActivityOnClick;
    }

    /**
     * Favorites mode filters the list down to favorite lessons and always treats it as not a full
     * list, so no level bars are made for it. The levels and presets branches pass the list
     * unchanged, and presets mode reads mPresetsList, which is only rebuilt when isFullList is
     * true.
     */
    public void changeDataSet(int newLessonType, List<Lesson> dataSet, boolean isFullList) {
        mCurrentLessonType = newLessonType;
        mIsFullList = isFullList;
        if(newLessonType == LESSON_TYPE_LEVELS) {
            changeDataSet(dataSet, isFullList);
        } else if(newLessonType == LESSON_TYPE_PRESETS) {
            changeDataSet(dataSet, isFullList);
        } else if(newLessonType == LESSON_TYPE_FAVORITES) {
            changeDataSet(getFavouritePresetsSubset(dataSet), false);
        }
    }

    // DataSet + notifyDataSetChanged
    public void changeDataSet(List<Lesson> dataSet, boolean isFullList) {
        // Order matters: the user id must be set before the level statistic and the row maps,
        // which look up per-user data.
        mUserId = UserManager.getCurrentUser().getId();
        mDataSet = dataSet;
        mIsFullList = isFullList;
        mHandler.removeCallbacksAndMessages(mClickAnimationToken);
        // Removes lessons from the given list in place, so the caller's list also changes and must
        // support removal.
        removeInconsistentLessonsFromDataSet();
        //fixme null
        mUserLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(mUserId, false);

        // do not generate these items for favorites tab
        if(isFullList) {
            recountLevelBars();
            generatePresetsMapFromDataSet();
        } else {
            // Without level bars, getItemViewType and getLevelBarsCountForPosition treat every
            // content row as a lesson.
            mLevelBarsMap = new HashMap<Integer,Integer>();
        }

        notifyDataSetChanged();
    }

    public void setRecyclerViewHeight(int height) {
        mRecyclerViewHeight = height;
    }

    /**
     * Holds the views of one row. mBoundPosition is the content index (adapter position minus
     * TOP_VIEWS_COUNT), and mViewType records the type passed to the FrameLayout constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mContainer;
        LessonListItemCardView mLessonContent;
        int mBoundPosition;

        PresetViewContent mPresetViewContent;

        int mViewType;
        TextView mUserLevelText;
        ImageView mUserLevelBackground;
        ImageView mUserLevelForeground;

        /**
         * Looks up child views according to viewType: level-bar text and lines, or all preset-card
         * views, with the tag tints and the progress bar style set once here, not on every bind.
         */
        public ViewHolder(FrameLayout v, int viewType) {
            super(v);
            mContainer = v;
            if(viewType == VIEW_TYPE_LESSON) {
                mLessonContent = new LessonListItemCardView(mContainer.getContext());
            }
            if(viewType == VIEW_TYPE_LEVEL_BAR) {
                mUserLevelText = v.findViewById(R.id.user_level_progress_text);
                mUserLevelBackground = v.findViewById(R.id.user_level_progress_background_line);
                mUserLevelForeground = v.findViewById(R.id.user_level_progress_foreground_line);
            }
            if(viewType == VIEW_TYPE_PRESETS_LIST) {
                mPresetViewContent = new PresetViewContent();

                mPresetViewContent.mPresetName = v.findViewById(R.id.preset_group_list_item_preset_name);
                mPresetViewContent.mLessonsSubitemsContainer = v.findViewById(R.id.preset_group_list_item_subitems_container);
                mPresetViewContent.mLessonsCount = v.findViewById(R.id.preset_group_list_item_lesson_count);
                mPresetViewContent.mFavoritesCount = v.findViewById(R.id.preset_group_list_item_favorites_count);
                mPresetViewContent.mExpandButton = v.findViewById(R.id.preset_group_list_item_expand_button);
                mPresetViewContent.mExpandImage = v.findViewById(R.id.preset_group_list_item_expand_arrow_image);

                mPresetViewContent.mTagBonus = v.findViewById(R.id.preset_group_list_item_tag_bonus);
                mPresetViewContent.mTagLevel = v.findViewById(R.id.preset_group_list_item_level);

                MiscUtils.setViewBackgroundTint(mPresetViewContent.mTagBonus, mContext.getResources().getColor(R.color.ldp_bonus));
                MiscUtils.setViewBackgroundTint(mPresetViewContent.mTagLevel, mContext.getResources().getColor(R.color.ldp_level_tag));

                mPresetViewContent.mPresetProgressBar = v.findViewById(R.id.preset_group_list_item_progress_bar);
                mPresetViewContent.mProgressText = v.findViewById(R.id.preset_group_list_item_progress_bar_text);
                mPresetViewContent.mLockView = v.findViewById(R.id.preset_group_list_item_lock);

                mPresetViewContent.mPresetProgressBar.setStyle(mResources.getColor(R.color.ldp_step),
                        mResources.getColor(R.color.ldp_live),
                        mResources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width), true,
                        mResources.getColor(R.color.ldp_background));

                mPresetViewContent.mTopMargin = v.findViewById(R.id.preset_group_list_item_top_margin);
            }

            mViewType = viewType;
        }

        /**
         * Used for lesson rows; it leaves mViewType at 0, so onBindViewHolder never treats such a
         * holder as a level bar.
         */
        public ViewHolder(LessonListItemCardView v) {
            super(v);
            mLessonContent = v;
        }
    }

    /**
     * The placeholder layout is wrapped with VIEW_TYPE_LESSON as its type, so its holder gets a
     * card view that is not attached to the inflated layout; position 0 only adjusts that
     * container's height.
     */
    @Override
    public LessonsListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LessonsListViewAdapter.ViewHolder result;
        if(viewType == VIEW_TYPE_LESSON) {
            LessonListItemCardView v = new LessonListItemCardView(parent.getContext());
            result = new LessonsListViewAdapter.ViewHolder(v);
        } else if(viewType == VIEW_TYPE_NO_FAVORITES_PLACEHOLDER) {
            FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.lesson_list_no_favourites, parent, false);
            result = new LessonsListViewAdapter.ViewHolder(v, VIEW_TYPE_LESSON);
        } else if(viewType == VIEW_TYPE_LEVEL_BAR) {
            FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.user_level_progress_view, parent, false);
            result = new LessonsListViewAdapter.ViewHolder(v, VIEW_TYPE_LEVEL_BAR);
        } else if(viewType == VIEW_TYPE_PRESETS_LIST) {
            FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.lesson_group_list_item, parent, false);
            result = new LessonsListViewAdapter.ViewHolder(v, VIEW_TYPE_PRESETS_LIST);
        } else {
            LessonListItemCardView v = new LessonListItemCardView(parent.getContext());
            result = new LessonsListViewAdapter.ViewHolder(v);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(LessonsListViewAdapter.ViewHolder holder, final int position) {
        // Example with TOP_VIEWS_COUNT 1: adapter position 4 becomes content index 3, which is the
        // key looked up in mLevelBarsMap.
        holder.mBoundPosition = position - TOP_VIEWS_COUNT;

        if(position >= TOP_VIEWS_COUNT) {
            // add PROGRESS line "below previous lesson"
            if(mLevelBarsMap.containsKey(holder.mBoundPosition) && holder.mViewType == VIEW_TYPE_LEVEL_BAR) {
                setupProgressBarItem(holder);
            } else {
                // In favorites mode mLevelBarsMap is empty, so every content row goes to a lesson
                // card.
                if( mCurrentLessonType == LESSON_TYPE_LEVELS || mCurrentLessonType == LESSON_TYPE_FAVORITES) {
                    setupLessonCardItem(holder);
                } else if(mCurrentLessonType == LESSON_TYPE_PRESETS) {
                    setupPresetCardItem(holder);
                }
            }
        } else if(position == 0) {

            // Position 0 fills the visible height only when the favorites tab has nothing to show;
            // in every other case it is collapsed to zero height so it takes no space.
            if(mDataSet.isEmpty() && mCurrentLessonType == LESSON_TYPE_FAVORITES) {
                // ONLY for favorites tab! user hasn't marked ANY lesson as favorite
                // in this case we'll show empty message, auto-adjust height and make layout centered

                // if was measured, stretch this to measured height
                if(mRecyclerViewHeight > 0) {
                    holder.mContainer.getLayoutParams().height = mRecyclerViewHeight;
                    holder.mContainer.requestLayout();
                }
            } else {
                // collapse this cell
                holder.mContainer.getLayoutParams().height = 0;
                holder.mContainer.requestLayout();
            }
        }
    }

    /**
     * Colors a level bar by comparing its level with the user's level: lower levels are shown
     * completed, the current level is filled by the progress percent, and higher levels are left
     * empty.
     */
    private void setupProgressBarItem(ViewHolder holder) {
        int barLevel = mLevelBarsMap.get(holder.mBoundPosition);
        holder.mUserLevelText.setText(
                mResources.getString(R.string.level_card_tag_required_level,
                        "" + barLevel));

        int userLevel = mUserLevelStatistic.getUserLevel();
        int userProgress = mUserLevelStatistic.getUserLevelProgressPercent();

        if(userLevel > barLevel) {
            //user level is already more than this bar's mLevel
            holder.mUserLevelForeground.setVisibility(View.GONE);
            holder.mUserLevelBackground.setColorFilter(mResources.getColor(R.color.ldp_completed_level));
            holder.mUserLevelText.setTextColor(Color.WHITE);
        } else {
            if(userLevel == barLevel) {
                //user level is equal to this bar's mLevel
                holder.mUserLevelForeground.setVisibility(View.VISIBLE);
                // Example: progress 40 with a 300 px background gives w 0.4 and a 120 px
                // foreground; progress 0 gives w 0, and the line is hidden.
                float w = (float)userProgress / 100;
                holder.mUserLevelForeground.getLayoutParams().width = (int)(holder.mUserLevelBackground.getWidth() * w);
                holder.mUserLevelForeground.requestLayout();
                holder.mUserLevelForeground.invalidate();
                if(w < 0.01) {
                    holder.mUserLevelForeground.setVisibility(View.GONE);
                }
                holder.mUserLevelText.setTextColor(mResources.getColor(R.color.ldp_main_lighter));
                holder.mUserLevelForeground.setColorFilter(mResources.getColor(R.color.ldp_main_lighter));
            } else {
                // future level bar
                holder.mUserLevelForeground.setVisibility(View.GONE);
                holder.mUserLevelText.setTextColor(Color.WHITE);
            }
            holder.mUserLevelBackground.setColorFilter(mResources.getColor(R.color.ldp_background_light));
        }
    }

    /**
     * The lesson index subtracts the level bars placed before this row. With bars at keys 0, 3 and
     * 5, row 6 has three bars before it and shows mDataSet item 3.
     */
    private void setupLessonCardItem(final ViewHolder holder) {
        setupLessonListItem(holder.mLessonContent, mDataSet.get(holder.mBoundPosition - getLevelBarsCountForPosition(holder.mBoundPosition)));
        //material design margins
        if(mCurrentLessonType == LESSON_TYPE_FAVORITES && holder.getAdapterPosition() == TOP_VIEWS_COUNT) {
            holder.mLessonContent.topItemMargin.setVisibility(View.VISIBLE);
        } else {
            holder.mLessonContent.topItemMargin.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a preset group card from mPresetsList at the holder's adapter position minus
     * TOP_VIEWS_COUNT; subitems are built only when the group is expanded.
     */
    private void setupPresetCardItem(final ViewHolder holder) {
        PresetViewContent content = holder.mPresetViewContent;
        // Clears subitems left by a previous bind of this recycled holder.
        content.mLessonsSubitemsContainer.removeAllViews();
        int position = holder.getAdapterPosition() - TOP_VIEWS_COUNT;

        //@MaterialDesign margins for first item
        if(position == 0) {
            content.mTopMargin.setVisibility(View.VISIBLE);
        } else {
            content.mTopMargin.setVisibility (View.GONE);
        }

        //set preset name
        int presetId = mPresetsList.get(position).presetId;
        content.mPresetName.setText(PresetsManager.getPresetById(presetId).getName());

        //lessons on this preset
        List<Lesson> lessons = mPresetsList.get(position).lessons;


        //setup expand state
        setupPresetGroupExpandedState(holder, position);
        // expand button click listener - toggle state and collapse or expand item
        content.mExpandButton.setOnClickListener((onClickListener) -> {
            mPresetGroupExpandedStates[position] = !mPresetGroupExpandedStates[position];
            setupPresetGroupExpandedState(holder, position);
        });

        // set statistics (lessons and favorites count, progress, tags)
        setupPresetGroupStatistics(lessons, content);

    }

    /**
     * Fills the subitem container with one lesson view and one 1 dp divider per lesson, giving two
     * children per lesson; it clears the container first, so collapsing and expanding again does
     * not duplicate them.
     */
    private void attachSubitemsToPresetItem(final ViewHolder holder, PresetViewContent content) {
        content.mLessonsSubitemsContainer.removeAllViews();
        int position = holder.getAdapterPosition() - TOP_VIEWS_COUNT;

        //@MaterialDesign margins for first item
        if(position == 0) {
            content.mTopMargin.setVisibility(View.VISIBLE);
        } else {
            content.mTopMargin.setVisibility (View.GONE);
        }

        //set preset name
        int presetId = mPresetsList.get(position).presetId;
        content.mPresetName.setText(PresetsManager.getPresetById(presetId).getName());

        //attach subitems (lessons on this preset) to this view item container
        List<Lesson> lessons = mPresetsList.get(position).lessons;
        for(int i = 0; i < lessons.size(); i++) {
            LessonListItemView v = new LessonListItemView(holder.mContainer.getContext());
            content.mLessonsSubitemsContainer.addView(v,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            View divider = new View(holder.mContainer.getContext());
            divider.setBackgroundColor(holder.mContainer.getResources().getColor(R.color.ldp_menu_background));
            content.mLessonsSubitemsContainer.addView(divider,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            holder.mContainer.getResources().getDimensionPixelSize(R.dimen.dp1)));
            setupLessonListItem(v, lessons.get(i));
        }
    }

    /**
     * Works out the group totals in one pass: the favorite count, the lowest lesson level
     * (starting from Integer.MAX_VALUE), whether any lesson is a bonus or has records, and the
     * summed step and live points.
     */
    private void setupPresetGroupStatistics(List <Lesson> lessons, PresetViewContent content) {
        int level = Integer.MAX_VALUE;
        int favoritesCount = 0;
        int stepPointsSum = 0;
        int livePointsSum = 0;
        boolean isBonus = false;
        boolean hasRecords = false;
        for(int i = 0; i < lessons.size(); i++) {

            Lesson lesson = lessons.get(i);
            if(mFavoritesWorker.isLessonFavorite(lesson.getId())) {
                favoritesCount ++;
            }

            if(lesson.getLevel() < level) {
                level = lesson.getLevel();
            }

            if(lesson.isBonus() == 1) {
                isBonus = true;
            }

            if(LessonBestStatisticsManager.hasLessonRecords(mUserId, lesson.getId())) {
                hasRecords = true;
            }
            stepPointsSum += LessonBestStatisticsManager.
                    getLessonPoints(mUserId, lesson.getId(), RhythmsConstants.GAME_MODE_STEP);

            livePointsSum += LessonBestStatisticsManager.
                    getLessonPoints(mUserId, lesson.getId(), RhythmsConstants.GAME_MODE_LIVE);
        }

        content.mLessonsCount.setText(mContext.getString(R.string.lessons_group_lessons, lessons.size()));
        content.mFavoritesCount.setText(mContext.getString(R.string.lessons_group_favorites, favoritesCount));

        if(favoritesCount > 0) {
            content.mFavoritesCount.setVisibility(View.VISIBLE);
        } else {
            content.mFavoritesCount.setVisibility(View.GONE);
        }

        // Each lesson adds points / 100 / 2, so each mode can fill at most half of the bar. Two
        // lessons with step points 100 and 50 and live points 100 and 0 give 0.375 and 0.25,
        // shown as "62%". Groups from generatePresetsMapFromDataSet always hold at least one
        // lesson, so the size is never zero here.
        float stepPointsFactor =    (float)stepPointsSum / RhythmsConstants.MAX_LESSON_POINTS / 2 / lessons.size();
        float livePointsFactor =(float)livePointsSum / RhythmsConstants.MAX_LESSON_POINTS / 2 / lessons.size();

        content.mPresetProgressBar.setProgress(true, stepPointsFactor, livePointsFactor);
        // The cast to int truncates, so a total of 0.629 is shown as 62%.
        content.mProgressText.setText(((int)((stepPointsFactor + livePointsFactor) * 100)) + "%");

        // The group is locked when even its lowest-level lesson is above the user's level; the
        // lock hides progress and shows the required level.
        if(level > mUserLevelStatistic.getUserLevel() && !mIsUserSubscribed) {
            content.mTagLevel.setText(mResources.getString(R.string.level_card_tag_required_level,
                    "" + level).toUpperCase());
            content.mTagLevel.setVisibility(View.VISIBLE);
            content.mLockView.setVisibility(View.VISIBLE);
            content.mPresetProgressBar.setVisibility(View.GONE);
            content.mProgressText.setVisibility(View.GONE);

        } else {
            content.mTagLevel.setVisibility(View.GONE);
            content.mLockView.setVisibility(View.GONE);
            content.mPresetProgressBar.setVisibility(View.VISIBLE);
            content.mProgressText.setVisibility(View.VISIBLE);
        }

        //show or hide progress view
        if(!hasRecords) {
            content.mPresetProgressBar.setVisibility(View.GONE);
            content.mProgressText.setVisibility(View.GONE);
        }

        if(isBonus) {
            content.mTagBonus.setVisibility(View.VISIBLE);
        } else {
            content.mTagBonus.setVisibility(View.GONE);
        }

    }

    /**
     * Expanded groups show the arrow unrotated and rebuild their subitems; collapsed groups rotate
     * the arrow 180 degrees and hide the container without removing its children.
     */
    private void setupPresetGroupExpandedState(ViewHolder holder, int position) {
        PresetViewContent content = holder.mPresetViewContent;

        if(mPresetGroupExpandedStates[position]) {
            content.mExpandImage.setRotation(0);
            content.mLessonsSubitemsContainer.setVisibility(View.VISIBLE);
            attachSubitemsToPresetItem(holder, content);
        } else {
            content.mExpandImage.setRotation(180);
            content.mLessonsSubitemsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets every property of a lesson view on each bind, since views are reused; each branch below
     * resets what the other branch changes.
     */
    private void setupLessonListItem(final LessonListItemView lessonView, final Lesson lesson) {

        // Rebinding the playing lesson moves the progress target to this view, so progress keeps
        // showing after scrolling.
        if(lesson.getId() == mNowPlayingId) {
            mCurrentPlayingItem = lessonView;
            lessonView.playButtonIcon.setImageResource(R.drawable.ic_pause);
        } else {
            lessonView.playButtonIcon.setImageResource(R.drawable.ic_volume_up_white_24dp);
        }

        lessonView.name.setText(lesson.getName());
        lessonView.presetName.setText(PresetsManager.getPresetById(lesson.getPresetId()).getName());

        int stepPoints =    LessonBestStatisticsManager.
                getLessonPoints(mUserId,
                        lesson.getId(),
                        RhythmsConstants.GAME_MODE_STEP);
        int livePoints = LessonBestStatisticsManager.
                getLessonPoints(mUserId,
                        lesson.getId(),
                        RhythmsConstants.GAME_MODE_LIVE);

        //progress bar view
        float stepPart = (float)stepPoints / RhythmsConstants.MAX_LESSON_POINTS / 2;
        float livePart = (float)livePoints / RhythmsConstants.MAX_LESSON_POINTS / 2;

        lessonView.userProgressBar.setProgress(true, stepPart, livePart);
        lessonView.userProgressText.setText(((int)((stepPart + livePart) * 100)) + "%");

        //show or hide progress view
        if(!LessonBestStatisticsManager.hasLessonRecords(mUserId, lesson.getId())) {
            lessonView.userProgressBarContainer.setVisibility(View.GONE);
        } else {
            lessonView.userProgressBarContainer.setVisibility(View.VISIBLE);
        }

        lessonView.setDifficulty(lesson.getDifficulty());
        setFavoritesIcon(lessonView, lesson);

        // Toggling only refreshes the icon; in the favorites tab, a lesson removed from favorites
        // stays listed until changeDataSet runs again.
        lessonView.favoritesImageView.setOnClickListener((view) -> {
            mFavoritesWorker.toggleLessonFavorites(lesson.getId());
            setFavoritesIcon(lessonView, lesson);
        });

        lessonView.playButton.setOnClickListener((playClickView) -> {

            if(NO_AUDIO_PREVIEW) {
                return;
            }

            // Pressing play on the playing lesson stops it. Any other lesson first releases the
            // current preview, which also resets the old row's icon, and then starts a new one.
            if (lesson.getId() == mNowPlayingId) {
                resetCurrentMediaPlayer();
                lessonView.playButtonIcon.setImageResource(R.drawable.ic_volume_up_white_24dp);
                mNowPlayingId = 0;
            } else {
                resetCurrentMediaPlayer();
                mPreviewMediaPlayer = new MediaPlayer();

                lessonView.playButtonIcon.setImageResource(R.drawable.ic_pause);
                try {
                    mPreviewMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                        ToastFactory.makeText(mContext,
                                mResources.getString(R.string.preview_loading_error,
                                        " code (what): " + what + ", extra: " + extra),
                                Toast.LENGTH_LONG).show();
                        // Returning false means the error is not handled, so MediaPlayer then
                        // calls the completion listener, which releases the player.
                        return false;
                    });

                    // prepareAsync returns before the audio is ready; playback starts here, unless
                    // onDestroy has run in the meantime.
                    mPreviewMediaPlayer.setOnPreparedListener((mediaPlayer) -> {
                        if(mIsDestroyed) {
                            return;
                        }

                        mediaPlayer.start();
                    });

                    mPreviewMediaPlayer.setOnCompletionListener((mediaPlayer) -> {
                        resetCurrentMediaPlayer();
                    });

                    mPreviewMediaPlayer.setDataSource(mContext, Uri.parse(lesson.getMp3Path()));
                    mPreviewMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPreviewMediaPlayer.prepareAsync();

                    // These are set after prepareAsync succeeds, so a data-source IOException
                    // leaves no playing id and no progress loop.
                    mCurrentPlayingItem = lessonView;
                    mNowPlayingId = lesson.getId();
                    postMediaPlayerUpdateRunnable();
                } catch (IOException e) {
                    MyLog.e("Exception: " + e.getMessage());
                    ToastFactory.makeText(mContext,
                            mResources.getString(R.string.preview_loading_error),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // The favorites tab never shows the New tag and does not record the lesson as displayed.
        if(mCurrentLessonType == LESSON_TYPE_FAVORITES) {
            lessonView.tagNew.setVisibility(View.GONE);
        } else {
            boolean isLessonNew = mLessonDisplayTracker.isLessonNew(lesson.getId());
            lessonView.tagNew.setVisibility(isLessonNew ? View.VISIBLE : View.GONE);
            if (isLessonNew) {
                // The tracker records the lesson as displayed on the bind where it is still new.
                mLessonDisplayTracker.storeDispalyedLessonId(lesson.getId());
            }
        }

        int userLevel = mUserLevelStatistic.getUserLevel();

        // Locked lessons lose the play listener set above, hide the play and favorite controls and
        // open LevelNotEnoughActivity with the required level when tapped.
        if(lesson.getLevel() > userLevel && !mIsUserSubscribed) {

            lessonView.lockedLevelImage.setVisibility(View.VISIBLE);
            lessonView.playButton.setOnClickListener(null);
            lessonView.playButtonIcon.setVisibility(View.GONE);
            lessonView.name.setAlpha(INACTIVE_ALPHA);
            lessonView.favoritesImageView.setVisibility(View.GONE);
            lessonView.presetName.setAlpha(INACTIVE_ALPHA);
            lessonView.tagLevel.setVisibility(View.VISIBLE);
            lessonView.tagLevel.setText(
                    mResources.getString(R.string.level_card_tag_required_level,
                            "" + lesson.getLevel()).toUpperCase());

            lessonView.clickableArea.setOnClickListener((view) -> {
                Activity activity = getActivity(lessonView.clickableArea);
                Intent intent = new Intent(activity, LevelNotEnoughActivity.class);
                intent.putExtra("RhythmsConstants_INTENT_EXTRAS_USER_LEVEL", lesson.getLevel());
                activity.startActivity(intent);

                Analytics.trackLessonsListLessonSelected(
                        lesson.isBonus() == 1 ? "Bonus lesson selected" : "Regular lesson selected",
                        lesson.getId());
            });
        } else {
            lessonView.lockedLevelImage.setVisibility(View.GONE);
            lessonView.playButtonIcon.setVisibility(View.VISIBLE);
            lessonView.name.setAlpha(1.0f);
            lessonView.presetName.setAlpha(1.0f);
            lessonView.tagLevel.setVisibility(View.GONE);
            lessonView.favoritesImageView.setVisibility(View.VISIBLE);

            // Unlocked lessons open the pre-game screen through handleLessonClick, using the
            // Activity found by unwrapping the view's context.
            lessonView.clickableArea.setOnClickListener((view) -> {
                Activity activity = getActivity(lessonView.clickableArea);
                handleLessonClick(lesson, activity);
            });
        }

        if(lesson.isBonus() == 1){
            lessonView.tagBonus.setVisibility(View.VISIBLE);
        } else {
            lessonView.tagBonus.setVisibility(View.GONE);
        }

        // Runs last because the margins depend on the New and Bonus visibility set above.
        setupTagMargins(lessonView);
    }

    /**
     * Favorites show a filled, tinted, fully opaque heart; other lessons show an outline heart
     * with no tint at 0.54 alpha.
     */
    private void setFavoritesIcon(LessonListItemView lessonView, Lesson lesson) {
        if (mFavoritesWorker.isLessonFavorite(lesson.getId())) {
            lessonView.favoritesImageView.setImageResource(R.drawable.ic_favorite_white_24dp);
            lessonView.favoritesImageView
                    .setColorFilter(
                            lessonView.favoritesImageView.getResources().getColor(R.color.ldp_new_tag),
                            PorterDuff.Mode.MULTIPLY);
            lessonView.favoritesImageView.setAlpha(1f);
        } else {
            lessonView.favoritesImageView.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            lessonView.favoritesImageView.setColorFilter(null);
            lessonView.favoritesImageView.setAlpha(.54f);
        }
    }

    /**
     * Adds left spacing only when a tag is visible before it. Example: New hidden and Bonus
     * visible gives Bonus no margin and Level a margin. The Level condition comes down to Bonus or
     * New being visible.
     */
    private void setupTagMargins(LessonListItemView lessonView) {
        int margin = mResources.getDimensionPixelSize(R.dimen.ldp_space);
        LinearLayout.LayoutParams tagBonusParams =(LinearLayout.LayoutParams)lessonView.tagBonus.getLayoutParams();
        if(lessonView.tagNew.getVisibility() == View.VISIBLE) {
            tagBonusParams.setMargins(margin,0, 0, 0);
        } else {
            tagBonusParams.setMargins(0, 0, 0, 0);
        }
        lessonView.tagBonus.requestLayout();

        LinearLayout.LayoutParams tagLevelParams =(LinearLayout.LayoutParams)lessonView.tagLevel.getLayoutParams();
        if(    lessonView.tagBonus.getVisibility() == View.VISIBLE
                || (lessonView.tagBonus.getVisibility() != View.VISIBLE
                && lessonView.tagNew.getVisibility() == View.VISIBLE)) {
            tagLevelParams.setMargins(margin,0, 0, 0);
        } else {
            tagLevelParams.setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Removes any earlier loop callback before posting, so only one loop runs. Each run sets the
     * played fraction (position divided by duration) or 0 when not playing, then reposts after
     * AUDIO_PREVIEW_PROGRESS_UPDATE_INTERVAL_MS. resetCurrentMediaPlayer and onDestroy end the
     * loop.
     */
    private void postMediaPlayerUpdateRunnable() {
        mHandler.removeCallbacksAndMessages(mMediaPlayerToken);
        mHandler.postAtTime(() -> {
            if(mCurrentPlayingItem != null) {
                if (mPreviewMediaPlayer.isPlaying()) {
                    mCurrentPlayingItem.setMediaPlayerProgressBarValue(false,
                            (float)mPreviewMediaPlayer.getCurrentPosition() / mPreviewMediaPlayer.getDuration(),
                            0.0f);
                } else {
                    mCurrentPlayingItem.setMediaPlayerProgressBarValue(false, 0.0f, 0.0f);
                }
            }

            postMediaPlayerUpdateRunnable();
        }, mMediaPlayerToken , SystemClock.uptimeMillis() + AUDIO_PREVIEW_PROGRESS_UPDATE_INTERVAL_MS);
    }

    /**
     * Stops any preview before leaving the list, and may finish the host activity if
     * setFinishActivityOnClick asked for it. Full lists report the choice as a lessons-list
     * selection, other lists as a level selection.
     */
    private void handleLessonClick(Lesson lesson, Activity activity) {
        resetCurrentMediaPlayer();

        PreGameActivity.startPreGameActivity(activity, lesson.getId());
        if(mFinishActivityOnClick) {
            activity.finish();
        }

        if(mIsFullList) {
            Analytics.trackLessonsListLessonSelected(
                    lesson.isBonus() == 1 ? "Bonus lesson selected" : "Regular lesson selected",
                    lesson.getId());
        } else {
            Analytics.trackLevelLessonSelected(
                    lesson.isBonus() == 1 ? "Bonus lesson selected" : "Regular lesson selected",
                    lesson.getId());
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it releases the player, cancels the progress
     * loop, resets the playing row's icon and progress and clears both playing fields, so the next
     * preview starts from a clean state.
     */
    public void resetCurrentMediaPlayer() {
        if(mPreviewMediaPlayer != null) {
            if (mPreviewMediaPlayer.isPlaying()) {
                mPreviewMediaPlayer.stop();
            }
            mPreviewMediaPlayer.release();
            if(mCurrentPlayingItem != null) {
                //change play button icon to "play"
                mCurrentPlayingItem.playButtonIcon.setImageResource(R.drawable.ic_volume_up_white_24dp);
            }
            mPreviewMediaPlayer = null;
            mHandler.removeCallbacksAndMessages(mMediaPlayerToken);
            if(mCurrentPlayingItem != null) {
                mCurrentPlayingItem.setMediaPlayerProgressBarValue(false, 0.0f, 0.0f);
            }
            mCurrentPlayingItem = null;
            mNowPlayingId = 0;
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
    }

    /**
     * Drops the progress target when its view leaves the window, so the loop does not draw into a
     * view that may be reused for another lesson.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // if this item is the one playing from now - let's reset mCurrentPlayingItem field
        clearCurrentPlayingItemReference(holder.mLessonContent);

        if(holder.mPresetViewContent != null) {
            for (LessonListItemCardView v : holder.mPresetViewContent.mLessonViews) {
                clearCurrentPlayingItemReference(v);
            }
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
    }

    private void clearCurrentPlayingItemReference(LessonListItemCardView v) {
        if(v != null) {
            if (v == mCurrentPlayingItem) {
                mCurrentPlayingItem.setMediaPlayerProgressBarValue(false, 0.0f, 0.0f);
                mCurrentPlayingItem = null;
            }
        }
    }

    /**
     * Presets mode counts one row per group; the other modes count lessons plus level bars, with
     * bars only in levels mode, and all modes add the top row.
     */
    @Override
    public int getItemCount() {
        if(mCurrentLessonType == LESSON_TYPE_PRESETS) {
            return TOP_VIEWS_COUNT + mPresetsList.size();
        } else {
            return TOP_VIEWS_COUNT + mDataSet.size() + (mCurrentLessonType == LESSON_TYPE_LEVELS ? mLevelBarsMap.size() : 0);
        }
    }

    /**
     * A preset id and its lessons in mDataSet order; one row in presets mode.
     */
    private static class LessonByPresetListItem {
        public int presetId;
        public List<Lesson> lessons;
    }

    private static class PresetViewContent {

        public View mTopMargin;

        public TextView mPresetName;
        public LinearLayout mLessonsSubitemsContainer;
        public TextView mLessonsCount;
        public TextView mFavoritesCount;
        public View mExpandButton;
        public ImageView mExpandImage;
        public TextView mTagBonus;
        public TextView mTagLevel;
        public DoubleArcProgressBar mPresetProgressBar;
        public TextView mProgressText;
        public View mLockView;
        /**
         * Lesson views checked by onViewDetachedFromWindow when the preset card is detached.
         */
        public ArrayList<LessonListItemCardView> mLessonViews = new ArrayList<>();
    }

    /**
     * Returns a new list of the favorite lessons in their original order; the given list is not
     * changed.
     */
    private List<Lesson> getFavouritePresetsSubset(List<Lesson> lessons) {
        ArrayList<Lesson> result = new ArrayList<>();
        for(int i = 0; i < lessons.size(); i++) {
            if(mFavoritesWorker.isLessonFavorite(lessons.get(i).getId())) {
                result.add(lessons.get(i));
            }
        }
        return result;
    }

    /**
     * The type depends only on position and mode: position 0 is the placeholder, level-bar keys in
     * levels mode are bars, and other rows are lessons or preset groups.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return VIEW_TYPE_NO_FAVORITES_PLACEHOLDER;
        } else {
            if(mCurrentLessonType == LESSON_TYPE_LEVELS && mLevelBarsMap.containsKey(position - TOP_VIEWS_COUNT)) {
                return VIEW_TYPE_LEVEL_BAR;
            }

            if(mCurrentLessonType == LESSON_TYPE_LEVELS || mCurrentLessonType == LESSON_TYPE_FAVORITES) {
                return VIEW_TYPE_LESSON;
            } else {
                return VIEW_TYPE_PRESETS_LIST;
            }
        }
    }

    /**
     * Places a bar before each lesson whose level is higher than any earlier one; a lesson that
     * does not raise the maximum gets no bar. Levels 1, 1, 2, 3, 3 give keys 0, 3 and 5 with
     * levels 1, 2 and 3, because each key is shifted by the bars already placed.
     */
    private void recountLevelBars() {
        mLevelBarsMap = new HashMap<Integer, Integer>();
        int maxLevel = 0;
        int barsCount = 0;
        for (int i = 0; i < mDataSet.size(); i++) {
            Lesson lesson = mDataSet.get(i);
            if(lesson.getLevel() > maxLevel) {
                maxLevel = lesson.getLevel();
                mLevelBarsMap.put(i + barsCount, maxLevel);
                barsCount++;
            }
        }
    }

    /**
     * Counts bar keys below the given content index; setupLessonCardItem uses it to turn a row
     * index into a lesson index.
     */
    private int getLevelBarsCountForPosition(int position) {
        int result = 0;
        for(int i = 0; i < position; i++) {
            if(mLevelBarsMap.containsKey(i)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Groups lessons by preset id, keeping the order each preset first appears; presets 7, 3, 7
     * give group 7 with lessons 0 and 2, then group 3 with lesson 1.
     */
    private void generatePresetsMapFromDataSet() {

        mPresetsList = new ArrayList<>();
        HashMap<Integer, Integer> presetPositionsMap = new HashMap<>();
        int presetCount = 0;

        for(int i = 0; i < mDataSet.size(); i++) {
            Lesson lesson = mDataSet.get(i);
            int presetId = lesson.getPresetId();

            // add to list if not already added
            Integer listIndex = presetPositionsMap.get(presetId);
            if(listIndex != null) {
                //increase lesson list for this preset
                mPresetsList.get(listIndex).lessons.add(lesson);
            } else {
                //note preset position in array
                presetPositionsMap.put(presetId, presetCount);
                presetCount++;

                LessonByPresetListItem item = new LessonByPresetListItem();
                item.presetId = presetId;
                item.lessons = new ArrayList<Lesson>();
                item.lessons.add(lesson);

                mPresetsList.add(item);
            }
        }

        // remove presets with no lessons
        for(int i = 0; i < mPresetsList.size(); i++) {
            if(mPresetsList.get(i).lessons.size() == 0) {
                presetPositionsMap.remove(mPresetsList.get(i).presetId);
                mPresetsList.remove(i);
                i--;
            }
        }

        // by default - do not expand items
        mPresetGroupExpandedStates = new boolean[presetPositionsMap.keySet().size()];
        Arrays.fill(mPresetGroupExpandedStates, false);

    }

    /**
     * Drops lessons whose preset is null, so that later binding and grouping only see lessons that
     * have a preset.
     */
    private void removeInconsistentLessonsFromDataSet() {
        ListIterator<Lesson> iterator = mDataSet.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next().getPreset() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Follows the chain of ContextWrapper base contexts until an Activity is found; it returns
     * null if the chain ends without one.
     */
    private static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}

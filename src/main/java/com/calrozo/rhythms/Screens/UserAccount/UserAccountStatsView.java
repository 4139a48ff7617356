/*
 * Fills a statistics panel for the current user from a fresh UserStatistic each time updateData
 * runs. The panel shows the top three lessons by games played and by points, total, weekly and
 * daily play time, lessons with progress against all lessons, and a seven-day points chart. init
 * inflates the layout, caches every child view in arrays sized by the constants, reads the user id
 * once and fills the panel. Bar widths and the chart depend on laid-out sizes. They are therefore
 * computed in pre-draw listeners that remove themselves once they have applied the size.
 */
package com.calrozo.rhythms.Screens.UserAccount;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.RhythmsStatistics.UserStatistic;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.utils.System.DateTimeUtils;
import com.tordevio.rhythmsuser.UserManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserAccountStatsView extends LinearLayout {

    private static final int DAYS_IN_WEEK = 7;
    private static final int TOP_BY_TRIES_LESSONS_COUNT = 3;
    private static final int TOP_PROGRESS_LESSONS_COUNT = 3;

    public UserAccountStatsView(Context context) {
        super(context);
        init(context);
    }

    public UserAccountStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserAccountStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UserAccountStatsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }



    /**
     * The fixed indices 0 to 2 and 0 to 6 below must agree with TOP_BY_TRIES_LESSONS_COUNT,
     * TOP_PROGRESS_LESSONS_COUNT and DAYS_IN_WEEK. Changing a constant means adding or removing
     * lookups here and ids in the layout.
     */
    private void init(Context context) {
        inflate(context, R.layout.user_account_stats_view, this);

        mLessonTopTries[0] = findViewById(R.id.user_account_stats_top_by_tries_item_1);
        mLessonTopTries[1] = findViewById(R.id.user_account_stats_top_by_tries_item_2);
        mLessonTopTries[2] = findViewById(R.id.user_account_stats_top_by_tries_item_3);

        mLessonTopProgress[0] = findViewById(R.id.user_account_stats_top_progress_item_1);
        mLessonTopProgress[1] = findViewById(R.id.user_account_stats_top_progress_item_2);
        mLessonTopProgress[2] = findViewById(R.id.user_account_stats_top_progress_item_3);

        mTotalTime = (TextView)findViewById(R.id.user_account_stats_total_time);
        mWeeklyTime = (TextView)findViewById(R.id.user_account_stats_weekly_time);
        mTodayTime = (TextView)findViewById(R.id.user_account_stats_today_time);

        mDaysOfTheWeek[0] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_1);
        mDaysOfTheWeek[1] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_2);
        mDaysOfTheWeek[2] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_3);
        mDaysOfTheWeek[3] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_4);
        mDaysOfTheWeek[4] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_5);
        mDaysOfTheWeek[5] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_6);
        mDaysOfTheWeek[6] = (TextView)findViewById(R.id.user_account_stats_points_diagram_day_7);


        for(int i=0; i<TOP_BY_TRIES_LESSONS_COUNT;i++) {
            // Each row view holds its own name and count children, so these ids are looked up
            // inside that row rather than across the whole layout.
            mTopLessonNames[i] = (TextView)mLessonTopTries[i].findViewById(R.id.user_account_stats_top_by_tires_name);
            mTopLessonTries[i] = (TextView)mLessonTopTries[i].findViewById(R.id.user_account_stats_top_by_tires_count);
        }

        for(int i=0; i<TOP_PROGRESS_LESSONS_COUNT;i++) {
            mLessonTopProgressName[i] = (TextView)mLessonTopProgress[i]
                    .findViewById(R.id.user_account_stats_top_progress_item_name);
            mLessonTopProgressView[i] = (ImageView)mLessonTopProgress[i]
                    .findViewById(R.id.user_account_stats_top_progress_item_bar);
            mLessonTopProgressViewBackground[i] = (ImageView)mLessonTopProgress[i]
                    .findViewById(R.id.user_account_stats_top_progress_item_bar_background);
        }

        mLessonsProgress = (TextView)findViewById(R.id.user_account_stats_lessons_progress);
        mLessonsProgressBar = findViewById(R.id.user_account_stats_lessons_progress_bar);
        mLessonsProgressBarBackground = findViewById(R.id.user_account_stats_lessons_progress_bar_background);

        mNoDailyProgess = (TextView)findViewById(R.id.user_account_stats_no_daily_progress);

        mTotalPoints = (TextView)findViewById(R.id.user_account_stats_total_points);
        mPointsDiagram = (ImageView)findViewById(R.id.user_account_stats_points_diagram);

        // Read once at construction; later updateData calls test this captured id, not whoever is
        // current at that time.
        mUserId = UserManager.getCurrentUser().getId();

        updateData();
    }

    /**
     * Field initializers run before the constructor body, so these arrays already exist when init
     * fills them even though they are declared below it.
     */
    View mLessonTopTries[] = new View[TOP_BY_TRIES_LESSONS_COUNT];
    TextView mTopLessonNames[] = new TextView[TOP_BY_TRIES_LESSONS_COUNT];
    TextView mTopLessonTries[] = new TextView[TOP_BY_TRIES_LESSONS_COUNT];

    View mLessonTopProgress[] = new View[TOP_PROGRESS_LESSONS_COUNT];
    TextView mLessonTopProgressName[] = new TextView[TOP_PROGRESS_LESSONS_COUNT];
    ImageView mLessonTopProgressView[] = new ImageView[TOP_PROGRESS_LESSONS_COUNT];
    ImageView mLessonTopProgressViewBackground[] = new ImageView[TOP_PROGRESS_LESSONS_COUNT];

    TextView mTotalTime;
    TextView mWeeklyTime;
    TextView mTodayTime;

    TextView mDaysOfTheWeek[] = new TextView[DAYS_IN_WEEK];

    TextView mLessonsProgress;
    View mLessonsProgressBar;
    View mLessonsProgressBarBackground;
    TextView mNoDailyProgess;

    TextView mTotalPoints;
    ImageView mPointsDiagram;

    UserStatistic mUserStatistic;
    String mUserId;

    /**
     * Builds a new UserStatistic on each call, so every section shows what is stored at that
     * moment. Each of the five steps below reads from that same instance.
     */
    public void updateData() {
        // an empty id means no user is logged in
        if(mUserId.equals("")) {
            // Hides the whole panel and skips loading statistics.
            setVisibility(GONE);
            return;
        }

        mUserStatistic = new UserStatistic(getContext());

        updateTopByTries();
        updateTopByProgress();
        updateTimes();
        updateLessonsProgress();
        updatePointsDiagram();
    }

    private void updateTopByTries() {
        List<UserStatistic.LessonByGamesCount> lessonsInfo = mUserStatistic.getLessonsByGamesCount();

        // Row i shows list entry i, in the order the list returns. The early return stops after
        // three rows; at that point no unused slots remain to hide.
        for(int i=0; i<lessonsInfo.size(); i++) {
            if(i >= TOP_BY_TRIES_LESSONS_COUNT) {
                return;
            }
            UserStatistic.LessonByGamesCount l = lessonsInfo.get(i);
            Lesson lesson = LessonsManager.getLessonById(l.lessonId);
            // A lesson id that LessonsManager does not know hides its row rather than leaving
            // stale text in it.
            if(lesson == null) {
                mLessonTopTries[i].setVisibility(GONE);
            } else {
                mTopLessonNames[i].setText(lesson.getName());
                // The count is joined with an empty string to make text; passing the int straight
                // to setText would be treated as a string resource id.
                mTopLessonTries[i].setText(l.gamesCount + "");
                mLessonTopTries[i].setVisibility(VISIBLE);
            }
        }

        // hide no more data views
        for(int i=lessonsInfo.size(); i< TOP_BY_TRIES_LESSONS_COUNT; i++) {
            mLessonTopTries[i].setVisibility(GONE);
        }
    }

    private void updateTopByProgress() {
        List<UserStatistic.LessonByPoints> lessonsInfo = mUserStatistic.getLessonsByPoints();

        for(int i=0; i<lessonsInfo.size(); i++) {
            if(i >= TOP_PROGRESS_LESSONS_COUNT) {
                return;
            }
            final UserStatistic.LessonByPoints l = lessonsInfo.get(i);
            Lesson lesson = LessonsManager.getLessonById(l.lessonId);
            if(lesson == null) {
                mLessonTopProgress[i].setVisibility(GONE);
            } else {
                mLessonTopProgressName[i].setText(lesson.getName());

                final ImageView progressBar = mLessonTopProgressView[i];
                final ImageView progressBackground = mLessonTopProgressViewBackground[i];

                // The background width is only known after layout, so the bar width is set just
                // before drawing. For example, 40 points on a 300 px background gives 0.4 × 300 =
                // 120 px. Returning false cancels this frame so the resized bar draws on the next
                // pass.
                progressBar.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Points are read as a percentage: 0 leaves the bar empty and 100
                                // fills the background.
                                float progress = (float)l.points/100;
                                progressBar.getLayoutParams().width =(int)(((float)progressBackground.getWidth()) * progress);
                                progressBar.requestLayout();
                                progressBar.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;
                            }
                        });

                mLessonTopProgress[i].setVisibility(VISIBLE);
            }
        }

        // hide no more data views
        for(int i=lessonsInfo.size(); i< TOP_PROGRESS_LESSONS_COUNT; i++) {
            mLessonTopProgress[i].setVisibility(GONE);
        }

    }

    private void updateTimes() {
        // Statistic times are in milliseconds, and integer division drops the remainder, e.g. 1999
        // ms becomes 1 s.
        long fullTimeSec = mUserStatistic.getTotalTime()/1000;
        long weekTimeSec = mUserStatistic.getWeekTime()/1000;
        long dayTimeSec = mUserStatistic.getDayTime()/1000;

        mTotalTime.setText(formatTime(fullTimeSec));
        mWeeklyTime.setText(formatTime(weekTimeSec));
        mTodayTime.setText(formatTime(dayTimeSec));
    }

    /**
     * Splits seconds into hours, minutes and seconds. Hours are not capped at 24: 90061 s gives
     * "25h 1m 1s".
     */
    private String formatTime(long fullTimeSec) {
        long secs = fullTimeSec%60;
        long min = (fullTimeSec/60)%60;
        long hours = (fullTimeSec/60)/60;

       return hours + "h " + min + "m " + secs + "s";
    }

    private void updateLessonsProgress() {
        final int lessonsWithProgress = mUserStatistic.getTotalStepGamesCount();
        final int lessonsCount = LessonsManager.getLessonsCount();

        // BufferType.SPANNABLE makes getText return a Spannable, so the cast below succeeds and
        // the span can be added in place.
        mLessonsProgress.setText(lessonsWithProgress + " / " + lessonsCount, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable)mLessonsProgress.getText();
        // The " / " separator starts right after the first number. For "12 / 40" it begins at
        // index 2, and the span covers indices 2 to 5, so only the separator is tinted.
        int separatorStart = (lessonsWithProgress + "").length();
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ldp_white)),
                separatorStart, separatorStart+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        mLessonsProgressBar.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Ratio of lessons with progress to all lessons; 12 of 40 fills 30% of the
                        // background width.
                        float progress = ((float)lessonsWithProgress / (float)lessonsCount);
                        mLessonsProgressBar.getLayoutParams().width =
                                (int)(((float)mLessonsProgressBarBackground.getWidth()) * progress);
                        mLessonsProgressBar.requestLayout();
                        mLessonsProgressBar.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
    }

    private void updatePointsDiagram() {
        mTotalPoints.setText(mUserStatistic.getTotalPoints() + "");

        // Eight slots for seven days. Slot DAYS_IN_WEEK - i holds the day i days ago, so today
        // lands in slot 7 at the right edge. Slot 0 is never written and stays 0 as the chart's
        // left starting point.
        int[] pointCounts = {0,0,0,0,0,0,0,0};

        boolean noProgress = true;
        int maxPoints = 0;
        List<UserStatistic.PointsByDate> pointsByDates = mUserStatistic.getPointsByDates();

        for(int i = 0; i< DAYS_IN_WEEK; i++) {

            // Each pass takes the start and end of the day i days back. The timestamp match below
            // includes both ends.
            Calendar cal = DateTimeUtils.getEndOfTheDay();
            cal.add(Calendar.DAY_OF_YEAR, -i);

            final Date endDate = cal.getTime() ;

            cal = DateTimeUtils.getStartOfTheDay();
            cal.add(Calendar.DAY_OF_YEAR, -i);

            final Date startDate = cal.getTime();

            boolean exactDate = false;
            Calendar calendarObj = Calendar.getInstance();
            calendarObj.setTime(startDate);

            int dayOfWeek = calendarObj.get(Calendar.DAY_OF_WEEK);
            // Labels are filled in reverse: today goes in label 6 and six days ago in label 0,
            // lining up with slots 1 to 7 of pointCounts.
            mDaysOfTheWeek[DAYS_IN_WEEK-i-1].setText(DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_SHORTER));

            // The first entry whose timestamp falls inside the day is used; later entries for the
            // same day are ignored.
            for (int j = 0; j < pointsByDates.size(); j++) {
                long time = pointsByDates.get(j).date;

                if (time >= startDate.getTime() && time <=  endDate.getTime()) {
                    pointCounts[DAYS_IN_WEEK -i] = pointsByDates.get(j).points;
                    exactDate = true;
                    break;
                }
            }

            if(!exactDate) {
                pointCounts[DAYS_IN_WEEK-i] = 0;
            }

            if(pointCounts[DAYS_IN_WEEK-i]!=0) {
                noProgress = false;
            }

            if(pointCounts[DAYS_IN_WEEK-i] > maxPoints) {
                maxPoints = pointCounts[DAYS_IN_WEEK-i];
            }
        }


        // The "no progress" message shows only when all seven days have zero points.
        mNoDailyProgess.setVisibility(noProgress ? View.VISIBLE : View.GONE);

        // At least 1, so a week without points draws a flat line instead of dividing 0 by 0.
        final float maxPointsF = (float)Math.max(maxPoints, 1);


        mPointsDiagram.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {


            @Override
            public boolean onPreDraw() {
                float diagramWidth = mPointsDiagram.getWidth();
                float diagramHeight = mPointsDiagram.getHeight();
                // Before layout the size is zero. Returning true lets this frame draw and keeps
                // the listener so it tries again on the next pre-draw.
                if(diagramWidth <= 0 || diagramHeight <= 0) {
                    return true;
                }

                Bitmap bm = Bitmap.createBitmap((int)diagramWidth, (int)diagramHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                paint.setColor(getResources().getColor(R.color.ldp_main));
                paint.setStyle(Paint.Style.FILL);

                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);

                int dotHalfRadius = getResources().getDimensionPixelSize(R.dimen.ldp_space_x1by4);

                // The width is divided by 7, so the eight points run from x = 0 to x = width, one
                // step apart.
                float stepX = diagramWidth/7.0f;

                for(int i=0; i<pointCounts.length; i++){
                    float pointX = (float)i * stepX;
                    // Heights are scaled against the week's maximum, so the best day touches the
                    // top. With maxPoints 50 on a 200 px chart, a 25-point day sits at y = 200 −
                    // 25 × 200 / 50 = 100.
                    float pointY = diagramHeight - (float) pointCounts[i] * diagramHeight / maxPointsF;

                    // A zero day would sit on the bottom edge; the clamp keeps the line
                    // dotHalfRadius above it.
                    if(pointY > diagramHeight - dotHalfRadius) {
                        pointY = diagramHeight - dotHalfRadius;
                    }
                    if(i == 0) {
                        path.moveTo(pointX, pointY);
                    } else {
                        // Each segment curves from the previous point, with its control point half
                        // a step back at the new height, so the line bends into each value.
                        path.quadTo(pointX - stepX / 2, pointY, pointX, pointY);
                        path.lineTo(pointX, pointY);
                    }
                }

                // Runs down to the bottom-right corner and back to the bottom-left, closing the
                // shape so the fill covers the area under the curve.
                path.lineTo(diagramWidth, diagramHeight);
                path.lineTo(0, diagramHeight);
                path.close();

                // Vertical gradient from the top to the bottom of the chart; while a shader is
                // set, it fills the path in place of the paint's solid colour.
                Shader shader = new LinearGradient(0,0,0,diagramHeight,
                        getResources().getColor(R.color.ldp_user_account_view_gradient_from),
                        getResources().getColor(R.color.ldp_user_account_view_gradient_to),
                        Shader.TileMode.MIRROR);

                paint.setShader(shader);

                canvas.drawPath(path, paint);
                // The new bitmap replaces the ImageView's content. Removing the listener stops the
                // chart from being rebuilt on every frame, and returning false skips the current
                // frame so the new image draws on the next pass.
                mPointsDiagram.setImageBitmap(bm);
                mPointsDiagram.getViewTreeObserver().removeOnPreDrawListener(this);

                return false;
            }
        });
    }
}

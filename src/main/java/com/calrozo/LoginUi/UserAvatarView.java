/*
 * Shows the user's avatar cropped to a circle, with a ring progress bar and a level badge fed from
 * the current user's level statistics. Every constructor inflates the layout. The five-argument
 * init then styles the ring and badge, loads the avatar if a URL is given and switches to the
 * logged-in state. setNotLoggedInState clears the image and hides the ring and badge again.
 */
package com.calrozo.LoginUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.utils.Graphics.ImageProcessingUtils;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Views.DoubleArcProgressBar;
import com.tordevio.rhythmsuser.UserManager;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

public class UserAvatarView extends FrameLayout {

    private WebImageView mAvatar;
    private DoubleArcProgressBar mProgressBar;
    private TextView mLevel;
    /**
     * Created on the thread that builds the view, so image callbacks posted through it run on that
     * thread's looper.
     */
    private Handler mHandler;

    public UserAvatarView(Context context) {
        super(context);
        init(context);
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UserAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.user_avatar_view, this);

        mAvatar = (WebImageView) findViewById(R.id.user_avatar_image_view);
        mProgressBar = (DoubleArcProgressBar) findViewById(R.id.user_avatar_progressbar);
        mLevel = (TextView) findViewById(R.id.user_avatar_level);
        mHandler = new Handler();
    }

    /**
     * The ring width is fixed at 7dp. textSize is in pixels, and levelTextViewSize sets both the
     * width and the height, making the badge square.
     */
    public void init(final int mainColor, final int progressColor, int textSize, String avatarUrl, int levelTextViewSize) {

        int width = (int)MiscUtils.convertDpToPixel(7f, getContext());
        mProgressBar.setStyle(mainColor, 0, width, true, progressColor);

        mLevel.setWidth(levelTextViewSize);
        mLevel.setHeight(levelTextViewSize);
        mLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        MiscUtils.setViewBackgroundTint(mLevel, mainColor);

        if(avatarUrl != null) {
            setNewImageUrl(avatarUrl);
        }

        setLoggedInState();

        updateUserLevelData();
    }

    public void updateUserLevelData() {
        // Reads statistics for UserManager's current user, so a current user has to exist when
        // this runs.
        UserLevelStatistic statistic = UserLevelStatisticsManager.getUserLevelStatistic(UserManager.getCurrentUser().getId(), false);

        int userLevel = statistic.getUserLevel();
        // The statistic is a 0-100 percent while the bar takes a 0-1 fraction; for example, 45
        // becomes 0.45.
        float percentInternal = ((float) statistic.getUserLevelProgressPercent()) / 100f;

        mProgressBar.setProgress(false, percentInternal, 0f);
        mLevel.setText("" + userLevel);
    }

    public void overrideUserLevelText(String text) {
        mLevel.setText("" + text);
    }

    /**
     * percentInternal is a 0-1 fraction, the same scale that updateUserLevelData passes.
     */
    public void overrideUserLevelProgress(float percentInternal) {
        mProgressBar.setProgress(false, percentInternal, 0f);
    }

    public String getImageUrl() {
        return mAvatar.getImageUrl();
    }

    public void setImageUrl(String avatarUrl) {
        setNewImageUrl(avatarUrl);
    }

    private void setNewImageUrl(String avatarUrl) {

        mAvatar.reset();
        // Dropping pending posts keeps a circle crop from an earlier URL from overwriting the new
        // image.
        mHandler.removeCallbacksAndMessages(null);

        mAvatar.setImageUrl(avatarUrl, new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap bitmap) {
                // The bitmap is set through mHandler, so it is applied on the thread that created
                // the view.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
                    }
                });
            }
        });
    }

    public void setNotLoggedInState() {
        mAvatar.reset();
        mProgressBar.setVisibility(GONE);
        mLevel.setVisibility(GONE);
    }

    /**
     * Shows the ring and badge and reloads the level from statistics, which replaces any
     * overridden text or progress.
     */
    public void setLoggedInState() {
        mProgressBar.setVisibility(VISIBLE);
        mLevel.setVisibility(VISIBLE);
        updateUserLevelData();
    }
}

/*
 * Screen shown when a bonus lesson is locked behind a subscription. It shows the lesson's name and
 * localized description above a subscriptions view. Every way out (back, toolbar arrow, a
 * completed subscription, or onResume finding a synced subscription) goes through finishActivity.
 * That method opens the lesson's pre-game screen when a synced subscription exists. Otherwise it
 * returns to the pre-game screen this was launched from, or to the menu.
 */
package com.calrozo.rhythms.Screens;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Views.SubscriptionsView;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

public class BonusLessonLockedActivity extends RhythmsActivity {

    TextView mTitle;
    TextView mDescription;
    Toolbar mToolbar;
    SubscriptionsView mSubscriptionsView;
    int mLessonId;
    Lesson mLesson;
    /**
     * Zero means this screen was not launched from a pre-game screen, since the extra defaults to
     * 0 when absent.
     */
    int mLaunchedFromPreGameActivityLessonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus_level_locked);

        mSubscriptionsView = findViewById(R.id.activity_bonus_level_locked_subscriptions_view);
        mSubscriptionsView.inflateHeader(R.layout.subscriptions_header_bonus_lesson);
        mSubscriptionsView.init(this, getSubscriptionsManager(), false);

        // The lesson id extra is required; the screen reads it without a default.
        mLessonId = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID");
        mLaunchedFromPreGameActivityLessonId = getIntent().getExtras().getInt("INTENT_EXTRAS_STARTED_FROM_PREGAME_ACTIVITY_LESSON_ID", 0);
        mLesson = LessonsManager.getLessonById(mLessonId);

        mTitle = findViewById(R.id.activity_bonus_level_locked_title);
        mDescription = findViewById(R.id.activity_bonus_level_locked_description);
        setLessonTitleAndDescription(
                mLesson.getName(),
                MiscUtils.getHashMapStringForCurrentLocale(
                        mLesson.getDescriptionHashMap(),
                        BonusLessonLockedActivity.this));

        mToolbar = findViewById(R.id.activity_bonus_level_locked_toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        mToolbar.setNavigationOnClickListener((v) -> finishActivity());

        // Requests a subscription sync; its result is observed later through
        // SyncedSubscriptionsManager in onResume.
        getSubscriptionsManager().syncSubscription();
        LocalSubscription savedSubscription = LocalSubscriptionsManager.getLocalSubscription();
        // Logs the stored purchase details for diagnosis when a local subscription record exists
        // while this locked screen is being shown.
        if (savedSubscription != null) {
            MyLog.d("User has local subscription, but has no access to the bonus content. Local sku: "
                    + savedSubscription.getProductId() + ", orderId: " + savedSubscription.getOrderId());
        }

        Analytics.trackOpenScreen(this, "kLDPSubscriptionsScreenName");
    }

    private void setLessonTitleAndDescription(String title, String description) {
        mTitle.setText(title);
        mDescription.setText(description);
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        mSubscriptionsView.onResume();

        // Covers returning here after a subscription became synced elsewhere, so the screen does
        // not stay open for a subscribed user.
        if (SyncedSubscriptionsManager.getSyncedSubscription() != null) {
            finishActivity();
        }

        // Re-registered on each resume so a purchase made from the view also routes through
        // finishActivity.
        mSubscriptionsView.setOnUserSubscribedListener(() -> finishActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubscriptionsView.onPause();
    }

    private void finishActivity() {
        // finish() only marks this activity finishing, so the code below still runs and starts the
        // next screen.
        finish();

        if (SyncedSubscriptionsManager.getSyncedSubscription() != null) {
            // Subscribed users go straight to the lesson that was locked, for example mLessonId
            // 42.
            PreGameActivity.startPreGameActivity(BonusLessonLockedActivity.this, mLessonId);
        } else {
            if (mLaunchedFromPreGameActivityLessonId != 0) {
                PreGameActivity.startPreGameActivity(
                        BonusLessonLockedActivity.this,
                        mLaunchedFromPreGameActivityLessonId);
            } else {
                RhythmsActivitiesUtils.startMenuActivity(this);
            }
        }
    }

}

/*
 * Presenter for the pregame screen, built on the subscription base class. It reports progress for
 * each mode from the lesson's best points. It also decides whether a bonus lesson is shown locked
 * or unlocked, both when the view is created and when a synced subscription appears.
 */
package com.calrozo.rhythms.Screens.ProductViews

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager
import com.calrozo.lessons.Lessons.Lesson
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager
import com.calrozo.rhythmsshared.RhythmsConstants
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager
import com.tordevio.rhythmsuser.User

class PregameActivityPresenterImpl (
        private val view: PregameActivityContract.PregameActivityView,
        private val lesson: Lesson,
        private val user: User,
        private val showAnimations: Boolean,
        localSubscriptionsManager: LocalSubscriptionsManager,
        userApiManager: UserApiManager): BaseProductViewPresenter(localSubscriptionsManager, userApiManager), PregameActivityContract.PregameActivityPresenter {

    /**
     * Each mode is scaled to half the range, so step and live at MAX_LESSON_POINTS each add up to
     * 1.0; half the max step points gives 0.25.
     */
    override fun getStepProgress(): Float {
        val stepPoints = LessonBestStatisticsManager.getLessonPoints(user.id, lesson.id, RhythmsConstants.GAME_MODE_STEP)
        return stepPoints.toFloat() / RhythmsConstants.MAX_LESSON_POINTS / 2.0f
    }

    override fun getLiveProgress(): Float {
        val livePoints = LessonBestStatisticsManager.getLessonPoints(user.id, lesson.id, RhythmsConstants.GAME_MODE_LIVE)
        return livePoints.toFloat() / RhythmsConstants.MAX_LESSON_POINTS / 2.0f
    }

    override fun areAnimationsEnabled() = showAnimations

    override fun onViewCreated() {
        // Locked only for a bonus lesson with no synced subscription; intro animations start only
        // in the unlocked branch.
        if (SyncedSubscriptionsManager.getSyncedSubscription() == null &&
            lesson.isBonus == 1) {
            view.showBonusLessonLocked()
        } else {
            view.showBonusLessonUnlocked()
            view.startIntroAnimations()
        }
    }

    override fun handleError() {
        view.handleError()
    }

    /**
     * Same calls as the unlocked branch of onViewCreated, reached after a task succeeds and a
     * synced subscription exists.
     */
    override fun handleUserSubscribed() {
        view.showBonusLessonUnlocked()
        view.startIntroAnimations()
    }

    override fun showIdleView() {
        view.showIdleView()
    }

    override fun showLoadingView() {
        if (SyncedSubscriptionsManager.getSyncedSubscription() == null) { //no loading view once a subscription is synced
            view.showLoadingView()
        }
    }
}

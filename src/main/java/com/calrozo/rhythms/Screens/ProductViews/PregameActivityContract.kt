package com.calrozo.rhythms.Screens.ProductViews

/**
 * Pairs the pregame screen's view callbacks with its presenter; the presenter also extends
 * ProductViewPresenter, so the base class supplies its lifecycle observer.
 */
interface PregameActivityContract {

    interface PregameActivityView {
        fun handleError()
        fun startIntroAnimations()
        fun showLoadingView()
        fun showIdleView()
        fun showBonusLessonLocked()
        fun showBonusLessonUnlocked()
    }

    interface PregameActivityPresenter: ProductViewPresenter {
        fun onViewCreated()
        fun areAnimationsEnabled(): Boolean
        fun getStepProgress(): Float
        fun getLiveProgress(): Float
    }
}

/*
 * Ties a view's resume and pause to the local subscription manager and to user API task results,
 * and turns integer subscription states into calls on four abstract view hooks. On resume it
 * registers a state listener and shows either loading or the current state. It then listens for
 * task results, and on pause it unregisters both. The first time state 0 is handled it asks the
 * manager to sync subscriptions.
 */
package com.calrozo.rhythms.Screens.ProductViews

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.calrozo.rhythmsUserApi.UserApi.UserApiManager
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager

import org.json.JSONObject

/**
 * Views using this presenter register getLifeCycleObserver() with their lifecycle.
 */
abstract class BaseProductViewPresenter (
        val localSubscriptionsManager: LocalSubscriptionsManager,
        val userApiManager: UserApiManager) : ProductViewPresenter {

    private val lifecycleObserver = object : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onViewResumed() {
            localSubscriptionsManager.onSubscriptionsViewResumed(object : LocalSubscriptionsManager.OnStateChangedListener {
                override fun onStateChanged(state: Int) {
                    handleStateChanged(state)
                }
            })
            // while user api task 1 or 2 is queued, keep showing the loading view
            if (userApiManager.isTaskInQueue(1) ||
                userApiManager.isTaskInQueue(2)) {
                showLoadingView()
            } else {
                handleStateChanged(localSubscriptionsManager.state)
            }

            // Added after the first state is shown and removed on pause, so task results only
            // reach a resumed view.
            userApiManager.addOnUserApiTaskCompletedListener(mOnUserApiTaskCompletedListener)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onViewPaused() {
            localSubscriptionsManager.onSubscriptionsViewPaused()
            userApiManager.removeOnUserApiTaskCompletedListener(mOnUserApiTaskCompletedListener)
        }
    }

    internal val mOnUserApiTaskCompletedListener = object : UserApiManager.OnUserApiTaskCompletedListener {

        // The state is applied again first, so a subclass may get an idle or loading call just
        // before handleUserSubscribed.
        override fun onTaskSuccess(taskCode: Int, serverResponse: JSONObject) {
            handleStateChanged(localSubscriptionsManager.state)

            if (SyncedSubscriptionsManager.getSyncedSubscription() != null) {
                //user has a synced subscription
                handleUserSubscribed()
            }
        }

        override fun onTaskFailed(taskCode: Int, errorMessage: String) {
            handleStateChanged(localSubscriptionsManager.state)
        }
    }

    /**
     * Private and only ever set to true, so each presenter instance requests a sync at most once.
     */
    private var isSubscriptionSyncedWithServer = false

    override fun getLifeCycleObserver(): LifecycleObserver = lifecycleObserver

    /**
     * State changes handler
     */

    internal fun handleStateChanged(state: Int) {
        // Any state other than 0, 1 or 3 is ignored and leaves the current view as it is.
        when (state) {
            0 -> {
                showIdleView()
                syncSubscriptionsWithServer()
            }
            1 -> showLoadingView()
            3 -> handleError()
        }
    }

    private fun syncSubscriptionsWithServer() {
        if (isSubscriptionSyncedWithServer) {
            //sync was already requested
            return
        }
        localSubscriptionsManager.syncSubscription()
        isSubscriptionSyncedWithServer = true
    }

    protected abstract fun showIdleView()
    protected abstract fun showLoadingView()
    protected abstract fun handleUserSubscribed()
    protected abstract fun handleError()
}

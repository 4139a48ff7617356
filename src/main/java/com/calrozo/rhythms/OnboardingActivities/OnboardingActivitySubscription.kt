/*
 * Shows the last onboarding screen, a subscriptions view with close and restore controls. The user
 * goes to the menu when they close the screen, press Back, subscribe, or already hold a synced
 * subscription. The subscribed listener is attached in onResume and removed in onPause, so it can
 * only fire while the screen is in the foreground. completeOnboarding is the single exit.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.os.Bundle
import android.view.View

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Screens.RhythmsActivitiesUtils
import com.calrozo.rhythms.Screens.RhythmsActivity
import com.calrozo.rhythms.Views.SubscriptionsView
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager

import kotlinx.android.synthetic.main.activity_onboarding_subscription.*

class OnboardingActivitySubscription : RhythmsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_subscription)

        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.trackCloseOnboardingClicked();
                completeOnboarding()
            }
        })

        onboardingSubscriptionsView.visibility = View.VISIBLE
        // init runs in onCreate, so it always comes before the view's onResume and onPause calls
        // below.
        onboardingSubscriptionsView.init(this, subscriptionsManager, true)

        onboarding_subscriptions_menu_restore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onboardingSubscriptionsView.restorePurchases()
            }
        })

        Analytics.trackOpenScreen(this, "kLDPOnboardingReadyToRock")

    }

    // Back does not call super; it goes to the menu through completeOnboarding instead of just
    // closing the screen.
    override fun onBackPressed() {
        completeOnboarding();
        Analytics.trackCloseOnboardingClicked();
    }

    override fun onPause() {
        super.onPause()

        onboardingSubscriptionsView.onPause()
        onboardingSubscriptionsView.setOnUserSubscribedListener(null)

    }

    override fun onResume() {
        super.onResume()

        onboardingSubscriptionsView.onResume()
        onboardingSubscriptionsView.setOnUserSubscribedListener(object: SubscriptionsView.OnUserSubscribedListener {
            override fun onUserSubscribed() {
                completeOnboarding()
            }
        })


        //check if subscription has been already synced
        val response = SyncedSubscriptionsManager.getSyncedSubscription()
        // Any non-null synced subscription skips the offer and goes straight to the menu. This is
        // checked on every resume, not only the first one.
        if (response != null) {
            completeOnboarding();
        }

    }

    // finish() only marks the activity as finishing, so this can still serve as the context for
    // starting the menu on the next line.
    private fun completeOnboarding() {
        finish()
        RhythmsActivitiesUtils.startMenuActivity(this@OnboardingActivitySubscription)

    }
}

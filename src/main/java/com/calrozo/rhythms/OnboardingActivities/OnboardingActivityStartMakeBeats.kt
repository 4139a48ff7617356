/*
 * Opens the onboarding flow. A bouncing start button is the only way on, and tapping it moves to
 * the lesson selection screen and closes this one.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.System.MyLog

import kotlinx.android.synthetic.main.activity_onboarding_start_make_beats.*

class OnboardingActivityStartMakeBeats : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_start_make_beats)

        MyAnimations.animateInfiniteBounce(buttonStart)

        buttonStart.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })
        MyLog.d("onboarding started")

        Analytics.trackOpenScreen(this, "kLDPOnboardingStartMakeBeats")

    }

    private fun continueOnboarding() {
        // finish() keeps this first screen off the back stack, so Back from the lesson screen does
        // not land here again.
        val intent: Intent = Intent(this@OnboardingActivityStartMakeBeats, OnboardingActivitySelectLesson::class.java)
        MyLog.d("starting onboarding activity 2")
        startActivity(intent)
        finish()

    }
}

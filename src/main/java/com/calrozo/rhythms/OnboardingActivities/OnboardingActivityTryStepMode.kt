/*
 * Shows the step-mode trial screen: a circular progress bar labelled 0%, a label in the step
 * color, and a bouncing button. The button opens the step-mode explanation screen and closes this
 * one.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Screens.RhythmsActivity
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.Other.MyTextUtils
import com.calrozo.utils.System.MyLog

import kotlinx.android.synthetic.main.activity_onboarding_try_step_mode.*

class OnboardingActivityTryStepMode : RhythmsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_try_step_mode)

        MyAnimations.animateInfiniteBounce(onboardingStepButton)

        // These are the same style arguments as the bars on the live-mode trial screen. No
        // progress is set here, only the 0% text below.
        progressBar.setStyle(
                resources.getColor(R.color.ldp_step),
                resources.getColor(R.color.ldp_live),
                resources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width).toFloat(),
                true,
                resources.getColor(R.color.ldp_background))

        progressText.text = "0%"

        onboardingStepButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })

        val onboarding3LabelText = MyTextUtils.colorizeText(
                resources,
                resources.getColor(R.color.ldp_step),
                1, resources.getString(R.string.onboarding_3_label_part_1),
                resources.getString(R.string.onboarding_3_label_part_2))

        // SPANNABLE keeps the color spans from colorizeText on the text.
        onboarding3Label.setText(onboarding3LabelText, TextView.BufferType.SPANNABLE)

        Analytics.trackOpenScreen(this, "kLDPOnboardingTryLessonStepMode")

    }

    private fun continueOnboarding() {
        // finish() keeps this screen off the back stack, so Back on the explanation screen does
        // not return here.
        val intent: Intent = Intent(this@OnboardingActivityTryStepMode, OnboardingActivityUnderstandStepMode::class.java)
        MyLog.d("starting onboarding activity 4")
        startActivity(intent)
        finish()
    }
}

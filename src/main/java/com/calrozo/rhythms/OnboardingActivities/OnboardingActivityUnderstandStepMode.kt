/*
 * Explains step mode, then hands control back to the splash screen and closes itself. The intent
 * carries a boolean onboarding extra set to true. A bouncing got-it button is the only way on.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Screens.SplashScreenActivity
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.Other.MyTextUtils
import com.calrozo.utils.System.MyLog

import kotlinx.android.synthetic.main.activity_onboarding_understand_step_mode.*

class OnboardingActivityUnderstandStepMode : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_understand_step_mode)

        MyAnimations.animateInfiniteBounce(gotItButton)

        gotItButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })

        // Three string parts are colored with the step color and set as SPANNABLE below, so the
        // spans stay on the text.
        val onboarding4LabelText = MyTextUtils.colorizeText(
                resources,
                resources.getColor(R.color.ldp_step),
                1, resources.getString(R.string.onboarding_4_label_part_1),
                resources.getString(R.string.onboarding_4_label_part_2),
                resources.getString(R.string.onboarding_4_label_part_3))

        onboarding4Label.setText(onboarding4LabelText, TextView.BufferType.SPANNABLE)

        Analytics.trackOpenScreen(this, "kLDPOnboardingUnderstandLessonStepMode")

    }

    private fun continueOnboarding() {
        val intent: Intent = Intent(this@OnboardingActivityUnderstandStepMode, SplashScreenActivity::class.java)
        // With CLEAR_TOP, if a SplashScreenActivity is already in this task, every activity above
        // it is closed and the intent goes to that instance. Under the standard launch mode that
        // instance is recreated, so no new splash screen is stacked on top of the onboarding
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("SplashScreenActivity_ONBOARDING_PLAY_STEP_MODE", true)
        MyLog.d("starting tutorial in step mode")
        startActivity(intent)
        finish()
    }
}

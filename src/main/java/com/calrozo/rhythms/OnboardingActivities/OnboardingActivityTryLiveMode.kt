/*
 * Shows the live-mode trial screen with two circular progress bars styled alike. The step bar is
 * filled with the user's best step-mode score on the tutorial lesson, and the live bar is only
 * labelled 0%. A colored label and a bouncing button lead on to the live-mode explanation. The
 * score is read once in onCreate, so the bar does not follow score changes while the screen stays
 * open.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager
import com.calrozo.analytics.Analytics
import com.calrozo.lessons.Lessons.LessonsManager
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Screens.RhythmsActivity
import com.calrozo.rhythmsshared.RhythmsConstants
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.Other.MyTextUtils
import com.calrozo.utils.System.MyLog
import com.tordevio.rhythmsuser.UserManager

import kotlinx.android.synthetic.main.activity_onboarding_try_live_mode.*

class OnboardingActivityTryLiveMode : RhythmsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_try_live_mode)

        MyAnimations.animateInfiniteBounce(onboardingLiveButton)

        onboardingLiveButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })

        // Both bars get the same arguments: step color, live color, stroke width, true and
        // background color. Only what is filled in below differs between them.
        progressBarStep.setStyle(
                resources.getColor(R.color.ldp_step),
                resources.getColor(R.color.ldp_live),
                resources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width).toFloat(),
                true,
                resources.getColor(R.color.ldp_background))

        progressBarLive.setStyle(
                resources.getColor(R.color.ldp_step),
                resources.getColor(R.color.ldp_live),
                resources.getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width).toFloat(),
                true,
                resources.getColor(R.color.ldp_background))

        progressTextLive.text = "0%"

        // The best points are read for the same lesson 125 that the next screens launch, in step
        // mode.
        val user = UserManager.getCurrentUser()
        val lesson = LessonsManager.getLessonById(RhythmsConstants.LESSON_ID_TUTORIAL)
        val step = LessonBestStatisticsManager.getLessonPoints(user.id, lesson.id, RhythmsConstants.GAME_MODE_STEP)
        // toFloat avoids integer division, which would give 0 for any score below the maximum. For
        // example, a score of half of MAX_LESSON_POINTS gives 0.5.
        val progress = step.toFloat() / RhythmsConstants.MAX_LESSON_POINTS
        // toInt truncates, so a progress of 0.337 becomes 33.7 and shows as 33%, not 34%.
        progressTextStep.text = (progress * 100).toInt().toString() + "%"
        progressBarStep.setProgress(false, progress, 0f)


        // The label is built from two string parts with the live color. It is set as SPANNABLE so
        // the colored spans stay on the text.
        val onboarding5LabelText = MyTextUtils.colorizeText(
                resources,
                resources.getColor(R.color.ldp_live),
                1, resources.getString(R.string.onboarding_5_label_part_1),
                resources.getString(R.string.onboarding_5_label_part_2))
        onboarding5Label.setText(onboarding5LabelText, TextView.BufferType.SPANNABLE)


        Analytics.trackOpenScreen(this, "kLDPOnboardingTryLessonLiveMode")

    }

    private fun continueOnboarding() {
        // finish() keeps this screen off the back stack, so Back from the explanation screen does
        // not return here.
        val intent: Intent = Intent(this@OnboardingActivityTryLiveMode, OnboardingActivityUnderstandLiveMode::class.java)
        MyLog.d("starting onboarding activity 6")
        startActivity(intent)
        finish()
    }
}

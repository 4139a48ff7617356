/*
 * Shows the second onboarding screen, a single lesson card inside a bouncing container. The card
 * is built in code and stripped down to its name, preset name and an easy difficulty. Tapping the
 * container leads to the step-mode trial screen. onCreate does all the setup, and
 * continueOnboarding is the only way forward.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Views.LessonListItemCardView
import com.calrozo.rhythmsshared.RhythmsConstants
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.System.MyLog

import kotlinx.android.synthetic.main.activity_onboarding_select_lesson.*

class OnboardingActivitySelectLesson : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_select_lesson)

        MyAnimations.animateInfiniteBounce(lessonCardContainer, MyAnimations.INFINITE_BOUNCE_LOW_AMPLITUDE_FACTOR, MyAnimations.INFINITE_BOUNCE_LOW_SPEED_FACTOR)

        // The listener is on the container that bounces, not on the card added to it below.
        lessonCardContainer.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })

        // The card fills the container's width and takes the height of its own content.
        val lessonCardView = LessonListItemCardView(this)
        lessonCardContainer.addView(lessonCardView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // GONE, unlike INVISIBLE, also removes the space these parts take, so only the parts set
        // below are left on the card.
        lessonCardView.topItemMargin.visibility = View.GONE
        lessonCardView.tagBonus.visibility = View.GONE
        lessonCardView.tagLevel.visibility = View.GONE
        lessonCardView.tagNew.visibility = View.GONE
        lessonCardView.favoritesImageView.visibility = View.GONE
        lessonCardView.userProgressBarContainer.visibility = View.GONE

        lessonCardView.setDifficulty(RhythmsConstants.LESSON_DIFFICULTY_EASY)
        lessonCardView.name.text = resources.getString(R.string.onboarding_lesson_name)
        lessonCardView.presetName.text = resources.getString(R.string.onboarding_preset_name)

        Analytics.trackOpenScreen(this, "kLDPOnboardingSelectLesson")

    }

    private fun continueOnboarding() {
        // Calling finish() right after startActivity drops this screen from the back stack, so
        // Back on the next screen does not return here.
        val intent: Intent = Intent(this@OnboardingActivitySelectLesson, OnboardingActivityTryStepMode::class.java)
        MyLog.d("starting onboarding activity 3")
        startActivity(intent)
        finish()
    }
}

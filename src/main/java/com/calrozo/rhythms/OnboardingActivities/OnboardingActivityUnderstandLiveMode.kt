/*
 * Explains live mode, then starts the game on the tutorial lesson in live mode with an onboarding
 * state and closes itself. A bouncing got-it button is the only way on.
 */
package com.calrozo.rhythms.OnboardingActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calrozo.analytics.Analytics
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Screens.Game.GameActivity
import com.calrozo.rhythmsshared.RhythmsConstants
import com.calrozo.utils.Animations.MyAnimations
import com.calrozo.utils.Other.MyTextUtils
import com.calrozo.utils.System.MyLog

import kotlinx.android.synthetic.main.activity_onboarding_understand_live_mode.*

class OnboardingActivityUnderstandLiveMode : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_understand_live_mode)

        MyAnimations.animateInfiniteBounce(gotItButton)

        gotItButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) { continueOnboarding() }
        })

        // Three string parts are colored with the live color, where the trial screens use two
        // parts.
        val onboarding6LabelText = MyTextUtils.colorizeText(
                resources,
                resources.getColor(R.color.ldp_live),
                1, resources.getString(R.string.onboarding_6_label_part_1),
                resources.getString(R.string.onboarding_6_label_part_2),
                resources.getString(R.string.onboarding_6_label_part_3))

        onboarding6Label.setText(onboarding6LabelText, TextView.BufferType.SPANNABLE)

        Analytics.trackOpenScreen(this, "kLDPOnboardingUnderstandLessonLiveMode")

    }

    private fun continueOnboarding() {
        // The extras travel under plain string keys, so the screen that reads them must use
        // exactly these names. The lesson id is the same tutorial lesson whose step score the live
        // trial screen shows.
        val bundle = Bundle()
        val intent: Intent = Intent(this@OnboardingActivityUnderstandLiveMode, GameActivity::class.java)
        bundle.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", RhythmsConstants.LESSON_ID_TUTORIAL)
        bundle.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", RhythmsConstants.GAME_MODE_LIVE)
        bundle.putInt("PlayActivity_PARAM_ONBOARDING_STATE", OnboardingState.STATE_ONBOARDING_LIVE_MODE)
        intent.putExtras(bundle)
        MyLog.d("starting tutorial activity in live mode")
        startActivity(intent)
        // Because of finish(), leaving the game does not show this explanation again.
        finish()
    }
}

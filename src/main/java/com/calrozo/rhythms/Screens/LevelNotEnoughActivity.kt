/*
 * Shows a screen listing a few lessons from the user's current level, with a bar showing progress
 * toward the points that level requires. The level statistic is loaded when the activity is
 * constructed. onCreate then sizes the bar, picks and orders the lessons, and hands them to a
 * LessonsListView, which gets this activity's resume, pause and destroy calls. Back and the
 * toolbar both open the menu and finish this screen.
 */
package com.calrozo.rhythms.Screens

import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager
import com.calrozo.analytics.Analytics
import com.calrozo.lessons.Lessons.Lesson
import com.calrozo.lessons.Lessons.LessonsManager
import com.calrozo.rhythms.R
import com.calrozo.rhythms.Views.LessonsListView
import com.calrozo.rhythmsshared.RhythmsConstants
import com.calrozo.utils.Views.MyTextView
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager

class LevelNotEnoughActivity : RhythmsActivity() {

    private val CardsToAddCount = 3
    /**
     * Read at construction, before onCreate, so cachedUser must already be set when the activity
     * object is created; the label, the bar and the lesson choice all use this one value.
     */
    private var userLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(cachedUser.id, false)
    private val sortedLessonsList = mutableListOf<Lesson>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_not_enough)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({
            navigateToMenu()
        })

        initLessonProgressBar()

        sortLessonsByPointsAscending()

        findViewById<LessonsListView>(R.id.lessonsListView).init(false, presetsAndLessonsConfigManager, false)
        findViewById<LessonsListView>(R.id.lessonsListView).setLessonsList(sortedLessonsList)
        findViewById<LessonsListView>(R.id.lessonsListView).setFinishActivityOnClick(true)

        Analytics.trackOpenScreen(this, "kLDPLevelLockedScreenName")
    }

    override fun onResume() {
        super.onResume()
        findViewById<LessonsListView>(R.id.lessonsListView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<LessonsListView>(R.id.lessonsListView).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<LessonsListView>(R.id.lessonsListView).onDestroy()
    }

    /**
     * Back does not return to the previous screen; it opens the menu, the same as the toolbar
     * button.
     */
    override fun onBackPressed() {
        navigateToMenu()
    }

    private fun navigateToMenu(){
        RhythmsActivitiesUtils.startMenuActivity(this)
        finish()
    }

    private fun initLessonProgressBar() {
        findViewById<MyTextView>(R.id.levelLabel).text = getString(R.string.level_label, "" + userLevelStatistic.userLevel)

        // Widths are only known after layout, so the bar is sized in a pre-draw listener.
        findViewById<MyTextView>(R.id.levelLabel).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val backgroundWidth = findViewById<ImageView>(R.id.levelProgressBackground).width.toFloat()
                // Scales the background width by the points ratio, e.g. 30 of 120 points on a 400
                // px background gives 100 px.
                val progressWidth = userLevelStatistic.userPoints.toFloat() / userLevelStatistic.requiredPoints * backgroundWidth

                findViewById<ImageView>(R.id.levelProgressForeground).layoutParams.width = progressWidth.toInt()
                findViewById<ImageView>(R.id.levelProgressForeground).requestLayout()

                findViewById<MyTextView>(R.id.levelLabel).viewTreeObserver.removeOnPreDrawListener(this)

                // Returning false skips this draw pass, and requestLayout above brings a new pass
                // with the new width; the listener is already removed, so this runs once.
                return false
            }
        })
    }

    /**
     * Orders the level's lessons by combined live and step best points, lowest first, then keeps
     * the first CardsToAddCount in sortedLessonsList. Lists shorter than that are kept whole.
     */
    private fun sortLessonsByPointsAscending() {
        val lessonsListForLevel = LessonsManager.getLessonsListForLevel(userLevelStatistic.userLevel)
        // Parallel to lessonsListForLevel: each lesson swap below swaps the same indices here.
        val lessonPoints = Array(lessonsListForLevel.size, { _ -> 0 } )

        for (i in 0..lessonsListForLevel.size - 1) {
            val lesson = lessonsListForLevel.get(i)
            lessonPoints[i] =  (LessonBestStatisticsManager.getLessonPoints(cachedUser.id, lesson.id, RhythmsConstants.GAME_MODE_LIVE) +
                                LessonBestStatisticsManager.getLessonPoints(cachedUser.id, lesson.id, RhythmsConstants.GAME_MODE_STEP))
        }

        sortLessonsListByPoints(lessonsListForLevel, lessonPoints, 0)

        // Without a synced subscription, bonus lessons move to the front in their sorted order.
        // Example: A0, B5 (bonus), C10, D20 become B5, A0, C10, D20, so B, A, C are shown.
        if (SyncedSubscriptionsManager.getSyncedSubscription() == null) {
            var freeLessonsIndex = 0
            for (i in 0..lessonsListForLevel.size - 1) {
                val lesson = lessonsListForLevel.get(i)
                if (lesson.isBonus == 1) {
                    var lessonToSwapWith = lessonsListForLevel.get(freeLessonsIndex)
                    lessonsListForLevel[freeLessonsIndex] = lesson
                    lessonsListForLevel[i] = lessonToSwapWith
                    val pointsToSwapWith = lessonPoints[freeLessonsIndex]
                    lessonPoints[freeLessonsIndex] = lessonPoints[i]
                    lessonPoints[i] = pointsToSwapWith
                    freeLessonsIndex++
                }
            }
            // Only the non-bonus tail is re-sorted; the bonus block at the front stays as placed.
            sortLessonsListByPoints(lessonsListForLevel, lessonPoints, freeLessonsIndex)
        }

        for (i in 0..lessonsListForLevel.size - 1) {
            if (i == CardsToAddCount) {
                break //show only the first few lessons
            }
            sortedLessonsList += lessonsListForLevel.get(i)
        }
    }

    /**
     * Selection sort, ascending, from fromIndex to the end; earlier positions are untouched and an
     * empty range does nothing. Ties pick the earliest index, but swaps can reorder equal entries.
     */
    private fun sortLessonsListByPoints(
            lessonList: MutableList<Lesson>,
            lessonPoints: Array<Int>,
            fromIndex: Int) {

        for (i in fromIndex..lessonList.size - 1) {

            var minLessonsPoints = Integer.MAX_VALUE
            var minLessonsIndex = i
            for (j in i..lessonList.size - 1) {
                if (lessonPoints[j] < minLessonsPoints) {
                    minLessonsPoints = lessonPoints[j]
                    minLessonsIndex = j
                }
            }

            var tmp = lessonList[i]
            lessonList[i] = lessonList[minLessonsIndex]
            lessonList[minLessonsIndex] = tmp
            val tmpPoints = lessonPoints[i]
            lessonPoints[i] = lessonPoints[minLessonsIndex]
            lessonPoints[minLessonsIndex] = tmpPoints
        }
    }
}

/*
 * Accumulates click and timing counters during a game, then turns them and the game's notes into
 * speed, accuracy, wrong-click and extra-duration percentages and a points score. The caller
 * writes the public counters while playing. getLessonResult must run first: it fills the private
 * percentages, counts and score that addStatsDataToIntent later copies into an Intent.
 * getLessonResult walks the notes once, derives the percentages, calls calcLevelScore and packs
 * everything into a LessonDetailedStatistic.
 */
package com.calrozo.rhythms.Screens.Game.Model;

import android.content.Intent;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.rhythmsshared.Settings;

import java.util.Date;
import java.util.Iterator;

public class GameStatistic {

    private float mSpeedPercent;
    private float mAccuracyPercent;
    private float mWrongClicksPercent;
    private float mExtraDurationPercent;
    public long gameRequiredDuration;
    public long gameActualDurationMs;
    public int wrongClicks = 0;
    public int clicks = 0;
    /**
     * Waiting time added to the actual duration in the speed ratio, so more waiting lowers
     * mSpeedPercent.
     */
    public double accumulatedWaitTimeMs = 0;
    private String mUserId;

    private int mPlayedNotesCount = 0;
    private int mMissedNotes = 0;
    private int mScore = 0;

    /**
     * Counters start at zero; only the required duration and the user id are fixed here.
     */
    GameStatistic(String userId, long requiredDuration){
        gameRequiredDuration = requiredDuration;
        this.mUserId = userId;
    }

    public LessonDetailedStatistic getLessonResult(Game game){

        LessonDetailedStatistic result = new LessonDetailedStatistic();
        // Reset so that repeated calls recount the notes instead of adding to earlier totals.
        mPlayedNotesCount = mMissedNotes = 0;


        Note note;
        boolean isNoteCompleted;
        double completedPercents = 0;
        int playedNotesCount = 0;

        Iterator<Note> it = game.getNotes().iterator();
        // With no measured duration the speed is 0 and mExtraDurationPercent keeps its previous
        // value, which is 0 on a first call.
        if(gameActualDurationMs == 0) {
            mSpeedPercent = 0;
        }
        else {
            // Share of time spent playing rather than waiting, truncated to an int: 9000 ms played
            // with 1000 ms waited gives 100*9000/10000 = 90.
            mSpeedPercent = (int) (100 * gameActualDurationMs / ((long) accumulatedWaitTimeMs + gameActualDurationMs));
            // Overrun relative to the required duration, negative when faster: required 10000 ms
            // and actual 12000 ms give 20.
            mExtraDurationPercent = (float) (gameActualDurationMs - gameRequiredDuration)*100.0f / gameRequiredDuration;
        }


        while (it.hasNext()) {
            isNoteCompleted = false;

            note = it.next();
            // Only notes that were hit (score above 0) or marked missed count as played; any other
            // note is skipped entirely.
            if(note.isCompleted() || note.isMissed) {
                mPlayedNotesCount++;
                if(note.isCompleted()) {
                    isNoteCompleted = true;
                }
            }
            else {
                continue;
            }
            if(isNoteCompleted){
                // A long note adds the average of its start and end scores, so it weighs the same
                // as one short note.
                if(note.isLong()){
                    completedPercents += note.score / 2;
                    completedPercents += note.scoreEnd / 2;
                }
                else {
                    completedPercents += note.score;
                }
            }

            if(note.isMissed) {
                mMissedNotes++;
            }
            playedNotesCount++;
        }

        if (playedNotesCount==0) {
            mAccuracyPercent = 0;
        }
        else {
            // Mean note score as a percent, truncated: a short note scoring 1.0 and a long one
            // with 1.0 and 0.5 give (1.0+0.75)*100/2 = 87.
            mAccuracyPercent = (int) (completedPercents * 100 / playedNotesCount);
        }

        if (clicks==0) {
            mWrongClicksPercent = 0;
        }
        else {
            // Truncated to a whole percent: 3 wrong out of 20 clicks gives 15.
            mWrongClicksPercent = (float) (int) ((double) wrongClicks / clicks * 100);
        }


        // Values of 99 or more are rounded up to a full 100.
        if (mSpeedPercent >= 99) {
            mSpeedPercent = 100;
        }

        if (mAccuracyPercent >= 99) {
            mAccuracyPercent = 100;
        }

        // The debug flag forces perfect results before the score is computed, so the score
        // reflects them too.
        if (Settings.DEBUG_FAST_LESSONS) {
            mSpeedPercent = 100;
            mAccuracyPercent = 100;
            mMissedNotes = 0;
            mWrongClicksPercent = 0;
        }



        // Must follow the percentage calculations, because calcLevelScore reads them from the
        // fields.
        mScore = calcLevelScore(game);


        //filling data
        result.setLessonId(game.getLesson().getId());
        result.setUserId(mUserId);
        result.setGameMode(game.getGameMode());
        result.setGameDate(new Date());

        // Required clicks are the played notes; notes neither hit nor missed are not counted.
        result.setRequiredClicks(mPlayedNotesCount);
        result.setTotalClicks(clicks);
        result.setCorrectClicks(clicks - wrongClicks);
        result.setWrongClicks(wrongClicks);
        result.setMissedClicks(mMissedNotes);

        result.setRequiredDuration(gameRequiredDuration);
        result.setActualDuration(gameActualDurationMs);

        result.setPoints(mScore);
        result.setAccuracy((int)mAccuracyPercent);


        return result;
    }

    /**
     * Reads the fields set by getLessonResult, so calling it earlier sends zeros or stale values.
     */
    public void addStatsDataToIntent(Intent intent, Game game){
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_ACCURACY", mAccuracyPercent);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_MISSED_NOTES", mMissedNotes);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS", wrongClicks);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT", mPlayedNotesCount);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_CLICKS", clicks);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_SPEED", mSpeedPercent);
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_LESSON_LEVEL", game.getLesson().getLevel());
        intent.putExtra("INTENT_EXTRAS_LESSON_STAT_LESSON_NAME", game.getLesson().getName());
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", game.getLesson().getId());
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", game.getGameMode());
        intent.putExtra("INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS", mScore);
        intent.putExtra("PlayActivity_PARAM_ONBOARDING_STATE", game.getOnboardingState());
    }

    /**
     * Starts from 100 and subtracts a cut for lost accuracy. Outside onboarding it also subtracts
     * cuts for wrong clicks and, in step mode only, for extra duration. The coefficients depend on
     * game mode and thresholds. Zero accuracy always yields 0.
     */
    private int calcLevelScore(Game game){

        if(mAccuracyPercent == 0) return 0;

        boolean onboardinMode = game.getOnboardingState() != 0;


        float totalScore =  100;
        float missedNotesCutCoeff = 0.3f;
        float extraDurationCutCoeff = 0.2f;
        float wrongClicksDurationCutCoeff = 0.5f;
        float wrongClicksCutCoeff = 0.7f;

        float score = 0;
        float scoreCut = 0;


        // Step mode outside onboarding, with accuracy 80, extra duration 20 and wrong clicks 10,
        // gives 100 - 0.1*20 - 0.2*20 - 0.5*10 = 89.
        if(game.getGameMode() == RhythmsConstants.GAME_MODE_STEP){

            if(!onboardinMode){
                missedNotesCutCoeff = 0.1f;
            }

            // Overrun is cut at 0.6 per percent above 100, at 0.2 from 10 to 100, and at 0.1 for
            // 10 or less; when the game finished early, the negative overrun times 0.1 raises the
            // score.
            if(mExtraDurationPercent > 100){
                extraDurationCutCoeff = 0.6f;
            }
            else if (mExtraDurationPercent > 10){
                //keeps the default coefficient
            }
            else{
                extraDurationCutCoeff = 0.1f;
            }

            if (mWrongClicksPercent > 50){
                wrongClicksDurationCutCoeff = 0.8f;
            }


            scoreCut = missedNotesCutCoeff * (100 - mAccuracyPercent);
            score = totalScore - scoreCut
                    - (onboardinMode ? 0 : (extraDurationCutCoeff * mExtraDurationPercent))
                    - (onboardinMode ? 0 : (wrongClicksDurationCutCoeff * mWrongClicksPercent));
        }
        else{

            // Other modes outside onboarding, with accuracy 80 and wrong clicks 10, give 100 -
            // 0.9*20 - 0.7*10 = 75; onboarding keeps the 0.3 accuracy coefficient and drops the
            // click cut.
            if(!onboardinMode){
                missedNotesCutCoeff = 0.9f;
            }

            if(mWrongClicksPercent > 50){
                wrongClicksCutCoeff = 1.0f;
            }


            scoreCut = missedNotesCutCoeff * (100 - mAccuracyPercent);
            score = totalScore - scoreCut
                    - (onboardinMode ? 0 : wrongClicksCutCoeff * mWrongClicksPercent);
        }


        // A non-positive result becomes the accuracy cut capped at 5, or 0 when there was no
        // accuracy cut; mode 1 with every note missed gives 0.
        if(score <= 0){
            if(scoreCut > 0){

                if(scoreCut > 5){
                    scoreCut = 5;
                }
            }
            else{
                scoreCut = 0;
            }

            if(game.getGameMode() == RhythmsConstants.GAME_MODE_LIVE){
                if(mMissedNotes >= game.getNotes().size()){
                    score = 0;
                }
                else{
                    score = scoreCut;
                }
            }
            else {
                score = scoreCut;
            }
        }
        else{
            // A positive score is raised to at least 5; afterwards scores above 99.5 become 100
            // and the cast truncates the rest.
            if(score < 5){
                score = 5;
            }
        }

        if(score > 99.5) score = 100;

        return (int) score;
    }

}

/*
 * Integer codes for the three onboarding states: none, step mode and live mode.
 */
package com.calrozo.rhythms.OnboardingActivities;

public class OnboardingState {
    final public static int STATE_NO_ONBAORDING = 0;
    final public static int STATE_ONBOARDING_STEP_MODE = 1;
    final public static int STATE_ONBOARDING_LIVE_MODE = 2;

}

/*
 * Shows a post-game prompt that invites the player to sign in, with a later button and a sign-in
 * button. onActivityCreated reads the game mode from the fragment arguments to pick the sign-in
 * button's tint, wires both buttons and logs the screen view. onResume moves the host on to its
 * next activity whenever a user is logged in, which covers a user who was already signed in and
 * one who comes back from the login menu. The host must be a GameResultsActivity whose application
 * implements FirebaseLoginManagerContainer, or the casts fail.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.analytics.Analytics;
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.rhythms.R;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.tordevio.rhythmsuser.UserManager;

public class GameResultsSingInFragment extends Fragment {

    Button mLaterButton;
    Button mSingInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_level_completed_sign_in, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLaterButton = (Button) getView().findViewById(R.id.fragment_sign_in_later_button);
        mSingInButton = (Button) getView().findViewById(R.id.fragment_sign_in_sign_in_button);

        // game mode 1 is live mode, anything else is step by step
        boolean isLiveMode = false;
        // Arguments must have been set, since getArguments() returns null without them; a missing
        // key yields 0, which gives the step-by-step tint.
        int modeBundleExtras = getArguments().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);
        if (modeBundleExtras == RhythmsConstants.GAME_MODE_LIVE) {
            isLiveMode = true;
        }

        mLaterButton.setOnClickListener((View v) -> {
            ((GameResultsActivity)getActivity()).navigateToNextActivity();
            Analytics.trackSuggestionDeclined();
        });

        mSingInButton.setOnClickListener((View v) -> {
            // Only opens the login menu and does not navigate; leaving this screen happens in
            // onResume once the user is found logged in.
            LoginBaseActivity.showLoginMenu(getActivity(), ((FirebaseLoginManagerContainer)getActivity().getApplication()).getFirebaseLoginManager());
            Analytics.trackSuggestionAccepted();
        });

        ColorStateList primaryPressedColorStateList;
        // Only the sign-in button takes the mode colour; the later button always gets the lighter
        // background tint.
        if (isLiveMode) {
            primaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_live));
        } else {
            primaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_step));
        }

        ColorStateList secondaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_background_lighter));
        MiscUtils.setViewBackgroundTint(mLaterButton, secondaryPressedColorStateList);
        MiscUtils.setViewBackgroundTint(mSingInButton, primaryPressedColorStateList);
        Analytics.trackOpenScreen(getActivity(), "kLDPSuggestionSignInScreenName");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a user who returns logged in skips straight ahead, while a user
        // still logged out stays on this screen.
        if (UserManager.isLoggedIn()) {
            // if user already logged in
            ((GameResultsActivity)getActivity()).navigateToNextActivity();
        }
    }

}

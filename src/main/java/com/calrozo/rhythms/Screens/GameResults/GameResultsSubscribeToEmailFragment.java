/*
 * Shows a post-game prompt offering email notifications, with a later button and a notify button.
 * Both buttons send the host GameResultsActivity on to its next activity and log the choice. The
 * notify path first sends a notification-status update through the host's UserApiManager, so the
 * host must also be a RhythmsActivity. The game mode in the fragment arguments picks the notify
 * button's tint.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.tordevio.rhythmsuser.UserManager;

public class GameResultsSubscribeToEmailFragment extends Fragment {

    private Button mLaterButton;
    private Button mNotifyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_level_completed_subscribe_to_email, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLaterButton = (Button) getView().findViewById(R.id.fragment_subscribe_to_email_later_button);
        mNotifyButton = (Button) getView().findViewById(R.id.fragment_subscribe_to_email_notify_button);

        // game mode 1 is live mode, anything else is step by step
        boolean isLiveMode = false;
        // getArguments() must not be null here; an absent mode key reads as 0 and falls through to
        // the step-by-step colour.
        int modeBundleExtras = getArguments().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);
        if (modeBundleExtras == RhythmsConstants.GAME_MODE_LIVE) {
            isLiveMode = true;
        }

        mLaterButton.setOnClickListener((View v) -> {
            ((GameResultsActivity) getActivity()).navigateToNextActivity();
            Analytics.trackSuggestionDeclined();
        });

        mNotifyButton.setOnClickListener((View v) -> {
            // Reads the stored "P1" flag so the request below sends it back unchanged while the
            // first argument is forced to true.
            boolean currentPushNotificationsState = UserManager.getCurrentUser()
                    .getNotificationByName("P1");

            UserApiManager userApiManager = ((RhythmsActivity) getActivity()).getUserApiManager();
            // Cancels tasks under the notification-status code before starting this update, so a
            // request queued earlier for the same update does not remain alongside this one.
            userApiManager.cancelTasksByCode(UserApiConstants.TASK_UPDATE_USER_NOTIFICATIONS_STATUS);
            // The update is only started here; navigation follows straight after and does not wait
            // for any result from it.
            userApiManager.updateUserNotificationsStatus(
                    UserManager.getUserNotificationsJSONParam(
                            true,
                            currentPushNotificationsState
                    )
            );
            ((GameResultsActivity) getActivity()).navigateToNextActivity();
            Analytics.trackSuggestionAccepted();
        });

        ColorStateList primaryPressedColorStateList;
        // Live mode tints the notify button with the live colour and any other mode with the step
        // colour; the later button always gets the lighter background.
        if (isLiveMode) {
            primaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_live));
        } else {
            primaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_step));
        }
        ColorStateList secondaryPressedColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.ldp_background_lighter));

        MiscUtils.setViewBackgroundTint(mLaterButton, secondaryPressedColorStateList);
        MiscUtils.setViewBackgroundTint(mNotifyButton, primaryPressedColorStateList);
        Analytics.trackOpenScreen(getActivity(), "kLDPSuggestionEmailNotifications");
    }

}

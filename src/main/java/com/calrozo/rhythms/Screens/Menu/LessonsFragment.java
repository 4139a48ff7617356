/*
 * Hosts the lessons list with a three-position tab selector and keeps it in step with the user's
 * login state. initView runs once from onActivityCreated: it styles the toolbar, sets up the list
 * and tabs, and either tries a silent Google sign-in or, for a logged-in user, binds that user's
 * level statistic. Each resume refreshes the list and registers a login listener, and each pause
 * removes that listener and the statistic's change listeners, so these registrations exist only
 * while the fragment is resumed. Login events and statistic changes both lead to updateUi, which
 * rebinds the statistic and refreshes the list when a user is logged in.
 */
package com.calrozo.rhythms.Screens.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsFragment;
import com.calrozo.rhythms.Views.LessonsListView;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.FontsCache;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.ObjectChangeSet;

public class LessonsFragment extends RhythmsFragment {

    LessonsListView mLessonListView;
    /**
     * Null until setupUserLevelStatistic first runs, which happens only for a logged-in user;
     * replaced on every later call.
     */
    UserLevelStatistic mUserLevelStatistic;
    TabLayout mLessonTypeSelectorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_lessons, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d("onActivityCreated() called");
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d("onResume() called");

        getRhythmsActivity().updateUser();
        mLessonListView.onResume();
        mLessonListView.refreshLessonsList();
        // Refreshes once more just before the next draw, after layout has run. The listener
        // removes itself so this happens once per resume, and returning false cancels that frame
        // so the list is next drawn after the refresh.
        mLessonListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mLessonListView.getViewTreeObserver().removeOnPreDrawListener(this);
                mLessonListView.refreshLessonsList();
                return false;
            }
        });

        // Added here and removed in onPause, so login events reach updateUi only while the
        // fragment is resumed.
        getRhythmsActivity().getFirebaseLoginManager().addLoginEventListener(mFirebaseLoginWorkerFirebaseEventListener);
        // Covers a login that happened while the fragment was paused, when no listener was
        // registered.
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLessonListView.onPause();
        MyLog.d("onPause() called");
        getRhythmsActivity().getFirebaseLoginManager().removeLoginEventListener(mFirebaseLoginWorkerFirebaseEventListener);
        // Still null if no user was logged in at any point since this fragment was set up.
        if (mUserLevelStatistic != null) {
            mUserLevelStatistic.removeAllChangeListeners();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the list view follows the fragment lifecycle, as in onResume and onPause.
        mLessonListView.onDestroy();
        MyLog.d("onDestroy() called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.d("onDetach() called");
    }

    private void initView() {
        Toolbar toolbar = getView().findViewById(R.id.menu_lessons_toolbar);
        toolbar.setTitleTextAppearance(getContext(), R.style.ToolbarMainTextAppearance);
        MiscUtils.setAppCompatToolbarTitleTypeface(
                toolbar,
                FontsCache.getCachedTypeface(
                        getContext(),
                        "roboto",
                        getResources().getString(R.string.font_style_medium)
                )
        );
        toolbar.setTitle(R.string.lessons_list_title);
        toolbar.setNavigationIcon(null);

        mLessonListView = getView().findViewById(R.id.menu_lessons_list);
        mLessonListView.init(true, getRhythmsActivity().getPresetsAndLessonsConfigManager(), true);

        mLessonTypeSelectorLayout = getView().findViewById(R.id.menu_lessons_type_selector);
        mLessonTypeSelectorLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is passed straight to the list as the lesson type, so tab order
                // must match the list's type numbering; onboarding views are dropped on every
                // switch.
                mLessonListView.getOnLessonTypeSelectedListener().OnLessonTypeSelected(tab.getPosition());
                mLessonListView.removeOnboardingAnimatedViews();

                // Positions 0 to 2 are tracked as lessons, presets and favourites; any other
                // position still switches the list but is not tracked.
                switch (tab.getPosition()) {
                    case 0:
                        Analytics.trackLessonsListTabSelected("Lessons tab selected");
                        break;
                    case 1:
                        Analytics.trackLessonsListTabSelected("Presets tab selected");
                        break;
                    case 2:
                        Analytics.trackLessonsListTabSelected("Favorites tab selected");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mLessonTypeSelectorLayout.setTabTextColors(getResources().getColor(R.color.ldp_font_secondary_black), getResources().getColor(R.color.ldp_font_primary_black));
        mLessonTypeSelectorLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mLessonTypeSelectorLayout.setTabMode(TabLayout.MODE_FIXED);

        // A logged-out user gets a silent Google sign-in attempt; a logged-in user gets the
        // statistic bound and the list refreshed right away.
        if (!UserManager.isLoggedIn()) {
            getRhythmsActivity().getGoogleApiManager().silentSignIn((GoogleSignInAccount account) -> {
                // The callback can arrive after the fragment has been removed, when
                // getRhythmsActivity() is no longer usable, so it stops there.
                if (!isAdded())
                    return;
                if (Settings.DEBUG) {
                    // The account email is logged only when Settings.DEBUG is set.
                    MyLog.d("User silently signed in to Google: " + account.getEmail());
                }
                // Starts the Firebase sign-in with the Google account; a login event it raises
                // while the fragment is resumed reaches updateUi through the listener below.
                getRhythmsActivity().getFirebaseLoginManager().startSignInWithGoogle(account);
            });
        } else {
            setupLoggedInState();
        }

        getRhythmsActivity().getSubscriptionsManager().syncSubscription();
        Analytics.trackOpenScreen(getRhythmsActivity(), "kLDPLessonsScreenName");
    }

    /**
     * Ignores the event type and data, so any login event just re-checks login state. It is kept
     * in a field so onPause removes the same instance that onResume added.
     */
    private FirebaseLoginManager.FirebaseEventListener mFirebaseLoginWorkerFirebaseEventListener = (event, data) -> {
        updateUi();
    };

    private void setupUserLevelStatistic() {
        MyLog.d("setupUserLevelStatistic() called");
        // Drops listeners on the previous statistic so it stops calling updateUi once it has been
        // replaced.
        if (mUserLevelStatistic != null) {
            mUserLevelStatistic.removeAllChangeListeners();
        }
        // Looks the statistic up by the cached user's id, so this must only run when a cached user
        // exists.
        mUserLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(getRhythmsActivity().getCachedUser().getId(), true);
        // Each change calls updateUi, which runs setupLoggedInState; that fetches the statistic
        // again and registers a fresh listener in place of this one.
        mUserLevelStatistic.addChangeListener((UserLevelStatistic userLevelStatistic, ObjectChangeSet objectChangeSet) -> {
            updateUi();
        });
    }

    private void setupLoggedInState() {
        setupUserLevelStatistic();
        mLessonListView.refreshLessonsList();
    }

    private void updateUi() {
        // When logged out nothing happens, so the list and statistic from an earlier login stay as
        // they are.
        if (UserManager.isLoggedIn()) {
            setupLoggedInState();
        }
    }
}

/*
 * Shows the main menu, a navigation tab bar plus one container holding the lessons, subscriptions
 * or settings fragment. mCurrentMenu records which menu code the shown fragment belongs to.
 * Tab-bar selections go through showMenu, which swaps in a new fragment with a slide whose
 * direction depends on the old and new codes. After recreation the fragment kept by the fragment
 * manager is reused and the tab bar is synced to it, and the lessons fragment is the fallback when
 * none can be matched.
 */
package com.calrozo.rhythms.Screens.Menu;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.RhythmsFragmentsUtils;
import com.calrozo.utils.System.MyLog;

public class MenuFragmentActivity extends RhythmsActivity {

    // menu codes: 1 - lessons, 2 - subscriptions, 4 - settings
    private static final int DEFAULT_MENU_CODE = MenuNavigationTabBar.MENU_CODE_LESSONS;

    MenuNavigationTabBar mMenuNavigationTabBar;
    FrameLayout mFragmentContainer;
    Fragment mInnerFragment;
    /**
     * Stays UNDEFINED until a fragment is shown or recovered; onCreate relies on this to spot a
     * restored fragment of an unknown type.
     */
    int mCurrentMenu = MenuNavigationTabBar.MENU_CODE_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.d("onCreate(). Have save sate? " + (savedInstanceState != null));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_fragment);

        mMenuNavigationTabBar = findViewById(R.id.menu_navigation_buttons);
        mFragmentContainer = findViewById(R.id.menu_fragment_container);
        // The tab bar starts on the lessons code, and each selection it reports goes to showMenu.
        mMenuNavigationTabBar.initMenu(this, DEFAULT_MENU_CODE, (int menuCode) -> {
            showMenu(menuCode);
        });

        if (savedInstanceState == null) {
            initFragment();
        } else {
            // After recreation the fragment manager has already restored the previous fragment, so
            // it is looked up and reused rather than replaced, which keeps its saved state.
            mInnerFragment = getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
            if (mInnerFragment == null) {
                initFragment();
            } else {
                if (mInnerFragment instanceof LessonsFragment) {
                    mCurrentMenu = MenuNavigationTabBar.MENU_CODE_LESSONS;
                } else if (mInnerFragment instanceof SubscriptionsFragment) {
                    mCurrentMenu = MenuNavigationTabBar.MENU_CODE_UPGRADE;
                } else if (mInnerFragment instanceof SettingsFragment) {
                    mCurrentMenu = MenuNavigationTabBar.MENU_CODE_SETTINGS;
                }

                // Any other fragment type leaves the code UNDEFINED, and the lessons fragment
                // replaces it.
                if (mCurrentMenu == MenuNavigationTabBar.MENU_CODE_UNDEFINED) {
                    initFragment();
                } else {
                    mMenuNavigationTabBar.setActiveMenu(mCurrentMenu);
                }
            }
        }
    }

    private void initFragment() {
        // Used on first launch and as the fallback; it swaps without the slide animation that
        // showMenu uses.
        mCurrentMenu = MenuNavigationTabBar.MENU_CODE_LESSONS;
        mInnerFragment = new LessonsFragment();
        RhythmsFragmentsUtils.replaceFragment(MenuFragmentActivity.this, mInnerFragment, R.id.menu_fragment_container);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes audio playback whenever the menu leaves the foreground, whichever fragment is
        // shown.
        getOboeAudioPlayer().completePlayback();
    }

    private void showMenu(int menuCode) {
        int previousMenu = mCurrentMenu;

        // Tapping the active tab does nothing, so the current fragment and its state are kept.
        if (menuCode == previousMenu) {
            return;
        }

        // Needs the old code, so it is read before mCurrentMenu is overwritten below.
        int transitionDirection = mMenuNavigationTabBar.getAnimationDirection(previousMenu, menuCode);

        switch (menuCode) {
            case MenuNavigationTabBar.MENU_CODE_LESSONS:
                // Each switch builds a new fragment instance rather than reusing an earlier one.
                mInnerFragment = new LessonsFragment();
                break;
            case MenuNavigationTabBar.MENU_CODE_UPGRADE:
                mInnerFragment = new SubscriptionsFragment();
                break;
            case MenuNavigationTabBar.MENU_CODE_SETTINGS:
                mInnerFragment = new SettingsFragment();
                break;
        }
        mCurrentMenu = menuCode;
        replaceFragment(transitionDirection);
    }

    private void replaceFragment(final int transitionDirection) {
        // Only SLIDE_FROM_LEFT gives a left-to-right slide; every other direction value slides
        // right to left.
        if (transitionDirection == MenuNavigationTabBar.ANIMATION_DIRECTION_SLIDE_FROM_LEFT) {
            RhythmsFragmentsUtils.replaceFragmentTransitionSlideLeftToRight(this, mInnerFragment, R.id.menu_fragment_container);
        } else {
            RhythmsFragmentsUtils.replaceFragmentTransitionSlideRightToLeft(this, mInnerFragment, R.id.menu_fragment_container);
        }
    }
}

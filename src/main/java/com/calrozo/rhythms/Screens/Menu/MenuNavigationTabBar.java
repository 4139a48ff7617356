/*
 * Draws a row of four tab buttons and marks the current tab at full opacity while the others are
 * dimmed. Each constructor inflates the layout and finds the buttons, and initMenu must then
 * supply the activity, the starting tab and the listener before any tap, because the tap handlers
 * use all three. A tap on lessons, upgrade or settings records the new tab, redraws the row and
 * then tells the listener. A tap on profile opens the login menu instead and leaves the current
 * tab as it was.
 */
package com.calrozo.rhythms.Screens.Menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.rhythms.R;

public class MenuNavigationTabBar extends LinearLayout {
    /**
     * getAnimationDirection compares these codes by numeric value, so their order decides the
     * slide direction; UNDEFINED matches no case in updateButtonsState, so it leaves every tab
     * dimmed and clickable.
     */
    public static final int MENU_CODE_UNDEFINED = -1;
    public static final int MENU_CODE_LESSONS = 1;
    public static final int MENU_CODE_UPGRADE = 2;
    public static final int MENU_CODE_PROFILE = 3;
    public static final int MENU_CODE_SETTINGS = 4;
    public static final int ANIMATION_DIRECTION_SLIDE_FROM_LEFT = 1;
    public static final int ANIMATION_DIRECTION_SLIDE_FROM_RIGHT = 2;

    private static final float INACTIVE_BUTTON_OPACITY = 0.55f;

    int mCurrentMenuCode;
    View mButtonLessons;
    View mButtonUpgrade;
    View mButtonProfile;
    View mButtonSettings;

    Activity mActivity;

    OnNavigationButtonClickListener mOnNavigationButtonClickListener;


    public MenuNavigationTabBar(Context context) {
        super(context);
        initLayout(context);
    }

    public MenuNavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public MenuNavigationTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    public MenuNavigationTabBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initLayout(context);
    }

    public interface OnNavigationButtonClickListener {
        public void onNavigationButtonClick(int menuCode);
    }

    /**
     * Inflates into this layout itself, so the buttons are found among its own children; it runs
     * in every constructor, so the fields are set before updateButtonsState can run.
     */
    private void initLayout(Context context) {
        inflate(context, R.layout.navigation_buttons_menu, this);
        mButtonLessons = findViewById(R.id.navigation_button_lessons);
        mButtonUpgrade = findViewById(R.id.navigation_button_upgrade);
        mButtonProfile = findViewById(R.id.navigation_button_profile);
        mButtonSettings = findViewById(R.id.navigation_button_settings);
    }

    /**
     * Tap handlers call the listener, and the profile handler uses the activity, so a tap before
     * this call throws NullPointerException.
     */
    public void initMenu(Activity activity, int defaultMenuCode, OnNavigationButtonClickListener listener) {
        mActivity = activity;
        mCurrentMenuCode = defaultMenuCode;
        mOnNavigationButtonClickListener = listener;

        updateButtonsState();
    }

    public void setActiveMenu(int menuCode) {
        mCurrentMenuCode = menuCode;
        updateButtonsState();
    }

    /**
     * Every button is first reset, and only then is the active one set, so a switch between any
     * two tabs needs no record of the previous tab. The active button gets a null click listener,
     * so tapping the tab already shown does nothing; for example, with code 2 only upgrade ends at
     * alpha 1.0, while the others stay at 0.55 and keep their handlers.
     */
    private void updateButtonsState() {
        // set all buttons to inactive state
        mButtonLessons.setAlpha(INACTIVE_BUTTON_OPACITY);
        mButtonUpgrade.setAlpha(INACTIVE_BUTTON_OPACITY);
        mButtonProfile.setAlpha(INACTIVE_BUTTON_OPACITY);
        mButtonSettings.setAlpha(INACTIVE_BUTTON_OPACITY);

        // set click listeners back to all buttons
        mButtonLessons.setOnClickListener(mOnLessonsButtonClickListener);
        mButtonUpgrade.setOnClickListener(mOnUpgradeButtonClickListener);
        mButtonProfile.setOnClickListener(mOnProfileButtonClickListener);
        mButtonSettings.setOnClickListener(mOnSettingsButtonClickListener);

        // set active button
        switch (mCurrentMenuCode) {
            case MENU_CODE_LESSONS:
                mButtonLessons.setAlpha(1.0f);
                mButtonLessons.setOnClickListener(null);
                break;
            case MENU_CODE_UPGRADE:
                mButtonUpgrade.setAlpha(1.0f);
                mButtonUpgrade.setOnClickListener(null);
                break;
            case MENU_CODE_PROFILE:
                mButtonProfile.setAlpha(1.0f);
                mButtonProfile.setOnClickListener(null);
                break;
            case MENU_CODE_SETTINGS:
                mButtonSettings.setAlpha(1.0f);
                mButtonSettings.setOnClickListener(null);
                break;
        }
    }

    /**
     * State is redrawn before the listener runs, so the listener already sees the new tab
     * highlighted and the old one clickable again.
     */
    private OnClickListener mOnLessonsButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentMenuCode = MENU_CODE_LESSONS;
            updateButtonsState();
            mOnNavigationButtonClickListener.onNavigationButtonClick(MENU_CODE_LESSONS);
        }
    };

    private OnClickListener mOnUpgradeButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentMenuCode = MENU_CODE_UPGRADE;
            updateButtonsState();
            mOnNavigationButtonClickListener.onNavigationButtonClick(MENU_CODE_UPGRADE);
        }
    };

    /**
     * The application object must implement the login manager container type, or the cast throws
     * ClassCastException; the tab code stays as it was and the listener is not called.
     */
    private OnClickListener mOnProfileButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // don't pass click to listener, handle it here
            LoginBaseActivity.showLoginMenu(mActivity,
                    ((FirebaseLoginManagerContainer) (mActivity.getApplication())).getFirebaseLoginManager());
        }
    };

    private OnClickListener mOnSettingsButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentMenuCode = MENU_CODE_SETTINGS;
            updateButtonsState();
            mOnNavigationButtonClickListener.onNavigationButtonClick(MENU_CODE_SETTINGS);
        }
    };

    /**
     * Slides from the left only when the current code is higher than the target. For example,
     * settings to lessons (4 to 1) gives from the left, while lessons to upgrade (1 to 2) and
     * equal codes give from the right.
     */
    public int getAnimationDirection(int currentMenuCode, int targetMenuCode) {
        if (currentMenuCode > targetMenuCode) {
            return ANIMATION_DIRECTION_SLIDE_FROM_LEFT;
        } else {
            return ANIMATION_DIRECTION_SLIDE_FROM_RIGHT;
        }
    }

}

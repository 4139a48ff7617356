/*
 * Swaps a fragment into a container view of the given activity, either without animation or with a
 * horizontal slide. Each variant first gives the fragment the launching intent's extras as
 * arguments. It then replaces whatever fragment the container holds and commits asynchronously.
 * setArguments must run before the fragment is added, because fragments reject new arguments once
 * their state is saved.
 */
package com.calrozo.rhythms.Screens;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrozo.rhythms.R;

public class RhythmsFragmentsUtils {
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int fragmentContainerId) {
        // The arguments are the activity intent's extras bundle, which is null when the activity
        // was started without extras.
        fragment.setArguments(activity.getIntent().getExtras());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // commit() only schedules the transaction; calling it after the activity has saved its
        // state throws IllegalStateException.
        fragmentTransaction.
                setReorderingAllowed(false).
                replace(fragmentContainerId,
                        fragment).
                commit();
    }

    public static void replaceFragmentTransitionSlideRightToLeft(FragmentActivity
     activity, Fragment fragment, int fragmentContainerId) {
        fragment.setArguments(activity.getIntent().getExtras());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The new fragment slides in from the right while the old one leaves to the left, which
        // reads as moving forward.
        fragmentTransaction.
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).
                setReorderingAllowed(false).
                replace(fragmentContainerId,
                        fragment).
                commit();
    }

    public static void replaceFragmentTransitionSlideLeftToRight(FragmentActivity
     activity, Fragment fragment, int fragmentContainerId) {
        fragment.setArguments(activity.getIntent().getExtras());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The reverse slide: the new fragment enters from the left and the old one exits right,
        // which reads as going back.
        fragmentTransaction.
                setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).
                setReorderingAllowed(false).
                replace(fragmentContainerId,
                        fragment).
                commit();
    }
}

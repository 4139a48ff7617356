/*
 * Base fragment that returns its host activity cast to RhythmsActivity.
 */
package com.calrozo.rhythms.Screens;

import androidx.fragment.app.Fragment;

public class RhythmsFragment extends Fragment {

    protected RhythmsActivity getRhythmsActivity() {
        return ((RhythmsActivity)getActivity());
    }
}

/*
 * Inflates wel_fragment_2 with no listeners or saved state. attachToRoot is false because the
 * fragment framework adds the returned view to the container itself.
 */
package com.talnodex.userdefined.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnodex.sales.R;

/**
 * Welcome page 2: a still page of the first-run introduction.
 */
public class WelFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wel_fragment_2, container, false);
    }
}

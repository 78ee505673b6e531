/*
 * Inflates the introduction and, on its next button, swaps the login screen into fragment_frame.
 * The step is recorded on the back stack as "my_fragment", so back returns here.
 */
package com.capgemini.capcafe.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.capgemini.capcafe.R;

/**
 * First-run introduction; its button leads on to the login.
 */
public class OnBoardingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_on_boarding, container, false);
        // Needs an activity whose layout has fragment_frame, such as MainActivity.
        rootView.findViewById(R.id.onboarding_next).setOnClickListener(v -> getFragmentManager().beginTransaction()
                .replace(R.id.fragment_frame, new LoginFragment()).addToBackStack("my_fragment").commit());
        return rootView;
    }
}

/*
 * Shows a category screen with two tappable panels, each of which opens ProductLandingActivity
 * carrying a "prodLanding" extra of "yogurt" or "coffee". While building its view it also sets up
 * the host activity's support action bar with a logo, title, empty subtitle and a menu-image up
 * indicator.
 */
package com.capgemini.capcafe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.ProductLandingActivity;

public class ProductCategoryFragment extends Fragment {

    private RelativeLayout frozen_yogurt, coffee;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself. The action bar calls below cast the host to AppCompatActivity, so
        // this fragment only works in such an activity that has a support action bar.
        View rootView = inflater.inflate(R.layout.fragment_first_layout, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.mipmap.title_logo);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(" CapCafe");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.menu_btn);

        frozen_yogurt = (RelativeLayout) rootView.findViewById(R.id.frozen_yogurt_rl);
        coffee = (RelativeLayout) rootView.findViewById(R.id.coffee_rl);

        frozen_yogurt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), ProductLandingActivity.class);
                // The two panels differ only in this string under the "prodLanding" key, so the
                // landing activity must read that same key to tell them apart.
                myIntent.putExtra("prodLanding", "yogurt");
                getActivity().startActivity(myIntent);
            }
        });

        coffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getActivity(), ProductLandingActivity.class);
                myIntent.putExtra("prodLanding", "coffee");
                // The launch goes through the host activity, so the new screen opens on top of it.
                getActivity().startActivity(myIntent);
            }
        });


        return rootView;
    }

}

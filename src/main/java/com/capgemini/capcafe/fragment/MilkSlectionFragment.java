/*
 * Shows a grid of milk options for the coffee being ordered and records the choice in shared
 * static state. Labels come from the "milk" refinement of MainDrawerActivity.productSearch and
 * images from a fixed four-entry array. A tap highlights the cell and clears the one tracked by
 * Const.previousMilk. Const.milk_id holds the chosen label, and Const.previousMilk of -1 means
 * nothing is selected, which blocks moving on to snacks. "No Milk" is refused when
 * Const.product_id is CCappuccino or CLatte.
 */
package com.capgemini.capcafe.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.MilkAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;

public class MilkSlectionFragment extends Fragment implements View.OnClickListener {
    private TextView mLoginTxt;
    private Button mChooseCoffeeBtn, mAddSnackBtn;
    GridView grid;
    /**
     * Sized to match the four images; the loop below fills one slot per refinement value, so more
     * than four values would overflow the array and fewer leave trailing nulls.
     */
    String[] web=  new String[4];
    /**
     * Pairs by position with web, so the image at index i is shown beside the label web[i].
     */
    int[] imageId = {
            R.mipmap.milk,
            R.mipmap.milk,
            R.mipmap.milk,
            R.mipmap.no_milk,
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_milk_selection, container, false);
        initView(rootView);
        return rootView;
    }

    public void initView(View rootView) {
        mAddSnackBtn = (Button) rootView.findViewById(R.id.add_snack);
        mAddSnackBtn.setOnClickListener(this);
        mChooseCoffeeBtn = (Button) rootView.findViewById(R.id.choose_coffee);
        mChooseCoffeeBtn.setOnClickListener(this);
        // Finds the refinement labelled "milk" regardless of case; if several match, the later one
        // overwrites, and if none matches, web keeps its nulls.
        for (int i=0;i<MainDrawerActivity.productSearch.getRefinements().size();i++){
            if (MainDrawerActivity.productSearch.getRefinements().get(i).getLabel().equalsIgnoreCase("milk")) {
                for (int j=0;j<MainDrawerActivity.productSearch.getRefinements().get(i).getValues().size();j++){
                    web[j]= MainDrawerActivity.productSearch.getRefinements().get(i).getValues().get(j).getLabel();
                }
            }
        }
        // Arrays.asList is backed by web itself, so the adapter and the click handler see the same
        // labels.
        MilkAdapter adapter = new MilkAdapter(getActivity(), java.util.Arrays.asList(web), imageId);
            grid=(GridView)rootView.findViewById(R.id.grid);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


                    // The choice is decided by the label text, not by position.
                    if (web[position].equalsIgnoreCase("No Milk")) {
                        if (Const.product_id.equalsIgnoreCase("CCappuccino")||Const.product_id.equalsIgnoreCase("CLatte")) {
                            Toast.makeText(getContext(), "Please select other milk product", Toast.LENGTH_LONG).show();

                            // Child indexes are relative to the first visible cell, and getChildAt
                            // returns null for an index outside the visible range, which the null
                            // check below covers.
                            View previous = grid.getChildAt(Const.previousMilk - grid.getFirstVisiblePosition());
                            if (Const.previousMilk !=-1&&Const.previousMilk != position && previous != null) {
                                RelativeLayout previousLayout = (RelativeLayout) previous.findViewById(R.id.border);
                                ImageView imageView = (ImageView) previous.findViewById(R.id.selection);
                                previousLayout.setBackgroundColor(Color.WHITE);
                                imageView.setVisibility(View.GONE);
                            }
                            // Refusing "No Milk" clears any highlight and resets the selection to
                            // none, so the snack button stays blocked; Const.milk_id keeps its
                            // earlier value.
                            Const.previousMilk = -1;
                        } else {
                            // For other products "No Milk" is handled the same way as any other
                            // label. For example, with previousMilk 1, a tap on 3 and the first
                            // visible cell at 0, child 3 is highlighted, child 1 is cleared and
                            // previousMilk becomes 3.
                            Const.milk_id = web[position];
                            mAddSnackBtn.setTypeface(Typeface.DEFAULT);
                            RelativeLayout linearLayout = (RelativeLayout) view.findViewById(R.id.border);
                            linearLayout.setBackgroundColor(getContext().getColor(R.color.maroon));
                            ImageView imageView = (ImageView) view.findViewById(R.id.selection);
                            imageView.setVisibility(View.VISIBLE);
                            View previous = grid.getChildAt(Const.previousMilk - grid.getFirstVisiblePosition());
                            if (Const.previousMilk != -1&&Const.previousMilk !=position && previous != null) {
                                RelativeLayout previousLayout = (RelativeLayout) previous.findViewById(R.id.border);
                                ImageView imageView1 = (ImageView) previous.findViewById(R.id.selection);
                                previousLayout.setBackgroundColor(Color.WHITE);
                                imageView1.setVisibility(View.GONE);

                            }
                            Const.previousMilk = position;
                        }
                    } else {
                        Const.milk_id = web[position];
                        mAddSnackBtn.setTypeface(Typeface.DEFAULT);
                        RelativeLayout linearLayout = (RelativeLayout) view.findViewById(R.id.border);
                        linearLayout.setBackgroundColor(getContext().getColor(R.color.maroon));
                        ImageView imageView = (ImageView) view.findViewById(R.id.selection);
                        imageView.setVisibility(View.VISIBLE);
                        View previous = grid.getChildAt(Const.previousMilk - grid.getFirstVisiblePosition());
                        if (Const.previousMilk != -1 && Const.previousMilk != position && previous != null) {
                            RelativeLayout previousLayout = (RelativeLayout) previous.findViewById(R.id.border);
                            ImageView imageView1 = (ImageView) previous.findViewById(R.id.selection);
                            previousLayout.setBackgroundColor(Color.WHITE);
                            imageView1.setVisibility(View.GONE);
                        }
                        Const.previousMilk = position;
                    }
                }
            });




    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_snack:
                // Continuing to snacks needs a recorded milk selection; -1 means none.
                if (Const.previousMilk!=-1) {
                    callSnackFragment();
                } else {
                    Toast.makeText(getContext(), "Please make a selection!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.choose_coffee:
                callCoffeeFragment();
                break;
        }
    }

    public void callCoffeeFragment() {
        CoffeeSlectionFragment coffeeFragment = new CoffeeSlectionFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace the contents of the container with the new fragment
        fragmentTransaction.setCustomAnimations(R.anim.slide_out_down,R.anim.slide_in_down);
        // Replaces the content of R.id.frame without adding to the back stack, so the back button
        // does not return to this screen.
        fragmentTransaction.replace(R.id.frame, coffeeFragment, MainDrawerActivity.CURRENT_TAG);
        fragmentTransaction.commit();
    }

    public void callSnackFragment() {
        SnackSlectionFragment snackFragment = new SnackSlectionFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace the contents of the container with the new fragment
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        // The slide-up animations here mirror the slide-down ones used when going back to coffee
        // selection.
        fragmentTransaction.replace(R.id.frame, snackFragment, MainDrawerActivity.CURRENT_TAG);
        fragmentTransaction.commit();
    }
}

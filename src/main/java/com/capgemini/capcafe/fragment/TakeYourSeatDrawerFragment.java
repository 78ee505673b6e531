/*
 * Shows the confirmation screen for the first order, and its first product item, held in the
 * static Const.ordersDetail. It sets the action bar title, including the order number, and a
 * subtitle. It writes an HTML sentence naming the coffee, milk and any snack, and picks a picture
 * matching the coffee and whether a snack was chosen. Any exception while filling the views is
 * caught and printed, so the screen keeps whatever had been set up to that point.
 */
package com.capgemini.capcafe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;

public class TakeYourSeatDrawerFragment extends Fragment {


    private ImageView mCoffee_snack;
    private TextView mOrderDetailTxt;

    /**
     * Loaded from preferences only when the keys exist, otherwise null; nothing else in this class
     * reads them.
     */
    String mLoginName, mCustomerNumber;
    //Progress bar
    private ProgressBar progressbar;
    private RelativeLayout relcapcafe;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_your_table, container, false);

        // Reassigns the shared static Const.sharedpreferences before reading the stored keys.
        Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);
        if (Const.sharedpreferences.contains(Const.CustomerNumber)) {
            mCustomerNumber = Const.sharedpreferences.getString(Const.CustomerNumber, "");
        }
        if (Const.sharedpreferences.contains(Const.Name)) {
            mLoginName = Const.sharedpreferences.getString(Const.Name, "");
        }

        ((AppCompatActivity)TakeYourSeatDrawerFragment.this.getActivity()).getSupportActionBar().setTitle(""+getContext().getResources().getString(R.string.successfully_send));

        // initView replaces the title just set with one ending in the order number; if it fails
        // before that step, this plain title stays.
        initView(rootView);
        return rootView;
    }

    /**
     * Every lookup uses data.get(0) and product_items.get(0), so a null ordersDetail or an empty
     * list throws, and the catch below skips all remaining steps.
     */
    public void initView(View rootView) {
        try {
            mOrderDetailTxt = (TextView) rootView.findViewById(R.id.orderdetail);
            mCoffee_snack = (ImageView) rootView.findViewById(R.id.coffeensnack);
            //Progress bar
            progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
            relcapcafe = (RelativeLayout) rootView.findViewById(R.id.relcapcafe);
            // Hidden at once; nothing in this class shows it again.
            progressbar.setVisibility(View.GONE);
            //Change action bar title
           ((AppCompatActivity)getActivity()).
                    getSupportActionBar().setTitle(getContext().getResources().getString(R.string.successfully_send) + Const.ordersDetail.getData().get(0).getOrder_no());

          ((AppCompatActivity)getActivity()).
                    getSupportActionBar().setSubtitle(getContext().getResources().getString(R.string.will_be_freshly));

            // "No Muffin" or "-" (any case) means no snack, so the sentence omits it; otherwise
            // coffee C, milk M and snack S give "A deliciously C with M and a S on top."
            if(Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("No Muffin")
                    || Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("-") ) {
                mOrderDetailTxt.setText( Html.fromHtml("A deliciously <b>"+Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted()+"</>" +
                " with <b>"+Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_milkOpted()));
            }else {

                mOrderDetailTxt.setText( Html.fromHtml("A deliciously <b>"+Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted()+"</>" +
                " with <b>"+Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_milkOpted()+"</b> and a <b>"+Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted()+"</b> on top."));
            }


            // Coffee and snack names are compared case-insensitively with string resources. Each
            // coffee's muffin branch comes before its plain branch, which would otherwise match
            // first. If no coffee matches, the layout's default image stays.
            if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)) ) {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino);
            }  else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso))) {
                mCoffee_snack.setImageResource(R.mipmap.espresso);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte))) {
                mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);
            } else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato))) {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}

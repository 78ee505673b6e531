/*
 * Shows a confirmation screen for the first order held in the static Const.ordersDetail, which
 * must hold at least one order before the view is created. onCreateView reads that order's number
 * and nick name and puts the number in the action bar title under a fixed subtitle. initView then
 * renders the first product item as HTML text and picks a picture from the coffee and snack
 * values. Exceptions in initView are caught and ignored, but the reads in onCreateView are outside
 * any try.
 */
package com.capgemini.capcafe.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;

public class OrderStatusDrawerFragment extends Fragment implements View.OnClickListener {

    private TextView mOrderDetailTxt;
    private ImageView mCoffee_snack;
    /**
     * Set from the first order but not read by the code here.
     */
    String nickName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_order_successfully_sent, container, false);

        // Throws if Const.ordersDetail or its data list is null, or the list is empty, because
        // nothing here catches it.
        String orderid = Const.ordersDetail.getData().get(0).getOrder_no();
        nickName = Const.ordersDetail.getData().get(0).getC_nickName();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getContext().getResources().getString(R.string.successfully_send_subtitle));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.successfully_send)+orderid);

        initView(rootView);

        return rootView;
    }

    public void initView(View view) {

        mOrderDetailTxt = (TextView) view.findViewById(R.id.orderdetail);

        // Any exception from missing items or fields is swallowed silently, leaving the text and
        // image as they were when it was thrown.
        try {

            // A snack of "No Muffin" or "-", in any case, selects the text without a snack part.
            if(Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("No Muffin") || Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("-"))
            {
                mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</> with <b>" + Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_milkOpted() ));

            }
            else {
                mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</> with <b>" + Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_milkOpted() + "</b> and a <b>" + Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted() + "</b> on top."));
            }

            // The view is bound only after the text step, so if the text step throws,
            // mCoffee_snack stays unset.
            mCoffee_snack = (ImageView) view.findViewById(R.id.coffeensnack);

            // Each coffee's with-snack test runs before its plain test so muffin orders get the
            // combined picture. An unmatched coffee leaves the layout's default image.
            if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
            {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
            }
            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)))
            {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino);
            }


            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
            {
                mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
            }
            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)))
            {
                mCoffee_snack.setImageResource(R.mipmap.espresso);
            }


            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
            {
                mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
            }
            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)))
            {
                mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
            }


            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)) && Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
            {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);

            }

            else if (Const.ordersDetail.getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)))
            {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);

            }
        }
        catch (Exception e){

        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }

    }


}

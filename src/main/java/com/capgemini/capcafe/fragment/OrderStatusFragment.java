/*
 * Shows an order confirmation from the fragment arguments and from values kept in Const statics.
 * The order id and nick name come from the arguments Bundle, and the id is appended to the title.
 * Product name, milk and snack come from Const.productName, Const.milk_id and Const.snack_id,
 * which must be set before the view is created. Without a try block, a null in any of them throws
 * from onCreateView.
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

public class OrderStatusFragment extends Fragment implements View.OnClickListener {

    private TextView mOrderDetailTxt;
    private ImageView mCoffee_snack;
    /**
     * Read from the arguments but not used by the code here.
     */
    String nickName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_order_successfully_sent, container, false);

        // getArguments() must return a Bundle, so the fragment has to be created with arguments
        // holding Const.paraorderid.
        String orderid = getArguments().getString(Const.paraorderid);
        nickName = getArguments().getString(Const.nickName);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getContext().getResources().getString(R.string.successfully_send_subtitle));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.successfully_send)+orderid);

        initView(rootView);

        return rootView;
    }

    public void initView(View view) {

        mOrderDetailTxt = (TextView) view.findViewById(R.id.orderdetail);

        // Only "No Muffin" selects the short text here; a snack of "-" takes the longer form with
        // a snack part.
        if(Const.snack_id.equalsIgnoreCase("No Muffin"))
        {
            // For product Espresso and milk Oat this renders "A deliciously Espresso with Oat"
            // with bold parts.
            mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + Const.productName + "</> with <b>" + Const.milk_id ));

        }
        else {
            mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + Const.productName + "</> with <b>" + Const.milk_id + "</b> and a <b>" + Const.snack_id + "</b> on top."));
        }

        mCoffee_snack = (ImageView) view.findViewById(R.id.coffeensnack);

        // The same order as the other order screens: the with-snack test comes before the plain
        // test for each coffee, and an unmatched product keeps the layout's default image.
        if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.cappuccino)) && Const.snack_id.equalsIgnoreCase(getResources().getString(R.string.snack)))
        {
            mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
        }
        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.cappuccino)))
        {
            mCoffee_snack.setImageResource(R.mipmap.cappuccino);
        }


        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.espresso)) && Const.snack_id.equalsIgnoreCase(getResources().getString(R.string.snack)))
        {
            mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
        }
        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.espresso)))
        {
            mCoffee_snack.setImageResource(R.mipmap.espresso);
        }


        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.caffe_latte)) && Const.snack_id.equalsIgnoreCase(getResources().getString(R.string.snack)))
        {
            mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
        }
        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.caffe_latte)))
        {
            mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
        }


        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)) && Const.snack_id.equalsIgnoreCase(getResources().getString(R.string.snack)))
        {
            mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);

        }

        else if (Const.productName.equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)))
        {
            mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);

        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }

    }


}

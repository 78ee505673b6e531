/*
 * Builds a HistoryDetailAdapter from Const.orderDetailData only to run its cancel request, with
 * this dialog as the listener. When the adapter reports the order status changed, the dialog and
 * the OrderHistoryDetail activity close. Const.orderDetailData must hold the order before the yes
 * button is pressed.
 */
package com.capgemini.capcafe.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.OrderHistoryDetail;
import com.capgemini.capcafe.adapter.HistoryDetailAdapter;
import com.capgemini.capcafe.app.Const;

/**
 * Asks whether to cancel the order of Const.orderDetailData; yes cancels it and closes the order
 * detail.
 */
public class CancelDialogBox extends DialogFragment implements HistoryDetailAdapter.IOrderStatusListener {

    public static CancelDialogBox newInstance() {
        CancelDialogBox fragment = new CancelDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background so only the layout's own shape shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        final View v = inflater.inflate(R.layout.cancel_order_dialog, container, false);
        v.findViewById(R.id.btnno).setOnClickListener(view -> dismiss());
        v.findViewById(R.id.removeitem).setOnClickListener(view -> {
            v.findViewById(R.id.cancelLayout).setVisibility(View.GONE);
            HistoryDetailAdapter adapter = new HistoryDetailAdapter(getActivity(), Const.orderDetailData.getProduct_items());
            adapter.setmListener(this);
            adapter.orderCancelAPI(Const.orderDetailData.getOrder_no());
        });
        return v;
    }

    @Override
    public void onOrderStatusUpdated() {
        // Posted to the detail activity's UI thread so dismiss and finish run there, whatever
        // thread the adapter calls back on. OrderHistoryDetail.orderHistoryDetail must still refer
        // to that activity.
        OrderHistoryDetail.orderHistoryDetail.runOnUiThread(() -> {
            dismiss();
            OrderHistoryDetail.orderHistoryDetail.finish();
        });
    }
}

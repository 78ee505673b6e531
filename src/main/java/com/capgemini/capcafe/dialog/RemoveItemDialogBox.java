/*
 * Confirms and then performs the removal of a single cart item through the remove endpoint, using
 * the basket id from Const and the item id given to newInstance. Yes hides the confirmation area
 * and starts the request; No dismisses. After a 200 response, a Timer task calls the cart
 * listener's onCartStatusUpdated and dismisses the dialog. Failures and other codes do nothing, so
 * the dialog stays with its confirmation area hidden.
 */
package com.capgemini.capcafe.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.CartAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//All the buttons action are covered
public class RemoveItemDialogBox extends DialogFragment {
    private ProgressBar progressLoader;
    RelativeLayout cancelLayout;
    /**
     * Public, static and shared: the id from the latest newInstance call is the one any open
     * instance sends.
     */
    public static String mItemId;
    /**
     * Stays null unless the caller sets it through setmListener before the response arrives.
     */
    private CartAdapter.ICartStatusListener mListener;

    public void setmListener(CartAdapter.ICartStatusListener mListener) {
        this.mListener = mListener;
    }

    //New Instance
    public static RemoveItemDialogBox newInstance(String itemId) {
        mItemId = itemId;
        RemoveItemDialogBox fragment = new RemoveItemDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.remove_all_item_dialog, container, false);
        initView(v);
        return v;
    }

    //Initializing all view object
    public void initView(View view) {
        cancelLayout = (RelativeLayout) view.findViewById(R.id.cancelLayout);
        LinearLayout btnYes = (LinearLayout) view.findViewById(R.id.removeitem);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hidden when Yes is tapped and not restored if the request fails.
                cancelLayout.setVisibility(View.GONE);
                removeItemAPI();
            }
        });

        LinearLayout btnNo = (LinearLayout) view.findViewById(R.id.btnno);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    //Remove Item API
    public void removeItemAPI() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The basket id comes from shared state, so it must already be set when Yes is tapped.
        Call<BasketResponce> call = apiService.removeItem(Const.mBasketID, mItemId);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                // Only exactly 200 counts; 204, for example, is ignored here, unlike the
                // whole-cart delete in RemoveTrashDialogBox.
                if (response.code() == 200) {
                    try {
                        // Runs right away (delay 0) on a Timer background thread and repeats every
                        // 4000 ms until the task cancels itself.
                        new Timer().scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // With no listener set, the task repeats every 4 seconds and does
                                // nothing each time.
                                if (mListener != null) {
                                    // Notify only once
                                    cancel();
                                    mListener.onCartStatusUpdated();
                                    // Called from the Timer thread after the listener returns.
                                    dismiss();
                                }
                            }
                        }, 0, 4000);
                    } catch (Exception e) {

                    }

                }
            }

            @Override
            public void onFailure(Call<BasketResponce> call, Throwable t) {

            }
        });
    }
}

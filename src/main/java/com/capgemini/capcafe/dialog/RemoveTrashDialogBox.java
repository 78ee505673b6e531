/*
 * Confirms and then deletes the whole cart for the basket id in Const through the delete-cart
 * endpoint. No dismisses; Yes hides the confirmation area and sends the request. A 200 or 204
 * response starts a Timer task that calls onRemoveTrashUpdated on the listener and then dismisses.
 * Other codes and failures leave the dialog open, and the listener must be set with setmListener
 * for the success path to finish.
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
import android.widget.RelativeLayout;

import com.capgemini.capcafe.R;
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
public class RemoveTrashDialogBox extends DialogFragment {
    RelativeLayout cancelLayout;
    /**
     * Receives a callback only after a successful delete.
     */
    private IRemoveTrashListener mListener;

    public void setmListener(IRemoveTrashListener mListener) {
        this.mListener = mListener;
    }

    //new instance
    public static RemoveTrashDialogBox newInstance() {
        RemoveTrashDialogBox fragment = new RemoveTrashDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.remove_item_dialog, container, false);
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
    //Delete the whole cart
    public void removeItemAPI() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Only the basket id is sent; no item id is needed because the whole cart is removed.
        Call<BasketResponce> call = apiService.deleteCart(Const.mBasketID);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                int statusCode = response.code();
                // 204 No Content is accepted alongside 200, since a delete may return no body.
                if (statusCode == 200 || statusCode == 204) {
                    try {
                        // A delay of 0 runs the task at once on the Timer thread; the 4000 ms
                        // period matters only while mListener is still null.
                        new Timer().scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    // Notify only once
                                    cancel();
                                    // Called off the main thread, so implementations that touch
                                    // views must post back to the main thread.
                                    mListener.onRemoveTrashUpdated();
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

    /**
     * Implemented by the screen that reacts after the cart is deleted; it is called once per
     * successful delete, because the task cancels itself first.
     */
    public interface IRemoveTrashListener {
        public void onRemoveTrashUpdated();
    }
}

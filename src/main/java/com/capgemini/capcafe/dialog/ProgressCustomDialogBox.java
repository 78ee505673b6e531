/*
 * Asks the user to confirm removing one cart item and, on confirmation, sends a remove request for
 * the stored basket and item ids. The item id comes through newInstance and is kept in a public
 * static field, while the basket id comes from the shared Const state. On a 200 response, a Timer
 * task notifies the cart listener and dismisses the dialog. Other responses and failures leave the
 * dialog open with its confirmation area hidden.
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
public class ProgressCustomDialogBox extends DialogFragment {
    private ProgressBar progressLoader;
    RelativeLayout cancelLayout;
    /**
     * Public and static, so instances share it and other code can read it; each newInstance call
     * replaces it.
     */
    public static String mItemId;
    /**
     * Receives onCartStatusUpdated once the removal succeeds; it is set through setmListener.
     */
    private CartAdapter.ICartStatusListener mListener;

    public void setmListener(CartAdapter.ICartStatusListener mListener) {
        this.mListener = mListener;
    }

    //New Instance
    public static ProgressCustomDialogBox newInstance(String itemId) {
        mItemId = itemId;
        ProgressCustomDialogBox fragment = new ProgressCustomDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.progress_custom_dialog, container, false);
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
                // Hides the confirmation area before the request starts; this class never shows it
                // again.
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

    //Remove Item from Cart
    public void removeItemAPI() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Both ids are read when the call is built, so a newInstance call made after this point
        // does not change this request.
        Call<BasketResponce> call = apiService.removeItem(Const.mBasketID, mItemId);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                // Only exactly 200 counts as success; 204 or any other code is ignored.
                if (response.code() == 200) {
                    try {
                        // A delay of 0 runs the task at once on the Timer's own background thread,
                        // not the main thread. A period of 4000 ms repeats it every 4 seconds
                        // until it cancels itself.
                        new Timer().scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // While no listener is set, each run does nothing and the timer
                                // keeps firing every 4 seconds.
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

/*
 * Lists the customer's past orders using offset paging. prepareData loads a first page of up to
 * ten orders and installs a fresh HistoryAdapter, and the infinite scroll listener calls
 * updateProductList to append later pages. mCurrentPage holds the offset for the next request and
 * grows by the number of orders each page returns. The list reloads when the fragment becomes
 * visible to the user, when it resumes after being stopped, and when the adapter reports an order
 * status change.
 */
package com.capgemini.capcafe.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.HistoryAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.InfiniteScrollListener;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryFragment extends Fragment implements HistoryAdapter.IOrderStatusListener {
    private ListView mOrderAcceptRecycler;
    private ProgressBar progressbar;
    /**
     * Holds the most recent page from either request and is reassigned on each response.
     */
    List<OrderDetailData> hits =new ArrayList<>();
    private LinearLayout mNoViewLyt, mCalendarLyt;

    private Spinner mSortSpinner;
    /**
     * Page size, sent as the count parameter of both order requests.
     */
    private int count = 10;
    /**
     * Stays false until the first onStop, so the first onResume does not repeat the load already
     * started in onCreateView.
     */
    private  boolean shouldRefreshOnResume = false;
    private HistoryAdapter mProductionListAdapter;
    InfiniteScrollListener mInfiniteScrollListener;
    /**
     * Offset used as the start parameter of the next page request, not a page number.
     */
    private int mCurrentPage;
    private View mFooterLoadingListView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Detaching and reattaching rebuilds the view, which runs onCreateView again and so
        // reloads the first page.
        if (isVisibleToUser) {
            // Refresh your fragment here
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setSubtitle("");
        actionBar.setIcon(null);
        init(view);
        prepareData();
        return view;

    }

    private void init(View view) {
        mOrderAcceptRecycler = (ListView) view.findViewById(R.id.lst_acceptorder);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mNoViewLyt = (LinearLayout) view.findViewById(R.id.no_view_lyt);
        // The loading footer is added once here and cannot be selected; it is removed only when an
        // appended page cannot be read.
        mFooterLoadingListView = getActivity().getLayoutInflater().inflate(R.layout.loading_spinner, mOrderAcceptRecycler, false);
        mOrderAcceptRecycler.addFooterView(mFooterLoadingListView, null, false);

        mInfiniteScrollListener = new InfiniteScrollListener() {
            @Override
            public void loadNextItems(int page) {
                // The page number passed by the listener is ignored; the request offset comes from
                // mCurrentPage.
                updateProductList();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }
        };
    }


    public void updateProductList() {
        // For example, after a first page of 10 orders mCurrentPage is 10, so this call asks for
        // start=10&count=10; a reply of 7 orders moves the offset to 17 for the next call.
        String buildPath = "https://commerce-instance.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + Const.createCustomerResponse.getCustomer_id() + "/orders?start="+mCurrentPage+"&count=" + count + "&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<OrdersDetail> call = apiService.getAllOrders(buildPath);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                int statusCode = response.code();
                if (statusCode == 200) {

                    try {
                        hits=response.body().getData();
                        Log.i("production data size",":"+hits.size());

                        // An empty page changes neither the offset nor the adapter.
                        if (hits.size() > 0) {
                            mCurrentPage = mCurrentPage + hits.size();
                            // Requires the adapter that prepareData creates; the scroll listener
                            // that leads here is attached only in prepareData.
                            mProductionListAdapter.addAll(hits);
                            mProductionListAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        // Any error while reading the body, including a missing body, removes the
                        // loading footer from the list.
                        mOrderAcceptRecycler.removeFooterView(mFooterLoadingListView);
                    }
                }
            }

            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefreshOnResume) {
            prepareData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        shouldRefreshOnResume = true;
    }


    public void prepareData() {
        // Always starts at offset 0. On a non-empty result it resets mCurrentPage to the number of
        // orders returned and replaces the adapter, so a reload drops every appended page.
        String buildPath = "https://commerce-instance.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + Const.createCustomerResponse.getCustomer_id() + "/orders?start=0&count=" + count + "&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<OrdersDetail> call = apiService.getAllOrders(buildPath);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    try {
                        hits=response.body().getData();
                        if (hits.size() > 0) {
                            mCurrentPage = hits.size();

                            mProductionListAdapter = new HistoryAdapter(getActivity(),hits);
                            mProductionListAdapter.setmListener(HistoryFragment.this);
                            // The scroll listener is attached only after a non-empty first page,
                            // and its paging state is reset along with the new adapter.
                            mOrderAcceptRecycler.setOnScrollListener(mInfiniteScrollListener);
                            mOrderAcceptRecycler.setAdapter(mProductionListAdapter);
                            mProductionListAdapter.notifyDataSetChanged();
                            mInfiniteScrollListener.reset();
                            mOrderAcceptRecycler.setVisibility(View.VISIBLE);
                            mNoViewLyt.setVisibility(View.GONE);
                            progressbar.setVisibility(View.GONE);
                        } else {
                            mNoViewLyt.setVisibility(View.VISIBLE);
                            progressbar.setVisibility(View.GONE);
                            mOrderAcceptRecycler.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // A missing body or any other error while building the list also falls
                        // back to the empty-state layout.
                        mNoViewLyt.setVisibility(View.VISIBLE);
                        progressbar.setVisibility(View.GONE);
                    }

                }

            }

            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
            }
        });


    }
    @Override
    public void onOrderStatusUpdated() {
        prepareData();
    }
}

/*
 * Declares the HTTP endpoints as Retrofit methods; each returns a Call that sends nothing until it
 * is executed or enqueued. Relative paths resolve against the base URL of the Retrofit instance
 * that creates the interface, such as ApiClientForGet.getClient(). The calls cover product
 * searches, customer auth, creation and update, basket creation and item changes, orders, a store
 * list, and marketing and notification posts. Several methods take the whole target URL at call
 * time instead of a fixed path.
 */
package com.capgemini.capcafe.rest;

import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.Add_Items;
import com.capgemini.capcafe.model.Basket;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.ContactDetailMC;
import com.capgemini.capcafe.model.ContactItem;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.CustomerMain;
import com.capgemini.capcafe.model.Guest;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.Notification;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.OrderSummaryMC;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.model.ProductArray;
import com.capgemini.capcafe.model.ProductDescription;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.model.RequestTocken;
import com.capgemini.capcafe.model.StoreResponce;
import com.capgemini.capcafe.model.UpdateCustomer;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ApiInterface {

    //Request to getting the list of products
    @GET("product_search?q=coffee&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&pretty_print=true")
    Call<ProductSearch> getProductDetail();

    @GET
    Call<ProductDescription> getProductDescription(@Url String url);

    @GET("product_search?q=frozenYoghurt&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&pretty_print=true")
    Call<ProductSearch> getFrozenYogurt();

    @POST("customers/auth?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    Call<CreateCustomerResponse> generateAccessTocken(
            @Body Guest guest
    );

    @POST("baskets")
    @Headers("x-dw-client-id: aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    Call<BasketResponce> basketCreation(@Body BasketCreation basketCreation);

    /**
     * Country and postal code are fixed in the query, so this call always asks for stores in the
     * same area.
     */
    @GET("stores?country_code=DE&postal_code=51063")
    Call<StoreResponce> getStores();

    @GET
    Call<ProductSearch> getProductID(@Url String url);

    @POST("requestToken")
    Call<AccessTocken> generateAccessTockenMarketingCloud(@Body RequestTocken customer);

    @POST
    Call<AccessTocken> orderPlaceSFMC(@Body ProductArray customer, @Url String authToken);

    @POST
    Call<AccessTocken> orderSummarySFMC(@Body OrderSummaryMC customer, @Url String authToken);

    @POST
    Call<AccessTocken> joueneyBuildercontactDetail(@Body ContactDetailMC customer, @Url String authToken);

    @POST("./{name}")
    Call<AccessTocken> contactDetail(@Body ContactItem customer, @Path("name") String url);

    /**
     * The leading slash resolves this path against the host root, which drops the path part of the
     * base URL.
     */
    @PATCH("/hub/v1/dataevents/{order}")
    Call<AccessTocken> updateOrderMarketing(@Body ContactItem customer, @Path("order") String url);

    @POST("./{order}")
    Call<AccessTocken> placeOrderMarketing(@Body ContactItem customer, @Path("order") String url);

    /**
     * The list is written as a JSON array, so several items can be added to the basket in one
     * request.
     */
    @POST("baskets/{basketid}/items")
    Call<BasketResponce> addItem(@Path("basketid") String BasketId, @Body List<Add_Items> addItems);


    @GET("customers/{customerid}/baskets")
    Call<Basket> getBasket(@Path("customerid") String customerId);

    /**
     * The value passed as product_id fills the itemid segment of the path.
     */
    @DELETE("baskets/{basketid}/items/{itemid}")
    Call<BasketResponce> removeItem(@Path("basketid") String BasketId, @Path("itemid") String product_id);

    @GET
    Call<OrdersDetail> getAllOrders(@Url String authToken);

    @DELETE("baskets/{basketid}")
    Call<BasketResponce> deleteCart(@Path("basketid") String BasketId);

    @GET("orders/{orderno} ")
    Call<OrderDetailData> orderDetail(@Path("orderno") String orderno);

    @PATCH("customers/{customerid}?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    Call<CreateCustomerResponse> updateCustomer(@Path("customerid") String customerid, @Body UpdateCustomer s);

    @PATCH("orders/{orderno} ")
    Call<ProductSearch> updateOrder(@Path("orderno") String orderno, @Body OrderServe o);

    /**
     * Same path as removeItem, but sends a Product_items body whose fields, such as quantity,
     * update that basket line.
     */
    @PATCH("baskets/{basketid}/items/{itemid}")
    Call<BasketResponce> updateQty(@Path("basketid") String BasketId, @Path("itemid") String product_id, @Body Product_items s);

    @POST("customers?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    Call<CreateCustomerResponse> createUser(@Body CustomerMain s);

    /**
     * The body is a whole basket response object, and the reply is read back as a BasketCreation.
     */
    @POST("orders")
    Call<BasketCreation> placeOrder(@Body BasketResponce s);

    @POST("send")
    Call<AccessTocken> sendPushNotificationtoManger(@Body Notification n);

    @POST("customers/auth?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    Call<CreateCustomerResponse> basicLogin(
            @Body Login l
    );

}

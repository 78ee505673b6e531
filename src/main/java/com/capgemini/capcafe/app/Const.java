/*
 * Holds static values that the screens share. These are shop endpoint strings, SharedPreferences
 * key names, order status words and a set of integer tuning numbers. It also keeps mutable globals
 * for the current selection and order: selected list positions, chosen milk and snack ids, the
 * current order details, the shared preferences handle and the basket id. Because none of the
 * mutable fields are synchronized, whichever code writes a field last sets the value that every
 * reader sees.
 */
package com.capgemini.capcafe.app;

import android.content.SharedPreferences;

import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrdersDetail;

/**
 * Class which contains common IDs
 */
public class Const {
    public static final String BASE_URL = " https://cafe-shop.example/s/CebitCafeShop/dw/shop/v18_3";

    public static final String URL_COFFEE_TYPE = "https://cafe-shop.example/s/CebitCafeShop/dw/shop/v18_3/product_search?q=beverages&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&pretty_print=true";
    public static final String URL_JSON_OBJECT = "https://cafe-shop.example/s/CebitCafeShop/dw/shop/v16_2/product_search?q=CCappuccino03NoSnacks&client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    /**
     * These two are only paths with query strings, not full URLs.
     */
    public static final String ACCESS_TOKEN = "/customers/auth?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    public static final String CUSTOMER_CREATE = "/customers?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

    /**
     * A single shared instance, created when the class loads, that any screen can read or change.
     */
    public static CreateCustomerResponse createCustomerResponse = new CreateCustomerResponse();

    public static final String URL_STRING_REQ = "http://api.androidhive.info/volley/string_response.html";
    public static final String URL_JSON_ARRAY = "http://api.androidhive.info/volley/person_array.json";
    public static final String URL_IMAGE = "http://api.androidhive.info/volley/volley-image.jpg";

    /**
     * These start at -1, a value no list position takes, so it can be told apart from any real
     * selection.
     */
    public static int previousSelectedPosition = -1;
    public static int previousMilk = -1;
    public static int previousSnack = -1;
    public static String milk_id;
    public static String snack_id;
    public static String productName;
    public static String product_id;
    public static OrdersDetail ordersDetail;
    public static String serverTime;
    public static boolean isFlag = false;
    /**
     * This is the name of the preferences file; the strings below it are key names inside that
     * file, not stored values.
     */
    public static String MyPREFERENCES = "MyPrefs";
    public static String Name = "loginKey";
    public static String IsBoothUpdated = "isboothupdated";
    public static String IsBoothExit = "isboothexit";
    public static String IsBoothCnt = "isboothcnt";
    public static String IsTableUpdated = "istableupdated";
    public static String TableTime = "tabletime";
    public static String OrderStatus = "orderstatus";
    public static String DeliveryTime = "deliverytime";
    public static String CustomerNumber = "custNumber";
    public static String BOOTH = "BOOTH";
    public static String Served = "served";
    public static String beaconBooth;
    public static String TABLE = "Table";
    public static String TABLEBEACONS = "TABLE";
    public static String paraorderid = "orderid";
    public static String nickName = "nickName";
    public static String True = "true";
    public static String False = "false";
    public static boolean isOrderHistory = false;
    /**
     * None of these numbers are final, so any class can change them while the app runs.
     */
    public static int accuracy = 1;
    public static int accuracyBooth = 4;
    public static int exitaccuracyBooth = 8;
    public static int exitaccuracyBoothPara = 35;
    public static int interval = 2;
    public static int boothBaseRegion = 4;
    public static int boothBaseRegion1 = 2;
    public static int boothHeightRegion = 8;
    public static int boothHeightRegion1 = 6;
    public static int boothExitRegion = 10;

    public static boolean isYoghurt = false;


    /**
     * Starts as null; nothing in this class assigns it.
     */
    public static SharedPreferences sharedpreferences;

    public static OrderDetailData orderDetailData;

    /**
     * Lower-case status words. "served" appears both here and in Served above.
     */
    public static String ordered = "ordered";

    public static String order_number = "ordernumber";

    public static String production = "production";

    public static String cancelled = "cancelled";

    public static String delivery = "delivery";

    public static String served = "served";

    public static String orderDateTime;
    /**
     * Null until some caller assigns it.
     */
    public static String[] orderNumber;
    public static String mBasketID;


}

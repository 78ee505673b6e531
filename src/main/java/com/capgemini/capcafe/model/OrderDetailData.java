/*
 * Carries one order record between a JSON reply and Android components: Gson fills the fields from
 * their @SerializedName keys, and Parcelable lets the same object be written into a Parcel and
 * rebuilt. writeToParcel and the Parcel constructor form a pair that must stay in step, and
 * CREATOR is what Android calls to rebuild objects from a Parcel. Scalar fields travel as strings,
 * the rating as a nullable boxed value, and the product lines as one JSON string decoded with
 * Gson.
 */
package com.capgemini.capcafe.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Order Detail Data
 */
public class OrderDetailData implements Parcelable {
    @SerializedName("creation_date")
    private String creation_date;

    @SerializedName("order_no")
    private String order_no;

    public String getC_served() {
        return c_served;
    }

    public void setC_served(String c_served) {
        this.c_served = c_served;
    }

    @SerializedName("c_served")
    private String c_served;

    public String getC_coffeeOpted() {
        return c_coffeeOpted;
    }

    public void setC_coffeeOpted(String c_coffeeOpted) {
        this.c_coffeeOpted = c_coffeeOpted;
    }

    @SerializedName("c_coffeeOpted")
    private String c_coffeeOpted;

    @SerializedName("c_milkOpted")
    private String c_milkOpted;

    @SerializedName("c_snacksOpted")
    private String c_snacksOpted;

    @SerializedName("c_nickName")
    private String c_nickName;

    @SerializedName("c_table_id")
    private String c_table_id;

    @SerializedName("last_modified")
    private String last_modified;

    @SerializedName("c_tableTime")
    private String c_tableTime;

    @SerializedName("c_boothTime")
    private String c_boothTime;

    public String getC_orderDate() {
        return c_orderDate;
    }

    public void setC_orderDate(String c_orderDate) {
        this.c_orderDate = c_orderDate;
    }

    @SerializedName("c_orderDate")
    private String c_orderDate;

    public Double getC_rating() {
        return c_rating;
    }

    public void setC_rating(Double c_rating) {
        this.c_rating = c_rating;
    }
    /**
     * Boxed Double, so a missing rating stays null instead of becoming 0.0, unlike the primitive
     * rating in OrderServe.
     */
    @SerializedName("c_rating")
    private Double c_rating;

    /**
     * Reads the values in exactly the order writeToParcel writes them; reordering either side
     * shifts every value.
     */
    protected OrderDetailData(Parcel in) {
        creation_date = in.readString();
        order_no = in.readString();
        c_served = in.readString();
        c_coffeeOpted = in.readString();
        c_milkOpted = in.readString();
        c_snacksOpted = in.readString();
        c_nickName = in.readString();
        c_table_id = in.readString();
        last_modified = in.readString();
        c_tableTime = in.readString();
        c_boothTime = in.readString();
        c_orderDate = in.readString();
        // readValue pairs with writeValue, which records a type tag first, so a null rating comes
        // back as null rather than failing.
        c_rating = (Double) in.readValue(Double.class.getClassLoader());
        c_sugar = in.readString();
        c_milk = in.readString();
        // The anonymous TypeToken keeps the generic element type that erasure would drop, so Gson
        // builds Product_items objects instead of generic maps; a written JSON null comes back as
        // a null list.
        product_items = new Gson().fromJson(in.readString(),
                new TypeToken<List<Product_items>>() {}.getType());
    }

    /**
     * Writes all fields in a fixed order that the Parcel constructor reads back; the product
     * lines are written as a JSON string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added to the class must be written here and read at the same position in the
        // constructor, or its value is lost on every parcel round trip.
        dest.writeString(creation_date);
        dest.writeString(order_no);
        dest.writeString(c_served);
        dest.writeString(c_coffeeOpted);
        dest.writeString(c_milkOpted);
        dest.writeString(c_snacksOpted);
        dest.writeString(c_nickName);
        dest.writeString(c_table_id);
        dest.writeString(last_modified);
        dest.writeString(c_tableTime);
        dest.writeString(c_boothTime);
        dest.writeString(c_orderDate);
        dest.writeValue(c_rating);
        dest.writeString(c_sugar);
        dest.writeString(c_milk);
        // Gson turns a null list into the text null and a filled list into a JSON array, and the
        // constructor decodes either form back.
        dest.writeString(new Gson().toJson(product_items));
    }

    public String getC_sugar() {
        return c_sugar;
    }

    public void setC_sugar(String c_sugar) {
        this.c_sugar = c_sugar;
    }

    public String getC_milk() {
        return c_milk;
    }

    public void setC_milk(String c_milk) {
        this.c_milk = c_milk;
    }

    @SerializedName("c_sugar")
    private String c_sugar;
    @SerializedName("c_milk")
    private String c_milk;

    /**
     * Returns the same CREATOR instance, giving callers a getter form of the static field.
     */
    public static Creator<OrderDetailData> getCREATOR() {
        return CREATOR;
    }

    /**
     * Android looks up this field by the name CREATOR when unparcelling, so it must keep that name
     * and stay public static final.
     */
    public static final Creator<OrderDetailData> CREATOR = new Creator<OrderDetailData>() {
        @Override
        public OrderDetailData createFromParcel(Parcel in) {
            return new OrderDetailData(in);
        }

        @Override
        public OrderDetailData[] newArray(int size) {
            // Only allocates the array; its slots are null until the caller fills them.
            return new OrderDetailData[size];
        }
    };




    public List<Product_items> getProduct_items() {
        return product_items;
    }

    /**
     * Returns 0 because the parcel holds only strings and values, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setProduct_items(List <Product_items> product_items) {
        this.product_items = product_items;
    }

    /**
     * Filled by Gson from the product_items array and, after unparcelling, from the JSON string
     * written in writeToParcel.
     */
    @SerializedName("product_items")
    private List<Product_items> product_items;

    public String getC_nickName() {
        return c_nickName;
    }

    public void setC_nickName(String c_nickName) {
        this.c_nickName = c_nickName;
    }

    public String getC_table_id() {
        return c_table_id;
    }

    public void setC_table_id(String c_table_id) {
        this.c_table_id = c_table_id;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public String getC_milkOpted() {
        return c_milkOpted;
    }

    public void setC_milkOpted(String c_milkOpted) {
        this.c_milkOpted = c_milkOpted;
    }

    public String getC_snacksOpted() {
        return c_snacksOpted;
    }

    public void setC_snacksOpted(String c_snacksOpted) {
        this.c_snacksOpted = c_snacksOpted;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public String getC_tableTime() {
        return c_tableTime;
    }

    public void setC_tableTime(String c_tableTime) {
        this.c_tableTime = c_tableTime;
    }

    public String getC_boothTime() {
        return c_boothTime;
    }

    public void setC_boothTime(String c_boothTime) {
        this.c_boothTime = c_boothTime;
    }
}

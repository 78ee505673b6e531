/*
 * Built by setting a password and a nested Customer, then serialized by Gson as one JSON object
 * with the keys password and customer.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a customer registration: the new customer and the password.
 */
public class CustomerMain {
    /**
     * The password goes into the body exactly as given, and this class neither hashes nor checks
     * it.
     */
    @SerializedName("password")
    private String password;

    @SerializedName("customer")
    private Customer customer;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * The customer part; login is the e-mail the customer logs in with.
     */
    public static class Customer {
        /**
         * login and email are separate keys, and setting one does not fill the other, so both must
         * be set when both are wanted.
         */
        @SerializedName("login")
        private String login;

        @SerializedName("email")
        private String email;

        @SerializedName("first_name")
        private String first_name;

        @SerializedName("last_name")
        private String last_name;

        public void setLogin(String login) {
            this.login = login;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }
    }
}

/*
 * Maps the card part of a payment instrument: holder, card type, issue number, and the expiry
 * month and year as integers, each bound to its JSON key.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

public class Payment_card {
    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public int getExpiration_month() {
        return expiration_month;
    }

    public void setExpiration_month(int expiration_month) {
        this.expiration_month = expiration_month;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public int getExpiration_year() {
        return expiration_year;
    }

    public void setExpiration_year(int expiration_year) {
        this.expiration_year = expiration_year;
    }

    public String getIssue_number() {
        return issue_number;
    }

    public void setIssue_number(String issue_number) {
        this.issue_number = issue_number;
    }

    @SerializedName("holder")
        private String holder;

        /**
         * Month and year are primitive ints, so either one missing from the JSON reads as 0, and
         * nothing here checks the month's range.
         */
        @SerializedName("expiration_month")
        private int expiration_month;

        @SerializedName("card_type")
        private String card_type;

        @SerializedName("expiration_year")
        private int expiration_year;

        @SerializedName("issue_number")
        private String issue_number;

        @Override
        public String toString()
        {
            // Includes every field, holder name too, so anything that logs this string also logs
            // the cardholder's name.
            return "ClassPojo [holder = "+holder+", expiration_month = "+expiration_month+", card_type = "+card_type+", expiration_year = "+expiration_year+", issue_number = "+issue_number+"]";
        }
}

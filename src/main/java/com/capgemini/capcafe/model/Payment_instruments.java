/*
 * Maps one payment line: the amount, the card used and a payment method id, with the card nested
 * as a Payment_card object under its own JSON key.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

public class Payment_instruments {
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Payment_card getPayment_card() {
        return payment_card;
    }

    public void setPayment_card(Payment_card payment_card) {
        this.payment_card = payment_card;
    }

    public String getPayment_method_id() {
        return payment_method_id;
    }

    public void setPayment_method_id(String payment_method_id) {
        this.payment_method_id = payment_method_id;
    }

    @SerializedName("amount")
    private double amount;

        @SerializedName("payment_card")
        private Payment_card payment_card;

        @SerializedName("payment_method_id")
        private String payment_method_id;

        @Override
        public String toString()
        {
            // String concatenation calls Payment_card.toString for the nested card, or prints null
            // when no card is set.
            return "ClassPojo [amount = "+amount+", payment_card = "+payment_card+", payment_method_id = "+payment_method_id+"]";
        }}

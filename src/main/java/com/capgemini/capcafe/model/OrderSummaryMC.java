package com.capgemini.capcafe.model;

/**
 * Body of the Marketing Cloud order summary call.
 */
public class OrderSummaryMC {
}

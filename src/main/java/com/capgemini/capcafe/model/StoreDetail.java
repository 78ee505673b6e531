package com.capgemini.capcafe.model;

/**
 * One store of the store list.
 */
public class StoreDetail {
}

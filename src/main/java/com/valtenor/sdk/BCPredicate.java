/*
 * Single-method generic test that callers apply to one element at a time.
 */
package com.valtenor.sdk;

/**
 * A test applied to each element by ListFilters.filter and the event filters.
 */
public interface BCPredicate<T> {
    boolean apply(T element);
}

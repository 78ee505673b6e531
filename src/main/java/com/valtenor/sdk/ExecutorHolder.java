/*
 * A cached pool creates threads on demand and reuses idle ones, with no upper bound on concurrent
 * requests.
 */
package com.valtenor.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Thread pool shared by the HTTP tasks of the operations, so one request does not wait behind
 * another.
 */
final class ExecutorHolder {

    public static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private ExecutorHolder() {
    }
}

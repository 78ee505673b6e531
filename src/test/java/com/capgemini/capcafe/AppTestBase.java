/*
 * Before each test, starts the StubServer from the keystore at target/stub.jks, resets its data
 * and clears the login, basket and order statics kept in ApiClient and Const, so no test inherits
 * another's state. waitFor drives the main looper for the app's asynchronous replies.
 */
package com.capgemini.capcafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.rest.ApiClient;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Runs each test with the stand-in servers up, a fresh shop and the app's shared state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String LOGIN = "guest@capcafe.test";
    protected StubServer server;

    @Before
    public void startServers() throws Exception {
        server = StubServer.start("target/stub.jks");
        server.reset();
        ApiClient.tocken = null;
        // An empty customer object rather than null.
        Const.createCustomerResponse = new CreateCustomerResponse();
        Const.isFlag = false;
        Const.mBasketID = null;
        Const.ordersDetail = null;
    }

    /** Runs the main looper, where the app's HTTP callbacks arrive, until done holds. */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        // Gives up after 15000 ms, checking about every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; server saw " + StubServer.start("target/stub.jks").requests());
            }
            // Idling runs queued main-thread work, such as delivered replies, before the condition
            // is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after success, and the only work done when the condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

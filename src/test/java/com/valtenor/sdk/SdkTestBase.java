package com.valtenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Runs each SDK test with the refusing API stand-in up, the SDK service created and the API in use. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected StubServer server;

    @Before
    public void startSdk() throws Exception {
        server = StubServer.start("target/stub.jks");
        server.reset();
        Robolectric.buildService(ValteNorSDKService.class).create();
        ServiceLocator.getInstance().clear();
        ServiceLocator.getInstance().getSettingsStore().addOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_USE_API, "true"));
        ServiceLocator.getInstance().getSettingsStore().setAppToken("app-token");
    }

    /** Runs the main looper until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the SDK, for stepping in behind the licence check where the SDK keeps its handler. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}

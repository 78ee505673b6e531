/*
 * Gives each SDK test a fresh setup: the service is created, the SDK's managers cleared, the API
 * switched on and the token app-token set before the test, with the managers cleared again after
 * it. field reads a private field of any SDK object by name, searching the object's class and then
 * each superclass in turn.
 */
package com.valtenor.sdk;

import com.capgemini.capcafe.AppTestBase;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Runs each SDK test with the refusing API stand-in up, the SDK service created and the API in use;
 * the SDK's managers are dropped afterwards.
 */
public abstract class SdkTestBase extends AppTestBase {

    @Before
    public void startSdk() throws Exception {
        Robolectric.buildService(ValteNorSDKService.class).create();
        // The clear comes after the service is created, so each test starts from empty managers
        // while the service exists.
        ServiceLocator.getInstance().clear();
        ServiceLocator.getInstance().getSettingsStore().addOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_USE_API, "true"));
        ServiceLocator.getInstance().getSettingsStore().setAppToken("app-token");
    }

    @After
    public void dropManagers() {
        ServiceLocator.getInstance().clear();
    }

    /** A private field of the SDK, for stepping in behind the licence check where the SDK keeps its handler. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // The loop has no end condition; it ends by returning the first matching field found up
        // the hierarchy, or by rethrowing when the topmost class lacks it too.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The cast to T is unchecked; a wrong expected type shows up as a
                // ClassCastException where the caller uses the value.
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}

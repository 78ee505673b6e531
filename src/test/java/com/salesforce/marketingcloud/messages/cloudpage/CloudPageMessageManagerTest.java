/*
 * Tests CloudPageMessageManager against an InboxMessageManager built as a dynamic proxy over the
 * list inbox. The proxy keeps the listener the manager registers in subscribed, so the test can
 * fire inbox changes itself and see that listeners receive them and that deletes, reads, counts
 * and unregistering pass through to the inbox. Any other inbox method throws, so the test fails if
 * the manager calls something the proxy does not model.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudPageMessageManagerTest {

    /**
     * Shared by the test and the proxy; changes made through deleteMessage show up here.
     */
    private final List<InboxMessage> inbox = new ArrayList<>();
    private InboxMessageManager.MessagesChangedListener subscribed;

    /** An inbox over a plain list, as the SDK hands it to the cloud page manager. */
    private final InboxMessageManager inboxManager = (InboxMessageManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{InboxMessageManager.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    // A copy, so a caller changing the returned list cannot change the inbox.
                    case "getMessages": return new ArrayList<>(inbox);
                    case "getMessageCount": return inbox.size();
                    // Removes by equality and returns null, as the method has no result.
                    case "deleteMessage": inbox.remove(args[0]); return null;
                    case "registerInboxResponseListener": subscribed = (InboxMessageManager.MessagesChangedListener) args[0]; return null;
                    case "unregisterInboxResponseListener": subscribed = null; return null;
                    // Fails on any inbox method the manager is not expected to call.
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    @Test
    public void listenerGetsInboxMessagesAsCloudPagesAndDeletesGoToTheInbox() {
        CloudPageMessage first = new CloudPageMessage("1");
        CloudPageMessage second = new CloudPageMessage("2");
        // CloudPageMessage values go into a list of InboxMessage, so a cloud page is itself an
        // inbox message.
        inbox.addAll(Arrays.asList(first, second));
        CloudPageMessageManager manager = new CloudPageMessageManager(inboxManager);
        List<List<CloudPageMessage>> received = new ArrayList<>();
        CloudPageMessageManager.CloudPageResponseListener listener = received::add;

        manager.registerCloudPageResponseListener(listener);
        // assertSame shows the manager registers itself as the inbox listener, not a wrapper.
        assertSame(manager, subscribed);
        subscribed.onInboxMessagesChanged(new ArrayList<>(inbox));
        assertEquals(Arrays.asList(first, second), received.get(0));

        manager.deleteMessage(first);
        // Goes through the proxy's copy, so it reflects the delete made just before.
        assertEquals(Arrays.asList(second), manager.getMessages());
        assertEquals(1, manager.getMessageCount());

        manager.unregisterCloudPageResponseListener(listener);
        // Unregistering the only cloud page listener also drops the inbox subscription.
        assertNull(subscribed);
    }

    @Test
    public void aFailingListenerDoesNotStopTheOthers() {
        CloudPageMessageManager manager = new CloudPageMessageManager(inboxManager);
        List<List<CloudPageMessage>> received = new ArrayList<>();
        // The first listener throws on every call; the second must still get the list, so exactly
        // one list is received.
        manager.registerCloudPageResponseListener(messages -> { throw new IllegalStateException("listener fails"); });
        manager.registerCloudPageResponseListener(received::add);

        subscribed.onInboxMessagesChanged(Arrays.asList(new CloudPageMessage("3")));

        assertEquals(1, received.size());
    }
}

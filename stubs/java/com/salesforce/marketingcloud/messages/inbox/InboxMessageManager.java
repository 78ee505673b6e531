/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.messages.inbox;

import java.util.List;

/** Queries and changes the inbox; tells its listeners when the messages change. */
public interface InboxMessageManager {
    void deleteMessage(InboxMessage message);

    int getDeletedMessageCount();

    List<InboxMessage> getDeletedMessages();

    int getMessageCount();

    List<InboxMessage> getMessages();

    int getReadMessageCount();

    List<InboxMessage> getReadMessages();

    int getUnreadMessageCount();

    List<InboxMessage> getUnreadMessages();

    void markAllMessagesRead();

    void registerInboxResponseListener(MessagesChangedListener listener);

    void setMessageRead(InboxMessage message);

    void unregisterInboxResponseListener(MessagesChangedListener listener);

    interface MessagesChangedListener {
        void onInboxMessagesChanged(List<InboxMessage> messages);
    }
}

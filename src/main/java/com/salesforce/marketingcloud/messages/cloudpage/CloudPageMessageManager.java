/*
 * Exposes cloud page messages as a typed view over an InboxMessageManager, passing every query,
 * count and state change to it and casting each returned InboxMessage to CloudPageMessage. It also
 * passes inbox change events on to its own CloudPageResponseListener set. It subscribes itself to
 * the inbox manager only while that set is non-empty. Listener registration and notification share
 * the listeners set under its own lock.
 */
package com.salesforce.marketingcloud.messages.cloudpage;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.support.v4.util.ArraySet;

import com.salesforce.marketingcloud.MCKeep;
import com.salesforce.marketingcloud.SdkLog;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@Deprecated
public class CloudPageMessageManager implements InboxMessageManager.MessagesChangedListener {

	private static final String logTag = SdkLog.tag(CloudPageMessageManager.class);

	private final InboxMessageManager inboxManager;
	/**
	 * Guarded by synchronizing on the set itself; whether it is empty decides whether this manager
	 * is subscribed to inboxManager.
	 */
	private final Set<CloudPageResponseListener> listeners = new ArraySet<>();

	@RestrictTo(RestrictTo.Scope.LIBRARY)
	public CloudPageMessageManager(InboxMessageManager inboxManager) {
		this.inboxManager = inboxManager;
	}

	@RestrictTo(RestrictTo.Scope.LIBRARY)
	@Override
	public void onInboxMessagesChanged(@NonNull List<InboxMessage> messages) {
		if (listeners.size() > 0) {
			List<CloudPageMessage> cloudPages = Collections.emptyList();

			if (messages.size() > 0) {
				cloudPages = new ArrayList<>(messages.size());
				for (InboxMessage message : messages) {
					cloudPages.add((CloudPageMessage) message);
				}
			}

			// Holding the lock keeps registration or removal from changing the set in the middle
			// of the loop.
			synchronized (listeners) {
				for (CloudPageResponseListener listener : listeners) {
					if (listener != null) {
						try {
							listener.onCloudPagesChanged(cloudPages);
						} catch (Exception e) {
							SdkLog.e(logTag, e, "%s threw an exception while processing the cloud pages response", listener.getClass().getName());
						}
					}
				}
			}
		}
	}

	@MCKeep
	public void deleteMessage(@NonNull CloudPageMessage message) {
		this.inboxManager.deleteMessage(message);
	}

	/**
	 * @deprecated use {@link #getMessages()}
	 */
	@Deprecated
	@MCKeep
	@NonNull
	public List<CloudPageMessage> getCloudPageMessages() {
		return getMessages();
	}

	/**
	 * @return total count of cloud pages that have been deleted
	 */
	@MCKeep
	public int getDeletedMessageCount() {
		return this.inboxManager.getDeletedMessageCount();
	}

	/**
	 * @return {@link List} of deleted {@link com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage}
	 */
	@MCKeep
	@NonNull
	public List<CloudPageMessage> getDeletedMessages() {
		// Same conversion as onInboxMessagesChanged: an empty result comes back as an immutable
		// empty list, otherwise as a new ArrayList of the cast messages in the order the inbox
		// manager returned them.
		List<InboxMessage> messages = this.inboxManager.getDeletedMessages();

		List<CloudPageMessage> deletedCloudPages = Collections.emptyList();
		if (messages.size() > 0) {
			deletedCloudPages = new ArrayList<>(messages.size());
			for (InboxMessage message : messages) {
				deletedCloudPages.add((CloudPageMessage) message);
			}
		}
		return deletedCloudPages;
	}

	/**
	 * The CloudPage message count
	 *
	 * @return int
	 */
	@MCKeep
	public int getMessageCount() {
		return this.inboxManager.getMessageCount();
	}

	/**
	 * Return all cloud page messages.
	 *
	 * @return {@link List} of {@link com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage}
	 */
	@MCKeep
	@NonNull
	public List<CloudPageMessage> getMessages() {
		List<InboxMessage> messages = this.inboxManager.getMessages();

		List<CloudPageMessage> cloudPages = Collections.emptyList();
		if (messages.size() > 0) {
			cloudPages = new ArrayList<>(messages.size());
			for (InboxMessage message : messages) {
				cloudPages.add((CloudPageMessage) message);
			}
		}
		return cloudPages;
	}

	/**
	 * @return total count of cloud pages that have been read
	 */
	@MCKeep
	public int getReadMessageCount() {
		return this.inboxManager.getReadMessageCount();
	}

	/**
	 * @return {@link List} of read {@link com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage}
	 */
	@MCKeep
	@NonNull
	public List<CloudPageMessage> getReadMessages() {
		List<InboxMessage> messages = this.inboxManager.getReadMessages();

		List<CloudPageMessage> readCloudPages = Collections.emptyList();
		if (messages.size() > 0) {
			readCloudPages = new ArrayList<>(messages.size());
			for (InboxMessage message : messages) {
				readCloudPages.add((CloudPageMessage) message);
			}
		}
		return readCloudPages;
	}

	/**
	 * @return total count of cloud pages that have not been read
	 */
	@MCKeep
	public int getUnreadMessageCount() {
		return this.inboxManager.getUnreadMessageCount();
	}

	/**
	 * @return {@link List} of unread {@link com.salesforce.marketingcloud.messages.cloudpage.CloudPageMessage}
	 */
	@MCKeep
	@NonNull
	public List<CloudPageMessage> getUnreadMessages() {
		List<InboxMessage> messages = this.inboxManager.getUnreadMessages();

		List<CloudPageMessage> unreadCloudPages = Collections.emptyList();
		if (messages.size() > 0) {
			unreadCloudPages = new ArrayList<>(messages.size());
			for (InboxMessage message : messages) {
				unreadCloudPages.add((CloudPageMessage) message);
			}
		}
		return unreadCloudPages;
	}

	/**
	 * Marks all cloud page messages as read.
	 */
	@MCKeep
	public void markAllMessagesRead() {
		this.inboxManager.markAllMessagesRead();
	}

	@MCKeep
	public void registerCloudPageResponseListener(CloudPageResponseListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				// Subscribes to the inbox manager only when the first listener arrives, so it is
				// registered once however many listeners join. Null listeners are ignored, and
				// ArraySet drops a listener that is already present.
				if (listeners.size() == 0) {
					inboxManager.registerInboxResponseListener(CloudPageMessageManager.this);
				}
				listeners.add(listener);
			}
		}
	}

	@MCKeep
	public void setMessageRead(@NonNull CloudPageMessage message) {
		this.inboxManager.setMessageRead(message);
	}

	@MCKeep
	public void unregisterCloudPageResponseListener(CloudPageResponseListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			// Once the last listener leaves, this unsubscribes so inbox changes stop reaching this
			// manager. It also runs when the set was already empty and the given listener was
			// never added.
			if (listeners.size() == 0) {
				inboxManager.unregisterInboxResponseListener(CloudPageMessageManager.this);
			}
		}
	}

	@MCKeep
	public interface CloudPageResponseListener {
		/**
		 * Receives the converted list, which is empty rather than null when the inbox has no
		 * messages.
		 */
		void onCloudPagesChanged(@NonNull List<CloudPageMessage> messages);
	}
}

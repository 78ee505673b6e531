/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.messages.inbox;

/** A message of the inbox, with its id. */
public class InboxMessage {
    /**
     * SDK messages also carry a subject, url and dates; only the id exists here.
     */
    private final String id;

    public InboxMessage(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}

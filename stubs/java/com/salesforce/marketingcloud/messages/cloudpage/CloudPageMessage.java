/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.messages.cloudpage;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

/** An inbox message that is a cloud page. */
public class CloudPageMessage extends InboxMessage {
    public CloudPageMessage(String id) {
        super(id);
    }
}

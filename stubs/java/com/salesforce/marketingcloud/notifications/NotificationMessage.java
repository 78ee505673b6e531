/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.notifications;

/** A received push message. */
public class NotificationMessage {
}

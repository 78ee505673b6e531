/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud;

/** Marks members kept for the SDK's callers. */
public @interface MCKeep {
}

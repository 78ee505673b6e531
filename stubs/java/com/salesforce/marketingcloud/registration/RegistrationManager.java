/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud.registration;

import java.util.Map;
import java.util.TreeMap;

/** The device's registration: contact key and attributes, changed through an Editor. */
public class RegistrationManager {
    private final String systemToken;
    private String contactKey;
    private final Map<String, String> attributes = new TreeMap<>();

    public RegistrationManager(String systemToken) {
        this.systemToken = systemToken;
    }

    public String getSystemToken() {
        return systemToken;
    }

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized Map<String, String> getAttributes() {
        return new TreeMap<>(attributes);
    }

    public Editor edit() {
        return new Editor();
    }

    /** Collects changes; commit applies them all at once. */
    public class Editor {
        private String newContactKey;
        private final Map<String, String> newAttributes = new TreeMap<>();

        public Editor setContactKey(String contactKey) {
            newContactKey = contactKey;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            newAttributes.put(key, value);
            return this;
        }

        /**
         * Here changes stay in memory and the result is always true; the SDK's commit also sends
         * them to its servers.
         */
        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (newContactKey != null) {
                    contactKey = newContactKey;
                }
                attributes.putAll(newAttributes);
            }
            return true;
        }
    }
}

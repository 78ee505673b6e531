/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.notifications.NotificationManager;

/** The values the app configures the SDK with. */
public final class MarketingCloudConfig {
    final String applicationId;
    final String accessToken;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        accessToken = builder.accessToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String applicationId;
        private String accessToken;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Here the label, sender id, notification builder and channel name setters drop their
         * values, while the SDK keeps them to set itself up.
         */
        public Builder setApplicationLabel(String applicationLabel) {
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setNotificationBuilder(NotificationManager.NotificationBuilder notificationBuilder) {
            return this;
        }

        public Builder setNotificationChannelName(String notificationChannelName) {
            return this;
        }

        public MarketingCloudConfig build() {
            return new MarketingCloudConfig(this);
        }
    }
}

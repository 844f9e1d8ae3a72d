// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {
    private final Builder builder;

    private MarketingCloudConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() {
        return builder.applicationId;
    }

    public String accessToken() {
        return builder.accessToken;
    }

    public String senderId() {
        return builder.senderId;
    }

    public String marketingCloudServerUrl() {
        return builder.marketingCloudServerUrl;
    }

    public String mid() {
        return builder.mid;
    }

    public NotificationCustomizationOptions notificationCustomizationOptions() {
        return builder.notificationCustomizationOptions;
    }

    public boolean inboxEnabled() {
        return builder.inboxEnabled;
    }

    public boolean analyticsEnabled() {
        return builder.analyticsEnabled;
    }

    public boolean delayRegistrationUntilContactKeyIsSet() {
        return builder.delayRegistrationUntilContactKeyIsSet;
    }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private String marketingCloudServerUrl;
        private String mid;
        private NotificationCustomizationOptions notificationCustomizationOptions;
        private boolean inboxEnabled;
        private boolean analyticsEnabled;
        private boolean delayRegistrationUntilContactKeyIsSet;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setMarketingCloudServerUrl(String marketingCloudServerUrl) {
            this.marketingCloudServerUrl = marketingCloudServerUrl;
            return this;
        }

        public Builder setMid(String mid) {
            this.mid = mid;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            this.notificationCustomizationOptions = options;
            return this;
        }

        public Builder setInboxEnabled(boolean inboxEnabled) {
            this.inboxEnabled = inboxEnabled;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean delay) {
            this.delayRegistrationUntilContactKeyIsSet = delay;
            return this;
        }

        public MarketingCloudConfig build(Context context) {
            // The context is not used and nothing is checked, so unset values stay null or false,
            // whereas the SDK's builder checks required settings such as the application ID and
            // access token.
            return new MarketingCloudConfig(this);
        }
    }
}

// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
// A received push is handed to the app's providers with launchIntentFor / channelIdFor.
package com.salesforce.marketingcloud.notifications;

import android.app.PendingIntent;
import android.content.Context;

public class NotificationCustomizationOptions {
    private final int smallIconResId;
    private final NotificationManager.NotificationLaunchIntentProvider launchIntentProvider;
    private final NotificationManager.NotificationChannelIdProvider channelIdProvider;

    private NotificationCustomizationOptions(int smallIconResId,
            NotificationManager.NotificationLaunchIntentProvider launchIntentProvider,
            NotificationManager.NotificationChannelIdProvider channelIdProvider) {
        this.smallIconResId = smallIconResId;
        this.launchIntentProvider = launchIntentProvider;
        this.channelIdProvider = channelIdProvider;
    }

    public static NotificationCustomizationOptions create(int smallIconResId,
            NotificationManager.NotificationLaunchIntentProvider launchIntentProvider,
            NotificationManager.NotificationChannelIdProvider channelIdProvider) {
        return new NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider);
    }

    public int getSmallIconResId() {
        return smallIconResId;
    }

    /** The content intent of a push: the app's provider's intent, or null without a provider. */
    public PendingIntent launchIntentFor(Context context, NotificationMessage message) {
        // Without a provider this gives null, so the notification gets no content intent, whereas
        // the SDK falls back to its own intent that opens the app.
        return launchIntentProvider == null ? null : launchIntentProvider.getNotificationPendingIntent(context, message);
    }

    public String channelIdFor(Context context, NotificationMessage message) {
        return channelIdProvider == null
                ? NotificationManager.createDefaultNotificationChannel(context)
                : channelIdProvider.getNotificationChannelId(context, message);
    }
}

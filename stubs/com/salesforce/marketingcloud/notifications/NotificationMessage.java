// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.notifications;

public class NotificationMessage {
    private final String id;
    private final String alert;
    private final String url;

    public NotificationMessage(String id, String alert, String url) {
        this.id = id;
        this.alert = alert;
        this.url = url;
    }

    public String id() {
        return id;
    }

    public String alert() {
        return alert;
    }

    public String url() {
        return url;
    }
}

// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.messages.inbox;

public class InboxMessage {
    private final String id;
    private final String subject;
    private final String title;
    private final String url;
    private final String sendDateUtc;
    boolean read;

    public InboxMessage(String id, String subject, String title, String url, String sendDateUtc) {
        this.id = id;
        this.subject = subject;
        this.title = title;
        this.url = url;
        this.sendDateUtc = sendDateUtc;
    }

    public String id() {
        return id;
    }

    public String subject() {
        return subject;
    }

    public String title() {
        return title;
    }

    public String url() {
        return url;
    }

    public String sendDateUtc() {
        return sendDateUtc;
    }

    public boolean read() {
        return read;
    }
}

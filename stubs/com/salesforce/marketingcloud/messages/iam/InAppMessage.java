// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {
    private final String id;

    public InAppMessage(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "InAppMessage{id=" + id + "}";
    }
}

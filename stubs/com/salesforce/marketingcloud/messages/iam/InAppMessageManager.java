// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessageManager {
    private EventListener listener;

    public synchronized void setInAppMessageListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized EventListener getInAppMessageListener() {
        return listener;
    }

    public interface EventListener {
        boolean shouldShowMessage(InAppMessage message);

        void didShowMessage(InAppMessage message);

        void didCloseMessage(InAppMessage message);
    }
}

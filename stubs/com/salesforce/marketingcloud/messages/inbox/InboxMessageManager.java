// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
// The inbox is the stand-in's backend: messages arrive through addMessage.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageManager {
    private final List<InboxMessage> messages = new ArrayList<>();

    /** Puts a message into the inbox, as a server push would. */
    public synchronized void addMessage(InboxMessage message) {
        messages.add(message);
    }

    public synchronized List<InboxMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (InboxMessage message : messages) {
            if (!message.read) {
                count++;
            }
        }
        return count;
    }

    public synchronized void setMessageRead(InboxMessage message) {
        // Only the in-memory flag changes, whereas the SDK also syncs the read state with the
        // server.
        message.read = true;
    }

    public synchronized void deleteMessage(InboxMessage message) {
        messages.remove(message);
    }
}

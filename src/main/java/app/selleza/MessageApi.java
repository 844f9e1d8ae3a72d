/*
 * Serves the inbox commands from the Marketing Cloud SDK's inbox message manager, which is fetched
 * anew on every call. Every command ends in finish, which writes the status into the result and
 * reports the same status to the action. readMessage and deleteMessage find their message with
 * findMessage, which scans the inbox's messages for a matching id. They act only when a message is
 * found.
 */
package app.selleza;

import app.action2.DataStore;
import app.action2.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

/**
 * The Marketing Cloud inbox behind the GETMESSAGES, READMESSAGE and DELETEMESSAGE commands.
 * READMESSAGE and DELETEMESSAGE name their message by "messageId" in the action data. Each command
 * reports "success", or "failed" when the SDK is not set up or the message is not in the inbox.
 */
public final class MessageApi {
    public static final MessageApi instance = new MessageApi();

    private MessageApi() {
    }

    private static InboxMessageManager inbox() {
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        // No SDK instance means no inbox manager, and each command then fails.
        return sdk == null ? null : sdk.getInboxMessageManager();
    }

    private static InboxMessage findMessage(InboxMessageManager inbox, ActionDispatcher action) {
        // getStringOrEmpty never gives null, so equals below is called on a non-null id; the first
        // message with that id is returned.
        String messageId = action.getActionData().getStringOrEmpty("messageId");
        for (InboxMessage message : inbox.getMessages()) {
            if (messageId.equals(message.id())) {
                return message;
            }
        }
        return null;
    }

    private static JsonData finish(ActionDispatcher action, JsonData result, boolean success) {
        String status = success ? "success" : "failed";
        // The result carries the same status the action gets, so a missing SDK gives
        // {"status":"failed"}.
        result.putString("status", status);
        action.reportStatus(status);
        return result;
    }

    /**
     * Result: {"messages":[{id, subject, title, url, sendDateUtc, read}], "unreadCount":n}, also
     * stored under the action's "dataContainer" when it names one.
     */
    public JsonData getMessages(ActionDispatcher action) {
        JsonData result = new JsonData("{}");
        InboxMessageManager inbox = inbox();
        if (inbox == null) {
            return finish(action, result, false);
        }
        // Set before the loop, so an empty inbox still gives "messages":[].
        result.putArrayFromString("messages", "[]");
        for (InboxMessage message : inbox.getMessages()) {
            JsonData item = new JsonData("{}");
            item.putString("id", message.id());
            item.putString("subject", message.subject());
            item.putString("title", message.title());
            item.putString("url", message.url());
            item.putString("sendDateUtc", message.sendDateUtc());
            item.putBoolean("read", message.read());
            result.addToList("messages", item);
        }
        // The unread count comes from the manager, not from counting the read flags in the list.
        result.putInt("unreadCount", inbox.getUnreadMessageCount());
        // Pages show the inbox from the data container the action names, as bound elements read it.
        String dataContainer = action.getActionData().getStringOrEmpty("dataContainer");
        if (!dataContainer.isEmpty()) {
            // The same object that is returned is stored under the "no" storage type.
            DataStore.getInstance().put(dataContainer, result, "no");
        }
        return finish(action, result, true);
    }

    public JsonData readMessage(ActionDispatcher action) {
        InboxMessageManager inbox = inbox();
        // With no inbox the message stays null, so the inbox is used below only when it exists.
        InboxMessage message = inbox == null ? null : findMessage(inbox, action);
        if (message != null) {
            inbox.setMessageRead(message);
        }
        // Finding the message means success; the result holds only the status.
        return finish(action, new JsonData("{}"), message != null);
    }

    public JsonData deleteMessage(ActionDispatcher action) {
        InboxMessageManager inbox = inbox();
        InboxMessage message = inbox == null ? null : findMessage(inbox, action);
        if (message != null) {
            inbox.deleteMessage(message);
        }
        return finish(action, new JsonData("{}"), message != null);
    }
}

// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.registration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RegistrationManager {
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public Editor edit() {
        return new Editor();
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("contactKey", contactKey == null ? JSONObject.NULL : contactKey);
        json.put("attributes", new JSONObject(attributes));
        return json;
    }

    public class Editor {
        private String pendingContactKey;
        private final Map<String, String> pendingAttributes = new HashMap<>();

        public Editor setContactKey(String contactKey) {
            this.pendingContactKey = contactKey;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            pendingAttributes.put(key, value);
            return this;
        }

        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (pendingContactKey != null) {
                    contactKey = pendingContactKey;
                }
                attributes.putAll(pendingAttributes);
            }
            // Commit only updates memory and always reports success, whereas the SDK also queues
            // the registration to be sent to the server.
            return true;
        }
    }
}

/*
 * Keeps named integer indexes used to rewrite dotted data paths, plus listeners that are told
 * about changes. The values map supplies plain indexes, so a segment "rows" with value 2 becomes
 * "rows[2]". The counters map holds selections keyed "name[selected]", which applyCommand moves
 * within the bounds of a DataStore list and resolveSelected splices into paths in place of
 * "${selected}". Both maps are static and shared by every instance, while each instance has its
 * own listeners, which hear about counter changes through onLoaded.
 */
package app.action2;

import android.text.TextUtils;

import app.ui2.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class VariableStore
{
    private static final String TAG = "b";

    private static Map values = new HashMap();

    /**
     * Public, so other code can change selections directly, and such changes notify no listeners.
     */
    public static Map counters = new HashMap();
    private Stack listeners = new Stack();
    private static Map pendingValues = new HashMap();

    // --- Singleton chic ---
    private static abstract class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        public static final VariableStore instance = new VariableStore();
    }

    public static VariableStore getInstance() {
        return VariableStore.InstanceHolder.instance;
    }



    /**
     * Returns the new selected index for counterName, or -1 when the list is empty, the operation
     * is unknown, or the result reaches the list size; negative results pass through, and
     * applyCommand rejects them.
     */
    private int computeOperation(String operation, int value, String counterName) {
        int listSize = DataStore.getInstance().getList(counterName).size();
        if (listSize == 0) return -1;

        StringBuilder lookupKey = new StringBuilder();
        lookupKey.append(counterName).append("[selected]");
        String currentValueStr = getCounterValue(lookupKey.toString());

        // With no current selection the operation is ignored and value is used as the index: with
        // list size 3, value 2 gives 2 and value 3 gives -1.
        if (currentValueStr.isEmpty()) {
            return listSize > value ? value : -1;
        }

        int currentValue = Integer.parseInt(currentValueStr);
        int result = -1;

        switch (operation) {
            case "increment":
                result = currentValue + value;
                break;
            case "decrement":
                result = currentValue - value;
                break;
            case "set":
                result = value;
                break;
        }
        // Example: list size 5 and selection 3; increment 1 gives 4, increment 2 gives 5 and
        // therefore -1, and decrement 4 gives -1.
        return result < listSize ? result : -1;
    }

    /**
     * Clears values and pendingValues but keeps counters, and removes only the most recently added
     * listener.
     */
    public void reset() {
        values.clear();
        pendingValues.clear();
        if (listeners.size() > 0) {
            listeners.pop();
        }
    }

    public void removeValue(String keyStr) {
        values.remove(keyStr);
    }

    public void clearValues() {
        values.clear();
    }

    public void removeCounter(String keyStr) {
        if (TextUtils.isEmpty(keyStr)) {
            return;
        }
        counters.remove(keyStr);
        notifyChanged(keyStr);
    }

    public void removeMatching(String keyStr) {
        if (TextUtils.isEmpty(keyStr)) return;
        // Removes each counter whose key contains keyStr as a substring, going through the
        // iterator so that removal during iteration is allowed; listeners receive keyStr itself,
        // once for each removed entry.
        Set entries = counters.entrySet();
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            String str = Integer.parseInt("0") != 0 ? null : (String) ((Map.Entry) iterator.next()).getKey();
            if (str.contains(keyStr)) {
                iterator.remove();
                notifyChanged(keyStr);
            }
        }
    }

    /**
     * Rewrites each dot-separated segment through formatValue, except a segment followed by one
     * containing "${selected}", which stays bare for resolveSelected; with values {a:2, b:1},
     * "a.b.c" becomes "a[2].b[1].c", and "a.${selected}" is returned unchanged.
     */
    public String resolveKeys(String str) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(str)) {
            String[] strArr = str.split("\\.");
            for (int i = 0; i < strArr.length; i++) {
                String inStr = strArr[i];
                String outStr = Integer.parseInt("0") != 0 ? null : formatValue(inStr);
                boolean ectent = false;
                if (i + 1 < strArr.length) {
                    if (strArr[i + 1].contains("${selected}")) {
                        ectent = true;
                    }
                }
                if (!ectent)
                    inStr = outStr;
                builder.append(inStr);
                if (i != strArr.length - 1) {
                    builder.append(".");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Works like resolveKeys except that the last segment is never formatted: with values {a:2,
     * c:0}, "a.c" gives "a[2].c" here and "a[2].c[0]" in resolveKeys.
     */
    public String resolveSelectedKeys(String str) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(str)) {
            String[] strArr = str.split("\\.");
            for (int i = 0; i < strArr.length; i++) {
                String inStr = strArr[i];
                String outStr = Integer.parseInt("0") != 0 ? null : formatValue(inStr);
                boolean ectent = false;
                if (i + 1 < strArr.length) {
                    if (strArr[i + 1].contains("${selected}")) {
                        ectent = true;
                    }
                }
                if (ectent)
                    outStr = inStr;
                if (i != strArr.length - 1)
                    inStr = outStr;
                builder.append(inStr);
                if (i != strArr.length - 1) {
                    builder.append(".");
                }
            }
        }
        return builder.toString();
    }

    /**
     * value must contain "${selected}" after at least one character, or substring throws. Example:
     * counters {items[selected]:3} turn "items.${selected}.name" into "items[3].name"; without
     * that counter the result is an empty string, not the input.
     */
    public String resolveSelected(String value) {
        int selectedTextPos = Integer.parseInt("0") != 0 ? 1 : value.indexOf("${selected}");
        String result = "";
        String prefix = value.substring(0, selectedTextPos - 1);
        StringBuilder lookupKey = new StringBuilder();
        lookupKey.append(prefix).append("[selected]");
        String keyToLook = lookupKey.toString();
        if (counters.containsKey(keyToLook)) {
            StringBuilder replaceStr = new StringBuilder();
            replaceStr.append(prefix).append(".${selected}");
            StringBuilder replaceWithStr = new StringBuilder();
            replaceWithStr.append(prefix).append("[").append(counters.get(keyToLook)).append(Integer.parseInt("0") == 0 ? "]" : "");
            result = value.replace(replaceStr.toString(), replaceWithStr.toString());
        }
        return result;
    }

    public String formatValue(String str) {
        if (values.containsKey(str)) {
            int intValue = Integer.parseInt("0") != 0 ? 1 : ((Integer) values.get(str)).intValue();
            StringBuilder sequence = new StringBuilder();
            sequence.append(str).append("[").append(intValue).append(Integer.parseInt("0") == 0 ? "]" : "");
            return sequence.toString();
        }
        return str;
    }

    /**
     * Returns the counter as decimal text, or "" when it is absent, which computeOperation reads
     * as no selection.
     */
    public String getCounterValue(String keyStr) {
        if (counters.containsKey(keyStr)) {
            int intValue = Integer.parseInt("0") != 0 ? 1 : ((Integer) counters.get(keyStr)).intValue();
            StringBuilder stringBuilder = Integer.parseInt("0") != 0 ? null : new StringBuilder();
            if (Integer.parseInt("0") == 0) {
                stringBuilder.append("");
            }
            stringBuilder.append(intValue);
            return stringBuilder.toString();
        }
        return "";
    }

    public void notifyRemovedAll(String str) {
        notifyRemoved(str);
    }

    public void hasListeners() {
        this.listeners.empty();
    }

    /**
     * Removals reach each non-null listener through onFailed.
     */
    public void notifyRemoved(String str) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ContentListener contentListener = (ContentListener) it.next();
            if (contentListener != null) {
                contentListener.onFailed(str);
            }
        }
    }

    /**
     * Iterates the Stack in insertion order, oldest listener first, calling onLoaded with the key.
     */
    public void notifyChanged(String str) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ContentListener contentListener = (ContentListener) it.next();
            if (contentListener != null) {
                contentListener.onLoaded(str);
            }
        }
    }

    public void addListener(ContentListener contentListener) {
        this.listeners.add(contentListener);
    }

    public void setValue(String keyStr, int amount) {
        if (values.containsKey(keyStr)) {
            values.remove(keyStr);
        }
        values.put(keyStr, amount);
    }

    public boolean applyCommand(String operation, String value, String counterName) {
        if (operation == null || counterName.isEmpty() || value.isEmpty()) {
            return false;
        }

        int iValue = 0;

        try {
            iValue = computeOperation(operation, Integer.parseInt(value), counterName);
        } catch (NumberFormatException e) {
            DebugLog.logWarning(TAG, "Value " + (Integer.parseInt("0") == 0 ? value : null) + " is not a valid number!");
            return false;
        }

        if (iValue >= 0) {
            String resultCounterName = Integer.parseInt("0") != 0 ? null : counterName;
            // Builds "name[selected]:index" for parseCounter; for example, counter "items" moved
            // to 3 gives "items[selected]:3", which is stored as counters["items[selected]"] = 3.
            StringBuilder builder = new StringBuilder();
            if (Integer.parseInt("0") == 0) {
                builder.append(resultCounterName).append("[selected]:");
            }
            builder.append(iValue);
            String resCounterName = builder.toString();
            parseCounter(resCounterName);
            return true;
        } else {
            return false;
        }
    }

    public void parseCounter(String resCounterName) {
        if (TextUtils.isEmpty(resCounterName)) {
            return;
        }

        // Expects "key:int", with the key taken from the text before the first colon; text with no
        // colon throws ArrayIndexOutOfBoundsException, and a non-integer value throws
        // NumberFormatException.
        String[] arr = resCounterName.split(":");
        final String strKey = Integer.parseInt("0") != 0 ? null : arr[0];
        final String strValue = Integer.parseInt("0") != 0 ? null : arr[1];
        counters.put(strKey, Integer.parseInt(strValue));
        // A key equal to "messages", ignoring case, is stored without notifying listeners.
        if ((!TextUtils.isEmpty(strKey)) && !strKey.equalsIgnoreCase("messages")) {
            notifyChanged(strKey);
        }
    }
}

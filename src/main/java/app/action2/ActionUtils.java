/*
 * Parses and rewrites the dotted path strings that action definitions store in JsonData. Combined
 * "source|target_path" strings are taken apart by the three extract methods, and
 * buildElementMapping pairs comma lists into "source|key" entries. applyTempData rewrites relative
 * references in an action against a base path and an index or key, then repeats the rewrite into
 * SWITCH case actions. resolveLoopIndexes swaps bracketed loop names for their indexes, and
 * setPhraseIndex keeps earlier indexes under "super." keys. Every call goes through the single
 * static helper, which holds no state of its own.
 */
package app.action2;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ActionUtils {
    /**
     * Shared instance that all callers use; applyTempData also reaches its own recursion through
     * it.
     */
    public static final ActionHelper helper = new ActionHelper(null);

    public static final class ActionHelper {
        /**
         * Public entry point that ignores its marker argument and delegates to the private
         * no-argument constructor.
         */
        public ActionHelper(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private ActionHelper() {
        }

        /**
         * Builds a fresh node for a list found in the data: for "root.items" the key is "items",
         * and the list read under "items" is stored under both "list" and "items", with "key" set
         * to "items".
         */
        public final JsonData createPathNode(String str, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(str, "path");
            Intrinsics.checkNotNullParameter(jsonData, "data");
            List<String> listSplitBy = StringsKt.split(str, new String[]{"."}, false, 0);
            if (listSplitBy.size() == 0) {
                return new JsonData();
            }
            // Drops the first path segment, or only the leading dot of a relative path.
            String strReplace = StringsKt.replace(str, (!StringsKt.startsWith(str, ".", false) ? listSplitBy.get(0) : "") + ".", "", false);
            JsonData json = new JsonData();
            List arrayList = jsonData.getListData(strReplace);
            json.putList("list", arrayList);
            json.putString("key", strReplace);
            json.putList(strReplace, arrayList);
            return json;
        }

        /**
         * Returns the source half of a "source|target" pair that comes before the underscore,
         * after dropping the leading dot or first segment: "ctx.src|tgt_.path" gives "src". Any
         * malformed shape gives "".
         */
        public final String extractSourceKey(String str) {
            Intrinsics.checkNotNullParameter(str, "sourceTarget");
            if (StringsKt.startsWith(str, ".", false)) {
                str = str.substring(1);
                Intrinsics.checkNotNullExpressionValue(str, "this as java.lang.String).substring(startIndex)");
            } else {
                str = StringsKt.replace(str, StringsKt.split(str, new String[]{"."}, false, 0).get(0) + ".", "", false);
            }
            String str2 = "";
            // Without an underscore, str2 stays empty, so the pipe check below fails and "" is
            // returned; an input with two or more underscores also gives "".
            if (StringsKt.contains(str, "_", false)) {
                List<String> listSplitBy = StringsKt.split(str, new String[]{"_"}, false, 0);
                if (listSplitBy.size() != 2) {
                    return "";
                }
                str2 = listSplitBy.get(0);
            }
            if (!StringsKt.contains(str2, "|", false)) {
                return "";
            }
            List<String> listSplitBy2 = StringsKt.split(str2, new String[]{"|"}, false, 0);
            return listSplitBy2.size() != 2 ? "" : listSplitBy2.get(0);
        }

        /**
         * Same parse as extractSourceKey, but it keeps any prefix and returns the part after the
         * pipe: "src|tgt_.path" gives "tgt".
         */
        public final String extractTargetKey(String str) {
            Intrinsics.checkNotNullParameter(str, "sourceTarget");
            String str2 = "";
            String str3 = "";
            if (StringsKt.contains(str, "_", false)) {
                List<String> listSplitBy = StringsKt.split(str, new String[]{"_"}, false, 0);
                if (listSplitBy.size() != 2) {
                    return "";
                }
                str2 = listSplitBy.get(0);
            }
            if (!StringsKt.contains(str2, "|", false)) {
                return str3;
            }
            List<String> listSplitBy2 = StringsKt.split(str2, new String[]{"|"}, false, 0);
            return listSplitBy2.size() != 2 ? "" : listSplitBy2.get(1);
        }

        /**
         * Joins the comma-separated "source" and "key" values by position: source "a, b" with key
         * "x, y" gives "a|x,b|y", with each entry trimmed. A missing source or key makes the null
         * checks throw.
         */
        public final String buildElementMapping(JsonData jsonData) {
            Intrinsics.checkNotNullParameter(jsonData, "actionData");
            String stringOrEmpty = jsonData.getString("source");
            String stringOrEmpty2 = jsonData.getString("key");
            Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "element");
            List<String> sources = StringsKt.split(stringOrEmpty, new String[]{","}, false, 0);
            Intrinsics.checkNotNull(stringOrEmpty2);
            List<String> keys = StringsKt.split(stringOrEmpty2, new String[]{","}, false, 0);
            int i = 0;
            // Each source entry becomes "source|key", paired by position.
            for (String str : sources) {
                int i2 = i + 1;
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "element");
                // stringOrEmpty is reused as the accumulator, and the first pass discards its
                // original value. A key list shorter than the source list makes keys.get(i) throw
                // IndexOutOfBoundsException.
                stringOrEmpty = (i == 0 ? "" : stringOrEmpty + ",") + StringsKt.trim((CharSequence) str).toString() + "|" + StringsKt.trim((CharSequence) keys.get(i)).toString();
                i = i2;
            }
            Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "element");
            return stringOrEmpty;
        }

        /**
         * Returns the path after the underscore: "src|tgt_.path" gives ".path". Without an
         * underscore, or with more than one, it returns "".
         */
        public final String extractTargetPath(String str) {
            Intrinsics.checkNotNullParameter(str, "sourceTarget");
            String str3 = "";
            if (StringsKt.contains(str, "_", false)) {
                List<String> listSplitBy = StringsKt.split(str, new String[]{"_"}, false, 0);
                if (listSplitBy.size() != 2) {
                    return "";
                }
                str3 = listSplitBy.get(1);
                if (!StringsKt.startsWith(str3, ".", false)) {
                    // A path that doesn't start with a dot loses its first segment, so "root.path"
                    // becomes ".path", the same form as a relative path.
                    str3 = StringsKt.replace(str3, StringsKt.split(str3, new String[]{"."}, false, 0).get(0), "", false);
                }
            }
            return str3;
        }

        /**
         * Sets phrase to i and pushes any existing value one level down, recursively. Setting "i"
         * three times to 0, 1, 2 leaves super.super.i=0, super.i=1, i=2. A null target is replaced
         * by new JsonData.
         */
        public final JsonData setPhraseIndex(JsonData jsonData, String str, int i) {
            Intrinsics.checkNotNullParameter(str, "phrase");
            if (jsonData != null) {
                if (jsonData.hasKey(str)) {
                    // An existing index is moved down to a "super."-prefixed key.
                    int iInt = jsonData.getInt(str, 0);
                    jsonData = setPhraseIndex(jsonData, "super." + str, iInt);
                }
            } else {
                jsonData = new JsonData();
            }
            jsonData.putInt(str, i);
            return jsonData;
        }

        /**
         * Rewrites loop placeholders from the "loopIndexes" object: with {"row":"3"},
         * "items[.row].name" becomes "items[3].name". With no data or no such object, the path
         * comes back unchanged.
         */
        public final String resolveLoopIndexes(String str, JsonData jsonData) {
            JsonData object;
            Intrinsics.checkNotNullParameter(str, "path");
            if (jsonData == null) {
                object = null;
            } else {
                object = jsonData.getObject("loopIndexes");
            }
            if (object != null) {
                Iterator itKeys = object.keys();
                if (itKeys != null) {
                    // Replaces every "[.name]" with "[<index of name>]".
                    while (itKeys.hasNext()) {
                        String key = (String) itKeys.next();
                        str = StringsKt.replace(str, "[." + key + "]", "[" + object.getString(key) + "]", false);
                    }
                }
            }
            return str;
        }

        /**
         * Resolves relative references in the source, value and target fields against the given
         * source path, substitutes '#' with the temp data key and recurses into SWITCH case actions.
         */
        public final void applyTempData(JsonData jsonData, String str, Integer num, String str2, String str3) {
            Intrinsics.checkNotNullParameter(jsonData, "actionData");
            Intrinsics.checkNotNullParameter(str, "source");
            Intrinsics.checkNotNullParameter(str3, "tempDataKey");
            // An index takes priority over a key: num 2 gives "[2]" and key "k" gives ".k.", so a
            // trailing dot marks the key form in every branch below.
            String pathSuffix;
            if (num != null) {
                pathSuffix = "[" + num + "]";
            } else if (str2 != null) {
                pathSuffix = "." + str2 + ".";
            } else {
                pathSuffix = "";
            }
            List<String> fields = CollectionsKt.listOf("source", "value", "target");
            Iterator itKeys = jsonData.keys();
            Intrinsics.checkNotNullExpressionValue(itKeys, "keys(...)");
            while (itKeys.hasNext()) {
                String strStringOrEmpty = (String) itKeys.next();
                if (fields.contains(strStringOrEmpty)) {
                    String stringOrEmpty = jsonData.getString(strStringOrEmpty);
                    Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "getString(...)");
                    // Spaces are stripped first, so " . " counts as "."; a field that is empty or
                    // only spaces is written back as "".
                    String strReplace = StringsKt.replace(stringOrEmpty, " ", "", false);
                    if (strReplace.length() > 0) {
                        if (Intrinsics.areEqual(strReplace, ".")) {
                            // With source "data.items": "." becomes "data.items[2]" for an index
                            // or "data.items.k" for a key. The result no longer starts with a dot,
                            // so the next check skips it.
                            strReplace = pathSuffix.length() > 0 && StringsKt.last(pathSuffix) == '.' ? str + StringsKt.dropLast(pathSuffix, 1) : str + pathSuffix;
                        }
                        // A relative path such as ".name" gives "data.items[2].name" or
                        // "data.items.k.name", and the key branch avoids a double dot.
                        if (strReplace.charAt(0) == '.') {
                            if (pathSuffix.length() > 0 && StringsKt.last(pathSuffix) == '.') {
                                strReplace = str + pathSuffix + StringsKt.substringAfter(strReplace, '.', "");
                            } else {
                                strReplace = str + pathSuffix + "." + StringsKt.substringAfter(strReplace, '.', "");
                            }
                        }
                        // Expression markers get the same treatment: "|~.~|" becomes "|~
                        // (data.items[2]) ~|" for an index or "|~ data.items.k ~|" for a key.
                        if (Intrinsics.areEqual(strReplace, "|~.~|")) {
                            if (pathSuffix.length() > 0 && StringsKt.last(pathSuffix) == '.') {
                                strReplace = "|~ " + str + StringsKt.dropLast(pathSuffix, 1) + " ~|";
                            } else {
                                strReplace = "|~ (" + str + pathSuffix + ") ~|";
                            }
                        }
                        if (StringsKt.startsWith(strReplace, "|~.", false)) {
                            if (pathSuffix.length() > 0 && StringsKt.last(pathSuffix) == '.') {
                                strReplace = "|~ " + str + pathSuffix + StringsKt.substringAfter(strReplace, '.', "");
                            } else {
                                strReplace = "|~ " + str + pathSuffix + "." + StringsKt.substringAfter(strReplace, '.', "");
                            }
                        }
                        // '#' substitution runs last, so it also applies to text that the path
                        // rewrites above have inserted.
                        strReplace = StringsKt.replace(strReplace, "#", str3, false);
                    }
                    jsonData.putString(strStringOrEmpty, strReplace);
                }
            }
            jsonData.putString("dmTempDataKey", str3);
            // The command match ignores case. A SWITCH without "cases", or a case without
            // "actions", fails the null checks. Nested actions get the same base path, suffix and
            // temp key.
            if (StringsKt.equals(jsonData.getString("cmd"), "SWITCH", true)) {
                List cases = jsonData.getList("cases");
                Intrinsics.checkNotNull(cases);
                for (Object caseItem : cases) {
                    List actions = ((JsonData) caseItem).getList("actions");
                    Intrinsics.checkNotNull(actions);
                    for (Object action : actions) {
                        JsonData actionData = (JsonData) action;
                        Intrinsics.checkNotNull(actionData);
                        ActionUtils.helper.applyTempData(actionData, str, num, str2, str3);
                    }
                }
            }
        }

        /**
         * Unlike setPhraseIndex, this overwrites without keeping the old value under "super.", and
         * a null target is returned as null.
         */
        public final JsonData putPhrase(JsonData jsonData, String str, int i) {
            Intrinsics.checkNotNullParameter(str, "phrase");
            if (jsonData == null) {
                return jsonData;
            }
            jsonData.putInt(str, i);
            return jsonData;
        }
    }
}

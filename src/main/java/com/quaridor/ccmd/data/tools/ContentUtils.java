/*
 * Static string helpers for a template and expression system: they read booleans, numbers and
 * ranges from text, split text on three kinds of delimiter, count calendar periods between dates
 * and resolve placeholders. Resolution enters at resolve or resolveWithData. Text holding "|~"
 * goes through resolveTagBlocks, which reruns evaluateTags until nothing changes; evaluateTags
 * hands each block to ExpressionEvaluator. Other text goes through replaceDollarExpressions and
 * evaluateExpression, which resolve "${scope.path}" with resolveVariable. resolveVariable routes
 * on the scope before the first dot to local JSON, the active config, DataStore, ContentCache or
 * VariableStore. Expired DataStore entries met on the way are removed and the namespace is written
 * back, so reads can change stored state.
 */
package com.quaridor.ccmd.data.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import app.action2.ConfigManager;
import app.action2.ContentCache;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.crypto.XorStringReader;

import app.ui2.DebugLog;
import app.ui2.FieldDefinition;

import com.quaridor.ccmd.application.CcmdApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import streams.StreamUtils;

/**
 * Abstract and made only of static members, so it is used as a namespace and never instantiated
 * directly.
 */
public abstract class ContentUtils {
    /**
     * Assigned "" in the static block; urlEncode and resolveStaticContent return it as their
     * failure result, and it is the log tag.
     */
    private static final String EMPTY;
    /**
     * SimpleDateFormat keeps internal state, so sharing this one instance across threads needs
     * outside synchronization.
     */
    static DateFormat shortDateFormat;

    
    /**
     * A null array gives false, and a null value matches nothing; a null element in the array
     * throws, because equals is called on the element.
     */
    public static boolean contains2(String[] values, String value) {
        if (values == null) {
            return false;
        }
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Returns the first match, so with duplicates the lowest index wins; -1 covers both a null
     * array and no match.
     */
    public static int indexOf2(String[] values, String value) {
        if (values == null) {
            return -1;
        }
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(value)) {
                return index;
            }
        }
        return -1;
    }

    
    /**
     * Checks run in order: true words, false words, empty text, then the integer's sign. "3" gives
     * true, "-2" gives false, and "0" or "1.5" give defaultValue, because toInt turns "1.5" into
     * 0. A null value throws inside isTrueValue.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (isTrueValue(value)) {
            return true;
        }
        if (isFalseValue(value)) {
            return false;
        }
        if (value.equalsIgnoreCase("")) {
            return defaultValue;
        }
        int numberValue = toInt(value, 0);
        if (numberValue > 0) {
            return true;
        }
        if (numberValue < 0) {
            return false;
        }
        return defaultValue;
    }

    
    /**
     * Any parse failure, a null value included, yields defaultValue instead of an exception.
     */
    public static double toDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    
    // Parses "start:end"-style ranges into start_index/end_index, only when the range fits within itemCount
    public static JsonData parseRange(int itemCount, String range) {
        // Sentinel for an unset bound; a failed toInt also yields it, which pushes start below
        // zero so the final check rejects the range.
        final int UNSET = -99999;
        JsonData result = new JsonData();
        int start = UNSET;
        int end = UNSET;
        // String.split keeps a leading empty part, so ":-2" gives ["", "-2"]: a count taken back
        // from the end.
        String[] parts = range.split(":");
        if (parts.length == 2) {
            if (parts[0].equalsIgnoreCase("") && isNumber(parts[1])) {
                int offset = toInt(parts[1], UNSET);
                // With itemCount 10, ":-2" gives start 8 and end 10; a positive offset puts start
                // past end, and the range is rejected.
                start = itemCount + offset;
                end = itemCount;
            } else if (isNumber(parts[0]) && parts[1].equalsIgnoreCase("")) {
                start = toInt(parts[0], UNSET);
                end = itemCount;
            } else if (isNumber(parts[0]) && isNumber(parts[1])) {
                // The second number is a length. "2:3" gives start 2 and end 5; a negative length
                // counts back from the first index, so "5:-2" gives end 6 and start 4.
                int length = toInt(parts[1], UNSET);
                if (length >= 0) {
                    start = toInt(parts[0], UNSET);
                    end = start + length;
                } else {
                    end = toInt(parts[0], UNSET) + 1;
                    start = end + length;
                }
            }
        }
        // An out-of-bounds or malformed range returns an empty JsonData with neither key, so
        // callers must check for start_index.
        if (start <= end && start >= 0 && end <= itemCount) {
            result.putInt("start_index", start);
            result.putInt("end_index", end);
        }
        return result;
    }

    
    /**
     * Null, decimal text such as "1.5" and values beyond int range all return defaultValue.
     */
    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    
    /**
     * Removes every quote character anywhere in the text, not only a surrounding pair.
     */
    public static String stripQuotes(String value) {
        return value.replace("'", "").replace("\"", "");
    }

    
    /**
     * Returns the smallest index at which any token occurs from startIndex on. On a tie the token
     * earlier in the array is kept, since only a strictly smaller index replaces it. selectedToken
     * is written only when a match improves the result, so after -1 it holds whatever it held
     * before.
     */
    public static int findFirstMatch(String source, String[] tokens, int startIndex, boolean ignoreCase, ValueHolder selectedToken) {
        int bestIndex = -1;
        for (String token : tokens) {
            int index;
            if (ignoreCase) {
                // Lowercasing both sides keeps the indexes aligned with the original source, which
                // later substring calls depend on.
                index = source.toLowerCase().indexOf(token.toLowerCase(), startIndex);
            } else {
                index = source.indexOf(token, startIndex);
            }
            if (index > -1 && (index < bestIndex || bestIndex == -1)) {
                bestIndex = index;
                selectedToken.value = token;
            }
        }
        return bestIndex;
    }

    
    /**
     * First delimiters separate parts and are dropped; second delimiters separate parts and are
     * kept as parts of their own; third delimiters open and close sections in which the other two
     * are ignored. With first {","} and second {"+"}, "a,b+c" gives [a, b, +, c]. With third {"'"}
     * added, "'x,y',z" gives ["'x,y'", "z"].
     */
    public static List splitByDelimiters(String input, String[] firstDelimiters, String[] secondDelimiters, String[] thirdDelimiters, boolean ignoreCase) {
        List parts = new ArrayList();
        if (input == null || input.equals("")) {
            return parts;
        }
        if (firstDelimiters == null) {
            firstDelimiters = new String[0];
        }
        if (secondDelimiters == null) {
            secondDelimiters = new String[0];
        }
        if (thirdDelimiters == null) {
            thirdDelimiters = new String[0];
        }
        // segmentStart marks where the current part begins, and searchFrom where delimiters are
        // looked for; they differ only after a third-delimiter section has been skipped.
        int segmentStart = 0;
        int searchFrom = 0;

        while (segmentStart < input.length()) {
            ValueHolder firstMatch = new ValueHolder();
            ValueHolder secondMatch = new ValueHolder();
            ValueHolder thirdMatch = new ValueHolder();
            String firstToken = "";
            String secondToken = "";
            String thirdToken = "";
            int firstIndex = findFirstMatch(input, firstDelimiters, searchFrom, ignoreCase, firstMatch);
            // A missing delimiter is treated as sitting at the end of the input, so the
            // comparisons below need no special case for -1.
            if (firstIndex == -1) {
                firstIndex = input.length();
            } else {
                firstToken = firstMatch.value;
            }
            int secondIndex = findFirstMatch(input, secondDelimiters, searchFrom, ignoreCase, secondMatch);
            if (secondIndex == -1) {
                secondIndex = input.length();
            } else {
                secondToken = secondMatch.value;
            }
            int thirdIndex = findFirstMatch(input, thirdDelimiters, searchFrom, ignoreCase, thirdMatch);
            if (thirdIndex == -1) {
                thirdIndex = input.length();
            } else {
                thirdToken = thirdMatch.value;
            }
            // No delimiter of any kind remains, so the rest of the input becomes the last part. If
            // the input ends with a delimiter, segmentStart reaches the end and no empty trailing
            // part is added, so "a," gives [a].
            if (thirdIndex == input.length() && firstIndex == input.length() && secondIndex == input.length()) {
                parts.add(input.substring(segmentStart, input.length()).trim());
                break;
            }
            // A third delimiter opens a section in which the other delimiters are skipped
            if (thirdIndex <= firstIndex && thirdIndex <= secondIndex) {
                // Looks for the closing delimiter after the opening one. If none exists,
                // searchFrom moves past the end, so the next pass finds nothing and the unclosed
                // section joins the final part.
                if (thirdIndex < input.length() - thirdToken.length()) {
                    thirdIndex = findFirstMatch(input, thirdDelimiters, thirdIndex + thirdToken.length(), ignoreCase, thirdMatch);
                    if (thirdIndex == -1) {
                        thirdIndex = input.length();
                    } else {
                        thirdToken = thirdMatch.value;
                    }
                }
                searchFrom = thirdIndex + thirdToken.length();
                // segmentStart is left unchanged, so the quoted section stays inside the part that
                // is being built.
                continue;
            }
            String part;
            // On a tie between a first and a second delimiter at the same index, the
            // second-delimiter branch wins.
            if (firstIndex < secondIndex) {
                part = input.substring(segmentStart, firstIndex);
                // Parts ended by a first delimiter are added even when empty, so "a,,b" yields an
                // empty string between a and b.
                parts.add(part.trim());
                searchFrom = firstIndex + firstToken.length();
            } else {
                part = input.substring(segmentStart, secondIndex).trim();
                // Text before a second delimiter is kept only when it is non-empty, so "+c" gives
                // [+, c].
                if (!part.equals("")) {
                    parts.add(part);
                }
                parts.add(secondToken);
                searchFrom = secondIndex + secondToken.length();
            }
            segmentStart = searchFrom;
        }
        return parts;
    }

    
    /**
     * Form encoding: a space becomes "+", and reserved characters become %XX escapes of their
     * UTF-8 bytes.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(EMPTY, new StringBuilder().append("Failed to encode rewardCode: ").append(value).toString());
            return EMPTY;
        }
    }

    
    public static String resolveStaticContent(String value) {
        if (value.contains("|~ StaticContent")) {
            // Matches "|~ StaticContent." followed by non-space characters, at most one
            // whitespace, then "~|". Each match is resolved on its own with no local data.
            Matcher matcher = Pattern.compile("\\|~ StaticContent\\.\\S*\\s?~\\|").matcher(value);
            while (matcher.find()) {
                String token = matcher.group();
                String resolved = resolveTag(token, null);
                // A single blank resolution makes the whole result EMPTY, so partly resolved text
                // is never returned.
                if (resolved.trim().isEmpty()) {
                    return EMPTY;
                }
                if (value.contains(token)) {
                    // replace changes every copy of the token, so a later match of the same text
                    // finds nothing left to change.
                    value = value.replace(token, resolved);
                }
            }
        }
        return value;
    }

    
    /**
     * Counts whole periods from the earlier date to the later one. The result is positive when
     * firstDate is earlier and negative when it is later. For "d" with the later date 2.5 days on,
     * counters 1 and 2 land before it and 3 lands after, so the result is 2, or -2 with the dates
     * swapped.
     */
    public static int dateDifference(String periodType, Date firstDate, Date secondDate) {
        if (firstDate.getTime() == secondDate.getTime()) {
            return 0;
        }
        Calendar targetCalendar = Calendar.getInstance();
        Calendar counterCalendar = Calendar.getInstance();
        int counter = 1;
        Date start = secondDate;
        Date end = firstDate;
        int direction = -1;
        if (firstDate.getTime() < secondDate.getTime()) {
            start = firstDate;
            end = secondDate;
            direction = 1;
        }
        // counterCalendar holds the fixed later date; targetCalendar is reset to the earlier date
        // on each pass.
        counterCalendar.setTime(end);

        while (counter < Integer.MAX_VALUE) {
            // Each pass adds counter units to the earlier date in one step, not one unit at a
            // time, so month-end clamping is applied once for each counter value. The loop runs
            // once for each period counted.
            targetCalendar.setTime(start);
            // Period codes are matched by hash first, then by their exact text
            int unit;
            switch (periodType.hashCode()) {
                case 100:
                    unit = periodType.equals("d") ? 3 : -1;
                    break;
                case 115:
                    unit = periodType.equals("s") ? 6 : -1;
                    break;
                case 119:
                    unit = periodType.equals("w") ? 2 : -1;
                    break;
                case 3338:
                    unit = periodType.equals("hr") ? 4 : -1;
                    break;
                case 3484:
                    unit = periodType.equals("mi") ? 5 : -1;
                    break;
                case 3490:
                    unit = periodType.equals("mo") ? 1 : -1;
                    break;
                case 3494:
                    unit = periodType.equals("ms") ? 7 : -1;
                    break;
                case 3865:
                    unit = periodType.equals("yr") ? 0 : -1;
                    break;
                default:
                    unit = -1;
                    break;
            }
            // Calendar field numbers: 1 is YEAR, 2 is MONTH, 10 is HOUR, 12 is MINUTE, 13 is
            // SECOND and 14 is MILLISECOND. Days and weeks are added as 24 and 168 hours, not as
            // calendar days.
            switch (unit) {
                case 0:
                    targetCalendar.add(1, counter);
                    break;
                case 1:
                    targetCalendar.add(2, counter);
                    break;
                case 2:
                    targetCalendar.add(10, counter * 24 * 7);
                    break;
                case 3:
                    targetCalendar.add(10, counter * 24);
                    break;
                case 4:
                    targetCalendar.add(10, counter);
                    break;
                case 5:
                    targetCalendar.add(12, counter);
                    break;
                case 6:
                    targetCalendar.add(13, counter);
                    break;
                case 7:
                    targetCalendar.add(14, counter);
                    break;
                default:
                    break;
            }
            // An exact hit counts the current counter; overshooting counts only the periods
            // completed before it, counter - 1.
            if (targetCalendar.getTimeInMillis() != counterCalendar.getTimeInMillis()) {
                if (targetCalendar.getTimeInMillis() <= counterCalendar.getTimeInMillis()) {
                    counter++;
                } else {
                    direction *= counter - 1;
                    break;
                }
            } else {
                direction *= counter;
                break;
            }
        }
        return direction;
    }

    
    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    
    /**
     * Up to seven fraction digits with no grouping. Trailing zeros are dropped, so 2.50 gives
     * "2.5" and 3.0 gives "3". The decimal separator follows the default locale.
     */
    public static String formatDouble(Double value) {
        DecimalFormat format = new DecimalFormat("#######.#######");
        return format.format(value);
    }

    
    /**
     * A null Integer throws.
     */
    public static String integerToString(Integer i) {
        return i.toString();
    }

    
    /**
     * Namespace entries are objects with "key" and "value" fields that DataStore can mark as
     * expired. rawPath is the full scoped key, for example "Profile.user.name", and path is the
     * part after the namespace, "user.name".
     */
    private static String lookupNestedValue(String rawPath, JsonData rootData, String namespace, String path) {
        String remainingPath = path;
        // First tries the whole path as one stored key whose "key" field must equal the full
        // scoped key.
        JsonData entry = rootData.getObject(path);
        if (entry != null) {
            if (DataStore.getInstance().isExpired(entry)) {
                // An expired exact entry is dropped and the namespace saved back, then the lookup
                // goes on with prefixes.
                rootData.remove(path);
                DataStore.getInstance().putWithStoredMode(namespace, rootData);
            } else {
                String key = entry.getStringOrEmpty("key");
                if (key != null && key.equals(rawPath)) {
                    return entry.getStringOrEmpty("value");
                }
            }
        }
        String candidate = "";
        // Tries growing prefixes "user", then "user.name", and matches each against a key written
        // as namespace.prefix.
        for (String segment : path.split("\\.")) {
            if (!candidate.equals("")) {
                candidate = new StringBuilder().append(candidate).append(".").append(segment).toString();
            } else {
                candidate = segment;
            }
            String target = new StringBuilder().append(namespace).append(".").append(candidate).toString();
            entry = rootData.getObject(candidate);
            if (entry != null) {
                if (DataStore.getInstance().isExpired(entry)) {
                    rootData.remove(candidate);
                    DataStore.getInstance().putWithStoredMode(namespace, rootData);
                    // An expired prefix entry ends the lookup with "" after removing it and
                    // saving.
                    return "";
                }
                String key = entry.getStringOrEmpty("key");
                if (key != null && key.equals(target)) {
                    String value = entry.getStringOrEmpty("value");
                    // A value holding "{" is read as JSON, and the path after the matched segment
                    // is looked up inside it. With "user" matched, "user.name" becomes "name". An
                    // empty result moves on to the next longer prefix.
                    if (value.contains("{")) {
                        JsonData valueData = entry.getObject("value");
                        remainingPath = remainingPath.replace(new StringBuilder().append(segment).append(".").toString(), "");
                        value = valueData.getPathString(remainingPath);
                        if (value == null || value.equals("")) {
                            continue;
                        }
                    }
                    return value;
                }
            }
        }
        return "";
    }

    
    public static String normalizeLiteral(String token) {
        // Boolean words come back trimmed and lowercased; anything else keeps its case and spacing
        // and loses only its quote characters.
        String value = token.trim().toLowerCase();
        if (isTrueValue(value) || isFalseValue(value)) {
            return value;
        }
        return stripQuotes(token);
    }

    
    public static String readAssetFile(String assetName, Context context) {
        try {
            AssetManager assets = context.getAssets();
            // Only names listed at the asset root are checked, so a name with a subfolder is never
            // found and null is returned.
            List<String> assetList = Arrays.asList(assets.list(""));
            if (assetList.contains(assetName)) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = null;
                try {
                    // The asset stream is obtained through a reflective call whose class and method names are encoded
                    AssetManager assetManager = context.getAssets();
                    int classSeed = XorStringReader.randomKey();
                    Class<?> assetClass = Class.forName(XorStringReader.decodeRaw(classSeed * 3 % classSeed != 0
                            ? XorStringReader.decodeRaw("", 97) : "", 10));
                    int methodSeed = XorStringReader.randomKey();
                    // The reflected method takes the asset name and must return an InputStream;
                    // the result is passed through StreamUtils.wrap before reading.
                    InputStream stream = StreamUtils.wrap((InputStream) assetClass.getMethod(XorStringReader.decodeRaw(methodSeed * 3 % methodSeed != 0
                            ? XorStringReader.decodeRaw("", 63) : "", 775), String.class).invoke(assetManager, new Object[] {assetName}));
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so the lines are joined with no
                        // newlines between them.
                        builder.append(line);
                    }
                    String content = builder.toString();
                    return content;
                } catch (IOException e) {
                    // I/O failures return null, as a missing asset does; any other failure, such
                    // as a reflection error, is rethrown unchanged through rethrowUnchecked.
                    return null;
                } catch (Exception e) {
                    throw rethrowUnchecked(e);
                } finally {
                    // The reader is closed on every exit path, and a failure while closing is
                    // ignored so it cannot hide the result.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    
    public static JsonData buildBaseParams(Context context) {
        JsonData params = new JsonData();
        // Only appVersion comes from the running app; the other two values are constants.
        params.putString("appVersion", CcmdApplication.getAppVersionName(context));
        params.putString("coreVersion", "1.31.2");
        params.putInt("buildNumber", 129);
        return params;
    }

    
    public static String resolveVariable(String key, JsonData localData) {
        String result = "";
        String scope = "";
        String value = "";
        // A leading dot is shorthand for the Local scope, or for Local.data when localData has a
        // "data" key. ".name" then becomes "Local.data.name". The key must be non-empty, or charAt
        // throws.
        if (key.charAt(0) == '.') {
            if (localData != null && localData.hasKey("data")) {
                key = new StringBuilder().append("Local.data").append(key).toString();
            } else {
                key = new StringBuilder().append("Local").append(key).toString();
            }
        }
        // A key with no dot leaves scope empty, so it falls to the default branch.
        if (key.contains(".")) {
            scope = key.substring(0, key.indexOf("."));
            value = key.substring(1 + key.indexOf("."));
        }
        switch (scope) {
            case "Local":
                if (localData == null) {
                    break;
                }
                // The Local scope reads the path after the scope name. CurrentAppConfig and System
                // below read with the full key, scope included.
                result = localData.getPathString(value);
                break;
            case "CurrentAppConfig":
                JsonData configData = ConfigManager.getActiveConfig();
                result = configData.getPathString(key);
                break;
            case "StaticParameters":
                if (localData == null) {
                    break;
                }
                // The scope name is rewritten with a lowercase first letter to match how the
                // parameters are stored in localData.
                result = localData.getPathValueOrJson(key.replace("StaticParameters", "staticParameters"));
                break;
            case "System":
                JsonData data = DataStore.getInstance().getSystemData();
                result = data.getPathString(key);
                break;
            case "Content":
            case "StaticContent":
                result = ContentCache.getInstance().resolveContent(key);
                break;
            case "InstallData":
                JsonData installData = DataStore.getInstance().getData("Internal_InstallData");
                if (installData == null) {
                    break;
                }
                JsonData internalJsonData = installData.getObject(value);
                if (internalJsonData == null) {
                    break;
                }
                // An expired install entry is removed and the install data is stored back with
                // "persist", and the result stays "".
                if (DataStore.getInstance().isExpired(internalJsonData)) {
                    installData.remove(value);
                    DataStore.getInstance().put("Internal_InstallData", installData, "persist");
                } else {
                    result = internalJsonData.getStringOrEmpty("value");
                }
                break;
            case "SessionData":
                result = DataStore.getInstance().getSessionValue(value);
                break;
            case "PermissionsData":
                result = DataStore.getInstance().getPermissionState(value);
                break;
            default:
                JsonData namespaceData = DataStore.getInstance().getData(scope);
                if (namespaceData == null) {
                    break;
                }
                // A namespace whose JSON text holds "expiry" anywhere uses per-entry expiring
                // lookups; other namespaces go through VariableStore key resolution and then a
                // plain DataStore read.
                if (namespaceData.toString().contains("\"expiry\"")) {
                    result = lookupNestedValue(key, namespaceData, scope, value);
                } else {
                    String resolvedKey = VariableStore.getInstance().resolveSelectedKeys(key);
                    result = DataStore.getInstance().getString(resolvedKey);
                }
                break;
        }
        // "" is returned whenever no source yields a value.
        return result;
    }

    
    public static String resolveTag(String input, JsonData localData) {
        // Uses the plain "|~" opening, so every tag block is evaluated, not only blocks with a
        // given prefix.
        return evaluateTags("|~", input, localData);
    }

    
    // Evaluates "|~ ... ~|" blocks, innermost first, reusing results of blocks already evaluated
    public static String evaluateTags(String beginDelimiter, String content, JsonData localData) {
        String result = content;
        // Maps each evaluated placeholder to its result, so an enclosing block can substitute
        // inner results into its own text before it is evaluated.
        Map replacements = new HashMap();
        if (!content.contains(beginDelimiter) || !content.contains("~|")) {
            return content;
        }
        Stack beginPositions = new Stack();
        int index = 0;
        int endDelimiterPosition = -1;
        while (index < content.length()) {
            // A begin delimiter in the last characters is ignored, since no content could follow
            // it.
            if (index < content.length() - beginDelimiter.length() && content.substring(index).startsWith(beginDelimiter)) {
                // Stores the position two characters after the opening, just past "|~", whatever
                // the delimiter's length. With a longer delimiter such as "|~ StaticContent." the
                // token still holds the prefix, so the rebuilt "|~" + token + "~|" matches the
                // original block.
                beginPositions.push(Integer.valueOf(2 + index));
                index += beginDelimiter.length();
            } else if (index < content.length() - 1 && content.charAt(index) == '~' && content.charAt(index + 1) == '|') {
                endDelimiterPosition = index;
                index++;
            } else {
                index++;
            }
            // A closing "~|" pairs with the most recent opening, so inner blocks are closed and
            // evaluated before outer ones.
            if (beginPositions.size() > 0 && endDelimiterPosition != -1) {
                int beginPosition = ((Integer) beginPositions.pop()).intValue();
                // A stray "~|" seen before any opening stays recorded until the next opening
                // arrives; it is then discarded and that opening is pushed back.
                if (beginPosition > endDelimiterPosition) {
                    beginPositions.push(Integer.valueOf(beginPosition));
                    endDelimiterPosition = -1;
                } else {
                    String token = content.substring(beginPosition, endDelimiterPosition);
                    Iterator it = replacements.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        token = token.replace((String) entry.getKey(), (String) entry.getValue());
                    }
                    String evaluated = new ExpressionEvaluator(token).evaluateWith(localData);
                    String placeholder;
                    // When a quoted StaticParameters or StaticContent block evaluates to a JSON
                    // array, and the character before "|~" is a double quote, the placeholder
                    // takes in both quotes. The array then replaces the quoted string as raw JSON
                    // instead of staying a string.
                    if ((beginDelimiter.equalsIgnoreCase("|~ StaticParameters.")
                            || beginDelimiter.equalsIgnoreCase("|~ StaticContent."))
                            && evaluated.startsWith("[") && evaluated.endsWith("]") && beginPosition > 3
                            && Character.toString(content.charAt(beginPosition - 3)).equals("\"")) {
                        placeholder = new StringBuilder().append("\"|~").append(token).append("~|\"").toString();
                    } else {
                        placeholder = new StringBuilder().append("|~").append(token).append("~|").toString();
                    }
                    replacements.put(placeholder, evaluated);
                    // replace changes every identical block at once, and repeats are then served
                    // from replacements.
                    result = result.replace(placeholder, evaluated);
                    endDelimiterPosition = -1;
                }
            }
        }
        return result;
    }

    
    public static boolean isFalseValue(String value) {
        // Wrapping in commas makes only whole words match: "no" finds ",no," but "o" finds
        // nothing. The value is not trimmed, so " no" is not a false word.
        String compact = new StringBuilder().append(",").append(value.toLowerCase()).append(",").toString();
        return ",false,no,off,-,".indexOf(compact) > -1;
    }

    
    public static boolean isBooleanValue(String value) {
        // Returns true for any literal token: empty, quoted, numeric or a boolean word. Other
        // text, such as a variable name, gives false.
        value = value.trim().toLowerCase();
        // An empty token, such as the missing left side of a unary operator, is a literal too.
        if (value.isEmpty() || value.startsWith("'") || value.startsWith("\"")) {
            return true;
        }
        if (isNumber(value)) {
            return true;
        }
        if (isTrueValue(value) || isFalseValue(value)) {
            return true;
        }
        return false;
    }

    
    public static boolean isNumber(String value) {
        // Accepts anything Double.parseDouble accepts, such as "1e3", "NaN" or text with
        // surrounding whitespace.
        return toDouble(value, Double.MAX_VALUE) != Double.MAX_VALUE;
    }

    
    public static boolean isTrueValue(String normalizedValue) {
        String compact = new StringBuilder().append(",").append(normalizedValue.toLowerCase()).append(",").toString();
        return ",true,yes,on,+,".indexOf(compact) > -1;
    }

    
    public static boolean isFloat(String value) {
        // Null and empty text are rejected before parsing; other parse failures print their stack
        // trace and return false.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    
    /**
     * Decimal text such as "1.0" and null both fail to parse and return false.
     */
    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    
    public static String resolve(String token) {
        // With no local data, Local and StaticParameters references resolve to "".
        return resolveWithData(token, null);
    }

    
    public static String resolveWithData(String token, JsonData data) {
        // Tag syntax takes priority: text holding "|~" is not handled by the dollar-expression
        // path here.
        return token.contains("|~") ? resolveTagBlocks(token, data) : replaceDollarExpressions(token, data);
    }

    
    // Replaces "${scope.path}" expressions, applying an optional trailing modifier such as .TOLOWER or .FORMAT_<name>
    private static String evaluateExpression(String expression, JsonData data) {
        String result = expression;
        Stack openingPositions = new Stack();
        int closingPosition = -1;

        int index = 0;
        while (index < expression.length()) {
            // "${" is recognised only when at least one character follows it, and the stored
            // position is the first character of the name.
            if (index < expression.length() - 2 && expression.charAt(index) == '$' && expression.charAt(index + 1) == '{') {
                index += 2;
                openingPositions.push(Integer.valueOf(index));
            } else if (expression.charAt(index) == '}' && openingPositions.size() > 0) {
                closingPosition = index;
                index++;
            } else {
                index++;
            }
            if (openingPositions.size() > 0 && closingPosition != -1) {
                int openingPosition = ((Integer) openingPositions.pop()).intValue();
                String token = expression.substring(openingPosition, closingPosition);
                String modifiers = "";
                if (closingPosition + 1 < expression.length()) {
                    // Modifiers are everything after the closing brace, and the checks below test
                    // only what they start with. "${User.name}.TOUPPER" upper-cases the resolved
                    // value and removes the suffix.
                    modifiers = expression.substring(closingPosition + 1);
                }
                // A name without a dot is left in the text unchanged.
                if (token.contains(".")) {
                    String replacement = resolveVariable(token, data);
                    String fullExpression = new StringBuilder().append("${").append(token).append("}").toString();
                    if (modifiers.startsWith(".TOLOWER")) {
                        result = result.replace(new StringBuilder().append(fullExpression).append(".TOLOWER").toString(), replacement.toLowerCase());
                    } else if (modifiers.startsWith(".TOUPPER")) {
                        result = result.replace(new StringBuilder().append(fullExpression).append(".TOUPPER").toString(), replacement.toUpperCase());
                    } else if (modifiers.startsWith(".STRINGLENGTH")) {
                        int length = replacement.length();
                        result = result.replace(new StringBuilder().append(fullExpression).append(".STRINGLENGTH").toString(), new StringBuilder().append("").append(length).toString());
                    } else if (modifiers.startsWith(".COUNT")) {
                        // .COUNT removes only the suffix and inserts the resolved value as it is.
                        result = result.replace(new StringBuilder().append(fullExpression).append(".COUNT").toString(), replacement);
                    } else if (modifiers.startsWith(".FORMAT_")) {
                        String fieldName = "";
                        for (FieldDefinition field : (List<FieldDefinition>) FieldDefinition.getFormats()) {
                            // Takes the first known format whose ".FORMAT_" name appears among the
                            // modifiers. With an unknown name only the expression is replaced, and
                            // the ".FORMAT_..." suffix stays in the text.
                            if (modifiers.contains(new StringBuilder().append(".FORMAT_").append(field.getName()).toString())) {
                                fieldName = field.getName();
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(fieldName)) {
                            FieldDefinition field = new FieldDefinition(fieldName);
                            result = result.replace(new StringBuilder().append(fullExpression).append(".FORMAT_").append(fieldName).toString(), field.formatValue(replacement));
                        } else {
                            result = result.replace(fullExpression, replacement);
                        }
                    } else {
                        result = result.replace(fullExpression, replacement);
                    }
                }
                closingPosition = -1;
            }
        }
        return result;
    }

    
    private static String replaceDollarExpressions(String content, JsonData data) {
        if (!content.contains("${")) {
            return content;
        }
        // The content is trimmed and split on single spaces, so an expression and its modifiers
        // must form one word. "Hi ${User.name}!" treats the "!" as a modifier that matches
        // nothing, so only the expression is replaced.
        String result = content.trim();
        for (String expression : result.split(" ")) {
            String resolved = evaluateExpression(expression, data);
            // Each resolved word replaces every occurrence of that word in the result.
            result = result.replace(expression, resolved);
        }
        return result;
    }

    
    private static String resolveTagBlocks(String content, JsonData data) {
        String result = content;
        if (!result.contains("|~")) {
            return result;
        }
        result = result.trim();
        // Repeats while a "|~" comes before the first "~|", since one evaluateTags pass may leave
        // new blocks in its output.
        while (result.contains("|~") && result.contains("~|") && result.indexOf("|~") < result.indexOf("~|")) {
            String previous = result;
            result = resolveTag(result, data);
            // A pass that changes nothing would repeat forever, so the text is returned as it is.
            if (result.equals(previous)) {
                break;
            }
        }
        return result;
    }

    
    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates
        // unchanged. The RuntimeException return type lets a caller write "throw
        // rethrowUnchecked(e)" so the compiler sees that path end.
        throw (T) thrown;
    }

    static {
        EMPTY = "";
        // The English locale fixes the formatting rules whatever the device's locale.
        shortDateFormat = new SimpleDateFormat("MM-d-yyyy", Locale.ENGLISH);
    }
}

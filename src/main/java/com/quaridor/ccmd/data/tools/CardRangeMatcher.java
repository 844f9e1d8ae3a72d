/*
 * Decides whether a card number falls inside any of the numeric ranges listed in a JsonData rule.
 * matchesCard can first cut a window out of the number using cardParseStartDigit and
 * cardParseLength, parses it as a long, and checks it against the inclusive rangeBegin and
 * rangeEnd of each cardRanges entry. Parse failures at every level are logged under the same tag
 * and become a non-match rather than an exception.
 */
package com.quaridor.ccmd.data.tools;

import android.text.TextUtils;

import java.util.List;

import app.ui2.DebugLog;

import app.action2.JsonData;

public abstract class CardRangeMatcher {
    private static final String tag;

    static {
        tag = "d";
    }

    /**
     * Returns the named field as an int, or -1 when it is empty, the text null in any letter case,
     * or not a valid integer; callers treat -1 as unset.
     */
    private static int readIntField(JsonData rangeData, String fieldName) {
        String valueOrEmpty = rangeData.getStringOrEmpty(fieldName);
        if (!TextUtils.isEmpty(valueOrEmpty) && !"null".equalsIgnoreCase(valueOrEmpty)) {
            try {
                return Integer.parseInt(valueOrEmpty);
            } catch (NumberFormatException nfe) {
                DebugLog.logException(tag, "Invalid card parse value", nfe);
            }
        }
        return -1;
    }

    private static String parseCardSubstring(String cardNumber, JsonData rangeData) {
        int parseLength = readIntField(rangeData, "cardParseStartDigit");
        int startDigit;
        if (Integer.parseInt("0") != 0) {
            startDigit = 1;
        } else {
            int readIntField = readIntField(rangeData, "cardParseLength");
            startDigit = parseLength;
            parseLength = readIntField;
        }
        // Both fields must be set; if either is -1 the full card number is compared. Example: for
        // 4111222233334444 with start 0 and length 6, end is 6, which is less than 16, so 411122
        // is used.
        if (startDigit != -1 && parseLength != -1) {
            int end = parseLength + startDigit;
            try {
                // end must be strictly less than the number's length, so a window that reaches the
                // final digit falls back to the whole number.
                if (end < cardNumber.length()) {
                    return cardNumber.substring(startDigit, end);
                }
            } catch (NumberFormatException nfe) {
                DebugLog.logException(tag, "Failed to parse card constraints", nfe);
            }
        }
        return cardNumber;
    }

    /**
     * Both bounds are inclusive: with rangeBegin 400000 and rangeEnd 499999, 411122 matches and
     * 500000 does not. A bound that does not parse as a long is logged and gives false.
     */
    private static boolean isInRange(long cardNumber, JsonData rangeData) {
        boolean z = false;
        try {
            String str = rangeData.getStringOrEmpty("rangeBegin");
            long j;
            if (Integer.parseInt("0") != 0) {
                j = 0L;
            } else {
                j = Long.parseLong(str);
                str = rangeData.getStringOrEmpty("rangeEnd");
            }
            long parseLong = Long.parseLong(str);
            return cardNumber >= j && cardNumber <= parseLong ? true : z;
        } catch (NumberFormatException nfe) {
            DebugLog.logException(tag, "Failed to parse card rangeBegin or rangeEnd", nfe);
            return false;
        }
    }

    /**
     * Stops at the first range that contains the number; an empty cardRanges list gives false.
     */
    private static boolean matchesAnyRange(long cardNumber, JsonData rangeData) {
        for (JsonData item : (List<JsonData>) rangeData.getList("cardRanges")) {
            JsonData next = item;
            if (isInRange(cardNumber, next)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesCard(String cardNumber, JsonData rangeData) {
        try {
            // Long.parseLong rejects non-digit characters such as spaces or dashes, and values too
            // large for a long; both land in the catch and return false.
            return matchesAnyRange(Long.parseLong(parseCardSubstring(cardNumber, rangeData)), rangeData);
        } catch (NumberFormatException nfe) {
            String str2 = tag;
            String zeroText = "0";
            int parseInt = Integer.parseInt("0");
            String message = null;
            int step;
            String nextText;
            StringBuilder stringBuilder;
            if (parseInt != 0) {
                step = 5;
                nextText = "0";
                stringBuilder = null;
            } else {
                stringBuilder = new StringBuilder();
                nextText = "12";
                step = 15;
            }
            if (step != 0) {
                stringBuilder.append("Failed to parse number");
            } else {
                zeroText = nextText;
            }
            // The card number itself is kept out of the log.
            DebugLog.logException(str2, Integer.parseInt(zeroText) == 0 ? stringBuilder.toString() : message, nfe);
            return false;
        }
    }
}

/*
 * Stateless helpers for version strings, reached through the single Companion instance. The
 * numeric part is split into Long values and compared position by position. The suffix is
 * classified by parseSuffixType and then numbered by parseSuffixValue, which needs the type that
 * parseSuffixType returned for the same suffix.
 */
package app.version;

import java.util.List;

/**
 * Parsing and comparing rules for Version, as in versioncompare's VersionComparator (which is
 * package-private in that library).
 */
final class VersionParser {
    public static final VersionParser Companion = new VersionParser();

    enum SuffixType { SNAPSHOT, PRE_ALPHA, ALPHA, BETA, RC, STABLE }

    private VersionParser() {
    }

    public final boolean isValidVersion(String str) {
        String trimmed = str.trim();
        // Only the first non-blank character is checked: "1.x" passes, "v1.0" does not.
        return trimmed.length() > 0 && Character.isDigit(trimmed.charAt(0));
    }

    public final boolean isNumeric(String str) {
        // An empty string is not numeric, so parseNumber is never handed "" from a check here.
        if (str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // At most 19 digits are read, so the value fits in a long.
    public final long parseNumber(String str) {
        return Long.parseLong(str.length() > 19 ? str.substring(0, 19) : str);
    }

    public final int compareNumbers(List numbers, List otherNumbers) {
        // Missing trailing parts count as 0, so [1, 2] equals [1, 2, 0]; each element must be a
        // Long.
        int size = Math.max(numbers.size(), otherNumbers.size());
        for (int i = 0; i < size; i++) {
            long a = i < numbers.size() ? ((Long) numbers.get(i)).longValue() : 0L;
            long b = i < otherNumbers.size() ? ((Long) otherNumbers.get(i)).longValue() : 0L;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    public final SuffixType parseSuffixType(String suffix) {
        if (suffix.length() > 0) {
            String lower = suffix.toLowerCase();
            // Markers are checked in the order rc, beta, alpha, snapshot, so a suffix with several
            // markers takes the first of these: "-beta-rc1" is RC.
            if (lower.contains("rc")) {
                return SuffixType.RC;
            }
            if (lower.contains("beta")) {
                return SuffixType.BETA;
            }
            if (lower.contains("alpha")) {
                // "pre" before "alpha" makes it PRE_ALPHA: "-prealpha2" gives PRE_ALPHA,
                // "-alpha-pre" gives ALPHA.
                return lower.substring(0, lower.indexOf("alpha")).contains("pre") ? SuffixType.PRE_ALPHA : SuffixType.ALPHA;
            }
            if (lower.contains("snapshot")) {
                return SuffixType.SNAPSHOT;
            }
        }
        return SuffixType.STABLE;
    }

    /**
     * The digits that follow the suffix type's marker, e.g. 4 for "-beta.4" (a separator right
     * after the marker is skipped); 0 for stable and snapshot versions.
     */
    public final long parseSuffixValue(String suffix, SuffixType suffixType) {
        if (suffixType == SuffixType.STABLE || suffixType == SuffixType.SNAPSHOT) {
            return 0L;
        }
        String lower = suffix.toLowerCase();
        int start;
        if (suffixType == SuffixType.RC) {
            start = lower.indexOf("rc") + 2;
        } else if (suffixType == SuffixType.BETA) {
            start = lower.indexOf("beta") + 4;
        } else {
            // PRE_ALPHA and ALPHA both count from the end of "alpha".
            start = lower.indexOf("alpha") + 5;
        }
        // A digit must be in the first two characters after the marker; otherwise the value is 0,
        // e.g. "-beta..4" gives 0.
        if (start >= suffix.length() || !containsDigit(suffix.substring(start, Math.min(start + 2, suffix.length())))) {
            return 0L;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < suffix.length(); i++) {
            char ch = suffix.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            } else if (i != start) {
                break;
            }
        }
        return parseNumber(digits.toString());
    }

    private static boolean containsDigit(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}

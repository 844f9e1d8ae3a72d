/*
 * Parses a dotted version string into numeric components and a text suffix, and orders versions by
 * them. The constructor strips whitespace and splits the string on dots. Leading numeric parts go
 * into numbers, and everything from the first non-numeric part onward becomes the suffix. A copy
 * of numbers with trailing zeros dropped is kept for comparison. compare checks the trimmed
 * numbers first, then the suffix type, then the suffix value, both of which VersionParser derives
 * from the suffix.
 */
package app.version;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Version implements Comparable {
    private final boolean strict;
    private final String versionString;
    private final List numbers;
    private final List trimmedNumbers;
    private final String originalString;
    private final long suffixValue;
    private String suffix;
    private final VersionParser.SuffixType suffixType;

    public Version(String str) {
        this(str, false, 2, null);
    }

    /**
     * In strict mode a null or invalid string throws. Otherwise such input simply yields no
     * numbers and an empty suffix.
     */
    public Version(String str, boolean strict) {
        this.versionString = str;
        this.strict = strict;
        this.numbers = new ArrayList();
        this.trimmedNumbers = new ArrayList();
        if (strict) {
            if (str == null) {
                throw new IllegalArgumentException("Argument versionString is null".toString());
            } else if (!VersionParser.Companion.isValidVersion(str)) {
                throw new IllegalArgumentException("Argument versionString is no valid version".toString());
            }
        }
        this.originalString = str;
        String str2 = "";
        if (str == null || !VersionParser.Companion.isValidVersion(str)) {
            this.suffix = str2;
        } else {
            // All whitespace is removed before splitting, so "1. 2" parses the same as "1.2".
            Collection split = StringsKt.split(new Regex("\\s").replace(str, str2), new String[]{"."}, false, 0);
            String[] strArr = (String[]) split.toArray(new String[0]);
            StringBuilder sb = null;
            int i = 0;
            for (String str3 : strArr) {
                // Once the suffix has started (i is 1), every later part is appended to it after a
                // dot, whether numeric or not.
                if (i != 0) {
                    Intrinsics.checkNotNull(sb);
                    sb.append(".");
                    sb.append(str3);
                } else if (!VersionParser.Companion.isNumeric(str3)) {
                    // In a non-numeric part, the leading digits become one more number and the
                    // rest starts the suffix. For example, "2b" adds 2 and starts the suffix "b",
                    // while "rc1" adds nothing and the whole part becomes the suffix.
                    int length = str3.length();
                    int i2 = 0;
                    while (true) {
                        if (i2 >= length) {
                            break;
                        } else if (!Character.isDigit(str3.charAt(i2))) {
                            StringBuilder sb2 = new StringBuilder();
                            if (i2 > 0) {
                                String substring = str3.substring(0, i2);
                                Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                                long parseNumber = VersionParser.Companion.parseNumber(substring);
                                this.numbers.add(Long.valueOf(parseNumber));
                                String substring2 = str3.substring(i2);
                                Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
                                sb2.append(substring2);
                            } else {
                                sb2.append(str3);
                            }
                            i = 1;
                            sb = sb2;
                            break;
                        } else {
                            i2++;
                        }
                    }
                } else {
                    this.numbers.add(Long.valueOf(VersionParser.Companion.parseNumber(str3)));
                }
            }
            if (sb != null) {
                str2 = sb.toString();
            }
            this.suffix = str2;
            this.trimmedNumbers.addAll(this.numbers);
            // Drop trailing zero components
            while (!this.trimmedNumbers.isEmpty()
                    && this.trimmedNumbers.lastIndexOf(Long.valueOf(0)) == this.trimmedNumbers.size() - 1) {
                List list2 = this.trimmedNumbers;
                list2.remove(list2.lastIndexOf(Long.valueOf(0)));
            }
        }
        // Suffix type and value are computed even for an empty suffix, so every instance has both
        // available for comparison.
        VersionParser.SuffixType parseSuffixType = VersionParser.Companion.parseSuffixType(this.suffix);
        this.suffixType = parseSuffixType;
        this.suffixValue = VersionParser.Companion.parseSuffixValue(this.suffix, parseSuffixType);
    }

    /**
     * When the mask has the 2 bit set, strict was not supplied and falls back to false, which is
     * how the one-argument constructor gets non-strict parsing.
     */
    public Version(String str, boolean strict, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, (i & 2) != 0 ? false : strict);
    }

    /**
     * With numbersOnly set, suffixes are ignored; compare always passes false.
     */
    private final int compareVersions(Version version, boolean numbersOnly) {
        VersionParser companion = VersionParser.Companion;
        int result = companion.compareNumbers(this.trimmedNumbers, version.trimmedNumbers);
        if (result != 0 || numbersOnly) {
            return result;
        }
        result = this.suffixType.compareTo(version.suffixType);
        return result != 0
                ? result
                : Intrinsics.compare(this.suffixValue, version.suffixValue);
    }

    public int compare(Version version) {
        // A null argument compares as equal, so isEqualTo(null) is true and isLowerThan(null) is
        // false.
        if (version == null) {
            return 0;
        }
        return compareVersions(version, false);
    }

    public final boolean isEqualTo(Version version) {
        return compare(version) == 0;
    }

    @Override
    public int compareTo(Object obj) {
        return compare((Version) obj);
    }

    @Override
    public boolean equals(Object obj) {
        // Versions that compare equal are equal even when their strings differ, for example "1.2"
        // and "1.2.0".
        return obj instanceof Version && isEqualTo((Version) obj) ? true : super.equals(obj);
    }

    public final boolean isLowerThan(String str) {
        return isLowerThan(new Version(str, false, 2, null));
    }

    public final boolean isLowerThan(Version version) {
        return compare(version) < 0;
    }

    @Override
    public int hashCode() {
        // The hash uses the trimmed numbers, so "1.2" and "1.2.0" also hash alike. The long suffix
        // value is folded into an int by XORing its two halves.
        int result = this.trimmedNumbers.hashCode();
        result = 31 * result + this.suffixType.hashCode();
        return 31 * result + (int) ((this.suffixValue >>> 32) ^ this.suffixValue);
    }

    @Override
    public String toString() {
        // Returns the input exactly as given, or "null" for a null input, not the parsed form.
        return String.valueOf(this.originalString);
    }
}

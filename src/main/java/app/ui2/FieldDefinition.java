/*
 * Formats, validates and masks field input from named formats loaded out of the content.
 * loadFormats fills a static, ordered table. Each instance copies one entry when it is built, or
 * takes its name as the type when the name is not loaded. formatValue and validate check a value
 * by type: DATE is parsed and reformatted, a NUMBER with '0' goes through DecimalFormat, a pattern
 * with slots is filled as a mask, and EMAIL or NUMBER get a built-in check; an optional validation
 * regex comes last. The outcome is kept in lastError, which getDefaultValue returns, so each of
 * these calls overwrites the last one's result.
 */
package app.ui2;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.action2.JsonData;

/**
 * A named field format. The formats come from the content (settings "formats" or the AppFormats
 * page): each is either a pattern string or an object
 * {"type", "pattern", "filter", "validation", "message"}. In a pattern '#' takes a digit, 'A' a
 * letter and '*' any letter or digit; other characters are copied. A DATE pattern is a
 * SimpleDateFormat pattern, and a NUMBER pattern with '0' a DecimalFormat one. A name that is not
 * loaded stands for a format of that type with no pattern (e.g. "EMAIL", "PASSWORD").
 */
public class FieldDefinition {

    public enum CharacterFilter {
        None, Alpha, Numeric
    }

    /**
     * The insertion order is the content's order, so find returns the first name that matches
     * case-insensitively and parseDate tries DATE patterns in that order.
     */
    private static final Map<String, FieldDefinition> formats = new LinkedHashMap<>();
    /**
     * Tried after the loaded DATE patterns when parseDate is given no pattern.
     */
    private static final String[] DATE_PATTERNS = {"MM/dd/yyyy", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy HH:mm"};

    private final String name;
    private String type = "";
    private String pattern = "";
    private CharacterFilter filter = CharacterFilter.None;
    private String validation = "";
    private String message = "";
    /**
     * The error of the last formatValue or validate call, "" when the value fitted.
     */
    private String lastError = "";

    public FieldDefinition(String formatName) {
        this.name = formatName == null ? "" : formatName;
        // The fields are copied when the object is built, so a later loadFormats does not change
        // this instance.
        FieldDefinition known = find(this.name);
        if (known != null) {
            this.type = known.type;
            this.pattern = known.pattern;
            this.filter = known.filter;
            this.validation = known.validation;
            this.message = known.message;
        } else {
            // An unknown name such as "email" gives type "EMAIL" with no pattern, so only the
            // built-in email check applies.
            this.type = this.name.toUpperCase(Locale.ROOT);
        }
    }

    private FieldDefinition(String name, JsonData spec, String plainPattern) {
        this.name = name;
        if (spec != null) {
            // Type is uppercased, so "date" in the content matches the "DATE" checks below.
            this.type = spec.getStringOrEmpty("type").toUpperCase(Locale.ROOT);
            this.pattern = spec.getStringOrEmpty("pattern");
            this.validation = spec.getStringOrEmpty("validation");
            this.message = spec.getStringOrEmpty("message");
            // The filter is matched case-insensitively by enum name; an unknown or missing filter
            // stays None.
            for (CharacterFilter f : CharacterFilter.values()) {
                if (f.name().equalsIgnoreCase(spec.getStringOrEmpty("filter"))) {
                    this.filter = f;
                }
            }
        } else {
            // A plain string entry is the pattern, and the key becomes the type: "Phone" with
            // "(###) ###-####" gives type "PHONE", a mask.
            this.type = name.toUpperCase(Locale.ROOT);
            this.pattern = plainPattern;
        }
    }

    private static synchronized FieldDefinition find(String name) {
        for (FieldDefinition f : formats.values()) {
            if (f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Replaces the known formats with those in data (name to object, or to a pattern string).
     */
    public static synchronized void loadFormats(JsonData data) {
        formats.clear();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            JsonData spec = data.getObject(key);
            String text = data.getStringOrEmpty(key);
            // A string that holds a JSON object is parsed, so an entry may be an object or its
            // JSON text.
            if (spec == null && text.trim().startsWith("{")) {
                spec = new JsonData(text);
            }
            formats.put(key, new FieldDefinition(key, spec, text));
        }
    }

    public static synchronized List getFormats() {
        // A copy, so callers iterate it without holding the lock while loadFormats may run.
        return new ArrayList<>(formats.values());
    }

    /**
     * The date in value, read with the pattern given or else with the DATE formats and the common
     * patterns; null when it is not a date.
     */
    public static Date parseDate(String value, String datePattern) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        List<String> patterns = new ArrayList<>();
        if (!TextUtils.isEmpty(datePattern)) {
            // A given pattern is the only one tried; the loaded and common patterns are used only
            // when none is given.
            patterns.add(datePattern);
        } else {
            for (Object o : getFormats()) {
                FieldDefinition f = (FieldDefinition) o;
                if ("DATE".equals(f.type) && !TextUtils.isEmpty(f.pattern)) {
                    patterns.add(f.pattern);
                }
            }
            for (String p : DATE_PATTERNS) {
                patterns.add(p);
            }
        }
        String v = value.trim();
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                // Strict parsing rejects out-of-range parts, e.g. "13/40/2020" under "MM/dd/yyyy".
                sdf.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = sdf.parse(v, pos);
                // The whole trimmed value must be used: "2020-01-05x" stops before 'x' and is
                // rejected.
                if (d != null && pos.getIndex() == v.length()) {
                    return d;
                }
            } catch (IllegalArgumentException ignored) {
                // not a usable pattern
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The pattern.
     */
    public String getString() {
        return pattern;
    }

    public CharacterFilter getFilter() {
        return filter;
    }

    /**
     * The error left by the last formatValue or validate call, "" when the value fitted.
     */
    public String getDefaultValue() {
        return lastError;
    }

    /**
     * "" when the value fits, "Missing value." when a required value is empty, else the format's
     * message.
     */
    public String validate(String value, boolean required) {
        if (TextUtils.isEmpty(value)) {
            // An empty value is valid unless required, and formatValue is not run for it.
            lastError = required ? "Missing value." : "";
            return lastError;
        }
        formatValue(value);
        return lastError;
    }

    /**
     * The value in the format's form. A value that does not fit is returned as given, and
     * getDefaultValue() then holds the error; an empty value gives "".
     */
    public String formatValue(String value) {
        lastError = "";
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String result = value;
        boolean fits = true;
        // The value may be in any known date form and is reformatted with this format's pattern:
        // "2020-01-05" under "dd.MM.yyyy" gives "05.01.2020".
        if ("DATE".equals(type)) {
            Date d = parseDate(value, null);
            fits = d != null;
            if (fits && !TextUtils.isEmpty(pattern)) {
                result = new SimpleDateFormat(pattern, Locale.US).format(d);
            }
        } else if ("NUMBER".equals(type) && pattern.contains("0")) {
            try {
                // Pattern "0.00" turns "3.14159" into "3.14"; NumberFormatException from
                // parseDouble is an IllegalArgumentException, so non-numbers are caught too.
                result = new DecimalFormat(pattern).format(Double.parseDouble(value.trim()));
            } catch (IllegalArgumentException e) {
                fits = false;
            }
        } else if (slotCount() > 0) {
            String chars = slotChars(value);
            // slotChars keeps at most slotCount characters, so the value fits when it supplies
            // enough of them: "555 1234" under "###-####" gives "5551234" and then "555-1234".
            fits = chars.length() == slotCount();
            if (fits) {
                result = fillMask(chars);
            }
        } else if ("EMAIL".equals(type) && TextUtils.isEmpty(validation)) {
            // The built-in email and number checks apply only when the format has no validation
            // regex of its own.
            fits = value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        } else if ("NUMBER".equals(type) && TextUtils.isEmpty(validation)) {
            fits = value.trim().matches("-?[0-9]*\\.?[0-9]+");
        }
        if (fits && !TextUtils.isEmpty(validation)) {
            // The regex must match the whole raw value, not the formatted result.
            fits = value.matches(validation);
        }
        if (!fits) {
            // The value comes back unchanged, and the error is kept for getDefaultValue.
            lastError = TextUtils.isEmpty(message) ? "Invalid value." : message;
            return value;
        }
        return result;
    }

    /**
     * The form shown while typing: the pattern filled as far as the input goes, or the input with
     * the characters the filter does not take removed.
     */
    public String toDisplay(String input) {
        if (input == null) {
            return "";
        }
        if (slotCount() > 0) {
            return fillMask(slotChars(input));
        }
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            // Alpha keeps letters and spaces, Numeric keeps digits, and None keeps every
            // character.
            if (filter == CharacterFilter.Alpha ? Character.isLetter(c) || c == ' '
                    : filter != CharacterFilter.Numeric || Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean isMask() {
        // Every type except DATE and a NUMBER with '0' in its pattern treats the pattern as a
        // mask; with no slot characters it has zero slots.
        return !"DATE".equals(type) && !("NUMBER".equals(type) && pattern.contains("0"));
    }

    private int slotCount() {
        if (!isMask()) {
            return 0;
        }
        int n = 0;
        for (char c : pattern.toCharArray()) {
            // A literal 'A' in a pattern always counts as a slot, never as a copied character.
            if (c == '#' || c == 'A' || c == '*') {
                n++;
            }
        }
        return n;
    }

    /**
     * The input characters that go into the slots, in order, up to the slot count.
     */
    private String slotChars(String input) {
        StringBuilder sb = new StringBuilder();
        int slot = 0;
        // Removing every non-slot character leaves the slot kinds in order: "(##) A" gives "##A".
        char[] slots = pattern.replaceAll("[^#A*]", "").toCharArray();
        for (char c : input.toCharArray()) {
            if (slot >= slots.length) {
                break;
            }
            // A character that does not fit the current slot is skipped, not an end: under "#A"
            // the input "x1b" gives "1b".
            if (fitsSlot(slots[slot], c)) {
                sb.append(c);
                slot++;
            }
        }
        return sb.toString();
    }

    private static boolean fitsSlot(char slot, char c) {
        switch (slot) {
            case '#':
                return Character.isDigit(c);
            case 'A':
                return Character.isLetter(c);
            default:
                return Character.isLetterOrDigit(c);
        }
    }

    /**
     * The pattern with its slots filled from chars; it stops before the first slot left empty.
     */
    private String fillMask(String chars) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char p : pattern.toCharArray()) {
            boolean slot = p == '#' || p == 'A' || p == '*';
            if (slot) {
                if (i >= chars.length()) {
                    break;
                }
                sb.append(chars.charAt(i++));
            } else {
                // A literal is copied only while characters remain, or before the first slot;
                // "(###) ###" with "555" gives "(555", and a literal after the last slot is left
                // off as well.
                if (i >= chars.length() && i > 0) {
                    break;
                }
                sb.append(p);
            }
        }
        // Input with no usable character gives "" rather than the leading literals alone.
        return i == 0 ? "" : sb.toString();
    }
}

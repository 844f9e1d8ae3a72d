/*
 * Connects a date format pattern made of the tokens yyyy, MM and dd, joined by one separator
 * character, to a date picker dialog. The constructor reads the pattern from a FieldDefinition,
 * derives the separator and prepares a DatePickerFragment. parseFormattedValue can then turn an
 * existing value into year, month and day, which show hands to the dialog before displaying it.
 * When a date is picked, onDateSet stores the values by token, rebuilds the text from the pattern
 * and passes it to the listener.
 */
package app.action;

import app.ui2.FieldDefinition;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DateInputPicker implements DatePickerDialog.OnDateSetListener {
   /**
    * Year, month and day hold -1 until a value is parsed; month is zero-based, as the picker uses
    * it.
    */
   private int year;
   private int month;
   private int day;
   private DatePickerFragment dialog;
   private DateFormattedListener listener;
   private String pattern = "";
   /**
    * Empty when the pattern is a single token, which parseFormattedValue uses to pick its
    * single-field branch.
    */
   private String separator = "";
   /**
    * Keyed by token; insertion order is yyyy, dd, MM, and updateFormattedValue replaces the tokens
    * in that order.
    */
   private final Map fieldValues = new LinkedHashMap();
   private String formatted = "";

   public DateInputPicker(FieldDefinition format, DateFormattedListener ccmdDateSetListener)  {
      Intrinsics.checkNotNullParameter(format, "format");
      Intrinsics.checkNotNullParameter(ccmdDateSetListener, "ccmdDateSetListener");
      if (Integer.parseInt("0") != 0) {
         ccmdDateSetListener = null;
      } else {
         this.listener = ccmdDateSetListener;
      }

      // The -1 markers make show leave the picker at its own defaults for any field never parsed.
      this.year = -1;
      this.month = -1;
      this.day = -1;
      String formatString = format.getString();
      Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
      this.pattern = formatString;
      List fieldList;
      label34: {
         formatString = format.getString();
         Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
         this.separator = this.extractSeparator(formatString);
         String patternString = format.getString();
         Intrinsics.checkNotNullExpressionValue(patternString, "getString(...)");
         List splitFields = new Regex(this.separator).split(patternString, 0);
         // drop trailing empty parts
         if (!splitFields.isEmpty()) {
            ListIterator iterator = splitFields.listIterator(splitFields.size());

            while (iterator.hasPrevious()) {
               String part = (String)iterator.previous();
               if (part.length() != 0) {
                  // After previous() returns the last non-empty part, nextIndex() is that part's
                  // index, so adding one gives the count to keep; for parts MM, dd and an empty
                  // one, it keeps two.
                  fieldList = CollectionsKt.take(splitFields, iterator.nextIndex() + 1);
                  break label34;
               }
            }
         }

         fieldList = CollectionsKt.emptyList();
      }

      String[] dataFields = (String[])((Collection)fieldList).toArray(new String[0]);
      int fieldIndex = 0;

      for(int fieldCount = dataFields.length; fieldIndex < fieldCount; ++fieldIndex) {
         String field = dataFields[fieldIndex];
         this.fieldValues.get(field);
      }

      formatString = format.getString();
      Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
      // Only a pattern containing all three tokens skips setType; any narrower pattern, such as
      // "MM/yyyy", is passed to the fragment.
      if (StringsKt.contains(formatString, "MM", false)) {
         formatString = format.getString();
         Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
         if (StringsKt.contains(formatString, "dd", false)) {
            formatString = format.getString();
            Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
            if (StringsKt.contains(formatString, "yyyy", false)) {
               this.dialog = new DatePickerFragment();
               this.dialog.setOnDateSetListener(this);
               return;
            }
         }
      }

      this.dialog = new DatePickerFragment();
      this.dialog.setOnDateSetListener(this);
      this.dialog.setType(this.pattern);
   }

   /**
    * Starts from the pattern and replaces every occurrence of each stored token with its number; a
    * token absent from the pattern leaves the text unchanged.
    */
   private void updateFormattedValue() {
      this.formatted = this.pattern;
      Iterator iterator = this.fieldValues.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String updated;
         if (!Intrinsics.areEqual(entry.getKey(), "MM") && !Intrinsics.areEqual(entry.getKey(), "dd")) {
            Number value = (Number)entry.getValue();
            updated = StringsKt.replace(this.formatted, (String)entry.getKey(), String.valueOf(value.intValue()), false);
         } else {
            // month and day are always written with two digits
            String padded = String.format(Locale.ENGLISH, "%02d", Arrays.copyOf(new Object[]{entry.getValue()}, 1));
            Intrinsics.checkNotNullExpressionValue(padded, "format(locale, format, *args)");
            updated = StringsKt.replace(this.formatted, (String)entry.getKey(), padded, false);
         }

         this.formatted = updated;
      }

   }

   /**
    * Returns the character right after the leading token: position 2 for MM or dd, position 4 for
    * yyyy. "yyyy-MM-dd" gives "-", while "MM", "dd" and "yyyy" alone give "" because no character
    * follows.
    */
   private String extractSeparator(String pattern) {
      if (pattern.length() <= 2) {
         return "";
      } else {
         return StringsKt.startsWith(pattern, "MM", false) ? Character.toString(pattern.charAt(2)) : (StringsKt.startsWith(pattern, "dd", false) ? Character.toString(pattern.charAt(2)) : (pattern.length() <= 4 ? "" : (StringsKt.startsWith(pattern, "yyyy", false) ? Character.toString(pattern.charAt(4)) : "")));
      }
   }

   public final void parseFormattedValue(String formattedValue)  {
      Intrinsics.checkNotNullParameter(formattedValue, "formattedValue");
      // An empty pattern or empty value leaves year, month and day as they were.
      if (this.pattern.length() != 0 && formattedValue.length() != 0) {
         if (this.separator.length() == 0) {
            // With no separator, the whole value belongs to the one token the pattern names; a
            // pattern other than MM, dd or yyyy sets nothing.
            String singleField = this.pattern;

            // the date picker counts months from zero
            switch(singleField.hashCode()) {
            case 2464:
               if (singleField.equals("MM")) {
                  // The value "04" is stored as 3.
                  this.month = Integer.parseInt(formattedValue) - 1;
               }
               break;
            case 3200:
               if (singleField.equals("dd")) {
                  this.day = Integer.parseInt(formattedValue);
               }
               break;
            case 3724864:
               if (singleField.equals("yyyy")) {
                  this.year = Integer.parseInt(formattedValue);
               }
            }

         } else {
            // Escaping makes a separator such as "." match literally when splitting.
            String separatorRegex = Regex.Companion.escape(this.separator);
            List patternParts = new Regex(separatorRegex).split(this.pattern, 0);
            List patternList;
            label1: {
               // drop trailing empty parts
               if (!patternParts.isEmpty()) {
                  ListIterator iterator = patternParts.listIterator(patternParts.size());

                  while(iterator.hasPrevious()) {
                     String part = (String)iterator.previous();
                     if (part.length() != 0) {
                        patternList = CollectionsKt.take(patternParts, iterator.nextIndex() + 1);
                        break label1;
                     }
                  }
               }

               patternList = CollectionsKt.emptyList();
            }

            String[] dataFields = (String[])((Collection)patternList).toArray(new String[0]);
            // Value parts are paired with pattern tokens by position: pattern "MM-dd" with value
            // "04-09" gives month 3 and day 9. The value needs at least as many parts as the
            // pattern, or indexing valueFields throws ArrayIndexOutOfBoundsException; non-numeric
            // parts make Integer.parseInt throw NumberFormatException.
            List valueParts = new Regex(separatorRegex).split(formattedValue, 0);
            List valueList;
            label2: {
               // drop trailing empty parts
               if (!valueParts.isEmpty()) {
                  ListIterator iterator = valueParts.listIterator(valueParts.size());

                  while(iterator.hasPrevious()) {
                     String part = (String)iterator.previous();
                     if (part.length() != 0) {
                        valueList = CollectionsKt.take(valueParts, iterator.nextIndex() + 1);
                        break label2;
                     }
                  }
               }

               valueList = CollectionsKt.emptyList();
            }

            String[] valueFields = (String[])((Collection)valueList).toArray(new String[0]);
            int fieldIndex = 0;

            for(int fieldCount = dataFields.length; fieldIndex < fieldCount; ++fieldIndex) {
               String field = dataFields[fieldIndex];
               switch(field.hashCode()) {
               case 2464:
                  if (field.equals("MM")) {
                     this.month = Integer.parseInt(valueFields[fieldIndex]) - 1;
                  }
                  break;
               case 3200:
                  if (field.equals("dd")) {
                     this.day = Integer.parseInt(valueFields[fieldIndex]);
                  }
                  break;
               case 3724864:
                  if (field.equals("yyyy")) {
                     this.year = Integer.parseInt(valueFields[fieldIndex]);
                  }
               }
            }

         }
      }
   }

   public final void show(FragmentManager fragmentManager, String tag)  {
      Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
      Intrinsics.checkNotNullParameter(tag, "tag");
      // A pattern with none of the three tokens opens no dialog.
      if (!StringsKt.contains(this.pattern, "yyyy", false)
              && !StringsKt.contains(this.pattern, "MM", false)
              && !StringsKt.contains(this.pattern, "dd", false)) {
         return;
      }

      // Only fields set by parseFormattedValue are copied into the dialog; -1 means leave the
      // picker's default.
      if (this.year != -1) {
         this.dialog.setYear(this.year);
      }

      if (this.month != -1) {
         this.dialog.setMonth(this.month);
      }

      if (this.day != -1) {
         this.dialog.setDay(this.day);
      }

      DialogFragment dialogFragment = this.dialog;
      if (dialogFragment != null) {
         dialogFragment.show(fragmentManager, tag);
      }

   }

   /**
    * Receives the picked date and writes it back as text in the configured pattern.
    */
   @Override
   public void onDateSet(DatePicker picker, int year, int month, int day) {
      Map values = this.fieldValues;
      Integer value = Integer.parseInt("0") != 0 ? null : year;
      values.put("yyyy", value);
      values = this.fieldValues;
      value = Integer.parseInt("0") != 0 ? null : day;
      values.put("dd", value);
      values = this.fieldValues;
      String key = Integer.parseInt("0") != 0 ? null : "MM";
      // The picker's zero-based month is stored one higher, so a picked month index of 2 is
      // written as "03".
      value = Integer.parseInt("0") != 0 ? null : month + 1;
      values.put(key, value);
      // The map must be filled before the text is rebuilt, since updateFormattedValue reads only
      // fieldValues.
      this.updateFormattedValue();
      DateFormattedListener dateListener = this.listener;
      if (dateListener != null) {
         dateListener.onDateFormatted(this.formatted);
      }

   }

   /**
    * Receives the pattern with each token replaced by the picked value.
    */
   public interface DateFormattedListener {
      void onDateFormatted(String formattedValue);

   }
}

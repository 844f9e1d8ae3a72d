/*
 * Keeps a static map from cell id to a list of parsed StyleSpec entries and applies the textColor
 * ones as foreground colour spans. loadStyles must run first to fill the map from JSON; applyStyle
 * then looks up a cell id, turns each textColor entry's target into start and end indices through
 * ContentUtils.parseRange and colours that range in place.
 */
package app.ui2;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import app.action2.JsonData;

import com.quaridor.ccmd.data.tools.ContentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class StyleSpanner {
    public static Map styles;

    /**
     * Applies the textColor styles registered for the given cell id to the text.
     *
     */
    public static SpannableString applyStyle(SpannableString styleValue, String cellId){
        // Returns the input untouched when no styles are loaded, the cell id is unknown, or the
        // text is empty.
        if( styles != null && styles.containsKey(cellId) && !(TextUtils.isEmpty(styleValue))&& styleValue.length()>0){
            List styleList = (List)styles.get(cellId);
            if(styleList != null && styleList.size() > 0){

                for(int i = 0; i< styleList.size(); i++){

                    if(!(TextUtils.isEmpty(((StyleSpec) styleList.get(i)).getProperty()))
                            && ((StyleSpec) styleList.get(i)).getProperty().equalsIgnoreCase("textColor")){

                        ColorValue colorvalue = new ColorValue(((StyleSpec) styleList.get(i)).getValue(),"Black");

                        // The range is computed against the current text length; a missing index
                        // comes back as the -99999 default, which skips the span.
                        JsonData range = ContentUtils.parseRange(styleValue.length(), ((StyleSpec)styleList.get(i)).getTarget());
                        int value = range.getInt("start_index",-99999);
                        int value1 = range.getInt("end_index",-99999);
                        if (value != -99999 && value1 !=-99999) {
                            // The span is set on the caller's SpannableString itself with flag 0,
                            // so the returned object is that same changed instance.
                            styleValue.setSpan(new ForegroundColorSpan(colorvalue.getValue()), value, value1, 0);
                        }
                    }

                }
            }
        }
        return styleValue;
    }

    /*
     * Each value of the style json is a comma-separated list of
     * "property|value|target" entries, stored under its cell id.
     */
    public static void loadStyles(JsonData styleJson){


        if (styleJson != null) {

            Iterator it = styleJson.keys();

            // The map is created only once; later loads add to it and replace the list of any cell
            // id they repeat.
            if (styles == null) {
                styles = (Map) new HashMap();
            }

            while (it.hasNext()) {
                List<StyleSpec> styleRanges=new ArrayList<StyleSpec>();
                String cellIdStr = it.next().toString();

                String rangeVal = styleJson.getStringOrEmpty(cellIdStr);


                String[] value = rangeVal.split(",");

                // Example: "textColor|Red|x, bad" yields one spec; "bad" has no pipes, leaves
                // every field empty and is dropped by isValid.
                for(int i = 0; i< value.length; i++){
                    String  valueStr = value[i].trim();
                    StyleSpec styleVal = new StyleSpec(valueStr);
                    if (isValid(styleVal)) {
                        styleRanges.add(styleVal);
                    }
                }
                styles.put(cellIdStr, styleRanges);
            }
        }

    }

    private static boolean isValid(StyleSpec styleVal) {
        //Each field should be valid
        return !TextUtils.isEmpty(styleVal.getProperty()) && !TextUtils.isEmpty(styleVal.getValue()) && !TextUtils.isEmpty(styleVal.getTarget());

    }


}

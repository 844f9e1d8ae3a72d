/*
 * Parses one "property|value|target" entry into three trimmed fields, each left empty unless the
 * entry splits into exactly three parts.
 */
package app.ui2;

import android.text.TextUtils;

public class StyleSpec {

    private static String TAG = "Style";


    protected String property = "";
    protected String value = "";
    protected String target = "";

    public StyleSpec(String styleValue){
        if (!(TextUtils.isEmpty(styleValue)) && styleValue.length()>0) {
            try {
                // The pipe is escaped because split takes a regex; trailing empty parts are
                // dropped, so "a|b|" gives two parts and all fields stay empty.
                String[] styleProps = styleValue.split("\\|");
                if(styleProps.length == 3){
                    property=styleProps[0].trim();
                    value=styleProps[1].trim();
                    target=styleProps[2].trim();
                }
            } catch (Exception ex) {
                DebugLog.logDebug(TAG,"Error while getting the style:"+ex.toString());
            }
        }
    }

    public String getTarget(){
        return target;
    }

    public String getProperty(){
        return property;
    }

    public String getValue(){
        return value;
    }


}

/*
 * Loads every font asset found under the fonts asset directory into the shared typefaces map and
 * logs the result. loadFonts first has listAssets walk the tree recursively into a list of asset
 * paths, then turns each path into a key and a Typeface. The map is static, so entries persist
 * across calls, and a later call overwrites matching keys.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ui2.DebugLog;

public abstract class FontLoader {

    /**
     * Raw map from the upper-cased base file name to its Typeface: fonts/sub/Title-Bold.ttf
     * becomes TITLE-BOLD, and the key stops at the first dot after the last slash, so a.b.ttf
     * becomes A.
     */
    public static final Map typefaces = new HashMap<String, Typeface>();
    public static void loadFonts(final Context context) {
        ArrayList<String> fontFileNames = new ArrayList<>();
        FontLoader.listAssets(context, "fonts", fontFileNames);

        for (String fontFileName : fontFileNames) {
            // Every file name needs a dot, or indexOf returns -1 and substring throws.
            String font = fontFileName.substring(fontFileName.lastIndexOf("/") + 1, fontFileName.indexOf(".", fontFileName.lastIndexOf("/")));
            // The same base name in two folders or with two extensions maps to one key, and the
            // later path wins.
            FontLoader.typefaces.put(font.toUpperCase(), Typeface.createFromAsset(context.getAssets(), fontFileName));
        }

        StringBuilder sizeMessage = new StringBuilder();
        sizeMessage.append("initFonts: included fonts map size = ");
        sizeMessage.append(FontLoader.typefaces.size());

        DebugLog.logDebug("Constants", sizeMessage.toString());

        for (Object entry : FontLoader.typefaces.keySet()) {
            String key = (String) entry;
            StringBuilder fontMessage = new StringBuilder();
            fontMessage.append("initFonts:included fonts = ");

            DebugLog.logDebug("Constants", fontMessage.append(key).toString());
        }

    }

    // Collects asset names under the directory, descending into subdirectories
    private static boolean listAssets(Context context, String assetDir, ArrayList<String> fontFileNames) {
        try {
            // Only files are added, with their asset path. On IOException the names gathered so
            // far stay, and loadFonts ignores the false result.
            String[] assets = context.getAssets().list(assetDir);
            if (assets != null) {
                for (String asset : assets) {
                    // Recursion runs first, and a failure anywhere deeper stops the whole walk.
                    if (!listAssets(context, assetDir + "/" + asset, fontFileNames)) {
                        return false;
                    }

                    // An asset whose own listing is empty is taken as a file; AssetManager lists
                    // no children for a file, and an empty folder is treated the same way.
                    if (context.getAssets().list(assetDir + "/" + asset).length == 0) fontFileNames.add(assetDir + "/" + asset);
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

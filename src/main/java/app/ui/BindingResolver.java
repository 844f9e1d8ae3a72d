/*
 * Maps image names to full URLs through a static table of CDN base URLs. The table is filled from
 * the content's ImageCDN container by loadImageCdn and emptied by register when new content
 * arrives. resolveImageUrl then picks a base by the name in the source and joins it to the image
 * name. All three methods lock the class, so a lookup never sees a half-filled table.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.action.ViewHelper;
import app.action2.JsonData;

/**
 * Turns an image name into a URL. The AppImageCDN content page lists the CDNs as name/value
 * items, value the base URL; the one named "default" serves sources without a name.
 */
public final class BindingResolver {
    private static final Map<String, String> cdns = new HashMap<>();
    private static Context appContext;

    private BindingResolver() {
    }

    /**
     * Called when new content arrives: the CDNs of the earlier content are dropped until the
     * AppImageCDN page is loaded again.
     */
    public static synchronized void register(Context context) {
        appContext = context.getApplicationContext();
        cdns.clear();
    }

    public static synchronized void loadImageCdn(Context context) {
        appContext = context.getApplicationContext();
        // Each item of the container is one CDN: the key is its name, the string value its base
        // URL.
        JsonData items = ViewHelper.parsePageItems("|~ StaticContent.AppImageCDN.Container.ImageCDNContainer ~|");
        cdns.clear();
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String name = it.next();
            // Names are stored lowercased, and the lookup below lowercases too, so matching is
            // case-insensitive; two names differing only in case keep the later value.
            cdns.put(name.toLowerCase(), items.getStringOrEmpty(name));
        }
    }

    /**
     * source is "CDN", "CDN|name" (spaces round the pipe allowed) or anything else for the default
     * CDN. A name that is already a URL, or one with no CDN known, is returned as given.
     */
    public static synchronized String resolveImageUrl(String source, String name) {
        if (TextUtils.isEmpty(name) || name.contains("://")) {
            return name;
        }
        String cdnName = "default";
        if (source != null) {
            // For "CDN | photos" the parts are "CDN " and " photos", giving "photos"; "CDN" alone
            // has one part and keeps "default".
            String[] parts = source.split("\\|");
            if (parts.length > 1 && !TextUtils.isEmpty(parts[1].trim())) {
                cdnName = parts[1].trim();
            }
        }
        String base = cdns.get(cdnName.toLowerCase());
        if (base == null) {
            // An unknown CDN name falls back to the default CDN before the name is given up on.
            base = cdns.get("default");
        }
        if (TextUtils.isEmpty(base)) {
            return name;
        }
        // A slash is added only when neither side has one: base "B" and name "a.png" give
        // "B/a.png", base "B/" gives "B/a.png" as well.
        return base.endsWith("/") || name.startsWith("/") ? base + name : base + "/" + name;
    }
}

/*
 * Loads font files from the app's assets folder "fonts/" and keeps each loaded Typeface in a
 * static map, so later requests for the same name reuse the first instance instead of reading the
 * asset again.
 */
package com.sytanor.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class FontUtil {
    public static final String TYPEFACE_LATO_BOLD = "Lato-Bold.ttf";

    public static final String TYPEFACE_LATO_REGULAR = "Lato-Regular.ttf";

    public static final String TYPEFACE_PT_SANS_NARROW_WEB_BOLD = "PT_Sans-Narrow-Web-Bold.ttf";

    public static final String TYPEFACE_PT_SANS_NARROW_WEB_REGULAR = "PT_Sans-Narrow-Web-Regular.ttf";

    /**
     * Keyed by the bare file name passed to getTypeface, such as TYPEFACE_LATO_BOLD; nothing here
     * ever removes an entry.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private FontUtil() {
    }

    public static Typeface getTypeface(String name, Context context) {
        Typeface tf = typefaces.get(name);

        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);

            if (tf == null) {
                throw new IllegalArgumentException("Typeface '" + name + "' is unsupported");
            }

            typefaces.put(name, tf);
        }

        return tf;
    }
}

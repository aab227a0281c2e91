package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Process-wide cache so each asset font file is created once and shared by all views.
 */
public class TypefaceCache {

    private static Hashtable<String, Typeface> typefaces = new Hashtable<>();

    public static Typeface loadTypeface(String fileName, Context context) {
        // Keyed by asset file name; a failed load is not stored, so it is retried on the next
        // call.
        Typeface typeface = typefaces.get(fileName);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            } catch (Exception e) {
                // Callers receive null when the asset is missing or unreadable.
                return null;
            }

            typefaces.put(fileName, typeface);
        }

        return typeface;
    }
}

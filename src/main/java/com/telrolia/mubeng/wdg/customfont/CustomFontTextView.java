package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose typeface is picked from PTSans assets by android:textStyle.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    private Typeface styleTypeface(Context context, int style) {
        String fileName;

        // Unrecognised style values fall back to the regular face.
        switch (style) {
            case Typeface.BOLD:
                fileName = "PTSans-Bold.ttf";
                break;

            case Typeface.ITALIC:
                fileName = "PTSans-Italic.ttf";
                break;

            case Typeface.BOLD_ITALIC:
                fileName = "PTSans-BoldItalic.ttf";
                break;

            case Typeface.NORMAL:
            default:
                fileName = "PTSans-Regular.ttf";
        }

        return TypefaceCache.loadTypeface(fileName, context);

    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        // Only the XML textStyle attribute is read, so theme-applied styles do not change the file
        // chosen.
        int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        setTypeface(styleTypeface(context, style));
    }

}

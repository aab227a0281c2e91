package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox with the same textStyle-to-PTSans mapping; the code-only constructor always uses the
 * regular face.
 */
public class CustomFontCheckBox extends CheckBox {

    public CustomFontCheckBox(Context context) {
        super(context);
        applyDefaultTypeface(context);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    /**
     * Unknown style values fall through to the regular file; a failed load yields a null typeface.
     */
    private Typeface styleTypeface(Context context, int style) {
        String fileName;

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

    private void applyDefaultTypeface(Context context) {
        // With no AttributeSet there is no textStyle to read, so NORMAL is used.
        setTypeface(styleTypeface(context, Typeface.NORMAL));
    }

    private void applyTypeface(Context context, AttributeSet attrs) {
        // Only the android namespace textStyle attribute is consulted; absent means NORMAL.
        int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        setTypeface(styleTypeface(context, style));
    }

}

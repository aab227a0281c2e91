package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose typeface follows the android:textStyle attribute, mapped to one of four PTSans
 * asset files.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    /**
     * Any style value other than bold, italic or bold-italic falls back to the regular file. May
     * return null if the asset cannot be loaded.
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

    private void applyTypeface(Context context, AttributeSet attrs) {
        // Reads textStyle straight from the XML attributes, so a style set only through a theme or
        // style resource is not seen here; missing means NORMAL.
        int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        setTypeface(styleTypeface(context, style));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Clickability tracks enabled state, and a disabled button is drawn at 80% opacity.
        setClickable(enabled);
        setAlpha(enabled ? 1.0f : 0.8f);
        super.setEnabled(enabled);
    }
}

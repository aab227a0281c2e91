package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * EditText using the PTSans asset matching android:textStyle, and focus navigation that passes
 * over disabled views.
 */
public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    private Typeface styleTypeface(Context context, int style) {
        String fileName;

        // Values outside the four Typeface style constants are treated as regular.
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
        // Style comes only from the literal XML attribute, defaulting to NORMAL when absent.
        int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        setTypeface(styleTypeface(context, style));
    }

    // Skips disabled views when moving focus
    @Override
    public View focusSearch(int direction) {
        // A null result means no further view in that direction and is returned as is.
        View nextFocusedView = super.focusSearch(direction);
        if (nextFocusedView != null)
            return nextFocusedView.isEnabled() ? nextFocusedView : nextFocusedView.focusSearch(direction);
        return nextFocusedView;
    }

}

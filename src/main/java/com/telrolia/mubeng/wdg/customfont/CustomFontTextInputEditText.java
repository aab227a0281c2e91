package com.telrolia.mubeng.wdg.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.View;

/**
 * TextInputEditText with the same PTSans style mapping and the same disabled-view focus skipping
 * as CustomFontEditText.
 */
public class CustomFontTextInputEditText extends TextInputEditText {

    public CustomFontTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context, attrs);
    }

    public CustomFontTextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context, attrs);
    }

    private Typeface styleTypeface(Context context, int style) {
        String fileName;

        // Anything but bold, italic or bold-italic maps to the regular file.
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
        // Reads android:textStyle from the XML attributes; a missing attribute gives NORMAL.
        int style = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        setTypeface(styleTypeface(context, style));
    }

    // Skips disabled views when moving focus
    @Override
    public View focusSearch(int direction) {
        // Null means nothing to move to and is passed back unchanged.
        View nextFocusedView = super.focusSearch(direction);
        if (nextFocusedView != null)
            return nextFocusedView.isEnabled() ? nextFocusedView : nextFocusedView.focusSearch(direction);
        return nextFocusedView;
    }

}

/*
 * Text view that draws a line under each laid-out line of text, in a colour and thickness taken
 * from XML attributes. init builds one Paint and one reusable Rect; onDraw then walks every layout
 * line, draws its underline and only afterwards lets the text draw on top. The setters update the
 * stored values and call invalidate, so changes appear on the next draw.
 */
package com.telrolia.mubeng.wdg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.wdg.customfont.CustomFontTextView;

public class UnderlinedTextView extends CustomFontTextView {

    private Paint underlinePaint;
    private float underlineWidth;
    private Rect textBounds;

    public UnderlinedTextView(Context context) {
        this(context, null, 0);
    }

    public UnderlinedTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public UnderlinedTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        init(context, attributeSet, defStyle);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {

        float density = context.getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(
                attributeSet, R.styleable.UnderlinedTextView, defStyle, 0);
        // Indexes 0 and 1 follow the attribute order of the UnderlinedTextView styleable; the
        // colour falls back to opaque red (ARGB 0xffff0000) and the width to 2 dp in pixels, e.g.
        // 6 px at density 3.0.
        int underLineColor = a.getColor(0, 0xffff0000);
        underlineWidth = a.getDimension(1, 2.0f * density);

        // The TypedArray must be recycled, and only once both values have been read from it.
        a.recycle();

        // Allocated once here so that onDraw, which runs on every redraw, creates no new objects.
        textBounds = new Rect();

        underlinePaint = new Paint();
        underlinePaint.setStyle(Paint.Style.STROKE);
        underlinePaint.setColor(underLineColor);
        underlinePaint.setStrokeWidth(underlineWidth);
    }

    public int getUnderLineColor() {
        return underlinePaint.getColor();
    }

    public float getUnderlineWidth() {
        return underlineWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // getLineCount returns 0 while no layout exists yet, so the loop never touches a null
        // layout.
        int count = getLineCount();
        Layout layout = getLayout();

        for (int i = 0; i < count; i++) {
            // getLineBounds returns the line's baseline y and fills textBounds as a side effect.
            int baseline = getLineBounds(i, textBounds);

            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            float startX = layout.getPrimaryHorizontal(start);
            // The first character's width stands in for the last one's: with the line starting at
            // x 10, the next character at x 22 and the last character at x 100, charWidth is 12
            // and the underline ends at x 112.
            float charWidth = layout.getPrimaryHorizontal(start + 1) - startX;
            float endX = layout.getPrimaryHorizontal(end - 1) + charWidth;

            // Adding the stroke width to the baseline places the line that far below where the
            // letters sit.
            canvas.drawLine(
                     startX,
                     baseline + underlineWidth,
                     endX,
                     baseline + underlineWidth,
                     underlinePaint);
        }

        // Drawn after the underlines, so the glyphs paint over them wherever the two overlap.
        super.onDraw(canvas);
    }

    public void setUnderLineColor(int color) {
        underlinePaint.setColor(color);
        invalidate();
    }

    /**
     * The paint's stroke width is set only in init; this stored value is what onDraw adds below
     * the baseline when invalidate triggers the redraw.
     */
    public void setUnderlineWidth(float width) {
        underlineWidth = width;
        invalidate();
    }
}

/*
 * onMeasure and onLayout run the same row-breaking pass over the visible children, and GONE
 * children are skipped in both so they take no space. A child joins the current row unless the row
 * already holds something and the child would overflow; then the row's tallest height is added and
 * a new row starts. onLayout places children using the sizes that onMeasure measured.
 */
package com.taltedor.firearmenator.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not
 * fit in the remaining width. The height is the sum of the row heights.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The content width is the spec size minus the horizontal padding.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Without a width limit everything goes into one row.
        boolean wraps = widthMode != MeasureSpec.UNSPECIFIED;
        // When wrapping, children are told to fit within the content width; otherwise they measure
        // at their natural width.
        int childWidthSpec = wraps
                ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The lineWidth > 0 test keeps a child that is wider than maxWidth on its own row
            // instead of adding an empty row first. With maxWidth 100 and widths 60, 50, 30, the
            // rows are [60] and [50, 30], and usedWidth is 80.
            if (wraps && lineWidth > 0 && lineWidth + w > maxWidth) {
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // The loop never closes the last row, so its height is added here; with no visible
        // children the height stays 0.
        height += lineHeight;

        // EXACTLY keeps the parent's width; otherwise the width is the widest row plus padding,
        // for example 80 plus padding from the trace above.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : usedWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width,
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Uses the same break rule as onMeasure, but against the right edge in this view's own
            // coordinates; x > paddingLeft stands for a row that is not empty.
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}

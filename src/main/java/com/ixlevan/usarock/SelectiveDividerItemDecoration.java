/*
 * RecyclerView decoration that reserves space before and paints the theme's list divider above (or
 * left of) items whose ViewHolder implements DividableItem and returns true. getItemOffsets and
 * onDraw both skip position 0 and use the same shouldDraw test, so the space reserved and the
 * dividers painted match. It also adds an edge inset before the first item after the header and
 * after the last item.
 */
package com.ixlevan.usarock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The drawable set as android:listDivider in the theme; its intrinsic size sets the thickness
     * of the divider.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Set to true in the constructor, so position 1 is the first item that gets the leading edge
     * inset.
     */
    private boolean hasHeader;
    private int paddingPx;
        /**
         * Private and not assigned anywhere in this class, so it stays false, and only holders
         * that implement DividableItem get dividers.
         */
        private boolean defaultShowDivider;
    private int edgeInset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] attrs_divider = new int[]{android.R.attr.listDivider};
        final TypedArray a = context.obtainStyledAttributes(attrs, attrs_divider);
        divider = a.getDrawable(0);
        a.recycle();
        // The orientation is checked after the theme attributes have been read; any value other
        // than the two LinearLayoutManager constants throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        paddingPx = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge inset and the padding next to a divider are both the same material_padding
        // size.
        edgeInset = paddingPx;
   }

    /**
     * Holders that do not implement DividableItem fall back to defaultShowDivider.
     */
    private boolean shouldDraw(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividableItem) {
            return ((DividableItem) holder).hasDivider();
        }
        return defaultShowDivider;
     }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: vertical, divider height 2, padding 16, 5 items. Position 1 with a divider gets
        // top 2 + 16 + 16 = 34 and bottom 0; position 4 with a divider gets top 18 and bottom 16;
        // position 0 gets nothing.
        int childPosition = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int preOffsetPx = 0, postOffsetPx = 0;
        // A list with one item after the header (count 2) gives position 1 both the leading and
        // the trailing inset.
        if (childPosition == (hasHeader? 1 : 0)) {
            preOffsetPx = edgeInset;
        }
        if (childPosition == parent.getAdapter().getItemCount() - 1) {
            postOffsetPx = edgeInset;
        }

        // Position 0 and an unplaced view (position -1) never get a divider, only their edge
        // insets.
        if (childPosition > 0 && shouldDraw(view, parent)) {
            preOffsetPx += paddingPx;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The padding goes above the divider, because onDraw places the divider right
                // against the child's top edge.
                outRect.set(0, divider.getIntrinsicHeight() + preOffsetPx, 0, postOffsetPx);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + preOffsetPx, 0, postOffsetPx, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, preOffsetPx, 0, postOffsetPx);
            } else {
                outRect.set(preOffsetPx, 0, postOffsetPx, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent,RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Position 0 never has a divider drawn, matching the offsets.
            for (int i = 0 ; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !shouldDraw(child, parent)) continue;
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The translation is included so that dividers follow items while they animate;
                // adding 0.5 before the int cast rounds non-negative values, so 3.6 becomes 4.
                final int childTranslationY = (int) (child.getTranslationY() + 0.5f);
                final int top = child.getTop() - params.topMargin + childTranslationY;
                // The divider sits in the last dividerHeight pixels of the space reserved above
                // the child, above its top margin.
                divider.setBounds(left, top - dividerHeight, right, top);
                divider.draw(canvas);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0 ; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) <= 0 || !shouldDraw(child, parent)) continue;
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int childTranslationX = (int) (child.getTranslationX() + 0.5f);
                // Same placement for horizontal lists: the divider ends at the child's left edge,
                // after its left margin, and its translation is included.
                final int left = child.getLeft() - params.leftMargin + childTranslationX;
                divider.setBounds(left - dividerWidth, top, left, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Implemented by ViewHolders to choose, item by item, whether a divider and its padding appear
     * before them.
     */
    public interface DividableItem {
        /**
         * Whether this item is divided.  If true, a divider will be drawn above this item.
         * @return true, if there should be a divider above.
         */
        boolean hasDivider();
    }
}

/*
 * LinearLayout that records the insets passed to fitSystemWindows and paints one drawable over the
 * four edge strips they describe, after its children are drawn. It reads the drawable from the
 * ScrimInsetsFrameLayout styleable, so both layouts take the same XML attribute. Drawing is turned
 * on only once insets arrive and a drawable is present.
 */
package com.ixlevan.usarock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Index 0 of the shared styleable; left null when the attribute is missing, and then draw
     * paints nothing extra.
     */
    private Drawable scrimDrawable;
    /**
     * No strips are drawn until fitSystemWindows has stored a copy here.
     */
    private Rect insets;
    /**
     * One Rect is reused for all four strips, so draw allocates none.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }
    
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Keeps draw from running until fitSystemWindows re-enables it.
        setWillNotDraw(true);
    }

    /**
     * The top and bottom strips span the full width, while the left and right strips run only
     * between them. Example: width 720, height 1280, top 50, bottom 96 gives side strips from y 50
     * to 1184.
     */
    @Override public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        
        if (insets != null) {
            if (scrimDrawable != null) {
                int sc = canvas.save();
                // Offsets by the scroll position so the scrim follows the screen rather than the
                // scrolled content; restoreToCount removes the offset.
                canvas.translate(getScrollX(), getScrollY());
                
                // top
                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                
                // bottom
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                
                // left
                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                
                // right
                scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                
                canvas.restoreToCount(sc);
            }
        }
    }
    
    @Override protected boolean fitSystemWindows(Rect insets) {
        // A private copy, since the framework may reuse the Rect it passes in.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returns true without calling super, so the insets count as consumed and no padding is
        // added for them.
        return true;
    }
    
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can invalidate this view only while it is attached; the callback is
            // cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }
    
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

}

/*
 * TextView that always reports itself as focused and passes focus changes, for the view and for
 * the window, to TextView only when focus is gained, so a loss of focus never reaches TextView and
 * its focus-dependent behaviour stays in the focused state.
 */
package com.ixlevan.usarock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {super(context);}
    public ScrollingTextView(Context context, AttributeSet attrs) {super(context, attrs);}
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){super(context, attrs, defStyle);}
    @Override
    public boolean isFocused() {return true;}
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);}
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);}}

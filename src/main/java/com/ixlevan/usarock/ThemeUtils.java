package com.ixlevan.usarock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from a theme: the toolbar colour of a style, and the text and tint colours that go
 * with it. The screens use them to colour the music controls like the toolbar.
 */
public final class ThemeUtils {
    /** White at 87% opacity, text on a dark colour. */
    private static final int LIGHT_TEXT = 0xDFFFFFFF;
    /** Black at 87% opacity, text on a light colour. */
    private static final int DARK_TEXT = 0xDE000000;

    private ThemeUtils() {
    }

    /**
     * Returns the resource (such as a style) that the theme attribute {@code attr} refers to, or 0
     * when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * Applies the style {@code styleRes} over the context's theme and returns the toolbar colour
     * (colorPrimary) seen through it, or black when there is none.
     */
    public static int getThemedContext(Context context, int styleRes) {
        Context themed = new ContextThemeWrapper(context, styleRes);
        TypedArray a = themed.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Returns the text colour that reads on {@code background}: light on dark colours, dark on
     * light ones.
     */
    public static int getTextColor(int background) {
        double luminance = ColorUtils.calculateLuminance(background | 0xFF000000);
        return luminance < 0.5 ? LIGHT_TEXT : DARK_TEXT;
    }

    /**
     * Returns {@code color} blended a quarter of the way toward {@code background}, a dimmer tint
     * of the same colour.
     */
    public static int getTintColor(int background, int color) {
        return ColorUtils.blendARGB(color, background, 0.25f);
    }
}

package com.ixlevan.usarock;

import android.content.Context;

/**
 * The fallback title a screen shares when an item has no text of its own: the app's name.
 */
public final class DefaultTitles {

    private DefaultTitles() {
    }

    /**
     * Returns the string resource id of the app's label, or 0 when the label is not a resource.
     */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the text of the string resource {@code key}, or the app's label when the key is 0.
     */
    public static String getTitle(Context context, int key) {
        if (key != 0) {
            return context.getString(key);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

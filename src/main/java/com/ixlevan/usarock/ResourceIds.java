package com.ixlevan.usarock;

/**
 * Resource arrays the views read by a name of their own.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Styleables of the custom views.
     */
    public static final class Styleables {
        /**
         * The attributes of the ScrimInsets layouts; index 0 is the scrim drawable
         * (insetForeground).
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleables() {
        }
    }
}

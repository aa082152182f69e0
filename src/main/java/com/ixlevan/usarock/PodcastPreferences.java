package com.ixlevan.usarock;

import android.content.Context;

/**
 * Reads the player preferences shared by the station screens.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.ixlevan.usarock.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "playerType";

    /**
     * The stored PlayerType name, or STREAM when none or an unknown name is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}

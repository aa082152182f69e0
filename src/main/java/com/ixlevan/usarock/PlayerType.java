package com.ixlevan.usarock;

/**
 * The player a screen uses, as stored in the podcast preferences. Station screens stream.
 */
public enum PlayerType {
    STREAM
}

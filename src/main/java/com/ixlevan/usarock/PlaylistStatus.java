package com.ixlevan.usarock;

/**
 * The state of a playlist manager's last request. The managers store it by name() in their
 * preferences under "STATUS" and send it in the STATUS extra, and readers use valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}

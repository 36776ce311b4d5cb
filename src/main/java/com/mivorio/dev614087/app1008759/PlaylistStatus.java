package com.mivorio.dev614087.app1008759;

/**
 * Where a playlist manager's work stands. The names are stored in preferences and sent in
 * broadcasts, so renaming one breaks values already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

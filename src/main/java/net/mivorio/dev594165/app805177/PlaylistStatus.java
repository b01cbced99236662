/*
 * Lists the states of a playlist's three phases (loading, expanding and saving) with their
 * outcomes; UNKNOWN belongs to none of them.
 */
package net.mivorio.dev594165.app805177;

/**
 * What a playlist manager last did. The names are stored in preferences and sent in broadcasts, so
 * renaming a constant breaks valueOf for a name stored earlier.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

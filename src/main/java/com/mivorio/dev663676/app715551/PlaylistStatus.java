package com.mivorio.dev663676.app715551;

/**
 * The step a playlist manager is at, or how its last step ended. Stored by name in the manager's
 * preferences and sent by name in its broadcasts, so the constant names are fixed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

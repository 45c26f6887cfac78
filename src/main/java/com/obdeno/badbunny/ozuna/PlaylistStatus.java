/*
 * Loading and expanding each have in-progress, success, error and cancelled values, saving has no
 * cancelled one, and UNKNOWN belongs to no step.
 */
package com.obdeno.badbunny.ozuna;

/**
 * Where a PlaylistManager's last load, expansion or save stands. The managers keep it in
 * preferences by name and send the name as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

/*
 * Each operation has an in-progress constant followed by its outcomes; UNKNOWN means that none has
 * been recorded yet.
 */
package com.braviren.AyatAlkursi;

/**
 * Status of the PlaylistManager's last load, expand or save. The names are stored in preferences
 * and sent in broadcasts.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

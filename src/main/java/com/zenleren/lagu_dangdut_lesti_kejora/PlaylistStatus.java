/*
 * Each stage (loading, expanding, saving) has an in-progress, a success and an error value;
 * loading and expanding also have a cancelled value.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Status of the playlist managers' work, persisted by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

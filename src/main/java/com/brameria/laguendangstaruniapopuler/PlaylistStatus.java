/*
 * The states a playlist manager moves through while loading, expanding and saving its playlist;
 * the constant names are stored, so renaming one breaks reading back saved values.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Where a playlist manager is with its playlist. The names are saved in preferences and sent in
 * broadcasts, and read back with valueOf.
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

/*
 * Lists the states a playlist manager goes through while loading, expanding and saving. Each stage
 * has an in-progress form, a result and an error, and loading and expanding also have a cancelled
 * form.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * The state of a playlist manager's last request. The managers store it by name, so renaming a
 * constant makes stored values unreadable.
 */
enum PlaylistStatus {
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

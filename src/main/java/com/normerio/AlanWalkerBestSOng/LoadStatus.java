/*
 * Marks where a load, expand or save step stands: LOADING, EXPANDING or SAVING while it runs, then
 * one finishing constant per outcome.
 */
package com.normerio.AlanWalkerBestSOng;

/**
 * The status of a playlist manager's load, expand or save step. It is persisted by name, so the
 * constants must keep their names.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, within the max age */
    FRESH,
    /** Loaded, but older than the max age */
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

/*
 * The constant names are what gets stored, so renaming or removing one stops statuses saved
 * earlier from being read back.
 */
package com.zenleren.hamza_namira_song_2020;

/**
 * The status of the playlist managers' last job, kept in shared preferences by its name.
 */
enum LoadStatus {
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

package com.solvevik.KimLoaiza;

/**
 * The state of the current playlist's last load, save or expand, as kept by
 * Audio550235_PlaylistManager.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}

package com.solvevik.KimLoaiza;

/**
 * Receives taps on the photos of a photo index.
 */
public interface PhotoClickListener {
    void openPhotoDetail(int position);
}

/*
 * RecyclerView whose only added behaviour is to drop its adapter once the view leaves the window,
 * by swapping in a null adapter after the normal detach work; each constructor simply forwards to
 * RecyclerView.
 */
package com.solvevik.KimLoaiza;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views, so they are released together
        // with the old adapter after the framework's own detach handling has run.
        swapAdapter(null,true);
    }
}

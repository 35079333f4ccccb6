/*
 * Drops this RecyclerView's adapter whenever the view leaves its window, by swapping in a null
 * adapter after the normal detach work has run; the constructors pass straight through to the
 * parent.
 */
package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // The parent's detach handling runs first; passing true to swapAdapter then removes and
        // recycles the views it still holds as the adapter is cleared.
        super.onDetachedFromWindow();
        // Remove the adapter once detached from the window.
        swapAdapter(null, true);
    }
}

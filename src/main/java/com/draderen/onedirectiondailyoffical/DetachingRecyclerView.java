package com.draderen.onedirectiondailyoffical;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that lets go of its adapter when it is detached from the window.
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

    /**
     * Once detached, the view holds no adapter, so code that reattaches it must set the adapter
     * again or the list stays empty.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The base class finishes detaching first, then the current views are recycled and the
        // adapter is dropped.
        super.onDetachedFromWindow();
        // Drop the adapter so it and its views are not kept alive by this view.
        swapAdapter(null, true);
    }
}

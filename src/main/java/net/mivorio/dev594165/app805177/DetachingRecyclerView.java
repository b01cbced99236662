/*
 * A RecyclerView that gives up its adapter once it leaves the window, so the adapter and its views
 * are no longer held by a detached view.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Passing true removes and recycles the current child views; nothing here sets the adapter
        // back, so a re-attached view stays empty until one is set again.
        swapAdapter(null, true);
    }
}

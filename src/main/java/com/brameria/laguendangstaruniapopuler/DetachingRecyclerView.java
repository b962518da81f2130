/*
 * A RecyclerView that drops its adapter each time it is removed from its window; the three
 * constructors only pass through to RecyclerView, for creation from code or from XML inflation.
 */
package com.brameria.laguendangstaruniapopuler;

import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(android.content.Context context) {
        super(context);
    }

    public DetachingRecyclerView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(android.content.Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter so its views and holders are not kept alive after detaching.
        swapAdapter(null, true);
    }

}

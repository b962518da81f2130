/*
 * Checks that DetachingRecyclerView gives up its adapter when it is detached from the window. The
 * view is attached under an activity's content root with a three-item adapter, the adapter is
 * confirmed while attached, and then the view is removed from its parent.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void givesUpItsAdapterWhenDetached() {
        // setup() brings the activity to the resumed state, so a view added under its content is
        // attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter of three blank views; only the adapter's identity is checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        // While attached, the view keeps the adapter it was given.
        assertSame(adapter, recycler.getAdapter());

        // Removing the view from its attached parent detaches it from the window.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}

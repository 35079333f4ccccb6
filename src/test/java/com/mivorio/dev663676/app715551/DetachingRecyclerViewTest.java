/*
 * Checks that DetachingRecyclerView gives up its adapter once it leaves the window. The list is
 * attached under a FrameLayout that is the activity's content and given an empty adapter. It is
 * then removed, and its adapter must read back as null.
 */
package com.mivorio.dev663676.app715551;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void detachingDropsTheAdapter() {
        // setup() drives the activity through its lifecycle until it is visible, so views added to
        // its content afterwards are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        // Only the detach that removal causes is left to clear the adapter; nothing else touches
        // it before the assertion.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}

package com.mellarix.collagemaker.others.template_memory.RecyclerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.mellarix.collagemaker.others.template_memory.Memory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The memories list: content items are type 0, an empty ad slot is the base's collapsed row. */
@RunWith(RobolectricTestRunner.class)
public class BaseAdapterTest {

    @Test
    public void emptyAdSlotIsACollapsedRow() {
        BaseAdapter adapter = new BaseAdapter(RuntimeEnvironment.getApplication()) {
            @Override public void play(int position, RecyclerView.ViewHolder holder) {}
            @Override public void stop() {}
            @Override public void pause() {}
            @Override public void resume() {}
            @Override public void clear() {}
            @Override public void setSound() {}
        };
        adapter.getItemList().add(new Memory());
        adapter.getItemList().add(null);
        assertEquals(2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertNotEquals(0, adapter.getItemViewType(1));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        BaseAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        assertTrue(holder instanceof BaseAdapter.UnifiedNativeAdViewHolder);
        assertEquals(0, holder.itemView.getLayoutParams().height);
    }
}

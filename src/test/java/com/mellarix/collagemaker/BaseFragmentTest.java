/*
 * Places two Panel fragments in sibling containers with ids 1 and 2. Both inflate a TextView with
 * the same id, text1, so lookups by that id are ambiguous across the screen. The test checks that
 * each fragment's findViewById returns its own text. It also checks that a panel with no override
 * of onBackPress answers false.
 */
package com.mellarix.collagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Panels on screen together repeat view ids: each panel's findViewById finds its own view. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    public static class Panel extends BaseFragment {
        /**
         * Set before the fragment is added, since onCreateContentView reads it when the view is
         * built.
         */
        String text;

        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            TextView textView = new TextView(inflater.getContext());
            // Both panels use this same id, which makes the lookups below ambiguous at activity
            // level.
            textView.setId(android.R.id.text1);
            textView.setText(text);
            root.addView(textView);
            return root;
        }
    }

    @Test
    public void findViewByIdSearchesItsOwnView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        // These ids name the two containers that the transaction adds the panels to.
        for (int id : new int[]{1, 2}) {
            FrameLayout holder = new FrameLayout(activity);
            holder.setId(id);
            content.addView(holder);
        }
        activity.setContentView(content);
        Panel first = new Panel();
        first.text = "first";
        Panel second = new Panel();
        second.text = "second";
        // commitNow creates both fragments' views before the assertions run.
        activity.getSupportFragmentManager().beginTransaction().add(1, first).add(2, second).commitNow();

        // A lookup over the whole activity would give the first match in tree order for both
        // panels, so getting "second" for the second panel shows that the search stays within its
        // own view.
        assertEquals("first", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        // A panel that does not override onBackPress is expected to answer false.
        assertFalse(first.onBackPress());
    }
}

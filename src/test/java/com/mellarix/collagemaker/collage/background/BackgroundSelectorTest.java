package com.mellarix.collagemaker.collage.background;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.background.BackgroundData.BackgroundType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background panel (BackgroundFragment and its BackgroundSelector): a type tab shows that type's thumbnails, and a tap on one reports it and frames it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSelectorTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 160);
    }

    @Test
    public void pickInAnotherTabIsReportedAndMarked() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BackgroundFragment fragment = new BackgroundFragment(BackgroundType.COLOR, 0);
        List<String> picks = new ArrayList<>();
        fragment.setBackgroundListener((type, position) -> picks.add(type + " " + position));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        layout(root);
        RecyclerView recycler = root.findViewById(R.id.collage_background_selector_recycler);
        assertEquals(BackgroundData.getNumberOfColors(), recycler.getAdapter().getItemCount());

        root.findViewById(R.id.collage_background_selector_gradient_tab).performClick();
        layout(root);
        assertEquals(BackgroundData.getNumberOfGradients(), recycler.getAdapter().getItemCount());
        recycler.getChildAt(2).performClick();
        layout(root);

        assertEquals(List.of("GRADIENT 2"), picks);
        int mark = RuntimeEnvironment.getApplication().getColor(R.color.content_color_primary);
        assertEquals(mark, ((ColorDrawable) recycler.getChildAt(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) recycler.getChildAt(0).getBackground()).getColor());
    }
}

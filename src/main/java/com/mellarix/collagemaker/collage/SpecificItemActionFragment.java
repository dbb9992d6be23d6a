/*
 * Action panel for one selected collage item. The change, reset and edit buttons forward to the
 * ClickAction given at construction, and done closes the panel through BaseEditFragment with saved
 * set to true. In free-style collages the reset button is hidden, so setCollageType has to be
 * called before the view is created.
 */
package com.mellarix.collagemaker.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellarix.collagemaker.R;

public class SpecificItemActionFragment extends BaseEditFragment {
    public interface ClickAction {
        void onChangeClicked();

        void onResetClicked();

        void onEditClicked();
    }

    private ClickAction clickAction;

    public SpecificItemActionFragment(ClickAction clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collage_fragment_specific_collage_item_action_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViewById(R.id.change_btn).setOnClickListener(v -> {
            // A null ClickAction turns the change, reset and edit buttons into no-ops.
            if (clickAction != null) {
                clickAction.onChangeClicked();
            }
        });

        findViewById(R.id.reset_btn).setOnClickListener(v -> {
            if (clickAction != null) {
                clickAction.onResetClicked();
            }
        });

        findViewById(R.id.edit_btn).setOnClickListener(v -> {
            if (clickAction != null) {
                clickAction.onEditClicked();
            }
        });

        findViewById(R.id.done_btn).setOnClickListener(v -> {
            done();
        });

        if(isFreeStyleCollage()){
            findViewById(R.id.reset_btn).setVisibility(View.GONE);
        }
    }
}

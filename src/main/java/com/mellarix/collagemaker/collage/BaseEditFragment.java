/*
 * Base for the collage editing panels: it stores which collage kind the panel edits and reports
 * closing to one CloseListener. Back press and cancel report saved as false, while done reports
 * true; with no listener set, closing reports nothing.
 */
package com.mellarix.collagemaker.collage;

import com.mellarix.collagemaker.BaseFragment;

public abstract class BaseEditFragment extends BaseFragment {
    public interface CloseListener {
        void onBaseEditFragmentClose(BaseEditFragment fragment, boolean saved);
    }

    private int collageType = CollageActivity.COLLAGE_TYPE_FIXED;

    public void setCollageType(int collageType) {
        this.collageType = collageType;
    }

    public int getCollageType() {
        return collageType;
    }

    public boolean isFreeStyleCollage() {
        return getCollageType() == CollageActivity.COLLAGE_TYPE_FREESTYLE;
    }

    private CloseListener closeListener;

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public boolean onBackPress() {
        // Returns true even when no listener is set, after reporting the unsaved close.
        cancel();
        return true;
    }

    protected void cancel() {
        if (closeListener != null)
            closeListener.onBaseEditFragmentClose(this, false);
    }

    protected void done() {
        if (closeListener != null)
            closeListener.onBaseEditFragmentClose(this, true);
    }
}

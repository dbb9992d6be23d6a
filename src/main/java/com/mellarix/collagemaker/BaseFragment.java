package com.mellarix.collagemaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the collage panels. The content view comes from onCreateContentView, and findViewById
 * searches this fragment's own view only, since panels on screen together repeat ids.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public <T extends View> T findViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * True when the fragment handled the back press itself.
     */
    public boolean onBackPress() {
        return false;
    }
}

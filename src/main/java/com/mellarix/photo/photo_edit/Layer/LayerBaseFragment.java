/*
 * Base screen for editing overlay layers, text or emoji, on the main image. It keeps a
 * LayerObjectList that a full-screen LayerView draws and edits. Subclasses add objects through
 * addLayerObject, and LayerView reports removals and show/hide through its Listener callbacks.
 * Every change to the list is followed by a view refresh. During the screen's enter and exit
 * transitions a flat preview bitmap stands in for the live layer view, and editImage renders the
 * final result by drawing each layer onto a new bitmap of the source's size.
 */
package com.mellarix.photo.photo_edit.Layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellarix.photo.photo_edit.BaseEditFragment;
import com.mellarix.photo.photo_edit.EditPhotoActivity;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiFragment;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiLayerObject;
import com.mellarix.photo.photo_edit.Layer.Text.TextFragment;
import com.mellarix.photo.photo_edit.Layer.Text.TextLayerObject;
import com.mellarix.photo.photo_edit.R;

import java.util.ArrayList;
import java.util.List;

public class LayerBaseFragment extends BaseEditFragment implements LayerView.Listener {
    public static final int LAYER_TYPE_TEXT = 0;
    public static final int LAYER_TYPE_EMOJI = 1;

    protected LayerView layerView;
    /**
     * The list is handed to the LayerView in onViewCreated. Replacing it later through
     * setLayerObjectList does not pass the new list to the view.
     */
    protected LayerObjectList layerObjectList = new LayerObjectList();

    public LayerBaseFragment(EditPhotoActivity.Option option) {
        super(option);
    }

    public void setLayerObjectList(LayerObjectList layerObjectList) {
        this.layerObjectList = layerObjectList;
    }

    public LayerObjectList getLayerObjectList() {
        return layerObjectList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((RelativeLayout.LayoutParams) optionsHolderFL.getLayoutParams()).bottomMargin = 0;
        ((RelativeLayout.LayoutParams) optionsHolderFL.getLayoutParams()).topMargin = 0;
        // Margins are zeroed so the option holder sits flush, and requestLayout applies the
        // changed params.
        optionsHolderFL.requestLayout();
        layerView = new LayerView(getContext());
        layerView.setListener(LayerBaseFragment.this);
        layerView.setInactiveColor(getResources().getColor(R.color.gray));
        layerView.setImage(mainEditableImage);
        layerView.setLayerObjectList(layerObjectList);
        ((ViewGroup) view).addView(layerView, 0);

        // The next button is repurposed to remove this screen's own layers.
        topNavBar.nextButtonText.setText("Clear");
        topNavBar.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAddingStarted() {
        super.onAddingStarted();
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(previewImage);
        preview.addView(imageView);
        // The layer view is hidden, not removed, while the static preview bitmap covers it.
        // onAddingFinished restores it.
        layerView.setAlpha(0);
    }

    @Override
    public void onAddingFinished() {
        super.onAddingFinished();
        preview.removeAllViews();
        layerView.setAlpha(1);
    }

    @Override
    public void onRemovingStarted() {
        super.onRemovingStarted();
        ImageView imageView = new ImageView(getContext());
        // Flattens the current layers into one bitmap, so the exit preview shows the image with
        // the edits drawn in.
        imageView.setImageBitmap(editImage(mainEditableImage, layerObjectList));
        preview.addView(imageView);
    }

    @Override
    public void onRemovingFinished() {
        super.onRemovingFinished();
    }

    @Override
    protected void setPreviewRectOnScreen(Rect imageRect) {
        super.setPreviewRectOnScreen(imageRect);

        // convert the screen rect into layerView's local coordinates
        int[] location = new int[2];
        layerView.getLocationOnScreen(location);

        // Example: an image at screen (100, 400) sized 1080 by 1080, with the layer view at screen
        // (0, 250), gives an active rect of (100, 150, 1180, 1230).
        float left = imageRect.left - location[0];
        float top = imageRect.top - location[1];
        float right = left + imageRect.width();
        float bottom = top + imageRect.height();

        layerView.setActiveRect(left, top, right, bottom);
    }

    @Override
    public void onShow(LayerView layerView) {
        final View allContentHolder = getView().findViewById(R.id.all_content_holder);

        // Fades out the surrounding controls, then makes them INVISIBLE so they stop taking
        // touches.
        allContentHolder.animate().alpha(0).setDuration(layerView.getShowHideAnimationDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        allContentHolder.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    @Override
    public void onHide(LayerView layerView) {
        final View allContentHolder = getView().findViewById(R.id.all_content_holder);
        // Made visible before the fade starts so the fade-in can be seen.
        allContentHolder.setVisibility(View.VISIBLE);
        allContentHolder.animate().alpha(1).setDuration(layerView.getShowHideAnimationDuration()).start();
    }

    @Override
    public void onLayerObjectRemove(LayerObject layerObject) {
        removeLayerObject(layerObject);
    }

    protected void addLayerObject(LayerObject layerObject) {
        layerObjectList.add(layerObject);
        layerView.refresh();
    }

    protected void removeLayerObject(LayerObject layerObject) {
        layerObjectList.remove(layerObject);
        layerView.refresh();
    }

    protected void clear() {
        // Matches are collected first and removed together, so no element is skipped by the index
        // shift that removing inside the loop would cause.
        List<LayerObject> removeList = new ArrayList<>();
        for (int i = 0; i < layerObjectList.size(); i++) {
            LayerObject currentLayerObject = layerObjectList.get(i);
            // Only objects of this fragment's own kind are cleared. An instance that is neither
            // subclass clears nothing.
            if ((this instanceof EmojiFragment && currentLayerObject instanceof EmojiLayerObject) ||
                    (this instanceof TextFragment && currentLayerObject instanceof TextLayerObject)) {
                removeList.add(currentLayerObject);
            }
        }
        layerObjectList.removeAll(removeList);
        layerView.refresh();
    }

    public static Bitmap editImage(Bitmap bitmap, List<LayerObject> layers) {
        // With a null or empty list, the input bitmap itself is returned, not a new one.
        if (layers != null && layers.size() != 0) {
            // Same size and config as the source, so layers drawn against the full-canvas rect
            // line up with the image.
            Bitmap image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(image);
            RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Layers are drawn in list order, so later ones land on top.
            for (int i = 0; i < layers.size(); i++) {
                layers.get(i).draw(canvas, rect);
            }
            return image;
        } else {
            return bitmap;
        }
    }
}

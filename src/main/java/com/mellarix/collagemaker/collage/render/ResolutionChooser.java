/*
 * Offers a choice of output resolution for a video of the given width-to-height ratio.
 * showResolutionsDialog turns every OutputVideoResolution into a size at that ratio, keeps those
 * that ComposerUtil reports as supported by the encoder, and lists them in a single-choice dialog.
 * checkedItem links the radio buttons to the Select button. Confirming passes the chosen width and
 * height to the listener.
 */
package com.mellarix.collagemaker.collage.render;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Size;

import com.mellarix.videoprocessor.composer.ComposerUtil;
import com.mellarix.videoprocessor.composer.VideoEncoder;

import java.util.ArrayList;
import java.util.List;

public class ResolutionChooser {
    private VideoEncoder videoEncoder;
    private float videoRatio;
    private ResolutionChooseListener resolutionChooseListener;

    /**
     * Index into the supported list; each radio click updates it and the Select button reads it.
     */
    private int checkedItem;

    public ResolutionChooser(VideoEncoder videoEncoder, float videoRatio, ResolutionChooseListener resolutionChooseListener) {
        this.videoEncoder = videoEncoder;
        this.videoRatio = videoRatio;
        this.resolutionChooseListener = resolutionChooseListener;
    }

    public void showResolutionsDialog(Context context) {
        List<Size> resolutions = new ArrayList<>();
        for (int i = 0; i < OutputVideoResolution.values().length; i++) {
            resolutions.add(OutputVideoResolution.values()[i].getResolution(videoRatio));
        }

        List<Size> supportedResolutions = ComposerUtil.getSupportedResolutions(resolutions, videoEncoder);

        int resCount = supportedResolutions.size();

        String[] items = new String[resCount];
        for (int i = 0; i < resCount; i++) {
            // Shown as height, then width x height; for example "720P (1280 x 720)".
            items[i] = supportedResolutions.get(i).getHeight() + "P (" + supportedResolutions.get(i).getWidth() + " x " + supportedResolutions.get(i).getHeight() + ")";
        }

        // Reset on every call, so each dialog opens with the first supported size selected.
        checkedItem = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose a resolution");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem = which;
            }
        });
        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Size selectedRes = supportedResolutions.get(checkedItem);

                if (resolutionChooseListener != null) {
                    resolutionChooseListener.onResolutionChosen(selectedRes.getWidth(), selectedRes.getHeight());
                }
            }
        });
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    public interface ResolutionChooseListener {
        void onResolutionChosen(int width, int height);
    }
}

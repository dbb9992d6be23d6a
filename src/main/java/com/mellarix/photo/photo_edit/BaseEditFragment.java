/*
 * Gives each edit tool a shared screen, preview and threading model. The host supplies the bitmaps
 * through setters and wires the done and cancel actions to itself through onAttach and onClick.
 * Subclasses switch features on with the enable methods, which must run before onViewCreated,
 * normally in their constructor. onViewCreated builds the preview views, then posts two steps:
 * centre-fitting the preview, then reading its screen rect, which marks the fragment ready.
 * startEditing runs edit on a worker thread and puts the result into the preview.
 */
package com.mellarix.photo.photo_edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mellarix.photo.photo_edit.Genaral.PressedStateOnTouchListener;
import com.mellarix.photo.photo_edit.Genaral.TopNavBar;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;

/**
 * Base of every photo edit tool. It is built on a worker thread, so the constructor touches no
 * views. The hosting activity is the done/cancel listener. Once the preview has been laid out its
 * rect on screen is reported through setPreviewRectOnScreen, which makes the fragment ready.
 */
public class BaseEditFragment extends Fragment implements View.OnClickListener {

    public interface DoneOrCancelListenerOfIndividualEditOption {
        void onIndividualOptionEditingDone(BaseEditFragment fragment);

        void onIndividualOptionEditingCanceled(BaseEditFragment fragment);
    }

    public interface ReadyListener {
        void onReady();
    }

    /**
     * Its name becomes the title in getTitleText, and it is passed back to the activity when later
     * tools are applied.
     */
    protected EditPhotoActivity.Option activityOption;
    protected EditPhotoActivity parentActivity;

    private ReadyListener readyListener;
    /**
     * Once set, this stays true, so a listener registered afterwards is fired at once by
     * setReadyListener.
     */
    private boolean ready;
    /**
     * Stays an empty rect until setPreviewRectOnScreen runs after layout.
     */
    private Rect previewRectOnScreen = new Rect();

    protected TopNavBar topNavBar;
    protected ViewGroup preview;
    protected FrameLayout optionsHolderFL;
    protected ImageView previewImageView;
    private ImageView inactivePreviewImageView;

    /**
     * mainEditableImage is the input to edit, previewImage is what the preview shows, and
     * inactivePreviewImage is the image without this tool's change.
     */
    protected Bitmap mainEditableImage;
    protected Bitmap previewImage;
    protected Bitmap inactivePreviewImage;

    /**
     * These three flags are read only in onViewCreated, so changing them later has no effect on
     * the views.
     */
    private boolean activeInactivePreviewSystemEnabled;
    private boolean generalEditingSystemEnabled;
    private boolean makePreviewCenterFit = true;

    // One edit runs at a time; requests made while it runs are folded into one more run.
    private boolean editing;
    private boolean editRequested;

    public BaseEditFragment(EditPhotoActivity.Option activityOption) {
        this.activityOption = activityOption;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an EditPhotoActivity; any other context fails this cast with a
        // ClassCastException.
        parentActivity = (EditPhotoActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_edit_base_fragment, container, false);
        preview = view.findViewById(R.id.preview);
        optionsHolderFL = view.findViewById(R.id.photo_edit_options_holder);

        topNavBar = new TopNavBar(view.findViewById(R.id.top_bar));
        topNavBar.titleText.setText(getTitleText());
        topNavBar.nextButtonText.setText("");
        setClickListener(topNavBar.backButton);
        setClickListener(view.findViewById(R.id.photo_edit_done_button));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps a preview view that already exists, such as one a subclass created
        // before calling super.
        if (generalEditingSystemEnabled && previewImageView == null) {
            previewImageView = new ImageView(getContext());
            previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            preview.addView(previewImageView);
            // previewImage must already be set; otherwise the view starts empty until startEditing
            // delivers a result.
            setImageToPreviewImageView();
        }

        if (activeInactivePreviewSystemEnabled) {
            // The image without this tool's edit lies underneath; holding the preview shows it.
            inactivePreviewImageView = new ImageView(getContext());
            inactivePreviewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            inactivePreviewImageView.setImageBitmap(inactivePreviewImage);
            // Index 0 places it below every other child of preview, so hiding previewImageView
            // reveals it.
            preview.addView(inactivePreviewImageView, 0);
            preview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        previewImageView.setVisibility(View.INVISIBLE);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        previewImageView.setVisibility(View.VISIBLE);
                    }
                    // Returning true for ACTION_DOWN claims the gesture, which is what makes the
                    // matching UP or CANCEL arrive and restore the edited image.
                    return true;
                }
            });
        }

        // Sizes are known only after layout: fit first, then read the rect once the fitted preview
        // has been laid out. Subclasses may add their views after this call; they exist by then.
        ViewGroup previewHolder = view.findViewById(R.id.photo_edit_preview_holder);
        previewHolder.post(new Runnable() {
            @Override
            public void run() {
                // CropFragment turns fitting off, and without a main image there is no size to fit
                // to, so both cases skip straight to reading the rect.
                if (makePreviewCenterFit && mainEditableImage != null) {
                    UtilityClass.centerFitView(preview, new Size(mainEditableImage.getWidth(), mainEditableImage.getHeight()), previewHolder);
                }
                // Posting again waits for the layout that centerFitView triggers, so the rect read
                // reflects the fitted size.
                preview.post(new Runnable() {
                    @Override
                    public void run() {
                        setPreviewRectOnScreen(UtilityClass.getRectOnScreen(preview));
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The done button is matched by id, while the back button is matched by reference, since
        // TopNavBar holds it directly.
        if (v.getId() == R.id.photo_edit_done_button) {
            parentActivity.onIndividualOptionEditingDone(this);
        } else if (v == topNavBar.backButton) {
            parentActivity.onIndividualOptionEditingCanceled(this);
        }
    }

    protected void setClickListener(View view) {
        view.setOnTouchListener(new PressedStateOnTouchListener());
        view.setOnClickListener(this);
    }

    public void onBackPressed() {
        // The system back key is treated the same as the top bar's back button.
        parentActivity.onIndividualOptionEditingCanceled(this);
    }

    protected String getTitleText() {
        return activityOption.name;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
        // A caller that registers after the fragment became ready still gets exactly one onReady.
        if (ready) {
            notifyReady();
        }
    }

    private void notifyReady() {
        // The field is cleared before the call, so each listener fires at most once; one
        // registered from inside onReady fires immediately, because ready is already true.
        ReadyListener listener = readyListener;
        readyListener = null;
        if (listener != null) {
            listener.onReady();
        }
    }

    public Rect getPreviewRectOnScreen() {
        return previewRectOnScreen;
    }

    /**
     * Subclasses may override this to report a different rect, but must call super, because only
     * this method sets ready and notifies the listener.
     */
    protected void setPreviewRectOnScreen(Rect rect) {
        previewRectOnScreen = rect;
        ready = true;
        notifyReady();
    }

    public View getPreview() {
        return preview;
    }

    public void setPreviewImage(Bitmap previewImage) {
        this.previewImage = previewImage;
    }

    public void setMainEditableImage(Bitmap mainEditableImage) {
        this.mainEditableImage = mainEditableImage;
    }

    public void setInactivePreviewImage(Bitmap inactivePreviewImage) {
        this.inactivePreviewImage = inactivePreviewImage;
    }

    public boolean isActiveInactivePreviewSystemEnabled() {
        return activeInactivePreviewSystemEnabled;
    }

    protected void enableActiveInactivePreviewSystem() {
        activeInactivePreviewSystemEnabled = true;
    }

    protected void enableGeneralEditingSystem() {
        generalEditingSystemEnabled = true;
    }

    protected void setMakePreviewCenterFit(boolean makePreviewCenterFit) {
        this.makePreviewCenterFit = makePreviewCenterFit;
    }

    /**
     * Empty hooks that subclasses can override to react around the fragment being added or
     * removed.
     */
    public void onAddingStarted() {
    }

    public void onAddingFinished() {
    }

    public void onRemovingStarted() {
    }

    public void onRemovingFinished() {
    }

    protected void setImageToPreviewImageView() {
        // previewImageView must exist here, either through the general editing system or because
        // the subclass created it.
        previewImageView.setImageBitmap(previewImage);
    }

    /**
     * Edits mainEditableImage off the UI thread, then shows it with the later tools applied, as the
     * finished photo will look. A request made during a run is served by one more run afterwards.
     */
    protected void startEditing() {
        // Checking and setting editing under one lock means two calls cannot both start a worker
        // thread.
        synchronized (this) {
            if (editing) {
                editRequested = true;
                return;
            }
            editing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // mainEditableImage is read again on each pass, so a repeat run picks up any
                    // change made since the previous one; getPostEditedImage then applies the
                    // later tools.
                    Bitmap edited = parentActivity.getPostEditedImage(edit(mainEditableImage), activityOption);
                    // The views may only be touched on the UI thread, so the result is handed
                    // there.
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewImage = edited;
                            setImageToPreviewImageView();
                        }
                    });
                    // If no request came in, editing is cleared under the lock; a later call then
                    // starts a fresh thread. Example: three calls during one run set editRequested
                    // once and cause exactly one more pass.
                    synchronized (BaseEditFragment.this) {
                        if (!editRequested) {
                            editing = false;
                            return;
                        }
                        editRequested = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Returns its input unchanged by default. Overrides run on the worker thread, so they must not
     * touch views.
     */
    protected Bitmap edit(Bitmap bitmap) {
        return bitmap;
    }
}

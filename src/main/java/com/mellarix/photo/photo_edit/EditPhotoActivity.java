/*
 * Hosts a photo editor in which each tool opens as a panel over a shared preview, and the combined
 * result is rebuilt from the cropped source each time a tool is confirmed. The source path and two
 * bitmaps arrive through the static setters. The per-tool values are read from the shared
 * EditParams at creation and written back only when Done is pressed. A tool button builds its
 * panel on a worker thread, giving it the image with all earlier tools applied and, when the panel
 * asks for it, the image with later tools applied. It then animates the preview into the panel's
 * frame. Confirming a panel stores its values, reruns every tool in Option order on the cropped
 * bitmap, and animates the preview back to its new frame before the panel is removed.
 */
package com.mellarix.photo.photo_edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.mellarix.collagemaker.BaseActivity;
import com.mellarix.collagemaker.collage.background.BackgroundData;
import com.mellarix.photo.photo_edit.Crop.CropFragment;
import com.mellarix.photo.photo_edit.Crop.CropParams;
import com.mellarix.photo.photo_edit.Crop.ImageCropView;
import com.mellarix.photo.photo_edit.Draw.DrawFragment;
import com.mellarix.photo.photo_edit.Draw.DrawParams;
import com.mellarix.photo.photo_edit.Filter.FilterFragment;
import com.mellarix.photo.photo_edit.Genaral.PressedStateOnTouchListener;
import com.mellarix.photo.photo_edit.Genaral.TopNavBar;
import com.mellarix.photo.photo_edit.Layer.Emoji.EmojiFragment;
import com.mellarix.photo.photo_edit.Layer.LayerBaseFragment;
import com.mellarix.photo.photo_edit.Layer.LayerObjectList;
import com.mellarix.photo.photo_edit.Layer.Text.TextFragment;
import com.mellarix.photo.photo_edit.Layer.Text.TextOptions;
import com.mellarix.photo.photo_edit.Perspective.PerspectiveFragment;
import com.mellarix.photo.photo_edit.Perspective.PerspectiveParams;
import com.mellarix.collagemaker.util.BitmapOperation;
import com.mellarix.photo.photo_edit.Utils.Helper;
import com.mellarix.photo.photo_edit.Utils.SharedPrefsUtil;
import com.mellarix.photo.photo_edit.Utils.UtilityClass;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click listener for every tool button and the done/cancel callbacks that tool
 * panels call when they close.
 */
public class EditPhotoActivity extends BaseActivity implements View.OnClickListener, BaseEditFragment.DoneOrCancelListenerOfIndividualEditOption {
	public static final String SOURCE_IMAGE_PATH_KEY = "source_image_path";
	public static final String OUTPUT_IMAGE_PATH_KEY = "output_image_path";

	//it contains a reference to the shared edit parameters
	private EditParams editParams = EditParams.getInstance();

	/**
	 * Static so that setImages can fill them and the static getters can read them without an
	 * instance; releaseStaticResources only drops the references and recycles nothing.
	 */
	private static String imagePath;
	//it contains the cropped image adjusted to a max dimension
	private static Bitmap mainCroppedImageBitmap;
	/**
	 * The result of applying every tool to mainCroppedImageBitmap; it is replaced each time a
	 * panel is confirmed and is shown as the active preview layer.
	 */
	private static Bitmap editedImageBitmap;


	/**
	 * Derived in onCreate: SCREEN_DIAGONAL bounds the image decoded for the crop panel, and half
	 * of it bounds the preview crop.
	 */
	private int SCREEN_DIAGONAL;
	private Point SCREEN_SIZE;
	private int MAX_PREVIEW_IMAGE_SIZE;
	private int MAX_OUTPUT_IMAGE_SIZE;

	/**
	 * The preview stacks an inactive image (the cropped source) under an active one (the edited
	 * result); previewRectOnScreen is its frame on screen, the start or end point of every panel
	 * animation.
	 */
	View preview;
	Rect previewRectOnScreen = new Rect();

	private String outputImagePath;

	private BitmapOperation bitmapOperation;

	public static void setImages(String imagePath, Bitmap mainCroppedImageBitmap, Bitmap editedImageBitmap) {
		EditPhotoActivity.imagePath = imagePath;
		EditPhotoActivity.mainCroppedImageBitmap = mainCroppedImageBitmap;
		EditPhotoActivity.editedImageBitmap = editedImageBitmap;
	}

	public static Bitmap getMainCroppedImage() {
		return mainCroppedImageBitmap;
	}

	public static Bitmap getEditedImage() {
		return editedImageBitmap;
	}

	public static void releaseStaticResources() {
		imagePath = null;
		mainCroppedImageBitmap = null;
		editedImageBitmap = null;
	}

	/**
	 * Working copies of every tool's values, filled from EditParams in onCreate and updated as
	 * panels are confirmed; onIndividualOptionEditingCanceled does not touch them.
	 */
	private CropParams cropParams;
	private PerspectiveParams perspectiveParams;
	public HashMap<String, String> filterIntensityHashMap;
	public List<Integer> rewardedFilterIds;
	private String[] filterValues;
	private float[] adjustmentValues;
	private float sharpenValue;
	private String[] focusValues;
	private float vignetteValue;
	private DrawParams drawParams;
	public List<Integer> rewardedBrushIds;
	private DrawParams magicBrushParams;
	public List<Integer> rewardedMagicBrushIds;
	private LayerObjectList layerObjectList;

	/**
	 * Copies each value reference out of the shared EditParams; saveEditingParameters writes the
	 * same fields back, and only the Done button calls it, so Cancel and the back path finish
	 * without it.
	 */
	private void initializeEditingParameters() {

		this.cropParams = editParams.getCropParams();
		this.perspectiveParams = editParams.getPerspectiveParams();
		this.filterIntensityHashMap = editParams.getFilterIntensityHashMap();
		this.rewardedFilterIds = editParams.getRewardedFilterIds();
		this.filterValues = editParams.getFilterValues();
		this.adjustmentValues = editParams.getAdjustmentValues();
		this.sharpenValue = editParams.getSharpenValue();
		this.focusValues = editParams.getFocusValues();
		this.vignetteValue = editParams.getVignetteValue();
		this.drawParams = editParams.getDrawParams();
		this.rewardedBrushIds = editParams.getRewardedBrushIds();
		this.magicBrushParams = editParams.getMagicBrushParams();
		this.rewardedMagicBrushIds = editParams.getRewardedMagicBrushIds();
		this.layerObjectList = editParams.getLayerObjectList();
	}

	private void saveEditingParameters() {
		editParams.setCropParams(cropParams);
		editParams.setPerspectiveParams(perspectiveParams);
		editParams.setFilterIntensityHashMap(filterIntensityHashMap);
		editParams.setRewardedFilterIds(rewardedFilterIds);
		editParams.setFilterValues(filterValues);
		editParams.setAdjustmentValues(adjustmentValues);
		editParams.setSharpenValue(sharpenValue);
		editParams.setFocusValues(focusValues);
		editParams.setVignetteValue(vignetteValue);
		editParams.setDrawParams(drawParams);
		editParams.setRewardedBrushIds(rewardedBrushIds);
		editParams.setMagicBrushParams(magicBrushParams);
		editParams.setRewardedMagicBrushIds(rewardedMagicBrushIds);
		editParams.setLayerObjectList(layerObjectList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved tool panel is restored: the panels take their option and state from this
		// activity when it opens them, which a saved state cannot rebuild.
		super.onCreate(null);
		setContentView(R.layout.activity_edit_photo);

		// Worked example: a 1080 x 1920 screen gives a diagonal of sqrt(1080² + 1920²) ≈ 2202 px,
		// so preview crops are capped at 1101 px on the longer side.
		SCREEN_SIZE = UtilityClass.getScreenSize(this);
		double diagonalSquare = Math.pow(SCREEN_SIZE.x, 2) + Math.pow(SCREEN_SIZE.y, 2);
		SCREEN_DIAGONAL = (int) Math.sqrt(diagonalSquare);
		MAX_PREVIEW_IMAGE_SIZE = SCREEN_DIAGONAL / 2;

		// Longest side of the image built by getFinalEditedImage.
		MAX_OUTPUT_IMAGE_SIZE = 1920;

		TextOptions.initialize(this);

		MobileAds.initialize(this);

		// The banner is hidden for purchased users, and loadBannerAd skips the request for them.
		initBannerAd();
		loadBannerAd();

		// Must run before any panel opens, since getEditFragment reads these fields.
		initializeEditingParameters();

		bitmapOperation = new BitmapOperation(this);


		TopNavBar topNavBar = new TopNavBar(findViewById(R.id.top_bar));
		topNavBar.useImageAsBackButton();
		topNavBar.titleText.setText("Edit Photo");
		topNavBar.backButtonText.setText("Cancel");
		topNavBar.nextButtonText.setText("Done");

		// Cancel finishes without calling saveEditingParameters.
		topNavBar.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivityWithResult(RESULT_CANCELED);
			}
		});
		topNavBar.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEditingParameters();
				finishActivityWithResult(RESULT_OK);
			}
		});

		preview = findViewById(R.id.preview);
		// Holding a finger on the preview hides the edited layer so the cropped source beneath
		// shows, giving a before/after comparison; lifting restores it. Returning true keeps the
		// gesture, so ACTION_UP reaches this listener.
		preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					preview.findViewById(R.id.active_image_view).setVisibility(View.INVISIBLE);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					preview.findViewById(R.id.active_image_view).setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

		{
			// Each tool button gets a pressed-state touch effect and routes its clicks to onClick.
			setClickListener(findViewById(R.id.crop_button));
			setClickListener(findViewById(R.id.filter_button));
			setClickListener(findViewById(R.id.adjustment_button));
			setClickListener(findViewById(R.id.sharpen_button));
			setClickListener(findViewById(R.id.focus_button));
			setClickListener(findViewById(R.id.vignette_button));
			setClickListener(findViewById(R.id.draw_button));
			setClickListener(findViewById(R.id.magic_brush_button));
			setClickListener(findViewById(R.id.emoji_button));
			setClickListener(findViewById(R.id.text_button));
			setClickListener(findViewById(R.id.perspective_button));
		}

		{
			// Posting waits until the holder has been laid out, so centerFitView has its size; the
			// inner post then measures the preview only after the new fit has been applied.
			ViewGroup previewHolder = findViewById(R.id.preview_holder);
			previewHolder.post(() -> {
				determinePreviewSize();
				setPreviewImages();
				preview.post(new Runnable() {
					@Override
					public void run() {
						previewRectOnScreen = UtilityClass.getRectOnScreen(preview);
					}
				});
			});
		}
	}

	private void setClickListener(View button) {
		button.setOnTouchListener(new PressedStateOnTouchListener());
		button.setOnClickListener(this);
	}

	/**
	 * Fits the preview to the cropped bitmap's aspect ratio inside the holder; it does nothing
	 * until a cropped bitmap exists.
	 */
	private void determinePreviewSize() {
		if (mainCroppedImageBitmap == null)
			return;
		ViewGroup previewHolder = findViewById(R.id.preview_holder);

		int w = mainCroppedImageBitmap.getWidth();
		int h = mainCroppedImageBitmap.getHeight();

		UtilityClass.centerFitView(preview, new Size(w, h), previewHolder);
	}

	/**
	 * The inactive layer shows the cropped source and the active layer the edited result; a null
	 * bitmap leaves that layer unchanged.
	 */
	private void setPreviewImages() {
		{
			if (mainCroppedImageBitmap != null) {
				ImageView imageView = preview.findViewById(R.id.inactive_image_view);
				imageView.setImageBitmap(mainCroppedImageBitmap);
			}

			if (editedImageBitmap != null) {
				ImageView imageView = preview.findViewById(R.id.active_image_view);
				imageView.setImageBitmap(editedImageBitmap);
			}
		}
	}

	@Override
	public void onClick(View v) {
		editButtonClickOperation(v.getId());
	}

	/**
	 * Panels are built off the UI thread because getEditFragment decodes and edits bitmaps. The
	 * progress dialog blocks input meanwhile and is hidden on the UI thread whether or not a panel
	 * was made.
	 */
	private void editButtonClickOperation(int id) {
		showProgressBar();
		new Thread(new Runnable() {
			@Override
			public void run() {

				// An id with no matching button yields null, and then no panel is added.
				BaseEditFragment fragment = ((id == R.id.crop_button) ? getEditFragment(Option.CROP) :
						((id == R.id.filter_button) ? getEditFragment(Option.FILTER) :
								((id == R.id.adjustment_button) ? getEditFragment(Option.ADJUSTMENT) :
										((id == R.id.sharpen_button) ? getEditFragment(Option.SHARPEN) :
												((id == R.id.focus_button) ? getEditFragment(Option.FOCUS) :
														((id == R.id.vignette_button) ? getEditFragment(Option.VIGNETTE) :
																((id == R.id.draw_button) ? getEditFragment(Option.DRAW) :
																		((id == R.id.magic_brush_button) ? getEditFragment(Option.MAGIC_BRUSH) :
																				((id == R.id.emoji_button) ? getEditFragment(Option.LAYER, LayerBaseFragment.LAYER_TYPE_EMOJI) :
																						((id == R.id.text_button) ? getEditFragment(Option.LAYER, LayerBaseFragment.LAYER_TYPE_TEXT) :
																								((id == R.id.perspective_button) ? getEditFragment(Option.PERSPECTIVE) :
																										(null))))))))))));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fragment != null) {
							addFragment(fragment);
						}
						hideProgressBar();
					}
				});
			}
		}).start();
	}


	/**
	 * The layer type only matters for LAYER, so 0 is passed for every other tool.
	 */
	private BaseEditFragment getEditFragment(Option option) {
		return getEditFragment(option, 0);
	}

	/**
	 * Builds the panel for one tool and seeds it with the current working values. Afterwards every
	 * panel also gets the edited preview and the image with all tools before this one applied.
	 * When the panel uses the active/inactive preview, it also gets that image with all later
	 * tools applied.
	 */
	private BaseEditFragment getEditFragment(Option option, int layerType) {

		BaseEditFragment fragment = null;

		if (option == Option.CROP) {
			// The crop panel works on a fresh decode of the source path, bounded by the screen
			// diagonal, so it shows the whole source rather than the previous crop; a 30 dp square
			// center crop of it serves as the blur-background icon.
			Bitmap cropImageBitmap = getBitmapFromPath(SCREEN_DIAGONAL);
			Bitmap bitmapForBlurBackgroundIcon = BitmapOperation.getCenterCroppedBitmap(cropImageBitmap, 1.0f, UtilityClass.convertDpToPixel(30f, this));

			CropFragment cropFragment = new CropFragment(option);
			cropFragment.setCropImageBitmap(cropImageBitmap);
			cropFragment.setDefaultCropParams(cropParams);
			cropFragment.setImagePath(imagePath);
			cropFragment.setBitmapForBlurBackgroundIcon(bitmapForBlurBackgroundIcon);
			fragment = cropFragment;
		} else if (option == Option.PERSPECTIVE) {
			PerspectiveFragment perspectiveFragment = new PerspectiveFragment(option);
			perspectiveFragment.setDefaultPerspectiveParams(perspectiveParams);
			fragment = perspectiveFragment;
		} else if (option == Option.FILTER) {
			FilterFragment filterFragment = new FilterFragment(option);
			filterFragment.setValues(this.filterValues);
			filterFragment.setRewardedIds(this.rewardedFilterIds);
			fragment = filterFragment;
		} else if (option == Option.ADJUSTMENT) {
			AdjustmentFragment adjustmentFragment = new AdjustmentFragment(option);
			adjustmentFragment.setOptionValues(adjustmentValues);
			fragment = adjustmentFragment;
		} else if (option == Option.SHARPEN) {
			SharpenFragment sharpenFragment = new SharpenFragment(option);
			sharpenFragment.setValue(sharpenValue);
			fragment = sharpenFragment;
		} else if (option == Option.FOCUS) {
			FocusFragment focusFragment = new FocusFragment(option);
			focusFragment.setValues(focusValues);
			fragment = focusFragment;
		} else if (option == Option.VIGNETTE) {
			VignetteFragment vignetteFragment = new VignetteFragment(option);
			vignetteFragment.setValue(vignetteValue);
			fragment = vignetteFragment;
		} else if (option == Option.DRAW) {
			DrawFragment drawFragment = new DrawFragment(option, DrawFragment.TYPE.NORMAL);
			drawFragment.setDrawParams(drawParams);
			drawFragment.setRewardedIds(rewardedBrushIds);
			fragment = drawFragment;
		} else if (option == Option.MAGIC_BRUSH) {
			DrawFragment drawFragment = new DrawFragment(option, DrawFragment.TYPE.MAGIC_BRUSH);
			drawFragment.setDrawParams(magicBrushParams);
			drawFragment.setRewardedIds(rewardedMagicBrushIds);
			fragment = drawFragment;
		} else if (option == Option.LAYER) {
			if (layerType == LayerBaseFragment.LAYER_TYPE_EMOJI) {
				fragment = new EmojiFragment(option);
			} else {
				fragment = new TextFragment(option);
			}

			LayerBaseFragment baseFragment = (LayerBaseFragment) fragment;
			// Layer panels edit a clone, so the working list changes only when the panel is
			// confirmed and its list is read back.
			baseFragment.setLayerObjectList(layerObjectList.getCloned());
		}

		if (fragment == null) {
			return fragment;
		}

		{
			// For CROP the pre-option list is empty, so mainEditableImage is
			// mainCroppedImageBitmap itself; for FOCUS it is the cropped image after perspective,
			// filter, adjustment and sharpen.
			Bitmap mainEditableImage = getPreEditedImage(mainCroppedImageBitmap, option);

			fragment.setPreviewImage(editedImageBitmap);
			fragment.setMainEditableImage(mainEditableImage);
			if (fragment.isActiveInactivePreviewSystemEnabled()) {
				// Example: for ADJUSTMENT the inactive image carries sharpen, vignette, draw,
				// magic brush and layers on top of the editable image. Focus is left out because
				// it already sits in the pre-edit list.
				fragment.setInactivePreviewImage(getPostEditedImage(mainEditableImage, option));
			}
		}
		return fragment;
	}


	private void addFragment(BaseEditFragment fragment) {
		addOrRemoveEditFragment(true, fragment);
	}

	private void removeFragment(BaseEditFragment fragment) {
		addOrRemoveEditFragment(false, fragment);
	}

	/**
	 * Shared between the add and remove paths: each call sets them before its animator starts, and
	 * the update listener reads them every frame.
	 */
	private float startAlpha, endAlpha;
	private float startX, startY, endX, endY;
	private float startWidth, endWidth, startHeight, endHeight;

	/**
	 * Animates the main preview between its own frame and the panel's preview frame while fading
	 * the panel holder; touch is disabled for the whole animation and re-enabled in
	 * onAnimationEnd.
	 */
	private void addOrRemoveEditFragment(boolean doAdd, BaseEditFragment fragment) {
		setTouchEnabled(false);

		boolean isCropOrPerspective = (fragment instanceof CropFragment || fragment instanceof PerspectiveFragment);
		View fragmentHolder = findViewById(R.id.edit_fragment_holder);

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
		// A null interpolator makes the animator linear; easing is applied by hand in the update
		// listener so that alpha and position can follow different time curves.
		valueAnimator.setInterpolator(null);
		valueAnimator.setDuration(200);
		// Crop and perspective panels take 300 ms; all others take 200 ms.
		if (isCropOrPerspective) {
			valueAnimator.setDuration(300);
		}

		if (doAdd) {
			// The banner is destroyed while a panel is open and loaded again when one is removed.
			stopBannerAd();

			fragmentHolder.setVisibility(View.VISIBLE);
			// The holder starts transparent so the panel fades in with the animation rather than
			// appearing at once.
			fragmentHolder.setAlpha(0);

			getSupportFragmentManager().beginTransaction()
					.add(fragmentHolder.getId(), fragment)
					.commit();


			startAlpha = 0;
			endAlpha = 1;

			// The target frame is known only once the panel has laid out its preview, so the
			// animation waits for onReady before reading it and starting.
			fragment.setReadyListener(new BaseEditFragment.ReadyListener() {
				@Override
				public void onReady() {
					startX = previewRectOnScreen.left;
					endX = fragment.getPreviewRectOnScreen().left;

					startY = previewRectOnScreen.top;
					endY = fragment.getPreviewRectOnScreen().top;

					startWidth = previewRectOnScreen.width();
					endWidth = fragment.getPreviewRectOnScreen().width();

					startHeight = previewRectOnScreen.height();
					endHeight = fragment.getPreviewRectOnScreen().height();

					fragment.onAddingStarted();
					valueAnimator.start();
				}
			});
		} else {
			// Removing needs no wait because the panel's preview is already laid out; when removal
			// follows a confirmed edit, previewRectOnScreen has just been remeasured for the new
			// image.
			loadBannerAd();

			startAlpha = 1;
			endAlpha = 0;
			startX = fragment.getPreviewRectOnScreen().left;
			endX = previewRectOnScreen.left;

			startY = fragment.getPreviewRectOnScreen().top;
			endY = previewRectOnScreen.top;

			startWidth = fragment.getPreviewRectOnScreen().width();
			endWidth = previewRectOnScreen.width();

			startHeight = fragment.getPreviewRectOnScreen().height();
			endHeight = previewRectOnScreen.height();

			fragment.onRemovingStarted();
			valueAnimator.start();
		}

		// Crop and perspective panels keep their own preview in place; only the main preview
		// moves.
		boolean fragmentPreviewNeedNotToScale = isCropOrPerspective;
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float valForPreview = (float) animation.getAnimatedValue();

				// When adding one of these, the preview motion runs in the first half of the
				// animation: progress 0.25 becomes 0.5, and anything from 0.5 on becomes 1. The
				// fade still spans the whole run.
				if (fragmentPreviewNeedNotToScale && doAdd) {
					valForPreview = Math.min(valForPreview / 0.5f, 1F);
				}
				valForPreview = Helper.getPositionWithAccelerateDecelerateInterpolation(valForPreview);

				float x = Helper.getCurrentValue(startX, endX, valForPreview);
				float y = Helper.getCurrentValue(startY, endY, valForPreview);
				float width = Helper.getCurrentValue(startWidth, endWidth, valForPreview);
				float height = Helper.getCurrentValue(startHeight, endHeight, valForPreview);

				{
					//set preview values
					UtilityClass.setLocationOnScreen(preview, (int) x, (int) y);
					preview.setPivotX(0);
					preview.setPivotY(0);
					// With the pivot at the top-left corner, scaling keeps that corner on (x, y),
					// so the scaled view covers exactly the interpolated rectangle; a 1000 px wide
					// preview animating to 500 px gets scale 0.5.
					preview.setScaleX(width / preview.getWidth());
					preview.setScaleY(height / preview.getHeight());

				}

				if (!fragmentPreviewNeedNotToScale) {
					// Moves the panel's preview along the same rectangle so both images stay
					// aligned during the transition.
					View fragmentPreview = fragment.getPreview();
					UtilityClass.setLocationOnScreen(fragmentPreview, (int) x, (int) y);
					fragmentPreview.setPivotX(0);
					fragmentPreview.setPivotY(0);
					fragmentPreview.setScaleX(width / fragmentPreview.getWidth());
					fragmentPreview.setScaleY(height / fragmentPreview.getHeight());
				}


				float valForAlpha = Helper.getPositionWithAccelerateDecelerateInterpolation((float) animation.getAnimatedValue());
				float alpha = Helper.getCurrentValue(startAlpha, endAlpha, valForAlpha);
				fragmentHolder.setAlpha(alpha);

			}
		});
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				// The panel is removed from the fragment manager only after the fade-out ends, so
				// it stays visible while animating away; the holder is reset to invisible and
				// transparent for the next add.
				if (doAdd) {
					fragment.onAddingFinished();
				} else {
					getSupportFragmentManager().beginTransaction().remove(fragment).commit();
					fragmentHolder.setVisibility(View.INVISIBLE);
					fragmentHolder.setAlpha(0);
					fragment.onRemovingFinished();
				}

				setTouchEnabled(true);
			}
		});
	}

	@Override
	public void onIndividualOptionEditingDone(BaseEditFragment fragment) {
		showProgressBar();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (fragment instanceof CropFragment) {
					CropParams cropParams = ((CropFragment) fragment).getCropParams();
					// A null crop result keeps the previous crop settings.
					if (cropParams != null) {
						EditPhotoActivity.this.cropParams = cropParams;
					}
					try {
						// The preview source is cropped again at preview size; all other edits are
						// then re-applied to it below. If cropping fails, the previous bitmap stays.
						Bitmap croppedImageBitmap = getCroppedImageForCropParams(MAX_PREVIEW_IMAGE_SIZE);
						if (croppedImageBitmap != null)
							mainCroppedImageBitmap = croppedImageBitmap;
					} catch (Exception e) {
					}
				} else if (fragment instanceof PerspectiveFragment) {
					perspectiveParams = ((PerspectiveFragment) fragment).getPerspectiveParams();
				} else if (fragment instanceof FilterFragment) {

					// For filter, adjustment and focus, the helper is given the working array as
					// its target, so the field reference itself is never replaced.
					Helper.setArrayValuesFromAnotherArray(filterValues, ((FilterFragment) fragment).getValues());

				} else if (fragment instanceof AdjustmentFragment) {

					Helper.setArrayValuesFromAnotherArray(adjustmentValues, ((AdjustmentFragment) fragment).getOptionValues());

				} else if (fragment instanceof SharpenFragment) {
					sharpenValue = ((SharpenFragment) fragment).getValue();
				} else if (fragment instanceof FocusFragment) {

					Helper.setArrayValuesFromAnotherArray(focusValues, ((FocusFragment) fragment).getValues());


				} else if (fragment instanceof VignetteFragment) {
					vignetteValue = ((VignetteFragment) fragment).getValue();
				} else if (fragment instanceof DrawFragment) {
					DrawFragment drawFragment = (DrawFragment) fragment;
					// One panel class serves both brushes; its type decides which working
					// parameters receive the result.
					if (drawFragment.getType() == DrawFragment.TYPE.NORMAL)
						drawParams = drawFragment.getDrawParams();
					else
						magicBrushParams = drawFragment.getDrawParams();
				} else if (fragment instanceof LayerBaseFragment) {
					layerObjectList = ((LayerBaseFragment) fragment).getLayerObjectList();
				}

				// Every tool is re-applied in Option order; the previous editedImageBitmap is
				// replaced here but not recycled.
				editedImageBitmap = applyAllEditingToImage(mainCroppedImageBitmap);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						determinePreviewSize();
						setPreviewImages();

						preview.post(new Runnable() {
							@Override
							public void run() {
								// Remeasuring after the preview has been refitted gives
								// removeFragment the frame the panel should shrink back into.
								previewRectOnScreen = UtilityClass.getRectOnScreen(preview);

								removeFragment(fragment);
								hideProgressBar();
							}
						});
					}
				});
			}
		}).start();
	}

	@Override
	public void onIndividualOptionEditingCanceled(BaseEditFragment fragment) {
		// Cancel only animates the panel away; no working value or bitmap is changed.
		removeFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// While a panel occupies the holder, back is handed to it; otherwise it cancels the whole
		// editor.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.edit_fragment_holder);
		if (fragment != null && fragment instanceof BaseEditFragment) {
			((BaseEditFragment) fragment).onBackPressed();
		} else {
			finishActivityWithResult(RESULT_CANCELED);
		}
	}

	private void finishActivityWithResult(int resultCode) {
		// The result intent carries no extras.
		setResult(resultCode, new Intent());

		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private ProgressDialog progressDialog;

	/**
	 * Any dialog already open is dismissed first, so at most one is tracked. The dialog shows only
	 * a spinner on a transparent, undimmed window and cannot be cancelled by the user.
	 */
	private void showProgressBar() {
		hideProgressBar();
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setContentView(new ProgressBar(this));
		progressDialog.setCancelable(false);
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void hideProgressBar() {
		// Works when no dialog exists or it was already dismissed, and always clears the
		// reference.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	private AdView bannerAdView;

	private void initBannerAd() {
		bannerAdView = findViewById(R.id.ad_view);

		// Purchase state is read from shared preferences on each call; purchased users get a
		// hidden banner and no ad requests.
		boolean isPurchased = SharedPrefsUtil.isAppPurchased(this);
		bannerAdView.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
	}

	private void loadBannerAd() {
		if (!SharedPrefsUtil.isAppPurchased(this)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerAdView.loadAd(adRequest);
		}
	}


	private void stopBannerAd() {
		bannerAdView.destroy();
	}


	private Bitmap applyAllEditingToImage(Bitmap croppedImageBitmap) {
		List<Option> options = new ArrayList<>();
		// CROP is in the list, but editImage has no branch for it, so the input bitmap must
		// already be cropped.
		for (int i = 0; i < Option.values().length; i++)
			options.add(Option.values()[i]);
		return editImage(croppedImageBitmap, options);
	}


	/**
	 * Crops the source file with the current crop settings, capping the longer side of the result
	 * at maxSize. With maxSize 1101, a 3000 x 2000 crop rect is rendered at 1101, while an 800 x
	 * 600 one stays at 800. Any exception, including missing crop settings, returns null.
	 */
	private Bitmap getCroppedImageForCropParams(int maxSize) {
		try {
			Rect cropRect = new Rect(cropParams.imageCropRectLeft, cropParams.imageCropRectTop, cropParams.imageCropRectRight, cropParams.imageCropRectBottom);
			int maxCropRectSize = Math.max(cropRect.width(), cropRect.height());
			int scaledMaxCropRectSize = maxCropRectSize <= maxSize ? maxCropRectSize : maxSize;

			Bitmap backgroundBitmap = null;
			// backgroundTypePosition indexes values(), so it depends on the declaration order of
			// BackgroundType.
			BackgroundData.BackgroundType type = BackgroundData.BackgroundType.values()[cropParams.backgroundTypePosition];
			if (type == BackgroundData.BackgroundType.BLUR) {
				// The blur radius is a quarter of the capped size; for example, 1101 gives 275.
				int blurRadius = (int) (scaledMaxCropRectSize * 0.25f);
				backgroundBitmap = bitmapOperation.getCenterCroppedBitmapFromPath(imagePath, cropParams.ratio, blurRadius);
			}

			Drawable backgroundDrawable = BackgroundData.getDrawable(type, cropParams.backgroundPosition, backgroundBitmap, this);

			Bitmap croppedImageBitmap = ImageCropView.cropImage(imagePath, cropRect, cropParams.rotation, cropParams.flipState,
					backgroundDrawable,
					cropParams.ratio,
					scaledMaxCropRectSize);
			// The blur source is only needed during cropping and is recycled afterwards.
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
			}

			return croppedImageBitmap;

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Decodes the uncropped source bounded by maxSize and shrinks it further if the decoder still
	 * returned a larger bitmap. The first bitmap is recycled only when resizing produced a new
	 * one, and any failure returns null.
	 */
	private Bitmap getBitmapFromPath(int maxSize) {
		try {
			Bitmap croppedBitmap = bitmapOperation.getBitmapFromPath(imagePath, maxSize, maxSize, true);
			if (croppedBitmap.getWidth() > maxSize || croppedBitmap.getHeight() > maxSize) {
				Bitmap resizedBitmap = BitmapOperation.createResizedBitmap(croppedBitmap, maxSize);
				if (croppedBitmap != resizedBitmap)
					croppedBitmap.recycle();
				croppedBitmap = resizedBitmap;
			}
			return croppedBitmap;

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Builds the full-size output, at most 1920 px on the longer side: cropped when crop settings
	 * exist, otherwise the plain source, then with every tool applied. The input is recycled when
	 * editing produced a new bitmap.
	 */
	private Bitmap getFinalEditedImage() {
		Bitmap finalImage = null;
		if (cropParams != null) {
			finalImage = getCroppedImageForCropParams(MAX_OUTPUT_IMAGE_SIZE);
		} else {
			finalImage = getBitmapFromPath(MAX_OUTPUT_IMAGE_SIZE);
		}

		if (finalImage != null) {
			Bitmap editedImage = applyAllEditingToImage(finalImage);
			if (finalImage != editedImage) {
				finalImage.recycle();
			}
			return editedImage;
		}
		return null;
	}

	/**
	 * The image a panel edits on: all tools earlier in Option order, plus any same-priority
	 * partner that comes later.
	 */
	public Bitmap getPreEditedImage(Bitmap croppedHighQualityImage, Option option) {
		return editImage(croppedHighQualityImage, Option.getPreOptions(option));
	}

	/**
	 * The tools drawn over a panel's result: all later tools, minus a same-priority partner
	 * already in the pre list.
	 */
	public Bitmap getPostEditedImage(Bitmap croppedHighQualityImage, Option option) {
		return editImage(croppedHighQualityImage, Option.getPostOptions(option));
	}

	/**
	 * Applies the listed tools in list order, each with its current working value; CROP has no
	 * branch and passes the image through unchanged.
	 */
	private Bitmap editImage(Bitmap croppedHighQualityImage, List<Option> options) {
		Bitmap image = croppedHighQualityImage;
		for (int i = 0; i < options.size(); i++) {
			Bitmap tmp = image;
			Option option = options.get(i);
			if (option == Option.PERSPECTIVE) {
				image = PerspectiveFragment.editImage(image, perspectiveParams);
			} else if (option == Option.FILTER) {
				image = FilterFragment.editImage(image, this, filterValues);
			} else if (option == Option.ADJUSTMENT) {
				image = AdjustmentFragment.editImage(image, this, adjustmentValues);
			} else if (option == Option.SHARPEN) {
				image = SharpenFragment.editImage(image, this, sharpenValue);
			} else if (option == Option.FOCUS) {
				image = FocusFragment.editImage(image, this, focusValues);
			} else if (option == Option.VIGNETTE) {
				image = VignetteFragment.editImage(image, this, vignetteValue);
			} else if (option == Option.DRAW) {
				image = DrawFragment.editImage(image, drawParams);
			} else if (option == Option.MAGIC_BRUSH) {
				image = DrawFragment.editImage(image, magicBrushParams);
			} else if (option == Option.LAYER) {
				image = LayerBaseFragment.editImage(image, layerObjectList);
			}

			//intermediate results are recycled, the source image is kept
			if (tmp != image && tmp != croppedHighQualityImage) {
				tmp.recycle();
			}
		}
		return image;
	}


	/**
	 * Declaration order is the rendering order of the pipeline, and ordinals drive getPreOptions
	 * and getPostOptions, so reordering constants changes what every panel sees.
	 */
	public enum Option {
		CROP("Crop"), PERSPECTIVE("Perspective"), FILTER("Filter"), ADJUSTMENT("Adjustment"), SHARPEN("Sharpen"), FOCUS("Focus"), VIGNETTE("Vignette"), DRAW("Draw"), MAGIC_BRUSH("Magic Brush"), LAYER("");

		final String name;

		Option(String name) {
			this.name = name;
		}

		/**
		 * ADJUSTMENT and FOCUS are paired, so whichever of the two is being edited sees the other
		 * already applied beneath it; other options have no partner and get null.
		 */
		private static Option[] getSamePriorityOptions(Option option) {
			return option == ADJUSTMENT ? new Option[]{FOCUS} : (option == FOCUS ? new Option[]{ADJUSTMENT} : null);
		}

		/**
		 * Example: for ADJUSTMENT this gives CROP, PERSPECTIVE, FILTER and then FOCUS; for FOCUS
		 * it gives CROP through SHARPEN, with ADJUSTMENT already among them.
		 */
		public static List<Option> getPreOptions(Option option) {
			List<Option> options = new ArrayList<>();
			for (int i = 0; i < option.ordinal(); i++)
				options.add(Option.values()[i]);

			Option[] samePriorityOptions = getSamePriorityOptions(option);
			if (samePriorityOptions != null) {
				for (int i = 0; i < samePriorityOptions.length; i++) {
					if (samePriorityOptions[i].ordinal() > option.ordinal()) {
						options.add(samePriorityOptions[i]);
					}
				}
			}
			return options;
		}

		/**
		 * Example: for ADJUSTMENT this gives SHARPEN, VIGNETTE, DRAW, MAGIC_BRUSH and LAYER, with
		 * FOCUS removed; for LAYER the list is empty.
		 */
		public static List<Option> getPostOptions(Option option) {
			List<Option> options = new ArrayList<>();

			for (int i = option.ordinal() + 1; i < Option.values().length; i++)
				options.add(Option.values()[i]);

			Option[] samePriorityOptions = getSamePriorityOptions(option);
			if (samePriorityOptions != null) {
				for (int i = 0; i < samePriorityOptions.length; i++) {
					if (samePriorityOptions[i].ordinal() > option.ordinal()) {
						options.remove(samePriorityOptions[i]);
					}
				}
			}
			return options;
		}
	}
}

/*
 * Static helpers behind the share page: they build the button area, copy a creation into the
 * gallery, and send it to other apps or to Facebook's share dialog. setShareAndSaveButtons adds
 * one optional highlighted button chosen by memory category, then a row holding every other Button
 * value. Each view is tagged with its Button id so the caller's single listener can dispatch. The
 * sharing methods wrap the file in a FileProvider content URI under the app's sharing authority
 * and report failures with a toast. saveFile reports failure through its return value instead.
 */
package com.mellarix.collagemaker.others.share_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.Utility;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

public class ShareAndSaveHelper
{
    
    /**
     * FB_POST and FB_STORY highlight Facebook, FB_PROFILE highlights Save with a two-line label,
     * and INSTA_FEED and INSTA_STORY highlight Instagram. Any other category, including null, gets
     * no highlighted button, because getFullName is only called in matched branches.
     */
    public static void setShareAndSaveButtons(LinearLayout buttonsHolder, boolean isVideo, MemoryCategory memoryCategory, View.OnClickListener listener)
    {
        Context context = buttonsHolder.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        Button focusedButton = null;
        String focusedButtonText = null;


        if (memoryCategory == MemoryCategory.FB_POST
                || memoryCategory == MemoryCategory.FB_STORY) {
            focusedButton = Button.FACEBOOK;
            focusedButtonText = "Share as " + memoryCategory.getFullName();
        }else if (memoryCategory == MemoryCategory.FB_PROFILE) {
            focusedButton = Button.SAVE;
            focusedButtonText = "Save & share on Facebook" +
                    "\nas Profile " + (isVideo ? "Video" : "Photo");
        }else if (memoryCategory == MemoryCategory.INSTA_FEED
                || memoryCategory == MemoryCategory.INSTA_STORY) {
            focusedButton = Button.INSTAGRAM;
            focusedButtonText = "Share as " + memoryCategory.getFullName();
        }

        if (focusedButton != null) {
            // The highlighted layout is added before the row, so it appears above the smaller
            // buttons.
            View focusedButtonLayout = inflater.inflate(R.layout.share_and_save_focused_button_layout, buttonsHolder, false);
            buttonsHolder.addView(focusedButtonLayout);

            View focusedButtonView = focusedButtonLayout.findViewById(R.id.button);
            ImageView focusedButtonIcon = focusedButtonLayout.findViewById(R.id.icon);
            TextView focusedButtonTitle = focusedButtonLayout.findViewById(R.id.text);

            focusedButtonView.setBackgroundColor(focusedButton.getBackgroundColor());
            focusedButtonView.setOnClickListener(listener);
            focusedButtonView.setTag(focusedButton.getId());
            focusedButtonIcon.setImageResource(focusedButton.getIconId());
            focusedButtonTitle.setText(focusedButtonText);
        }


        LinearLayout buttonsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Without a highlighted button, the row gets 40dp above and below; with one, it gets 20dp.
        buttonsLayoutParams.setMargins(0,
                Utility.convertDpToPixel(focusedButton == null ? 40 : 20, context),
                0,
                Utility.convertDpToPixel(focusedButton == null ? 40 : 20, context));
        buttonsLayoutParams.gravity = Gravity.CENTER;
        buttonsHolder.addView(buttonsLayout, buttonsLayoutParams);

        // Buttons are added in enum declaration order, skipping the highlighted one so no Button
        // appears twice.
        for (int i = 0 ; i < Button.values().length ; i++) {
            Button currentButton = Button.values()[i];
            if (currentButton == focusedButton) {
                continue;
            }

            View buttonLayout = inflater.inflate(R.layout.share_and_save_non_focused_button_layout, buttonsLayout, false);
            buttonsLayout.addView(buttonLayout);

            ImageView iconImage = buttonLayout.findViewById(R.id.icon);
            TextView buttonName = buttonLayout.findViewById(R.id.text);

            buttonLayout.setOnClickListener(listener);
            buttonLayout.setTag(currentButton.getId());
            iconImage.setImageResource(currentButton.getIconId());
            iconImage.setBackgroundColor(currentButton.getBackgroundColor());
            buttonName.setText(currentButton.getName());
        }

        // Spread the non-focused buttons over the free width, at most 50dp apart
        buttonsHolder.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posting delays this until after layout, when getWidth returns measured sizes
                // instead of zero.
                int numberOfButtons = buttonsLayout.getChildCount();
                int emptySpace = buttonsHolder.getWidth() - buttonsLayout.getWidth();

                // Nothing changes when the row already fills or overflows the holder.
                if (emptySpace > 0) {
                    // Integer division splits the free space into numberOfButtons + 1 gaps. For
                    // example, a 360px holder with a 240px row and 4 buttons gives 120 / 5 = 24px,
                    // which is converted to dp, capped at 50dp and converted back.
                    float marginDp = Utility.convertPixelToDp(emptySpace / (numberOfButtons + 1), context);
                    marginDp = Math.min(marginDp, 50.0F);
                    int margin = Utility.convertDpToPixel(marginDp, context);
                    for (int i = 0 ; i < numberOfButtons ; i++) {
                        // The first button keeps its margin, and only the gaps between buttons are
                        // widened.
                        if (i > 0) {
                            View button = buttonsLayout.getChildAt(i);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                            layoutParams.leftMargin = margin;
                            button.requestLayout();
                        }
                    }
                }
            }
        });
    }


    /**
     * Copies the source into a new file from FileOperation and registers it with the media
     * scanner. The two branches differ only in whether the target is a video or an image file. Any
     * exception is printed and yields false.
     */
    public static boolean saveFile(Context context, boolean isVideo, String sourcePath)
    {
        boolean saved = false;
        try {
            if (isVideo) {
                File savingFile = FileOperation.getNewSavingVideoFile();
                FileOperation.copyFile(new File(sourcePath), savingFile);
                scanToGallery(context, savingFile);
            }else {
                File savingFile = FileOperation.getNewSavingImageFile();
                FileOperation.copyFile(new File(sourcePath), savingFile);
                scanToGallery(context, savingFile);
            }
            saved = true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }


    private static void scanToGallery(Context context, File file)
    {
        Utility.scanToGallery(context, file);
    }

    /**
     * A null packageName opens the system chooser. A non-null one targets that package only if it
     * has a launch intent, otherwise it toasts "App not found". The read-URI grant lets the
     * receiver open the content URI.
     */
    public static void shareToOtherApps(Context context, boolean isVideo, String sourceFilePath, String packageName)
    {
        try {
            final Intent shareIntent;
            if (isVideo) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
                        .getUriForFile(context, context.getString(R.string.sharing_file_provider_authority_name), new File(sourceFilePath)));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
                        .getUriForFile(context, context.getString(R.string.sharing_file_provider_authority_name), new File(sourceFilePath)));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (packageName != null) {
                if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                    shareIntent.setPackage(packageName);
                    context.startActivity(shareIntent);
                }else {
                    Toast.makeText(context, "App not found", Toast.LENGTH_SHORT).show();
                }
            }else {
                context.startActivity(Intent.createChooser(shareIntent, "Share via..."));
            }
        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Problem occurred while sharing", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds Facebook SDK share content with the app-name hashtag, then shows the dialog in native
     * mode only if canShow accepts the content; otherwise it toasts "Unable to share".
     */
    public static void shareToFacebook(Activity activity, boolean isVideo, String sourceFilePath)
    {
        try {
            String hashtag = "#" + Utility.getAppName(activity);
            ShareContent content;
            if (isVideo) {
                Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.sharing_file_provider_authority_name), new File(sourceFilePath));
                ShareVideo video =
                        new ShareVideo.Builder().setLocalUrl(uri).build();
                content =
                        new ShareVideoContent.Builder()
                                .setVideo(video)
                                .setShareHashtag(
                                        new ShareHashtag.Builder()
                                                .setHashtag(hashtag)
                                                .build())
                                .build();
            }else {
                Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.sharing_file_provider_authority_name), new File(sourceFilePath));
                // The photo is passed as a content URI through setImageUrl rather than as a
                // decoded bitmap.
                SharePhoto photo = new SharePhoto.Builder().setImageUrl(uri).build();
                content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .setShareHashtag(
                                new ShareHashtag.Builder()
                                        .setHashtag(hashtag)
                                        .build())
                        .build();
            }
            ShareDialog shareDialog = new ShareDialog(activity);
            if (shareDialog.canShow(content)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            }else {
                Toast.makeText(activity, "Unable to share", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            Toast.makeText(activity, "Problem occurred while sharing", Toast.LENGTH_SHORT).show();
        }
    }
}

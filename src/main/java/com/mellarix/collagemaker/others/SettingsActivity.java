/*
 * Shows the settings screen. The toolbar back arrow finishes the activity, and the size of the
 * creations folder is computed off the UI thread and written into a text view. clickEvent routes
 * each button by its view id to a share, link, store, purchase, rating, contact or memory-clearing
 * action. Every action except clearing memories first requires a network connection, and clearing
 * memories hands a refresh callback to MemoryActivity so the size text can be recomputed.
 */
package com.mellarix.collagemaker.others;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mellarix.collagemaker.BaseActivity;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.template_memory.MemoryActivity;
import com.mellarix.collagemaker.util.CheckNetwork;
import com.mellarix.collagemaker.util.ContextActivityExtensionsKt;
import com.mellarix.collagemaker.util.FileOperation;
import com.mellarix.collagemaker.util.RatingDialog;
import com.mellarix.collagemaker.util.Utility;

import java.io.File;

public class SettingsActivity extends BaseActivity {

    /**
     * Holds the activity itself, assigned during construction, and is passed below wherever a
     * Context is needed.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(view -> finish());

        setMemoriesSizeText();
    }

    private void setMemoriesSizeText(){
        final TextView sizeTextView = findViewById(R.id.memory_size_text_view);
        // Clears the previous size so an old value is not shown while the new one is computed,
        // which matters when this runs again after memories are deleted.
        sizeTextView.setText("");
        // Sizing the folder happens on a plain background thread, and the text view may only be
        // touched on the UI thread, hence runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                final long memoriesSize = FileOperation.getCreationsFolderSize(context);
                // formatFileSize turns the byte count into a short localized string with a unit
                // suffix such as KB or MB.
                final String sizeText = Formatter.formatFileSize(SettingsActivity.this, memoriesSize);
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sizeTextView.setText(sizeText);
                    }
                });
            }
        }.start();
    }

    // Page types: 0 = Facebook, 1 = Instagram, 2 = Twitter, 3 = YouTube
    public void clickEvent(View view) {
        // Only the clear-memory button works offline. Any other button, including rating and
        // restore purchase, shows the no-internet alert instead when there is no connection.
        if(view.getId() != R.id.clear_memory_btn && !CheckNetwork.isConnected(context)) {
            Utility.showNoInternetAlert(context);
        } else {
            switch (view.getId()) {
                case R.id.tell_a_friend_btn:
                    Utility.shareThisAppThroughIntent(context);
                    break;
                case R.id.like_company_fb_btn:
                    // getValidPageUrl receives the page URL, the page id and the page-type code,
                    // and its result is what gets opened.
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.company_facebook_page_url), getString(R.string.company_facebook_page_id), 0));
                    break;
                case R.id.follow_company_twitter_btn:
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.company_twitter_page_url), getString(R.string.company_twitter_page_id), 2));
                    break;
                case R.id.follow_company_insta_btn:
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.company_insta_page_url), getString(R.string.company_insta_page_id), 1));
                    break;
                case R.id.subscribe_company_youtube_btn:
                    // Unlike the other page links, this URL is not passed through getValidPageUrl.
                    // It is opened as-is together with the package returned for page type 3.
                    Utility.openUrl(context, getString(R.string.company_youtube_page_url), Utility.getAppPackageForPageType(3));
                    break;
                case R.id.visit_company_web_btn:
                    Utility.openUrl(context, getString(R.string.company_website_url));
                    break;
                case R.id.grido_btn:
                    // Store entries pass a package name from string resources to openAppInStore.
                    Utility.openAppInStore(context, getString(R.string.grido_package));
                    break;
                case R.id.rise_up_labs_logo:
                    Utility.openUrl(context, getString(R.string.rise_up_labs_website_url));
                    break;
                case R.id.restore_purchase_btn:
                    StoreActivity.restorePurchase(this);
                    break;
                case R.id.rate_us_btn:
                    RatingDialog ratingDialog = new RatingDialog(context);
                    ratingDialog.create();
                    ratingDialog.show();
                    break;
                case R.id.clear_memory_btn:
                    File[] memoryFiles = FileOperation.getCreationsFolder(context).listFiles();
                    // listFiles returns null when the folder is missing or cannot be read, so both
                    // that case and an empty folder lead to the no-memory alert.
                    if (memoryFiles != null && memoryFiles.length > 0) {
                        // The runnable recomputes the size text whenever MemoryActivity runs it.
                        MemoryActivity.deleteAllMemories(SettingsActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                setMemoriesSizeText();
                            }
                        });
                    } else {
                        ContextActivityExtensionsKt.createSimpleSingleButtonAlert(
                                context,
                                null,
                                getString(R.string.settings_no_memory_message),
                                getString(R.string.settings_no_memory_alert_button_name),
                                () -> null
                        );
                    }
                    break;
                case R.id.contact_us_btn:
                    Utility.contactCompanyThroughEmail(context);
                    break;
                // These cases repeat the link, share and store actions above with a second set of
                // string resources.
                case R.id.like_vimory_fb_btn:
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.vimory_facebook_page_url), getString(R.string.vimory_facebook_page_id), 0));
                    break;
                case R.id.follow_vimory_twitter_btn:
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.vimory_twitter_page_url), getString(R.string.vimory_twitter_page_id), 2));
                    break;
                case R.id.follow_vimory_insta_btn:
                    Utility.openUrl(context, Utility.getValidPageUrl(context, getString(R.string.vimory_insta_page_url), getString(R.string.vimory_insta_page_id), 1));
                    break;
                case R.id.subscribe_vimory_youtube_btn:
                    Utility.openUrl(context, getString(R.string.vimory_youtube_page_url), Utility.getAppPackageForPageType(3));
                    break;
                case R.id.visit_vimory_web_btn:
                    Utility.openUrl(context, getString(R.string.vimory_website_url));
                    break;
                case R.id.tell_a_friend_vimory_btn:
                    Utility.shareVimoryThroughIntent(context);
                    break;
                case R.id.vimory_btn:
                    Utility.openAppInStore(context, getString(R.string.vimory_package));
                    break;
                case R.id.gif_maker_btn:
                    Utility.openAppInStore(context, getString(R.string.gif_maker_package));
                    break;
                case R.id.slideshow_maker_btn:
                    Utility.openAppInStore(context, getString(R.string.slideshow_maker_package));
                    break;
                case R.id.photo_editor_btn:
                    Utility.openAppInStore(context, getString(R.string.photo_editor_package));
                    break;
            }
        }
    }
}

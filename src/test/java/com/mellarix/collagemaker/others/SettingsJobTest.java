/*
 * Checks Settings as reached from Home. It covers the displayed size of the creations folder, the
 * link buttons, the share chooser, the rating dialog, the restore message, clearing memories after
 * a confirmation, and offline behaviour. One creation is written and connectivity set online
 * before launch, so the first size shown is that image's size. click performs a click, drains the
 * main looper and returns the next started intent, or null if none was started. assertOpens
 * compares that intent's action and data URI.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.others.JobSupport.creation;
import static com.mellarix.collagemaker.others.JobSupport.dialogMessage;
import static com.mellarix.collagemaker.others.JobSupport.follow;
import static com.mellarix.collagemaker.others.JobSupport.launchHome;
import static com.mellarix.collagemaker.others.JobSupport.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.util.RatingDialog;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: Home's Settings button opens Settings: memory size and clearing, links, share, rate, contact, restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Assigned in the test before click is used.
     */
    private SettingsActivity settings;

    private Intent click(int id) {
        settings.findViewById(id).performClick();
        // Idling runs posted work so any started intent or dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    private void assertOpens(int id, String action, String uri) {
        Intent intent = click(id);
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void settingsJob() throws Exception {
        File memory = creation("creation_1", false, System.currentTimeMillis());
        // The folder holds only this image, so the expected folder size is the file's byte count.
        long size = new File(memory, "image.png").length();
        setOnline(true);
        HomeActivity home = launchHome().get();
        home.findViewById(R.id.settings_button).performClick();
        settings = follow(home, SettingsActivity.class);
        TextView sizeText = settings.findViewById(R.id.memory_size_text_view);
        // Waits until the size text equals that byte count formatted by Formatter.formatFileSize.
        waitUntil(() -> sizeText.getText().toString().equals(Formatter.formatFileSize(settings, size)));

        // Links open the pages (no Facebook or YouTube app here, so the web pages) and the store pages.
        assertOpens(R.id.like_company_fb_btn, Intent.ACTION_VIEW, settings.getString(R.string.company_facebook_page_url));
        assertOpens(R.id.subscribe_vimory_youtube_btn, Intent.ACTION_VIEW, settings.getString(R.string.vimory_youtube_page_url));
        assertOpens(R.id.visit_company_web_btn, Intent.ACTION_VIEW, settings.getString(R.string.company_website_url));
        assertOpens(R.id.grido_btn, Intent.ACTION_VIEW,
                settings.getString(R.string.store_web_link, settings.getString(R.string.grido_package)));
        // Contact uses ACTION_SENDTO with a mailto URI built from the contact address resource.
        assertOpens(R.id.contact_us_btn, Intent.ACTION_SENDTO, "mailto:" + settings.getString(R.string.company_contact_email));

        Intent share = click(R.id.tell_a_friend_btn);
        // Tell a friend starts a chooser that wraps a SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is the store link filled with this app's own package name.
        assertEquals(settings.getString(R.string.store_web_link, settings.getPackageName()), shared.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.rate_us_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed so that later dialogMessage calls read a later dialog.
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.restore_purchase_btn);
        // With no purchase to restore, a toast shows this message.
        assertEquals(settings.getString(R.string.purchase_restore_no_purchase_message), ShadowToast.getTextOfLatestToast());

        // Clear memory asks first, then empties the creations folder and measures it again.
        click(R.id.clear_memory_btn);
        // The first dialog asks for confirmation before deleting.
        assertEquals("Are you sure to delete all memories?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the folder is gone and the size text shows 0 bytes formatted.
        waitUntil(() -> !memory.exists() && sizeText.getText().toString().equals(Formatter.formatFileSize(settings, 0)));
        click(R.id.clear_memory_btn);
        // A second press with nothing left shows a different message instead of the question.
        assertEquals(settings.getString(R.string.settings_no_memory_message), dialogMessage());

        // Offline, every button but clear memory shows the no-internet alert instead.
        setOnline(false);
        // Offline, the click starts no activity, so click returns null and the no-internet alert
        // is showing.
        assertNull(click(R.id.tell_a_friend_btn));
        assertEquals(settings.getString(R.string.no_internet_message), dialogMessage());
        // A second link button also starts nothing, and the activity stays open.
        assertNull(click(R.id.like_vimory_fb_btn));
        assertFalse(settings.isFinishing());
    }
}

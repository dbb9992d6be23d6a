/*
 * Exercises the memories list from Home's Memories button. The setup writes three creation folders
 * of different ages and tells the media shadows the videos' length, sound and size. It then opens
 * the list and waits until its rows are bound. The single test then checks the sort order,
 * autoplay and the sound toggle, playback that moves with scrolling, opening and sharing, a single
 * delete, and delete-all. The helpers read view holders by adapter position, so they need those
 * rows laid out, and they share the fields set in openMemories.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.CollageTestSupport.waitUntil;
import static com.mellarix.collagemaker.others.JobSupport.app;
import static com.mellarix.collagemaker.others.JobSupport.creation;
import static com.mellarix.collagemaker.others.JobSupport.follow;
import static com.mellarix.collagemaker.others.JobSupport.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.others.share_page.ShareAndSaveActivity;
import com.mellarix.collagemaker.others.template_memory.CustomVideoView;
import com.mellarix.collagemaker.others.template_memory.MemoryActivity;
import com.mellarix.collagemaker.others.template_memory.RecyclerAdapter.MemoriesRecyclerAdapter;
import com.mellarix.collagemaker.others.template_memory.TemplateMemoryBaseActivity;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: Home's Memories button lists the creations, plays them, opens, shares and deletes them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoriesJobTest {
    /**
     * The creation folders in age order, assigned in openMemories.
     */
    private File oldestVideo, photo, newestVideo;
    private MemoryActivity memories;
    private RecyclerView list;

    /** A saved video with the media info the host's player and retriever read: 8 s, with sound. */
    private static File video(String name, long lastModified) throws Exception {
        File dir = creation(name, true, lastModified);
        String path = new File(dir, "video.mp4").getAbsolutePath();
        // MediaInfo takes a duration of 8000 ms and a preparation delay of 0, so prepare completes
        // at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 0);
        // The rendering-start event fires 1 ms into playback, which the test waits for before
        // checking the sound button.
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The media info is keyed by the same absolute path the list will hand to its player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        // The retriever reports the duration in milliseconds as a string, and 8000 is shown as
        // "0:08".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        return dir;
    }

    @Before
    public void openMemories() throws Exception {
        // Timestamps are relative to now, so newest first gives creation_c, creation_b,
        // creation_a.
        long now = System.currentTimeMillis();
        oldestVideo = video("creation_a", now - 20000);
        photo = creation("creation_b", false, now - 10000);
        newestVideo = video("creation_c", now);
        // This is a static field, so it is set before the list is built to start playback with
        // sound.
        TemplateMemoryBaseActivity.soundOn = true;
        // The host's player has no setter for the video's size, which the list reads once prepared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ReflectionHelpers writes the shadow's private fields by name, so these strings must
            // match the shadow's field names.
            ReflectionHelpers.setField(shadow, "videoWidth", 720);
            ReflectionHelpers.setField(shadow, "videoHeight", 1280);
        });

        // Home is created fresh and its Memories button's intent is followed into the list.
        HomeActivity home = launchHome().get();
        home.findViewById(R.id.memories_button).performClick();
        memories = follow(home, MemoryActivity.class);
        list = memories.findViewById(R.id.recycler_view);
        // Three memories and, after them, one ad slot.
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(0) != null);
    }

    private File memoryAt(int position) {
        // The memory at the position is the folder it was loaded from, compared with the files
        // made in openMemories.
        return ((MemoriesRecyclerAdapter) list.getAdapter()).getItemList().getMemory(position).getSourceDir();
    }

    private MemoriesRecyclerAdapter.MemoryViewHolder holder(int position) {
        return (MemoriesRecyclerAdapter.MemoryViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static boolean playing(MemoriesRecyclerAdapter.MemoryViewHolder holder) {
        // A row counts as playing only if its video holder has exactly one child, a
        // CustomVideoView that reports that it is playing.
        return holder.videoViewHolder.getChildCount() == 1 && ((CustomVideoView) holder.videoViewHolder.getChildAt(0)).isPlaying();
    }

    /** Picks an entry of the item's option menu, as a tap on it would. */
    private void chooseOption(int position, String title) {
        holder(position).optionButton.performClick();
        // Idling lets the popup menu appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup comes from the application shadow, and its ListView is found by
        // searching the content view.
        ListView menu = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by title text. With no match nothing is clicked and the later
            // assertions fail.
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                // Clicks with a null view, position i and id i.
                menu.performItemClick(null, i, i);
            }
        }
        // Runs the work the chosen entry posted, such as starting an activity or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn up the list to its end. */
    private static void swipeUp(View view) {
        // All events share the down time t. Ten moves 20 ms apart each raise the finger 40 px,
        // from y 400 to 0, before the finger lifts at 220 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 400 - i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 0, 0));
        // Fifty steps of 50 ms give 2.5 s for the fling and its settling callbacks to run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = findList(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void listPlaysOpensSharesAndDeletes() throws Exception {
        // Newest first; a video shows its duration.
        assertEquals(newestVideo, memoryAt(0));
        assertEquals(photo, memoryAt(1));
        assertEquals(oldestVideo, memoryAt(2));
        assertEquals("0:08", holder(0).infoText.getText().toString());

        // The first video plays; once it renders, the sound button shows and toggles the sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(playing(holder(0)));
        CustomVideoView player = (CustomVideoView) holder(0).videoViewHolder.getChildAt(0);
        assertEquals(View.VISIBLE, holder(0).soundButton.getVisibility());
        holder(0).soundButton.performClick();
        // Two clicks mute and then unmute the same player instance.
        assertTrue(player.isMuted());
        holder(0).soundButton.performClick();
        assertFalse(player.isMuted());

        // Scrolled down, the most visible video plays instead.
        swipeUp(list);
        // After the swipe, row 2, the oldest video, plays. The photo at row 1 holds no player.
        assertTrue(playing(holder(2)));
        assertEquals(0, holder(1).videoViewHolder.getChildCount());

        // A tap opens the memory's share page; so does Share in its menu.
        holder(1).itemView.performClick();
        Intent open = shadowOf(memories).getNextStartedActivity();
        assertEquals(ShareAndSaveActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the clicked memory's folder path.
        assertEquals(photo.getAbsolutePath(), open.getStringExtra("source_dir_path"));
        // Opening style 1 is the value Memories sends, checked against the share page's own tests.
        assertEquals(1, open.getIntExtra("opening_style", 0));
        chooseOption(2, "Share");
        // Share on row 2 sends the oldest video's folder path.
        assertEquals(oldestVideo.getAbsolutePath(), shadowOf(memories).getNextStartedActivity().getStringExtra("source_dir_path"));

        // Delete removes one memory and its folder.
        chooseOption(2, "Delete");
        // Three items remain: two memories and the ad slot.
        waitUntil(() -> !oldestVideo.exists() && list.getAdapter().getItemCount() == 3);
        // Lets one more second of posted work run before the next menu is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Delete all asks first, then removes every memory.
        chooseOption(0, "Delete all");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An item count of 0 means the ad slot is gone as well as the memories.
        waitUntil(() -> !newestVideo.exists() && !photo.exists() && list.getAdapter().getItemCount() == 0);
        TextView empty = memories.findViewById(R.id.no_content_found_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No memory found!", empty.getText().toString());
    }
}

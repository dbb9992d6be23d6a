/*
 * Shows saved memories as list rows with a thumbnail and, for videos, a duration label, and plays
 * at most one video at a time. It does this through a single shared video view that ActiveItem
 * moves into the container of whichever row is playing. Taps, long presses, the option button and
 * the sound button are forwarded to a Listener. Attaching a row loads its thumbnail with Glide and
 * autoplays the first attached row once. Detaching the playing row pauses it and marks a pending
 * stop, so the next play() call rebinds from scratch. clear() stops playback and re-arms the
 * first-row autoplay.
 */
package com.mellarix.collagemaker.others.template_memory.RecyclerAdapter;

import android.content.Context;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.collage.CollageConstant;
import com.mellarix.collagemaker.others.template_memory.CustomVideoView;
import com.mellarix.collagemaker.others.template_memory.Memory;
import com.mellarix.collagemaker.others.template_memory.MemoryActivity;
import com.mellarix.collagemaker.others.template_memory.TemplateMemoryBaseActivity;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryCategory;
import com.mellarix.collagemaker.others.template_memory.memory.MemoryResolutionType;
import com.mellarix.collagemaker.util.Helper;
import com.mellarix.collagemaker.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class MemoriesRecyclerAdapter extends BaseAdapter {
  private final String TAG = getClass().getName();

  private MemoryActivity memoryActivity;
  /**
   * True until the first memory row is attached and played; clear() sets it back so the next
   * attached row autoplays again.
   */
  private boolean shouldPlayFirstItem = true;

  private Listener listener;

  /**
   * Tracks which adapter position currently owns the shared video view.
   */
  private ActiveItem activeItem;

  public MemoriesRecyclerAdapter(Context context, MemoryActivity memoryActivity) {
    super(context);
    this.memoryActivity = memoryActivity;
    this.activeItem = new ActiveItem();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // View type 0 is a memory row; any other type is built by BaseAdapter.
    if (viewType == 0) {
      View view = getLayoutInflater()
          .inflate(R.layout.template_memory_memories_recycler_item, parent, false);
      return new MemoryViewHolder(view);
    }
    return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    if (holder instanceof MemoryViewHolder) {
      final MemoryViewHolder mHolder = (MemoryViewHolder) holder;

      Memory memory = getItemList().getMemory(position);

      MemoryCategory.getCategoryForId(memory.getCategoryId());
      MemoryResolutionType.getTypeForId(memory.getResolutionTypeId());

      // Photos get an empty string so a recycled holder never keeps the previous row's duration.
      String info = memory.isVideo()
          ? Utility.stringForDuration(memory.getDuration())
          : "";

      mHolder.infoText.setText(info);
    }
  }

  public class MemoryViewHolder extends ViewHolder implements View.OnClickListener {
    public FrameLayout videoViewHolder;
    public ImageView imageView;
    public ImageView categoryIcon;
    public TextView infoText;

    public ImageView soundButton;
    public ImageView optionButton;

    /**
     * Last ACTION_DOWN coordinates in the item view's own space, read later by the long-click
     * listener.
     */
    private PointF itemLongClickPoint = new PointF();

    MemoryViewHolder(View itemView){
      super(itemView);

      videoViewHolder = itemView.findViewById(R.id.video_view_holder);
      imageView = itemView.findViewById(R.id.image_view);
      categoryIcon = itemView.findViewById(R.id.category_icon);
      infoText = itemView.findViewById(R.id.info_text);

      soundButton = itemView.findViewById(R.id.sound_button);
      optionButton = itemView.findViewById(R.id.option_button);

      soundButton.setOnClickListener(this);
      optionButton.setOnClickListener(this);

      categoryIcon.setVisibility(View.GONE);

      infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getItemTitleOrInfoTextSize());
      // Shrinks the text in 1px steps, down to 1px, so it fits; the upper bound is the size set
      // just above, and unit 0 is COMPLEX_UNIT_PX.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(infoText,
          1, getItemTitleOrInfoTextSize(), 1, 0);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A tap during a pending layout change has no position.
          if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
            listener.onMemorySelected(getItemList().getMemory(getAdapterPosition()));
          }
        }
      });

      // remember the touch point so the long-press menu can be anchored there
      itemView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
            itemLongClickPoint.x = event.getX();
            itemLongClickPoint.y = event.getY();
          }
          // Returning false leaves the touch unconsumed, so the click and long-click listeners
          // still fire.
          return false;
        }
      });

      itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // A NO_POSITION value here is handled by the early return in showItemActionOptions.
          showItemActionOptions(getAdapterPosition(), v, itemLongClickPoint);
          // Consuming the long press keeps the ordinary click from firing after it.
          return true;
        }
      });
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()){
        case R.id.option_button:
          // A null anchor point makes the popup anchor to the option button itself.
          showItemActionOptions(getAdapterPosition(), v, null);
          break;

        case R.id.sound_button:
          if (listener != null){
            listener.onSoundChanged();
          }
          break;
      }
    }

    @Override
    public View getFocusedMeasuringView() {
      return videoViewHolder;
    }
  }

  /**
   * When anchorPoint is given, the view is cast to ViewGroup, so it must be the item's root
   * container. Otherwise the menu hangs off the view with right-top gravity.
   */
  private void showItemActionOptions(final int position, View view, PointF anchorPoint){
    if (position == RecyclerView.NO_POSITION) return;
    Context context = new ContextThemeWrapper(view.getContext(),
        R.style.template_memory_memories_item_options_menu_style);
    PopupMenu popupMenu = new PopupMenu(context, view);
    popupMenu.setGravity(Gravity.RIGHT | Gravity.TOP);

    if (anchorPoint != null){
      // anchor the menu to a 1x1 temporary view placed at the touch point
      final ViewGroup anchorParent = (ViewGroup) view;
      final View tempAnchorView = new View(anchorParent.getContext());
      // Subtracting half a pixel centres the 1x1 anchor on the touch: a touch at (100, 40) places
      // it at (99.5, 39.5).
      final float x = anchorPoint.x - 1f/2f;
      final float y = anchorPoint.y - 1f/2f;
      anchorParent.addView(tempAnchorView, 1, 1);
      tempAnchorView.setX(x);
      tempAnchorView.setY(y);
      // Replaces the popup built above, so the right-top gravity only applies to the option-button
      // case.
      popupMenu = new PopupMenu(context, tempAnchorView);
      // Opens toward the side of the touch: with a width of 400, x = 250 gives RIGHT and x = 120
      // gives LEFT.
      popupMenu.setGravity(x > anchorParent.getWidth()/2f ? Gravity.RIGHT : Gravity.LEFT);
      popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
          // Removing the temporary anchor on dismiss keeps repeated long presses from piling up
          // extra child views.
          anchorParent.removeView(tempAnchorView);
        }
      });
    }

    popupMenu.inflate(R.menu.menu_memory_item_option);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        if (listener != null){
          // Looks up the memory at the position captured when the menu was shown.
          listener.onMemoryMenuSelected(item, getItemList().getMemory(position));
        }
        return true;
      }
    });

    popupMenu.show();
  }

  @Override
  public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
    super.onViewAttachedToWindow(holder);

    if (holder instanceof MemoryViewHolder) {
      final MemoryViewHolder mHolder = (MemoryViewHolder) holder;

      // Hidden on every attach; ActiveItem.setSound shows it again only for the playing row, once
      // rendering starts.
      mHolder.soundButton.setVisibility(View.GONE);

      final int position = holder.getAdapterPosition();
      // A negative value is NO_POSITION, meaning the holder has no position yet, so nothing is
      // loaded.
      if (position < 0){
        return;
      }

      Memory memory = getItemList().getMemory(position);

      File photoFile = Helper.getPhotoFileFromCreationDir(memory.getSourceDir());
      File videoFile = Helper.getVideoFileFromCreationDir(memory.getSourceDir());

      // If the row has a video, Glide decodes the frame at VIDEO_THUMB_TIME_US; otherwise the
      // photo file is loaded.
      if (videoFile != null) {
        RequestOptions options = new RequestOptions()
            .frame(CollageConstant.VIDEO_THUMB_TIME_US);

        Glide.with(mHolder.imageView)
            .asBitmap()
            .load(videoFile.getAbsolutePath())
            .apply(options)
            .into(mHolder.imageView);
      }else {
        RequestOptions options = new RequestOptions();

        Glide.with(mHolder.imageView)
            .asBitmap()
            .load(photoFile)
            .apply(options)
            .into(mHolder.imageView);
      }

      if (shouldPlayFirstItem){
        play(position, holder);
        shouldPlayFirstItem = false;
      }
    }
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
    super.onViewDetachedFromWindow(holder);

    if (holder instanceof MemoryViewHolder){
      final MemoryViewHolder mHolder = (MemoryViewHolder) holder;
      final int position = holder.getAdapterPosition();

      // Cancels any in-flight load so it cannot land in the view after the holder is recycled.
      Glide.with(mHolder.imageView).clear(mHolder.imageView);

      //free resources
      mHolder.imageView.setImageDrawable(null);

      if (position >= 0){
        // Only the playing row is affected; it is paused rather than stopped, and the pending flag
        // forces the next play() to stop it fully first.
        if (activeItem.position == position){
          activeItem.stopInFuture();
        }
      }
    }
  }

  /**
   * Owns the one CustomVideoView. A position of -1 means nothing is active, and the container,
   * button and memory are only read when it is not -1.
   */
  private class ActiveItem{
    int position;
    FrameLayout videoViewHolder;
    boolean stopPending;

    CustomVideoView videoView;
    ImageView soundButton;

    Memory memory;

    ActiveItem(){
      // Created once per adapter; init() resets the bindings but keeps this view.
      videoView = new CustomVideoView(getContext());
      init();
    }

    private void init(){
      position = -1;
      videoViewHolder = null;
      soundButton = null;
      memory = null;
      stopPending = false;
    }

    public void set(int position, FrameLayout videoViewHolder, ImageView soundButton) {
      this.position = position;
      this.videoViewHolder = videoViewHolder;
      this.soundButton = soundButton;

      // Cached so setSound and play do not look the memory up again.
      memory = getItemList().getMemory(position);
    }

    void setSound(){
      // Mute state follows the shared soundOn flag even when no item is active.
      videoView.setMuted(! TemplateMemoryBaseActivity.soundOn);

      if (position != -1){
        if (memory.hasSound()){
          soundButton.setVisibility(View.VISIBLE);
          soundButton.setImageResource(TemplateMemoryBaseActivity.soundOn ?
              R.drawable.template_memory_sound_on_icon :
              R.drawable.template_memeory_sound_off_icon);
        }else {
          soundButton.setVisibility(View.GONE);
        }
      }
    }

    void play(){
      if (position != -1){
        if (memory.isVideo()){
          // stop() has already detached the shared view from the previous container; adding a view
          // that still has a parent would throw.
          videoViewHolder.removeAllViews();

          videoViewHolder.addView(videoView);

          File videoFile = Helper
              .getVideoFileFromCreationDir(memory.getSourceDir());

          if (videoFile != null) {
            videoView.setSource(videoFile.getAbsolutePath());
          }

          videoView.setLooping(true);
          videoView.setMuted(!TemplateMemoryBaseActivity.soundOn);

          videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
              // The sound button is revealed only once the first video frame renders.
              if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ){
                setSound();
              }

              return false;
            }
          });

          videoView.play();
        }
      }
    }

    public void stopInFuture() {
      stop(false);
      // Set after stop(false), because init() inside it clears this flag.
      stopPending = true;
    }

    public void stop(){
      stop(true);
    }

    /**
     * Stopping immediately calls stop() on the video view; otherwise it is only paused. The holder
     * references are touched only while bound.
     */
    private void stop(boolean immediately){
      if (immediately){
        videoView.stop();
      }else {
        videoView.pause();
      }

      if (position != -1){
        soundButton.setVisibility(View.GONE);

        videoViewHolder.removeAllViews();
      }

      // Returns to the idle state (position -1, no holder references).
      init();
    }

    public void pause() {
      videoView.pause();
    }

    public void resume() {
      videoView.resume();
    }
  }

  @Override
  public void setSound() {
    activeItem.setSound();
  }

  @Override
  public void play(int position, RecyclerView.ViewHolder holder) {
    if (holder instanceof MemoryViewHolder){
      // Replaying the same position without a pending stop keeps the current playback. If item 2
      // is active, play(2) changes nothing, while play(5) stops 2 and then binds 5.
      if (activeItem.position != position || activeItem.stopPending){
        activeItem.stop();
      }

      // Binding only happens from the idle state, which the stop above guarantees for a new
      // position.
      if (activeItem.position == -1){
        MemoryViewHolder memoryViewHolder = (MemoryViewHolder) holder;
        activeItem.set(position,
            memoryViewHolder.videoViewHolder, memoryViewHolder.soundButton);

        activeItem.play();
      }

      // Playback that starts while the content or the activity is paused is paused right away.
      if (memoryActivity.isContentPaused() || memoryActivity.isActivityPaused()){
        // Pauses the playback that was just started, or the one already running.
        pause();
      }
    }
  }

  @Override
  public void stop() {
    activeItem.stop();
  }

  @Override
  public void pause() {
    activeItem.pause();
  }

  @Override
  public void resume() {
    activeItem.resume();
  }

  @Override
  public void clear() {
    // Stops playback and releases the holder bindings before the autoplay flag is re-armed.
    activeItem.stop();

    shouldPlayFirstItem = true;
  }

  /**
   * Receives row selection, popup menu choices and sound-button taps; every call site checks it
   * for null first.
   */
  public interface Listener{
    void onMemoryMenuSelected(MenuItem menuItem, Memory memory);
    void onMemorySelected(Memory memory);
    void onSoundChanged();
  }
}

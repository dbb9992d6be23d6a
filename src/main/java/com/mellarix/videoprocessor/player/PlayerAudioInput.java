package com.mellarix.videoprocessor.player;

import android.content.Context;
import android.net.Uri;

/**
 * An audio file played in a trim range beside PlayerView's video inputs.
 */
public class PlayerAudioInput extends PlayerAudioVideoBaseInput {

    public PlayerAudioInput(Context context, Uri uri, PreparationListener preparationListener) {
        super(context, uri, preparationListener);
    }
}

/*
 * Makes the abstract player core usable for plain audio; it inherits all playback and keeps the
 * empty video-size hook.
 */
package com.garvabex.media.audio;

import android.content.Context;

/**
 * Audio player: a MediaPlayer without a surface, playing a URL or a file from the assets.
 */
public class HTAudioPlayer extends BaseAudioPlayer {

    public HTAudioPlayer(Context context) {
        super(context);
    }
}

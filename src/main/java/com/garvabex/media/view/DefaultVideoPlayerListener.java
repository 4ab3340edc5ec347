package com.garvabex.media.view;

import com.garvabex.media.audio.DefaultAudioPlayerListener;

/**
 * Events of a video view: the video plays through the same player core as audio, so it reports the
 * same events.
 */
public class DefaultVideoPlayerListener extends DefaultAudioPlayerListener {
}

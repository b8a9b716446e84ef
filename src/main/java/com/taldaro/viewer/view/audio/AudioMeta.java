/*
 * Plain settings holder that AudioPlayer reads and writes. open fills title and length for each
 * track, volume is applied only when a track is opened, and loop and shuffle steer
 * AudioQueue.next. The defaults play once, in order, at full volume.
 */
package com.taldaro.viewer.view.audio;

/**
 * How a player plays its queue: title and length of the current track, the volume (0 to 1), and
 * whether the queue starts over at its end (loop) or picks its next track at random (shuffle).
 */
public class AudioMeta {
    public String title;
    public long length;
    public float volume = 1f;
    public boolean loop = false;
    public boolean shuffle = false;
}

package com.zalrolix.util2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

public class SoundPlayer {

    /**
     * Built on the first call and kept for the app's life, as each pool holds native audio
     * resources until it is released.
     */
    private static SoundPool soundPool;

    /** The pool's sample of each sound resource loaded so far. */
    private static final SparseIntArray samples = new SparseIntArray();

    public static void playSound(final Context context, int resId) {
        // Up to four sounds can play at once; every call shares the one pool.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            } else {
                soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            }
            // play() must wait for this callback, because load() returns before the sample is ready.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Full volume on both channels, priority 10, loop 0 so it plays once, normal rate.
                    soundPool.play(sampleId, 1f, 1f, 10, 0, 1f);
                }
            });
        }
        // A sound is loaded once; later calls play the sample already in the pool.
        int sampleId = samples.get(resId);
        if (sampleId != 0) {
            soundPool.play(sampleId, 1f, 1f, 10, 0, 1f);
        } else {
            samples.put(resId, soundPool.load(context, resId, 1));
        }
    }

}

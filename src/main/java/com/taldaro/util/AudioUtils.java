/*
 * Reads a media file's length in milliseconds from its metadata and returns 0 on any failure.
 */
package com.taldaro.util;

import android.media.MediaMetadataRetriever;

public class AudioUtils {

    /** Duration of the media file in milliseconds, or 0 when it cannot be read. */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is a decimal string of milliseconds; a bad path or an unparsable
            // value throws a RuntimeException, which is caught below.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // release sits in finally so the retriever is freed on every path; errors from it
                // are swallowed.
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }
}

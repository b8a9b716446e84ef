/*
 * Reads an audio element's source path through PathResolver, plus its optional start and duration
 * attributes, each 0 when missing so the whole file plays from its beginning.
 */
package com.taldaro.viewer.read;

import com.taldaro.viewer.common.PathResolver;

import lib.xmlparser.LObject;

/**
 * An {@code <audio>} element of the book XML: {@code src} (relative to the book folder) and,
 * optionally, {@code start} and {@code duration} in ms for a part of the file. A duration of 0
 * plays to the end.
 */
public class AudioClip {
    public String path;
    public int start;
    public int duration;

    public AudioClip(LObject object) {
        path = PathResolver.resolve(object.getValue("src"));
        start = object.getIntValue("start", 0);
        duration = object.getIntValue("duration", 0);
    }
}

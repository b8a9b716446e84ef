/*
 * A serializable record of one book's download, kept in CacheManager's table; the download code
 * reads and writes its public fields directly.
 */
package com.taldaro.cache;

import java.io.Serializable;

/**
 * What the device holds of one downloaded (or downloading) book. The download manager fills it
 * and CacheManager keeps it.
 */
public class CachedBookInfo implements Serializable {

    /**
     * Fixed, so that tables saved earlier still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String bookId;
    /** Download state, the same codes as Book.status (4: ready to read). */
    public int status;
    /** Bytes received so far. */
    public long downloaded;
    /**
     * Expected total bytes of all package files; it is left unchanged when a server gives no
     * length.
     */
    public long totalSize;
    /** Which storage the book was saved to. */
    public int storage;
    public int type;
    /** The folder holding the book's unpacked files. */
    public String baseDir;
    /** When the reader last opened the book, in milliseconds; 0 if never. */
    public long openedTime;
}

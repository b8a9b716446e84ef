/*
 * Stores each page's pen strokes in a binary file under one folder and reads them back rescaled to
 * another canvas. save writes, through DataOutputStream, the canvas width and height, the stroke
 * count, then per stroke its bounding box as four ints, a point count and each point as two
 * floats. load reads the same fields in the same order, so the two methods must change together.
 * Scaling is the ratio of the canvas asked for to the canvas stored.
 */
package com.taldaro.viewer.pen;

import android.util.Log;

import com.taldaro.viewer.model.Strokes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The pen strokes of a book, one file per page in the book's page-notes folder. A file holds the
 * size of the canvas the strokes were drawn on, so they are scaled to the canvas they are shown on.
 */
public class CanvasStorage {
    private static final String TAG = "CanvasStorage";

    /**
     * One point of a stroke, in canvas pixels.
     */
    public static class PathPoint {
        public float x;
        public float y;

        public PathPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private final File dir;

    /**
     * dir is the book's page-notes folder (ViewerConfig.getPageNotesDir()).
     */
    public CanvasStorage(String dir) {
        this.dir = new File(dir);
    }

    public File getFile(int page) {
        // The page number goes into the name unchanged, so page 3 is page_3.pen; PenTool also
        // records this path in PenDatabase.
        return new File(dir, "page_" + page + ".pen");
    }

    /**
     * The page's strokes scaled to a canvas of width x height; empty when the page has none.
     */
    public ArrayList<Strokes.Stroke> load(int page, int width, int height) {
        ArrayList<Strokes.Stroke> strokes = new ArrayList<>();
        File file = getFile(page);
        // No file means the page was never drawn on, or save removed it when its last stroke went.
        if (!file.exists()) {
            return strokes;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The stored width and height come first; e.g. strokes drawn at 1000x800 and loaded
            // for 500x400 give scaleX = scaleY = 0.5, so a point at (200, 300) becomes (100, 150)
            // and a box edge of 301 rounds to 151.
            float scaleX = (float) width / in.readInt();
            float scaleY = (float) height / in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int left = Math.round(in.readInt() * scaleX);
                int top = Math.round(in.readInt() * scaleY);
                int right = Math.round(in.readInt() * scaleX);
                int bottom = Math.round(in.readInt() * scaleY);
                int size = in.readInt();
                ArrayList<PathPoint> points = new ArrayList<>(size);
                for (int j = 0; j < size; j++) {
                    points.add(new PathPoint(in.readFloat() * scaleX, in.readFloat() * scaleY));
                }
                strokes.add(new Strokes.Stroke(left, top, right, bottom, points));
            }
        } catch (IOException e) {
            // A read error keeps the strokes completed so far and returns them, so a file cut
            // short yields part of the page rather than nothing.
            Log.e(TAG, "cannot read " + file, e);
        }
        return strokes;
    }

    /**
     * Writes the page's strokes as drawn on a canvas of width x height. A page without strokes
     * has its file removed.
     */
    public void save(int page, ArrayList<Strokes.Stroke> strokes, int width, int height) {
        File file = getFile(page);
        // An empty list deletes the file instead of writing a zero-count file, so load's exists
        // check stands for the page having strokes.
        if (strokes.isEmpty()) {
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "cannot delete " + file);
            }
            return;
        }
        // The folder is created on the first save that has strokes; if that fails nothing is
        // written.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        // FileOutputStream replaces any earlier content and closing the stream flushes the buffer;
        // an error mid-write can leave a partial file, which load reads up to the break.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Field order here must match load's reads exactly.
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(strokes.size());
            for (Strokes.Stroke stroke : strokes) {
                out.writeInt(stroke.left);
                out.writeInt(stroke.top);
                out.writeInt(stroke.right);
                out.writeInt(stroke.bottom);
                out.writeInt(stroke.points.size());
                for (PathPoint point : stroke.points) {
                    out.writeFloat(point.x);
                    out.writeFloat(point.y);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        }
    }
}

package com.zalrolix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.taldaro.zalrolix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Creates uniquely named temporary image files in an album folder under the external cache
 * directory, and copies content-URI data into a file. createImageFile always uses .jpg.
 * createImageFileForUri chooses .png or .jpg from the URI's MIME type. Both print the stack trace
 * and return null when File.createTempFile throws IOException.
 */
public class ImageFileUtils {
    /**
     * Copies the content behind uri into file, overwriting it. A null descriptor writes nothing
     * and throws nothing. The descriptor and both streams are closed afterwards.
     */
    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r", null);
        if (parcelFileDescriptor != null) {
            try (ParcelFileDescriptor descriptor = parcelFileDescriptor;
                 FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                IOUtils.copy(fileInputStream, fileOutputStream);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static File createImageFile(Context context) {
        // The timestamp, to the second, becomes the prefix. createTempFile adds its own generated
        // part, so two calls within the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = null;
        try {
            image = File.createTempFile(
                    timeStamp,
                    ".jpg",
                    getAlbumDirectory(context)
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private static String getImageExtension(Context context, Uri uri) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Example: image/png maps to png and becomes .png, while image/webp, or a null mapping,
        // becomes .jpg.
        String ext = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        // unknown MIME types fall back to .jpg
        if (ext != null && ext.toLowerCase().contains("png")) {
            ext = ".png";
        } else {
            ext = ".jpg";
        }
        return ext;
    }

    @SuppressLint("SimpleDateFormat")
    public static File createImageFileForUri(Context context, Uri uri) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = null;
        try {
            image = File.createTempFile(
                    timeStamp,
                    getImageExtension(context, uri),
                    getAlbumDirectory(context)
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private static File getAlbumDirectory(Context context) {
        // mkdir creates only this last folder, so files land here only if the external cache
        // directory itself exists.
        File directory = new File(context.getExternalCacheDir(), context.getString(R.string.album_name));
        if (!directory.exists()) {
            directory.mkdir();
        }
        return directory;
    }
}

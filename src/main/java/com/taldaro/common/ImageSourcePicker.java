/*
 * Launches a system activity for a picture and leaves the result handling to the calling activity,
 * which tells the camera and the gallery apart by request code.
 */
package com.taldaro.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the camera or the gallery for a picture. The result comes back to the activity's
 * onActivityResult with REQUEST_CAMERA or REQUEST_GALLERY.
 */
public class ImageSourcePicker {

    private static final int REQUEST_CAMERA = 30001;
    private static final int REQUEST_GALLERY = 30002;

    /** The camera app writes the photo into file. */
    public static void openCamera(Activity activity, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** The chosen picture's Uri comes back as the result intent's data. */
    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }
}

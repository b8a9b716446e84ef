/*
 * Loads a book's cover thumbnail from disk on a background thread, blurs it with radius 25, and
 * sets the result on the given ImageView on the main thread. The argument is the book's base
 * folder, and the file path under it is fixed.
 */
package com.zalrolix.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.taldaro.util.ui.BlurUtils;

/**
 * Speaking Stage 진입시 Cover 이미지를 Blur 처리
 */
public class ThumbnailBlurTask extends AsyncTask<String, Void, Bitmap> {

    @SuppressLint("StaticFieldLeak")
    private Context context;

    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;


    public ThumbnailBlurTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        // ipf 확장자의 썸네일을 decodeFile로 로드
        Bitmap bitmap = BitmapFactory.decodeFile(args[0] + "/thumbnail/t_0001.ipf");
        // If the decode fails, a null bitmap is passed on to BlurUtils.
        return BlurUtils.blur(context, bitmap, 25);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A missing view or a null result leaves the ImageView's current content unchanged.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}

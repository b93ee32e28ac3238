/*
 * Decodes on a background thread in two passes over the asset: the first reads only the bounds,
 * the second decodes at a power-of-two sample size. onPostExecute runs on the main thread, stores
 * the drawable in the loader when one is set, and clears the tag after setting the image.
 */
package com.solvevik.KimLoaiza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset photo at the size of its view and sets it on the view, unless the view has been
 * given another path in the meantime.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String path;
    ImageLoader loader;

    public ImageLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        // The layout width is the target size; a width that is not positive, such as MATCH_PARENT
        // or WRAP_CONTENT, decodes at full size.
        int size = imageView.getLayoutParams() != null ? imageView.getLayoutParams().width : 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            // Example: a 1000x800 photo with size 200 goes to 2 (500x400) and then 4 (250x200),
            // and stops because 8 would give 125.
            options.inSampleSize = 1;
            // Halve while both sides stay at least the thumbnail size.
            while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            return bitmap != null ? new BitmapDrawable(imageView.getResources(), bitmap) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream in = imageView.getContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A failed decode leaves the view as it was.
        if (drawable == null) {
            return;
        }
        if (loader != null) {
            loader.put(path, drawable);
        }
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}

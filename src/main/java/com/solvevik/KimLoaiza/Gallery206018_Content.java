/*
 * Detail screen for one photo: AndromoActivity.onCreate sets the layout and toolbar before this
 * class looks up the photo view, and ImageLoadTask decodes the photo on the shared thread pool.
 * The Up arrow shows only when ParentHelper finds a parent among the class names of
 * R.array.activity_000_classes.
 */
package com.solvevik.KimLoaiza;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of Gallery206018 full size: the one at the "index_position" extra.
 */
public class Gallery206018_Content extends AndromoActivity {
    /**
     * ParentHelper keeps no state, so one instance serves every screen; its style argument is not
     * read.
     */
    private static AndromoActivity.ParentHelper parentReachability = new AndromoActivity.ParentHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery206018_activity_title);

        String[] photoArray = getResources().getStringArray(R.array.Gallery206018_photo_files);
        // Without the extra the first photo is shown; an index outside the array shows nothing.
        int position = getIntent().getIntExtra("index_position", 0);
        ImageView photoView = findViewById(R.id.photo);

        if (photoView != null && position >= 0 && position < photoArray.length) {
            String photoFile = "Gallery206018/gallery_992635_683406_206018/" + photoArray[position];
            // The tag marks the path the view now wants; ImageLoadTask sets the image only while
            // the tag still matches.
            photoView.setTag(photoFile);
            new ImageLoadTask(photoView, photoFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery206018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}

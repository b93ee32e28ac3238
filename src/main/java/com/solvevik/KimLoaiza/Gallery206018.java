/*
 * Shows a scrollable grid or list of photo thumbnails taken from the app's assets and lets the
 * user open, share or set a photo as wallpaper. PhotoAdapter reads thumbnail names from a string
 * array and binds them through ImageLoader. A tap opens a detail activity with the photo's index.
 * A long press builds a context menu whose item ID carries the adapter position and whose group ID
 * picks the action. The wallpaper action may first need storage permission, so the position is
 * parked in pendingPosition until onRequestPermissionsResult. applyWallpaper then copies the asset
 * into the public Pictures folder, gets a MediaStore URI for it and offers it to a "set as"
 * chooser, or else writes it straight to WallpaperManager. In that direct case wallpaperPending
 * lets WallpaperChangeReceiver, registered in onCreate and unregistered in onDestroy, show a
 * success toast.
 */
package com.solvevik.KimLoaiza;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery206018 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static so that the static nested PhotoViewHolder can read it when deciding whether to attach
     * a context menu and whether to add the share item.
     */
    private static boolean shareEnabled = true;
    /**
     * Worked out once, when the class loads, from DeviceCheck. It gates the wallpaper menu item,
     * its handler and applyWallpaper itself.
     */
    private static boolean wallpaperEnabled = !DeviceCheck.isWallpaperBlocked();
    /**
     * A single helper shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentHelper parentReachability = new AndromoActivity.ParentHelper();
    /**
     * Set to 2 before a storage permission request. The rationale dialog's positive button reads
     * it back as the request code, so it must match the case in onRequestPermissionsResult.
     */
    int pendingRequestCode;
    /**
     * Adapter position of the photo whose wallpaper request is waiting on the permission result;
     * onRequestPermissionsResult passes it to applyWallpaper.
     */
    private int pendingPosition;

    /**
     * Copy a provided image to the Pictures folder.
     *
     * @param position The image position to be copied
     * @param wallpaper <code>true</code> to copy as wallpaper image, <code>false</code> to copy as generic image
     * @return <code>Uri</code> value in file:///Directory/Filename form
     */

    private Uri copyPhotoToPictures(int position, boolean wallpaper) {
        // An empty path means the array entry for this position is blank, and the method then
        // returns null without touching storage.
        String photoFile = getPhotoAssetPath(position);
        Uri fileUri = null;

        if (!photoFile.equals("")) {
            Uri tempUri = Uri.parse(photoFile);

            if (tempUri != null) {
                String fileName = tempUri.getLastPathSegment();
                // The extension keeps its dot and comes from the last one in the name, e.g.
                // "sunset.png" gives ".png".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String baseFileName;
                File destFile;
                String dest;

                // Wallpaper copies share the base name "wallpaper", so repeated copies become
                // wallpaper.png, wallpaper1.png and so on through uniqueFileUri.
                if (wallpaper) {
                    if (!(fileName == null || "".equals(fileName))) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        fileExtension = ".jpg";
                    }
                    baseFileName = "wallpaper";
                } else {
                    if (!(fileName == null || "".equals(fileName))) {
                        baseFileName = fileName;
                    } else {
                        fileExtension = ".jpg";
                        baseFileName = "image";
                    }
                }

                // API 8 and above ask the platform for the public Pictures directory. Older
                // versions build the same path by hand under the external storage root, and both
                // point at the same app subfolder.
                if (Build.VERSION.SDK_INT >= 8) {
                    destFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Kim Loaiza");
                } else {
                    destFile = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Kim Loaiza");
                }

                // Creates the subfolder and any missing parents on first use, so the existence
                // checks in uniqueFileUri run against a real directory.
                if (!destFile.exists()) {
                        destFile.mkdirs();
                }

                dest = destFile.getAbsolutePath();

                if (dest != null) {
                    dest = uniqueFileUri(dest, baseFileName, fileExtension);
                }

                if (dest != null) {
                    fileUri = Uri.parse(dest);

                    if (fileUri != null) {
                        destFile = new File(fileUri.getPath());
                    } else {
                        destFile = null;
                    }
                } else {
                    destFile = null;
                }

                if (destFile != null) {
                    try {
                        // Reads the asset through its file descriptor and writes it into the new
                        // file. copyStream rethrows any read, write or close error, so the catch
                        // below sees it.
                        copyStream(getResources().getAssets().openFd(photoFile), destFile);

                        // Signal the media scanner to update the new File
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is not left to be registered or offered as the photo.
                        destFile.delete();
                    }
                }

            }
        }

        // fileUri is assigned as soon as a destination name is chosen, so it is returned even when
        // the copy throws and the file is deleted. It is null only when the asset path is empty or
        // no destination could be formed.
        return fileUri;
    }

    private static String uniqueFileUri(String destinationDir, String fileName, String fileExtension) {
        int counter = 0;
        StringBuilder dest = new StringBuilder(destinationDir);
        File destFile;

        dest.append(File.separator);
        dest.append(fileName);
        dest.append(fileExtension);
        destFile = new File(dest.toString());

        // Each pass rebuilds the whole path from the directory, so the counter replaces the
        // previous suffix rather than piling up, as in name12 after name1.
        while (destFile.exists()) {
            counter++;
            dest = new StringBuilder(destinationDir);
            dest.append(File.separator);
            dest.append(fileName);
            dest.append(counter);
            dest.append(fileExtension);
            destFile = new File(dest.toString());
        }

        dest = new StringBuilder("file://");
        dest.append(destinationDir);
        dest.append(File.separator);
        dest.append(fileName);
        // The counter only becomes part of the name once a file already existed
        if (counter > 0) {
            dest.append(counter);
        }
        dest.append(fileExtension);

        return dest.toString();
    }

    /**
     * Copies in 8 KB chunks through buffered streams and closes both streams in the finally block.
     * A read or write error is printed and rethrown, so copyPhotoToPictures can delete the partial
     * file.
     */
    private static void copyStream(AssetFileDescriptor src, File dest) throws IOException {
        final int sBufferSize = 8192;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte[] buffer = new byte[sBufferSize];
            int n;

            // read returns -1 only at end of stream. Only the n bytes actually filled are written,
            // so a short last chunk adds no stale buffer bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // A close failure is also rethrown. Closing the output flushes its buffer, so a
            // failure here can still mean an incomplete file.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter photoAdapter;
    /**
     * -1 marks "not yet computed"; onCreate fills it from ColumnCounter on first creation.
     */
    int displayColumnMode = -1;
    private int lastSelectedIndex = -1;
    /**
     * Set true just before a direct WallpaperManager write. It is cleared on IOException, or by
     * WallpaperChangeReceiver once the change broadcast arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * Held in a final field so that onDestroy unregisters the very instance onCreate registered.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Uses the full-size photo array, not the thumbnail index array that PhotoAdapter reads. The
     * same position must address the same photo in both. position must lie inside the array, and a
     * blank entry yields "".
     */
    private String getPhotoAssetPath(int position) {
        // Photo array list
        String[] photoArray = getResources().getStringArray(R.array.Gallery206018_photo_files);

        // Get the assets path of the selected photo
        if (!"".equals(photoArray[position])) {
            // The path is relative to the assets root. It serves as an AssetManager name for
            // open/openFd and as the path part of the share URI.
            return "Gallery206018/gallery_992635_683406_206018/" + photoArray[position];
        } else {
            return "";
        }
    }

    /**
     * On Gingerbread and above, or whenever WallpaperHelper.useChooser allows it, the image is
     * handed to a "set as" chooser through MediaStore. Otherwise the asset stream is written
     * straight to WallpaperManager.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.useChooser())) {
                if (wallpaperEnabled) {
                    String photoFile = getPhotoAssetPath(position);

                    if (!photoFile.equals("")) {
                        // wallpaperEnabled is true on this path, so the copy is made under the
                        // "wallpaper" base name.
                        Uri photoUri = copyPhotoToPictures(position, wallpaperEnabled);
                        File photoFileRef = new File(photoUri.getPath());
                        String photoPath = photoFileRef.getAbsolutePath();
                        // Get a cursor for the existing photo (if any)
                        Cursor photoCursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] { photoPath }, null);
                        Uri tempUri = null;

                        if ((photoCursor != null) && (photoCursor.moveToFirst())) {
                            int ID = photoCursor.getInt(photoCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            // Builds the row's content URI by appending its numeric ID to the
                            // external images URI.
                            tempUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(ID));
                        } else if (photoFileRef.exists()) {
                            // No record yet, so create one
                            ContentValues values = new ContentValues();

                            // The new row carries only the file path; insert returns the content
                            // URI of that row, or null if it fails, in which case no chooser is
                            // shown.
                            values.put(MediaStore.Images.Media.DATA, photoPath);
                            tempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed on both branches before any activity is started.
                        if (photoCursor != null) {
                            photoCursor.close();
                        }

                        if (tempUri != null) {
                            // ATTACH_DATA with an image MIME type lists apps that can take the
                            // picture, such as wallpaper or contact-photo setters. The grant flags
                            // let the chosen app open the content URI.
                            Intent tempIntent = new Intent(Intent.ACTION_ATTACH_DATA);

                            tempIntent.setDataAndType(tempUri, "image/*");
                            tempIntent.putExtra("mimeType", "image/*");
                            tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(tempIntent, getString(R.string.set_as_chooser_title));
                                // NEW_TASK lets the chooser start in its own task.
                                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException anfe) {
                                // When no activity can handle the chooser, WallpaperHelper's
                                // fallback is tried first. The direct WallpaperManager write is
                                // used only if that helper reports none.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.launchFallback(this);
                                } else {
                                    try {
                                        if (!photoFile.equals("")) {
                                            try {
                                                // The flag is raised before setStream so that the
                                                // wallpaper-changed broadcast finds it true and
                                                // shows the success toast.
                                                wallpaperPending = true;
                                                InputStream photoStream =
                                                        getResources().getAssets().open(photoFile);

                                                try {
                                                    WallpaperManager.getInstance(this).
                                                            setStream(photoStream);
                                                } finally {
                                                    photoStream.close();
                                                }
                                            } catch (IOException e) {
                                                // Reset on failure so that a later wallpaper change
                                                // made elsewhere does not trigger a false success
                                                // toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pre-Gingerbread path without a chooser: the asset is written directly to the
                // wallpaper without being copied to storage.
                String photoFile = getPhotoAssetPath(position);

                if (!photoFile.equals("")) {
                    try {
                        wallpaperPending = true;
                        // The stream is closed in the finally block whether setStream succeeds or
                        // throws.
                        InputStream photoStream = getResources().getAssets().open(photoFile);

                        try {
                            WallpaperManager.getInstance(this).setStream(photoStream);
                        } finally {
                            photoStream.close();
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Launches the photo details activity for the given photo index selected by the user.
     *
     * @param position The item position in the photo grid of the photo that was selected by
     *                 the user
     */

    @Override
    public final void openPhotoDetail(int position) {
        try {
            // The detail activity is loaded by class name. If that class cannot be found, the tap
            // does nothing.
            Class<?> detailActivity = Class.forName("com.solvevik.KimLoaiza.Gallery206018_Content");
            Intent detailIntent = new Intent(this, detailActivity);
            // CLEAR_TOP brings an existing detail instance to the front instead of stacking
            // another one.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the grid position under "index_position".
            detailIntent.putExtra("index_position", position);
            DetailLauncher.launch(this, detailIntent);
        }
        catch (ClassNotFoundException cnfe) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
         return getString(R.string.Gallery206018_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared across instances.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the adapter position that onCreateContextMenu stored, and the group ID
        // chooses the action.
        int itemID = item.getItemId();

        // NO_POSITION means the row was not bound to data when the menu was built, so no action is
        // taken here.
        if (itemID == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Request code 2 matches the case in onRequestPermissionsResult that resumes
                    // the wallpaper flow.
                    pendingRequestCode = 2;
                    pendingPosition = itemID;

                    // With storage permission already granted, the wallpaper is applied at once.
                    // Otherwise a permission request is made, after a rationale dialog if needed,
                    // and the result resumes the flow.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            final String message = getString(R.string.file_save_permission_request);
                            // Both dialog buttons share this listener, but only the positive
                            // button requests permission. Cancel just dismisses, leaving
                            // pendingPosition unused.
                            DialogInterface.OnClickListener onDialogButtonClick =
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                            switch (whichButton) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Gallery206018.this,
                                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                            }, pendingRequestCode);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    };
                            android.support.v7.app.AlertDialog theDialog = new android.support.v7.app.AlertDialog.Builder(Gallery206018.this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onDialogButtonClick)
                                    .setNegativeButton(android.R.string.cancel, onDialogButtonClick).create();
                            theDialog.show();
                            // The menu event is reported as handled even though the wallpaper is
                            // only applied once the permission result arrives.
                            return true;
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 2);
                            return true;
                        }
                    } else {
                        applyWallpaper(pendingPosition);
                    }
                }
                return true;
            case 2:
                // Group 2 is reported as handled without doing anything.
                return true;
            case 3:
                if (shareEnabled) {
                    Intent photoIntent = null;

                    if (shareEnabled) {
                        photoIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // The MIME type is fixed to JPEG whatever the asset's extension.
                        photoIntent.setType("image/jpeg");

                        String photoFile = getPhotoAssetPath(itemID);

                        if (!photoFile.equals("")) {
                            String authority = "com.solvevik.KimLoaiza.provider.FileAssetProvider";
                            Uri photoUri = Uri.parse("content://" + authority + "/" + photoFile);

                            photoIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
                            photoIntent = Intent.createChooser(photoIntent,
                                    getString(R.string.share_using));
                        } else {
                            // A blank array entry leaves photoIntent null, so no chooser is
                            // started.
                            photoIntent = null;
                        }
                    }
                    if (photoIntent != null) {
                        startActivity(photoIntent);
                    }
                }
                return true;
            default:
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Registered before any wallpaper action can run, so a change started from this screen is
        // always observed. onDestroy undoes it.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        if (displayColumnMode == -1) {
            displayColumnMode = ColumnCounter.getColumnMode(this);
        }

        setToolbarTitle(R.string.Gallery206018_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = winMgr.getDefaultDisplay();

            // Set the item view size
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Integer division, so a remainder is dropped here. In landscape 1920×1080 the size is
            // 360 and 1920 / 360 gives 5.
            columnCount = display.getWidth() / thumbnailSize;

            // Rounds the column count up when the width does not divide evenly. In the landscape
            // example 5 < 5.33, so it becomes 6.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }

            // Shrinks thumbnails so the columns fill the width: 1920 / 6 = 320 px in the landscape
            // example.
            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            // Choose the layout manager
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);


            // specify an adapter
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // Spacing is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        // Load Ad
        LinearLayout contentAdLayout = findViewById(
                R.id.contentAdLayout);

        // The same ad load is repeated by onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load Ad
        LinearLayout contentAdLayout = findViewById(
                R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 2, from the wallpaper menu item, is handled here; other codes go
            // to the superclass.
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyWallpaper(pendingPosition);

                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets the content view of the main photo index viewer.
     */
    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler and R.id.contentAdLayout, so this layout is where those
        // views are expected.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Receives every wallpaper change, including ones made by other apps. The toast is shown only
     * while this activity's wallpaperPending flag is set.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Computed in onCreate from the display size and passed to PhotoAdapter so every thumbnail is
     * a square of this many pixels.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * Chooses the layout manager in onCreate: 1 for a grid, 0 for a list.
     */
    private int layoutType = 1;

    /**
     * The <code>PhotoAdapter</code> class supplies the photo thumbnails shown in the photo index.
     */

    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /** The layout inflater */
        private final LayoutInflater inflater;
        /** The photo click listener class */
        private PhotoClickListener listener;
        /** The image loader class */
        private ImageLoader imageLoader = null;
        /** The thumbnail size in pixels */
        private int thumbnailSize;
        /** The application resources */
        Resources resources;
        /** The photo files array */
        String[] photoFiles;
        /** The photo index array resource */
        int photoIndexArrayId = R.array.Gallery206018_photo_index_files;

        /**
         * Each row holder sends taps to the listener and, when sharing or wallpaper is enabled,
         * builds a context menu for its own position.
         */
        public static final class PhotoViewHolder
                extends RecyclerView.ViewHolder  implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener listener) {
                super(itemView);

                this.listener = listener;
                itemView.setOnClickListener(this);
                // Without either action the menu would be empty, so no long-press menu is
                // attached.
                if ((wallpaperEnabled) || (shareEnabled)) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Fixes the thumbnail to a square of thumbnailSize on both sides.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time, so it reflects any changes to the
                    // adapter made since binding.
                    int currentPosition = getAdapterPosition();

                    listener.openPhotoDetail(currentPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int currentPosition = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The group ID picks the action (1 wallpaper, 3 share) and the item ID carries
                    // the position; onContextItemSelected decodes both.
                    menu.add(1, currentPosition, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, currentPosition, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * The thumbnail name array is read once here, and its length fixes getItemCount.
         */
        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
            super();

            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The thumbnail is tagged with its asset path before loading starts. When loadDrawable
            // returns a drawable, it is shown at once and the tag is cleared. Otherwise the tag
            // stays set and thumbnailTask, built for the same view and path, is handed to the
            // loader.
            PhotoViewHolder pvh = (PhotoViewHolder) holder;

            if ((pvh != null) && (pvh.thumbnail != null)) {
                String imageFileName = "Gallery206018/gallery_992635_683406_206018/" + photoFiles[position];
                ImageLoadTask thumbnailTask = new ImageLoadTask(pvh.thumbnail, imageFileName);

                pvh.thumbnail.setTag(imageFileName);
                BitmapDrawable background = imageLoader.loadDrawable(imageFileName, thumbnailTask);

                if (background != null) {
                    pvh.thumbnail.setImageDrawable(background);
                    pvh.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Passing the parent with attachToRoot false gives the row the parent's layout
            // parameters while leaving the attaching to RecyclerView.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            // Every holder gets the adapter's thumbnail size and listener.
            return new PhotoViewHolder(v, thumbnailSize, listener);
        }
    }
}

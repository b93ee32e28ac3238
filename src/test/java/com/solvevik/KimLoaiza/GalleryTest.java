/*
 * Robolectric tests of the gallery activity Gallery206018 and its detail activity: the photo grid,
 * taps, the long-press menu, sharing through FileAssetProvider, and setting a photo as wallpaper
 * with and without the storage permission. Before each test builds a fresh activity,
 * LegacyMediaStore is registered under the media store authority, so wallpaper copies are recorded
 * there and the test can read them back. Grid position 0 is the asset photo_1.jpg and position 2
 * is photo_3.jpg, both under PHOTOS.
 */
package com.solvevik.KimLoaiza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Asset folder of the gallery's photos, as it appears in shared content URIs.
     */
    private static final String PHOTOS = "Gallery206018/gallery_992635_683406_206018/";
    private ActivityController<Gallery206018> controller;
    private Gallery206018 gallery;
    private RecyclerView grid;

    /** Stands in for the media store of Android 9 and older, which records a file by its _data path. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Static so the test can read what the activity inserted; open clears it before each test.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The new row's id is the number of inserts so far, so the first insert in a test gets
            // id 1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void open() {
        LegacyMediaStore.inserted.clear();
        // Registered before the activity is built, so the activity's media store inserts reach
        // this provider.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(Gallery206018.class).setup();
        gallery = controller.get();
        grid = (RecyclerView) gallery.findViewById(R.id.recycler);
    }

    private static boolean showsUp(ActionBar bar) {
        // True when the action bar shows the up arrow.
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Long-presses the photo and picks the context menu's item: 0 wallpaper, 1 share. */
    private Intent pick(int position, int item) {
        assertTrue(grid.getChildAt(position).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // Null when the chosen item starts no activity.
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void opensWithTitleAndThumbnailsAndLetsGoOfTheAdapter() throws Exception {
        assertEquals("Photos", gallery.getSupportActionBar().getTitle());
        assertFalse(showsUp(gallery.getSupportActionBar()));
        // The grid is a DetachingRecyclerView with one item per photo, three here; after the
        // activity is destroyed its adapter is null.
        assertTrue(grid instanceof DetachingRecyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
        final ImageView thumbnail = (ImageView) grid.getChildAt(2).findViewById(R.id.thumbnail);
        // Thumbnails load in the background, so the test waits for the drawable before checking
        // that the view holds no tag.
        Host.await(() -> thumbnail.getDrawable() != null);
        assertNull(thumbnail.getTag());
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    public void tapOpensTheDetailWithUpBackToTheGallery() throws Exception {
        // The detail intent carries the tapped position as index_position, here 1.
        grid.getChildAt(1).performClick();
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery206018_Content.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("index_position", -1));
        // Built from the recorded intent; it must load the photo and offer up navigation.
        Gallery206018_Content content = Robolectric.buildActivity(Gallery206018_Content.class, detail).setup().get();
        final ImageView photo = (ImageView) content.findViewById(R.id.photo);
        Host.await(() -> photo.getDrawable() != null);
        assertTrue(showsUp(content.getSupportActionBar()));
        // Home, the up button, is handled and starts the gallery again.
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Gallery206018.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        assertTrue(grid.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photo", shadowOf(menu).getTitle());
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals("Set as wallpaper", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void shareSendsAContentUriThatTheProviderAnswers() throws Exception {
        // Sharing the first photo wraps ACTION_SEND in a chooser, with the photo as a content URI
        // whose path is the asset path.
        Intent chooser = pick(0, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.solvevik.KimLoaiza.provider.FileAssetProvider/" + PHOTOS + "photo_1.jpg", uri.toString());

        ContentResolver resolver = gallery.getContentResolver();
        // The expected size is the asset's own length, read from its descriptor.
        long size = gallery.getAssets().openFd(PHOTOS + "photo_1.jpg").getLength();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(uri, "r")) {
            assertEquals(size, file.getLength());
        }

        // A missing asset still answers a query with one row of type image/jpeg but no SIZE
        // column, while opening it throws FileNotFoundException naming the URI.
        Uri missing = Uri.parse("content://com.solvevik.KimLoaiza.provider.FileAssetProvider/none.jpg");
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }

    @Test
    public void wallpaperWithPermissionCopiesUnderAFreeNameAndOffersTheChooser() throws Exception {
        // With the permission, the wallpaper item for the third photo copies photo_3.jpg into a
        // subfolder of the public Pictures folder and offers ACTION_ATTACH_DATA through a chooser.
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        Intent chooser = pick(2, 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kim Loaiza");
        File first = new File(folder, "wallpaper.jpg");
        assertTrue(first.exists());
        assertEquals(gallery.getAssets().openFd(PHOTOS + "photo_3.jpg").getLength(), first.length());
        // The copy is recorded by its _data path, and the attach intent points at the media store
        // URI with the id the fake provider returned, 1.
        assertEquals(first.getAbsolutePath(), LegacyMediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());

        // A second copy finds wallpaper.jpg taken and uses wallpaper1.jpg.
        pick(2, 0);
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void withoutPermissionAsksFirstThenApplies() {
        // Without the permission, the pick starts a storage permission request with code 2.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pick(0, 0).getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        // A denial starts nothing; a grant for the same code goes on to the chooser.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());

        // When a rationale should be shown, the pick starts nothing and shows a dialog, and its
        // positive button sends the request again with code 2.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertNull(pick(1, 0));
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withNoChooserTheWallpaperIsSetDirectlyAndToasted() {
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        // With activity checks on, no activity can take the intents, so the pick starts none and
        // the system wallpaper bitmap is set directly.
        shadowOf(gallery.getApplication()).checkActivities(true);
        assertNull(pick(0, 0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The toast follows the wallpaper-changed broadcast, which is delivered only once the main
        // looper is idled.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(gallery.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }
}

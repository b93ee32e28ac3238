/*
 * Serves files packaged in the app's assets through content URIs, using the URI path without its
 * leading slash as the asset name. openAssetFile and openTypedAssetFile both return a descriptor
 * from the AssetManager, while query builds a one-row cursor that describes the asset by name,
 * size and type. Insert, update and delete change nothing, and every asset is reported as JPEG
 * whatever its real content. The AssetManager captured in onCreate is the shared state every read
 * depends on.
 */
package com.solvevik.KimLoaiza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider that serves the app's asset files through content URIs.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate; every open and query call reads assets through it.
     */
    private AssetManager assetManager;

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The type is fixed, so a non-JPEG asset is still announced as image/jpeg here and in
        // query.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {

        // A URI whose path is /photos/a.jpg yields photos/a.jpg, which is the name relative to the
        // assets root.
        String assetPath = uri.getPath().substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            // Any IOException, for example a missing asset, is rethrown as FileNotFoundException,
            // the only checked exception this override may declare.
            return assetManager.openFd(assetPath);
        } catch (IOException ex) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String assetPath = uri.getPath().substring(1);

        if (assetPath == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assetManager.openFd(assetPath);
        } catch (IOException ex) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Zero doubles as "unknown": it stays zero when the asset cannot be opened, and a truly
        // empty asset is treated the same way.
        long size = 0;
        String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                // The descriptor is opened only to read its length and is closed at once; an
                // IOException leaves size at zero.
                AssetFileDescriptor afd = assetManager.openFd(assetPath);
                if (afd != null) {
                    size = afd.getLength();
                    afd.close();
                }
            } catch (IOException ignore) {}
        }

        // The size column is only reported when the size is known.
        String[] columns = size == 0 ?
                new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA } :
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA } ;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Row values must line up with the column array chosen above. For a 2048-byte asset at
        // /img/a.jpg the row is a.jpg, 2048, image/jpeg, a.jpg, so DATA carries the last path
        // segment rather than a filesystem path.
        cursor.addRow(size == 0 ?
                new Object[]{ uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } :
                new Object[]{ uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String buildErrorMessage(Uri uri) {
        // Looks up the localized message through the application-wide context and formats the URI
        // into it.
        return AndromoApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }
}

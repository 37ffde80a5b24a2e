package com.norridex.drive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Robolectric has no MediaStore; a file:// camera output is scanned through it on SDK 35, so
 * this answers the scan with the file's own Uri.
 */
public class FakeMediaStore extends ContentProvider {
    /** Puts it in place of MediaStore for the current test. */
    public static void install() {
        // Registered under the MediaStore authority, so content resolver calls for MediaStore
        // reach this provider during the current test.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Whatever the method, arg is taken as a file path and answered with that file's Uri.
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    // Nothing else is asked of it.
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

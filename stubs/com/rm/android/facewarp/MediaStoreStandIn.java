package com.rm.android.facewarp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media store (authority "media"), which Robolectric does not provide; not
 * part of the app. It keeps the image files inserted with a _data path, each under a new _id,
 * answers a query on an image's URI with its row (_id first, then _data) and serves the file.
 * Registered with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider {

	private final List<String> mFiles = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		mFiles.add(values.getAsString(MediaStore.Images.ImageColumns.DATA));
		return ContentUris.withAppendedId(uri, mFiles.size());
	}

	/** The file behind the URI's _id, or null when there is none. */
	private synchronized String path(Uri uri) {
		try {
			return mFiles.get((int) ContentUris.parseId(uri) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA });
		String path = path(uri);
		if (path != null)
			cursor.addRow(new Object[] { ContentUris.parseId(uri), path });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = path(uri);
		if (path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Reaches a file through the media provider's external files table. Every operation first inserts
 * a row whose data column holds a file's absolute path, then either opens the returned content URI
 * for writing or deletes rows matched by that path. delete, mkdir and write all go through insert,
 * which throws IOException when the provider gives back no row.
 */
package com.ixvatra.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file on storage the app can't write directly, reached through the media provider, which can:
 * the provider creates, writes and deletes the file a row's data path names.
 */
public class MediaFile {

	private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
	private ContentResolver mContentResolver;
	private File mFile;

	public MediaFile(ContentResolver contentResolver, File file) {
		mContentResolver = contentResolver;
		mFile = file;
	}

	/**
	 * Deleting the file's row deletes the file; a file with no row gets one first.
	 */
	public boolean delete() throws IOException {
		String[] args = new String[] { mFile.getAbsolutePath() };
		// The first delete removes any row already holding this path, which is enough when the
		// provider knew the file.
		mContentResolver.delete(FILES_URI, MediaStore.MediaColumns.DATA + "=?", args);
		if (mFile.exists()) {
			insert(mFile);
			mContentResolver.delete(FILES_URI, MediaStore.MediaColumns.DATA + "=?", args);
		}
		// Success is judged by whether the file is gone, not by the row counts delete returns.
		return !mFile.exists();
	}

	/**
	 * The provider makes the missing directories of a file it writes, so a probe file is written
	 * inside this directory and removed again.
	 */
	public boolean mkdir() throws IOException {
		if (mFile.exists()) {
			return mFile.isDirectory();
		}
		Uri uri = insert(new File(mFile, "temp.tmp"));
		OutputStream out = mContentResolver.openOutputStream(uri);
		if (out != null) {
			out.close();
		}
		// Deleting the probe's row removes the probe but not the directories made for it, so their
		// existence is the result.
		mContentResolver.delete(uri, null, null);
		return mFile.exists();
	}

	public OutputStream write() throws IOException {
		// The row is created before opening, so writing needs no existing file; a null stream
		// becomes an IOException rather than a null return.
		OutputStream out = mContentResolver.openOutputStream(insert(mFile));
		if (out == null) {
			throw new IOException("can not write " + mFile);
		}
		return out;
	}

	private Uri insert(File file) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = mContentResolver.insert(FILES_URI, values);
		if (uri == null) {
			throw new IOException("no media row for " + file);
		}
		return uri;
	}
}

package de.dalbeto.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import de.dalbeto.android.cisrun.CISGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class FileHelper {

	/**
	 * File URIs give their path; content URIs the path that their provider names. Document URIs
	 * on primary storage are resolved from their document ID. Null when no path can be had.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		String selection = null;
		String[] selectionArgs = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// "primary:DCIM/x.jpg" for storage documents, "image:42" for media documents
			String[] id = VersionHelper_19.DocumentsContract_getDocumentId(uri).split(":", 2);
			if (id.length < 2) {
				return null;
			}
			if ("primary".equalsIgnoreCase(id[0])) {
				return new File(Environment.getExternalStorageDirectory(), id[1]).getAbsolutePath();
			}
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.MediaColumns._ID + "=?";
			selectionArgs = new String[] { id[1] };
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Lowercase hex MD5 of the file's content; "" when it can't be read.
	 */
	public static String calculateMD5(File file) {
		try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
			IOUtils.copy(in, NullOutputStream.INSTANCE);
			return CISGlobal.digestToString(in.getMessageDigest().digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	public static void updateModificationTime(File file) {
		file.setLastModified(System.currentTimeMillis());
	}
}

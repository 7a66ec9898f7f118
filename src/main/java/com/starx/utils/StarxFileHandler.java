/*
 * Static helpers for the external storage root and for a file's existence, size and MD5 digest,
 * which is read in 8 KB chunks.
 */
package com.starx.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Files on the external storage (the downloaded gateway firmware under <SD root>/WHS/).
 */
public class StarxFileHandler {

	/** The external storage root, or null when it is not mounted. */
	public static String getSDRootPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}

	public static long getFileSizes(String path) {
		// File.length gives 0 for a missing file.
		return new File(path).length();
	}

	/** The MD5 of the file as 32 lower-case hex digits, or null when it cannot be read. */
	public static String md5sum(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// The %02x format keeps a leading zero, so byte 0x0A adds 0a and every digest is
				// 32 characters long.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}

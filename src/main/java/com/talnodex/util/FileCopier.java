package com.talnodex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files, or whole folders from a source root into a target root (keeping the paths under
 * the root), and deletes folders.
 */
public class FileCopier {

	private final File sourceRoot;
	private final File targetRoot;

	/** Roots for copy(File); both may be null when only copy(String, String) is used. */
	public FileCopier(File sourceRoot, File targetRoot) {
		this.sourceRoot = sourceRoot;
		this.targetRoot = targetRoot;
	}

	/** Copies file (or folder, with everything in it) under the source root to the target root. */
	public boolean copy(File file) {
		String relative = file.getAbsolutePath().substring(sourceRoot.getAbsolutePath().length());
		File target = new File(targetRoot, relative);
		if (file.isDirectory()) {
			target.mkdirs();
			boolean ok = true;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					ok &= copy(child);
				}
			}
			return ok;
		}
		return copy(file.getAbsolutePath(), target.getAbsolutePath());
	}

	/** Copies one file; false when it could not be read or written. */
	public boolean copy(String sourcePath, String targetPath) {
		File target = new File(targetPath);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourcePath);
			out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Deletes the file, or the folder with everything in it. */
	public static boolean deleteFile(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return !file.exists() || file.delete();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}

package org.belrito.iris.logging;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes everything inside the directory at path, and the directory itself when deleteRoot is
	 * set.
	 */
	public static void deleteDirectory(String path, boolean deleteRoot) {
		deleteTree(new File(path), deleteRoot);
	}

	private static void deleteTree(File file, boolean deleteSelf) {
		// listFiles is null for plain files and unreadable directories, which ends the recursion
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child, true);
			}
		}
		if (deleteSelf) {
			// A failed delete is not reported; a directory that still has entries cannot be
			// deleted.
			file.delete();
		}
	}
}

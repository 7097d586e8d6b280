package org.belrito.iris.util;

import org.belrito.iris.datamodel.db.FileMetadata;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records where cached image files lie on disk, keyed by image id.
 */
public class CacheManager {

	private static CacheManager instance;

	/**
	 * Concurrent map, so entries can be added and read from several threads without the
	 * singleton's lock.
	 */
	private final Map<String, FileMetadata> entries = new ConcurrentHashMap<String, FileMetadata>();

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public void addEntry(String key, String path, String mimeType, Long size) {
		// A later add for the same key replaces the record and its timestamp.
		entries.put(key, new FileMetadata(key, path, mimeType, size, System.currentTimeMillis()));
	}

	public FileMetadata getEntry(String key) {
		return key == null ? null : entries.get(key);
	}

	/**
	 * Drops the record; a given path is deleted from disk as well.
	 */
	public void removeEntry(String key, String path) {
		if (key != null) {
			entries.remove(key);
		}
		if (path != null) {
			// The file is deleted even when key is null; a failed delete is not reported.
			new File(path).delete();
		}
	}

	public void clear() {
		// Only forgets the records; the files stay on disk.
		entries.clear();
	}
}

package com.MelteRex.Songs;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by key (a track's URI), and the one place that reads and writes
 * such a file. The file lives in the app's internal storage; the downloaded tracks live in
 * getDirectory().
 */
class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	void write(Context context, String fileName) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(new HashMap<>(items));
		}
	}

	/**
	 * Takes the other map's items where this one has no cached file for the key. Where both have
	 * the key cached in different files, this one's file stays and the other is deleted.
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			if (mine == null || !mine.cached) {
				items.put(entry.getKey(), theirs);
			} else if (theirs.cached && !mine.path.equals(theirs.path)) {
				delete(entry.getKey(), theirs.path);
			}
		}
	}

	private void delete(final String key, final String path) {
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onFinished(boolean success) {
				if (deleteListener != null) {
					deleteListener.onDeleted(key, path, success);
				}
			}
		}).execute(path);
	}

	/** On Android, java.io.tmpdir is the app's cache directory. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A file in getDirectory() named after the key's hash and the last segment of its URI. */
	String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name == null ? "" : "_" + name)).getPath();
	}

	private CacheItem item(String key) {
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	/** An unknown key gives an empty item that is not stored. */
	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	void setPath(String key, String path) {
		item(key).path = path;
	}

	void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	void setValue(String key, int value) {
		item(key).value = value;
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}
}

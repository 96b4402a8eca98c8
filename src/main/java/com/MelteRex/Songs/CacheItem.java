package com.MelteRex.Songs;

import java.io.Serializable;

/**
 * What the audio cache knows of one key (a track's URI): its status, whether its file is cached,
 * the file's path and a value that the cache's user may set.
 */
class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	CacheStatus status = CacheStatus.READY;
	boolean cached;
	String path = "";
	int value;

	static CacheItem empty() {
		return new CacheItem();
	}
}

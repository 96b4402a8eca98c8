package com.MelteRex.Songs;

/**
 * What a client that binds to the audio cache can ask of it.
 */
interface AudioCacheController {
	/** Makes the cache kept in the given file the current one, loading it when needed. */
	void switchCache(String fileName);

	/** Folds the items of the given cache file into the current cache, then deletes that file. */
	void mergeCacheFile(String fileName);
}

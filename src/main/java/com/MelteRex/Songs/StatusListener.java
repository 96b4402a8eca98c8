/*
 * Takes a cache key along with the status that key has changed to.
 */
package com.MelteRex.Songs;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}

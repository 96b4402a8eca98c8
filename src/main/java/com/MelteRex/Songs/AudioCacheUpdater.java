package com.MelteRex.Songs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED): KEY becomes cached at PATH in the cache AUDIO_CACHE_FILENAME, which is then
 * saved. The map that AudioCacheService holds for that file is updated too, when it has one.
 */
public class AudioCacheUpdater extends AudioCacheTask {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra("com.MelteRex.Songs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.MelteRex.Songs.extra.KEY");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			try {
				map = AudioCacheMap.read(this, fileName);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap(null);
			}
		}
		map.setPath(key, intent.getStringExtra("com.MelteRex.Songs.extra.PATH"));
		map.setCached(key, true);
		map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		map.write(this, fileName);
		return "SAVED";
	}
}

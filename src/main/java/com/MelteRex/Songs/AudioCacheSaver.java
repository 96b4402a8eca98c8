package com.MelteRex.Songs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that file.
 */
public class AudioCacheSaver extends AudioCacheTask {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			return "ERROR";
		}
		map.write(this, fileName);
		return "SAVED";
	}
}

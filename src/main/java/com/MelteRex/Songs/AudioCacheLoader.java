package com.MelteRex.Songs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name.
 */
public class AudioCacheLoader extends AudioCacheTask {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	String handle(Intent intent) throws IOException {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map;
		try {
			map = AudioCacheMap.read(this, fileName);
		} catch (FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		}
		if (!cancelled) {
			AudioCacheService.putCache(fileName, map);
		}
		return "LOADED";
	}
}

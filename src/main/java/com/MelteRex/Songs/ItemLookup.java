package com.MelteRex.Songs;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's info from its own audio file's tags, off the UI thread, and fills in the item's
 * artist and cover art. A track whose file is not there gives a result with no info. A failure
 * gives a message, with -1 when the file could not be read and -3 when the reader could not be
 * let go, and then no result.
 */
class ItemLookup implements Runnable {
	interface ResultCallback {
		void onResult(ItemResult result);

		void onMessage(String message, int code);
	}

	private final AudioItem item;
	private final ResultCallback callback;

	ItemLookup(AudioItem item, ResultCallback callback) {
		this.item = item;
		this.callback = callback;
	}

	void start() {
		new Thread(this, "ItemLookup").start();
	}

	@Override
	public void run() {
		ItemResult result = null;
		try {
			result = new ItemResult(readTags());
		} catch (IOException e) {
			callback.onMessage(e.toString(), -3);
		} catch (RuntimeException e) {
			callback.onMessage(e.toString(), -1);
		}
		callback.onResult(result);
	}

	private TrackInfo readTags() throws IOException {
		if (item.path == null || !new File(item.path).exists()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.path);
			TrackInfo info = new TrackInfo(retriever);
			item.artist = info.artist;
			byte[] picture = retriever.getEmbeddedPicture();
			if (picture != null) {
				item.coverArt = BitmapFactory.decodeByteArray(picture, 0, picture.length);
			}
			return info;
		} finally {
			retriever.release();
		}
	}
}

package com.MelteRex.Songs;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, tracks and the metadata that the playlist managers carry over when
 * they expand a compact playlist. Each manager copies its own set of fields.
 */
class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	final String id;
	final String title;
	final List<AudioItem> tracks = new ArrayList<>();

	String description;
	String category;
	String author;
	String coverImage;
	String date;
	String creator;
	String image;
	String source;
	int currentTrack;
	int repeatMode;
	long currentPosition;
	int shuffleMode;
	String state;
	int version;
	long creationTimeMillis;
	String artwork;
	String artist;
	String genre;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from, and writes it to, a file in the app's internal storage. The file holds
	 * the time it was saved followed by the playlist. The state may be set to CANCELLED from
	 * another thread.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long savedTimeMillis;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			boolean done = false;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				savedTimeMillis = in.readLong();
				playlist = (Playlist) in.readObject();
				done = true;
			} catch (ClassNotFoundException | ClassCastException e) {
				throw new IOException(e);
			} finally {
				finish(done);
			}
		}

		Playlist readPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			boolean done = false;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
				done = true;
			} finally {
				finish(done);
			}
		}

		/** A cancel that came in while running stays. */
		private void finish(boolean done) {
			if (state == LoaderState.RUNNING) {
				state = done ? LoaderState.DONE : LoaderState.FAILED;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Turns a compact playlist definition into a playlist of tracks, one per entry of the arrays.
	 * The expander is the playlist it builds: the managers set its metadata fields directly.
	 */
	static class PlaylistExpander extends Playlist {
		private static final long serialVersionUID = 1L;

		private transient volatile PlaylistLoader.LoaderState progress = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			progress = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				progress = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/** Null once cancelled. */
		Playlist build() {
			return isCancelled() ? null : this;
		}

		void cancel() {
			progress = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return progress == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return progress == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return progress == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}

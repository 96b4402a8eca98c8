package com.MelteRex.Songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six screens share: each lists the tracks of its playlist through its own playlist
 * manager, and opening a track looks up its info and shows it in dialog 2, with dialog 3 up while
 * the lookup runs. On the first run the playlist is expanded from the resource arrays and saved;
 * later runs load the saved file.
 */
abstract class PlaylistScreen extends Activity {
	private static final String EXTRA_PREFIX = "com.MelteRex.Songs.PlaylistManager.extra.";

	private final Class<?> managerClass;
	private final String managerPrefix;
	private ArrayAdapter<AudioItem> adapter;
	private ListView trackList;
	private TextView trackInfo;
	private Bitmap cover;
	private int lookupPosition = -1;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks(getCurrentPlaylist());
			}
		}
	};

	PlaylistScreen(Class<?> managerClass, String managerPrefix) {
		this.managerClass = managerClass;
		this.managerPrefix = managerPrefix;
	}

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String filename);

	/** This screen's callback for the lookup of the item's info. */
	abstract ItemLookup.ResultCallback createLookupCallback(AudioItem item);

	private String getPlaylistFilename() {
		return getLocalClassName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		trackInfo = findViewById(R.id.track_info);
		trackList = findViewById(R.id.tracks);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<AudioItem>());
		trackList.setAdapter(adapter);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lookUp(position);
			}
		});
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** Makes the compact playlist current, and has the manager expand it and save it. */
	private void expandPlaylist() {
		setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
		Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks(Playlist playlist) {
		setTitle(playlist.title);
		adapter.clear();
		adapter.addAll(playlist.tracks);
	}

	private void lookUp(int position) {
		AudioItem item = adapter.getItem(position);
		lookupPosition = position;
		showDialog(3);
		new ItemLookup(item, createLookupCallback(item)).start();
	}

	/**
	 * On the UI thread: with info, the info callback; with a result but no info, the runnable that
	 * shows the track's own fields; with no result, the error runnable.
	 */
	void showResult(final ItemResult result, final TrackInfoCallback withInfo, final Runnable withoutInfo, final Runnable failed) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == null) {
					failed.run();
				} else if (result.info != null) {
					withInfo.onTrackInfo(result.info);
				} else {
					withoutInfo.run();
				}
			}
		});
	}

	/** Clears the last track's info, so that none of it stays with the next. */
	void clearTrackInfo() {
		trackInfo.setText("");
		cover = null;
	}

	/** Shows the given fields, the empty ones left out, and the cover, if any. */
	void showTrackInfo(Bitmap cover, String... fields) {
		List<String> lines = new ArrayList<>();
		for (String field : fields) {
			if (!TextUtils.isEmpty(field)) {
				lines.add(field);
			}
		}
		trackInfo.setText(TextUtils.join("\n", lines));
		this.cover = cover;
	}

	/** Marks the looked-up track in the list. */
	void markTrack() {
		trackList.setItemChecked(lookupPosition, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.looking_up));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(getLayoutInflater().inflate(R.layout.track_info, null))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// An AlertDialog puts its view in place only when created.
			dialog.create();
			((TextView) dialog.findViewById(R.id.info_text)).setText(trackInfo.getText());
			ImageView coverView = dialog.findViewById(R.id.cover);
			coverView.setImageBitmap(cover);
			coverView.setVisibility(cover != null ? View.VISIBLE : View.GONE);
		}
	}
}

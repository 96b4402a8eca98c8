/*
 * Runs each of six screens through setup and Host.runStartedServices, then checks the titles in
 * the track list, the playlist file and the STATUS its manager stored. It also checks the info
 * dialog a track click opens. open clicks a row and uses Host.await to wait for the lookup,
 * because that lookup runs on a thread of its own. Each row's expected info texts use '|' for line
 * breaks, and the constructor turns each '|' into a newline.
 */
package com.MelteRex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six screens, started as Android starts it, with the services it starts run as the
 * system runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The second value is the info text for a file with tags, where {path} becomes the file's
		// path; the third is the text when the file is missing, and is empty for Audio528204.
		return Arrays.asList(new Object[][] {
				{"Audio528193", "Tagged song|Ann|Blue|1999|{path}", "Morning|/sdcard/Music/Songs/morning.mp3"},
				{"Audio528203", "Tagged song|Ann|Blue|1999|{path}", "Morning|/sdcard/Music/Songs/morning.mp3"},
				{"Audio528204", "Ann|Blue|4|1999", ""},
				{"Audio528206", "Tagged song|Ann|Blue|Folk|Has tags", "Morning|A song for the start of the day"},
				{"Audio529798", "Tagged song|Sung title|Cole|01:05|Has tags", "Morning|A song for the start of the day"},
				{"Audio530186", "Tagged song|Ann|Blue|1999|Has tags", "Morning|A song for the start of the day"},
		});
	}

	private final Class<? extends Activity> screen;
	private final String taggedInfo;
	private final String bareInfo;
	private final Application context = RuntimeEnvironment.getApplication();

	public ScreensTest(String screen, String taggedInfo, String bareInfo) throws ClassNotFoundException {
		this.screen = Class.forName("com.MelteRex.Songs." + screen).asSubclass(Activity.class);
		// "Ann|Blue|4|1999", for example, becomes four lines.
		this.taggedInfo = taggedInfo.replace('|', '\n');
		this.bareInfo = bareInfo.replace('|', '\n');
	}

	private Activity start() {
		// setup only starts the manager service; runStartedServices then runs it, so the playlist
		// is ready when the list is read.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Host.runStartedServices();
		return controller.get();
	}

	private static List<String> titles(Activity activity) {
		ListView list = activity.findViewById(R.id.tracks);
		String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++) {
			// Each item's toString must give its title, because the titles are compared with the
			// playlist_titles array.
			titles[i] = list.getItemAtPosition(i).toString();
		}
		return Arrays.asList(titles);
	}

	@Test
	public void expandsThePlaylistOnTheFirstRunAndLoadsItOnTheNext() {
		List<String> expected = Arrays.asList(context.getResources().getStringArray(R.array.playlist_titles));
		// On the first start no file exists yet, so the playlist is expanded from resources and
		// saved, leaving SAVED.
		assertEquals(expected, titles(start()));
		String filename = screen.getSimpleName() + ".playlist";
		assertTrue(context.getFileStreamPath(filename).exists());
		assertEquals("SAVED", status());

		// The second start finds the saved file and loads it, which leaves FRESH.
		assertEquals(expected, titles(start()));
		assertEquals("FRESH", status());
	}

	private String status() {
		// These are the same preferences and key that PlaylistManagersTest writes; the result is
		// null if no status was ever stored.
		return context.getSharedPreferences("com.MelteRex.Songs." + screen.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	/**
	 * Clicks the track, and waits until the lookup has removed dialog 3; gives dialog 2.
	 * Robolectric's removeDialog forgets a dialog without dismissing it.
	 */
	static Dialog open(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.tracks);
		// getChildAt needs the row to be laid out, which setup has done for these rows.
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(shadow.getDialogById(3) instanceof ProgressDialog);
		Host.await(() -> shadow.getDialogById(3) == null);
		return shadow.getDialogById(2);
	}

	@Test
	public void showsTheInfoReadFromTheTrackFile() throws Exception {
		File file = new File(context.getFilesDir(), "tagged.mp3");
		// The empty file makes the path exist, while the shadow retriever supplies the tags
		// registered for that path.
		assertTrue(file.createNewFile());
		String path = file.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sung title");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "4");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Cole");
		// 65000 milliseconds is 65 seconds, which the Audio529798 row expects as 01:05.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		Playlist playlist = new Playlist("songs", "Songs");
		playlist.tracks.add(new AudioItem(path, "Tagged song", "Has tags", "audio/mpeg"));
		// The file is saved under the screen's own playlist name, so start loads this one-track
		// playlist instead of expanding the default.
		new Playlist.PlaylistLoader(playlist).save(context, screen.getSimpleName() + ".playlist");
		Activity activity = start();
		assertEquals(Arrays.asList("Tagged song"), titles(activity));

		Dialog info = open(activity, 0);
		assertTrue(info.isShowing());
		assertEquals(taggedInfo.replace("{path}", path), ((TextView) info.findViewById(R.id.info_text)).getText().toString());
		// The clicked row is also left checked.
		assertEquals(0, ((ListView) activity.findViewById(R.id.tracks)).getCheckedItemPosition());

		info.dismiss();
		// From now on the retriever throws for this path, so the second lookup fails: dialog 2 is
		// not shown and a toast gives the reason.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		assertFalse(open(activity, 0).isShowing());
		assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTheTracksOwnFieldsWhenItsFileIsNotThere() {
		// The default playlist's first track has no file here, so the text is built from the
		// track's own fields.
		Dialog info = open(start(), 0);
		assertTrue(info.isShowing());
		assertEquals(bareInfo, ((TextView) info.findViewById(R.id.info_text)).getText().toString());
	}
}

/*
 * Starts one screen under Robolectric as a JUnit test, either through the test runner or through
 * main. The test builds the activity through setup, runs the services it started through Host, and
 * then reads its track list. It prints each track, draws the decor view into a bitmap, and finally
 * pauses, stops and destroys the activity.
 */
package com.MelteRex.Songs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start: runs the screen named by -Dscreen (Audio528193 when none) as Android would,
 * the services it starts included, prints the tracks it lists and saves its window as
 * target/[screen].png. Run it with: mvn -B -q test -Dtest=ScreenRunner -Dscreen=Audio528193
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {
	public static void main(String[] args) {
		// The exit code is 0 when the test passed and 1 otherwise.
		System.exit(new JUnitCore().run(ScreenRunner.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "Audio528193");
		Class<? extends Activity> type = Class.forName("com.MelteRex.Songs." + screen).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		// The started services run before the list is read, since the tracks are only there once
		// the playlist manager has done its work.
		Host.runStartedServices();
		Activity activity = controller.get();
		ListView tracks = activity.findViewById(R.id.tracks);
		System.out.println(screen + ": " + activity.getTitle());
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("  " + tracks.getItemAtPosition(i));
		}
		// FileOutputStream does not create folders, so target must already exist.
		save(activity.getWindow().getDecorView(), "target/" + screen + ".png");
		controller.pause().stop().destroy();
	}

	private static void save(View view, String path) throws IOException {
		// Off screen the view has no size of its own, so it is measured and laid out at exactly
		// 480 by 800 to match the bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

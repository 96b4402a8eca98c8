/*
 * Checks how AspectRatioImageView sizes a bitmap in two settings. The first is as the cover in the
 * track dialog of a real screen. The second is alone, under a fixed-size ancestor found through
 * its parentId attribute.
 */
package com.MelteRex.Songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void theTrackDialogOf528204ShowsTheCoverAtItsAspectRatio() {
		Activity activity = Robolectric.buildActivity(Audio528204.class).setup().get();
		// The playlist manager started in onCreate has to run before the list has a track at
		// position 0.
		Host.runStartedServices();
		AudioItem item = (AudioItem) ((ListView) activity.findViewById(R.id.tracks)).getItemAtPosition(0);
		item.coverArt = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

		Dialog info = ScreensTest.open(activity, 0);
		AspectRatioImageView cover = info.findViewById(R.id.cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// The bitmap is 2:1, so an exact width of 400 gives a height of 200, which is within the
		// at-most 1000.
		cover.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, cover.getMeasuredWidth());
		assertEquals(200, cover.getMeasuredHeight());
	}

	@Test
	public void bothSidesTakeTheSmallerScaleWithinTheAncestorsShare() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.info_root);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDrawable, "width|height")
				.addAttribute(R.attr.parentId, "@id/info_root")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		ancestor.addView(view);

		// The measure spec offers 600 each way, but half of the ancestor's 400 width is 200. That
		// width fits the 200-wide bitmap at scale 1. The height would allow a larger scale, so the
		// smaller scale, 1, wins and gives 200 by 100.
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}

/*
 * Plays the movie against Robolectric's clock and checks its icons, its end and rewind, scrubbing
 * by swipe while stopped, and panning and zooming by gesture while running.
 */
package info.newapp.clinometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumenting the app's classes lets the movie's System.nanoTime follow Robolectric's clock.
@Config(instrumentedPackages = "info.newapp.clinometerapp")
public class MovieTest extends ActivityTestBase {
	int icon() {
		// Resource id the play button's current drawable was made from.
		return shadowOf(main.playButton.getDrawable()).getCreatedFromResId();
	}

	/** Lets the movie run for the given seconds and draws it, which reads its clock. */
	void play(double seconds) {
		// The clock is advanced first; drawing the movie is what reads it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.round(1000*seconds)));
		texts(main.movieView);
	}

	/** A one-finger swipe along the screen's x axis, a quarter of the movie's width. */
	void swipe() {
		View v = main.movieView;
		float x = v.getWidth() / 4f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, 1000, x, y);
		// Moves a quarter of the view's width to the right.
		touch(v, MotionEvent.ACTION_MOVE, 1050, x + v.getWidth() / 4f, y);
		touch(v, MotionEvent.ACTION_UP, 1100, x + v.getWidth() / 4f, y);
	}

	@Test
	public void movieOpensPlaysStopsAndScrubs() {
		menu(R.id.movie);
		assertEquals(View.VISIBLE, main.movieView.getVisibility());
		assertEquals(View.VISIBLE, main.playButton.getVisibility());
		for (View v : Arrays.asList(main.bubbleView, main.calibrationView, main.ringView, main.auxiliaryView,
				main.setZeroButton, main.rotate90Button)) {
			assertEquals(View.GONE, v.getVisibility());
		}
		assertTrue(main.movieView.run);
		assertEquals(R.drawable.stop, icon());
		play(3);
		assertEquals(3, main.movieView.time, 0.01);
		click(main.playButton);
		assertFalse(main.movieView.run);
		assertEquals(R.drawable.start, icon());
		swipe();
		// Stopped at 3 s, a quarter-width swipe moves time forward 2.5 s.
		assertEquals(5.5, main.movieView.time, 0.01);
		click(main.playButton);
		assertTrue(main.movieView.run);
		assertEquals(R.drawable.stop, icon());
		play(1);
		assertEquals(6.5, main.movieView.time, 0.01);
	}

	@Test
	public void atTheEndTheIconIsRewindAndAPressRewinds() {
		menu(R.id.movie);
		// Running past the end stops the movie and shows the rewind icon.
		play(24.5);
		assertFalse(main.movieView.run);
		assertEquals(R.drawable.rewind, icon());
		click(main.playButton);
		assertEquals(0, main.movieView.time, 0);
		assertEquals(R.drawable.start, icon());
		click(main.playButton);
		assertTrue(main.movieView.run);
		assertEquals(R.drawable.stop, icon());
	}

	@Test
	public void gesturesWhileRunningPanAndZoomTheView() {
		menu(R.id.movie);
		float xscreen = main.movieView.xscreen, yscreen = main.movieView.yscreen;
		swipe();
		assertTrue(main.movieView.xscreen != xscreen || main.movieView.yscreen != yscreen);
		assertEquals(0, main.movieView.time, 0);
		pinch(main.movieView, 2000, 2);
		// A factor 2 pinch gives the movie a scale of 1.6, not 2.
		assertEquals(1.6, main.movieView.scale, 1e-3);
	}
}

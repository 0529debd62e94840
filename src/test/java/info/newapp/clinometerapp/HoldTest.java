/*
 * Checks the hold control on the instrument's auxiliary view. A tap freezes or releases the
 * reading with a beep and disables set-zero while held, a repeat tap within 500 ms is ignored, and
 * a pinch lets one redraw through. Calibration and the movie keep reading live even while held.
 */
package info.newapp.clinometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import android.media.ToneGenerator;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class HoldTest extends ActivityTestBase {
	/**
	 * A 50 ms tap at the centre of the auxiliary view.
	 */
	void tapHold(long time) {
		float cx = main.auxiliaryView.getWidth() / 2f, cy = main.auxiliaryView.getHeight() / 2f;
		touch(main.auxiliaryView, MotionEvent.ACTION_DOWN, time, cx, cy);
		touch(main.auxiliaryView, MotionEvent.ACTION_UP, time + 50, cx, cy);
	}

	static List<Integer> tones() {
		return ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type)
				.collect(Collectors.toList());
	}

	@Test
	public void tapHoldsAndReleasesTheReadingWithABeep() {
		send(3, 0, 4);
		tapHold(1000);
		assertTrue(main.freeze);
		assertFalse(main.setZeroButton.isEnabled());
		assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP), tones());
		send(0, 0, 1);
		// The (3, 0, 4) reading stays on screen although a flat reading arrived.
		assertEquals(Arrays.asList("36.9\u00B0"), texts(main.bubbleView));
		tapHold(1600);
		assertFalse(main.freeze);
		assertTrue(main.setZeroButton.isEnabled());
		assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK), tones());
		send(0, 0, 1);
		assertEquals(Arrays.asList("0.0\u00B0"), texts(main.bubbleView));
	}

	@Test
	public void tapOutsideTheCircleIsPassedOnToTheInstrument() {
		// The hold control sits at the instrument's top left corner; its own corner is outside its circle.
		float cx = main.bubbleView.getWidth() / 2f, cy = main.bubbleView.getHeight() / 2f;
		// Its corner (1, 1) lies outside the hold circle, so this touch and the pinch that follows
		// reach the bubble view.
		touch(main.bubbleView, MotionEvent.ACTION_DOWN, 1000, 1, 1);
		assertFalse(main.freeze);
		touch(main.bubbleView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000, 1, 1, cx, cy);
		touch(main.bubbleView, MotionEvent.ACTION_MOVE, 1010, 1, 1, 2*cx, 2*cy);
		assertTrue(main.bubbleView.scale > 1);
		assertFalse(main.freeze);
		assertTrue(tones().isEmpty());
	}

	@Test
	public void secondTapWithin500msIsIgnored() {
		tapHold(1000);
		// 400 ms after the first tap it is ignored; the tap at 1600 ms releases.
		tapHold(1400);
		assertTrue(main.freeze);
		tapHold(1600);
		assertFalse(main.freeze);
		assertEquals(2, tones().size());
	}

	@Test
	public void pinchWhileHeldRedrawsOnceThroughChanged() {
		send(3, 0, 4);
		tapHold(1000);
		shadowOf(main.bubbleView).clearWasInvalidated();
		send(0, 0, 1);
		// While held a new reading does not redraw; after the pinch exactly one does, and x stays
		// at the held 0.6.
		assertFalse(shadowOf(main.bubbleView).wasInvalidated());
		pinch(main.bubbleView, 2000, 2);
		send(0, 0, 1);
		assertTrue(shadowOf(main.bubbleView).wasInvalidated());
		assertEquals(0.6, main.x, 1e-6);
		shadowOf(main.bubbleView).clearWasInvalidated();
		send(0, 0, 1);
		assertFalse(shadowOf(main.bubbleView).wasInvalidated());
	}

	@Test
	public void readingsStayLiveOnCalibrationAndTheMovieWhileHeld() {
		tapHold(1000);
		menu(R.id.calibrate);
		send(3, 0, 4);
		assertEquals(0.6, main.x, 1e-6);
		menu(R.id.movie);
		send(0, 0, 1);
		assertEquals(0, main.x, 1e-6);
		menu(R.id.bubble);
		// Back on an instrument the hold applies again, keeping the flat reading last taken on the
		// movie.
		send(3, 0, 4);
		assertEquals(0, main.x, 1e-6);
	}
}

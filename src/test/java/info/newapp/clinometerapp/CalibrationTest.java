/*
 * Simulates a sensor with offset OFFSET and gain GAIN, holds it at each calibration mark and taps
 * the panel to store the point. The tests then check matching, storage, beeps, persistence and
 * that the fit makes later readings exact.
 */
package info.newapp.clinometerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class CalibrationTest extends ActivityTestBase {
	static final double S = Math.sqrt(0.5);
	// Where the bubble sits for each mark, as CalibrationView draws them (screen right +x, up +y)
	static final double[][] MARKS = {{0, 0, 1}, {S, 0, S}, {0, S, S}, {-S, 0, S}, {0, -S, S},
			{-S, -S, 0}, {S, -S, 0}, {S, S, 0}, {-S, S, 0}, {0, 0, 1}};
	/**
	 * sendRaw maps a unit direction through these, so a good fit brings sendRaw(0, 0, 1) back to a
	 * 0.0° reading.
	 */
	static final double[] OFFSET = {0.3, -0.2, 0.4}, GAIN = {9.9, 9.6, 10.1};

	/** Sends the reading that a sensor with OFFSET and GAIN gives in direction u. */
	void sendRaw(double... u) {
		send(OFFSET[0] + GAIN[0]*u[0], OFFSET[1] + GAIN[1]*u[1], OFFSET[2] + GAIN[2]*u[2]);
	}

	/** Taps the calibration panel right of its centre, or left of it. */
	void tapPanel(boolean left, long time) {
		View v = main.calibrationView;
		// A tenth of the width right or left of centre; a left tap stores the flat position as
		// mark 9.
		float x = v.getWidth() / 2f + (left ? -1 : 1) * v.getWidth() / 10f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, time, x, y);
		touch(v, MotionEvent.ACTION_UP, time + 50, x, y);
	}

	void calibrate() {
		menu(R.id.calibrate);
		for (int n = 0; n < 10; n++) {
			sendRaw(MARKS[n]);
			// n % 9 because direction 9 matches mark 0.
			assertEquals(n % 9, main.calibrationMark);
			tapPanel(n == 9, 1000 + 600*n);
			assertTrue(main.C[n] && main.calibrationView.CC[n]);
		}
	}

	@Test
	public void tenCalibrationPointsCorrectLaterReadings() {
		calibrate();
		assertEquals(View.VISIBLE, main.calibrationView.getVisibility());
		for (View v : Arrays.asList(main.bubbleView, main.ringView, main.setZeroButton, main.rotate90Button, main.playButton)) {
			assertEquals(View.GONE, v.getVisibility());
		}
		// One tone per stored point.
		assertEquals(10, ShadowToneGenerator.getPlayedTones().size());
		menu(R.id.bubble);
		sendRaw(0, 0, 1);
		assertEquals(Arrays.asList("0.0\u00B0"), texts(main.bubbleView));
		// A true flat reading no longer reads zero, because the fitted offset and gain now apply
		// to it.
		send(0, 0, 9.81);
		assertNotEquals(Arrays.asList("0.0\u00B0"), texts(main.bubbleView));
	}

	@Test
	public void tapWithNoMarkStoresNothing() {
		menu(R.id.calibrate);
		// 25° from flat: cos 25° ≈ 0.906 is below cos 15°, and the nearest tilted mark is 20°
		// away, so nothing matches.
		sendRaw(Math.sin(Math.toRadians(25)), 0, Math.cos(Math.toRadians(25)));
		assertEquals(-1, main.calibrationMark);
		tapPanel(false, 1000);
		assertArrayEquals(new boolean[10], main.C);
		assertArrayEquals(new boolean[10], main.calibrationView.CC);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void flatPositionStoresMark0OrMark9BySideTapped() {
		menu(R.id.calibrate);
		sendRaw(0, 0, 1);
		tapPanel(false, 1000);
		assertTrue(main.C[0]);
		assertFalse(main.C[9]);
		tapPanel(true, 1600);
		assertTrue(main.C[9]);
	}

	@Test
	public void newActivityLoadsTheStoredPointsAndTheFit() {
		calibrate();
		// A second activity reads the same preferences, so C comes back complete while the panel's
		// CC starts empty.
		startApp();
		menu(R.id.calibrate);
		assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true, true, true}, main.C);
		assertArrayEquals(new boolean[10], main.calibrationView.CC);
		menu(R.id.bubble);
		sendRaw(0, 0, 1);
		assertEquals(Arrays.asList("0.0\u00B0"), texts(main.bubbleView));
	}
}

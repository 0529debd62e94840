/*
 * Checks that the app starts on the bubble level with every control present, and that a (3, 0, 4)
 * reading becomes the unit vector (0.6, 0, 0.8) and reads 36.9°.
 */
package info.newapp.clinometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.view.View;

import org.junit.Test;

public class StartTest extends ActivityTestBase {
	@Test
	public void startsOnTheBubbleLevelAndReadsTheAccelerometer() {
		assertTrue(main.findViewById(R.id.root) instanceof ShadowLayout);
		for (View v : Arrays.asList(main.bubbleView, main.rollPitchView, main.doubleView, main.calibrationView,
				main.movieView, main.ringView, main.auxiliaryView, main.delta, main.setZeroButton,
				main.rotate90Button, main.playButton)) {
			assertNotNull(v);
		}
		assertEquals(View.VISIBLE, main.bubbleView.getVisibility());
		assertEquals(View.VISIBLE, main.ringView.getVisibility());
		assertEquals(View.GONE, main.rollPitchView.getVisibility());
		send(3, 0, 4);
		assertEquals(0.6, main.x, 1e-6);
		assertEquals(0, main.y, 1e-6);
		assertEquals(0.8, main.z, 1e-6);
		assertEquals(Arrays.asList("36.9\u00B0"), texts(main.bubbleView));
	}
}

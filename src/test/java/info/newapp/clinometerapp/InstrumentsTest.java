/*
 * Drives the three instruments through the menu and buttons and checks what they draw. It covers
 * which views each choice makes visible, set-zero and its delta, rotation and its lock, units and
 * decimals, appearance, background and pinch zoom.
 */
package info.newapp.clinometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

public class InstrumentsTest extends ActivityTestBase {
	@Test
	public void menuShowsOneInstrumentAtATime() {
		menu(R.id.roll_pitch);
		assertEquals(View.VISIBLE, main.rollPitchView.getVisibility());
		assertEquals(View.GONE, main.bubbleView.getVisibility());
		assertEquals(View.VISIBLE, main.ringView.getVisibility());
		send(3, 0, 4);
		assertTrue(texts(main.rollPitchView).containsAll(Arrays.asList("90.0\u00B0", "53.1\u00B0")));
		menu(R.id.double_level);
		assertEquals(View.VISIBLE, main.doubleView.getVisibility());
		assertEquals(View.GONE, main.rollPitchView.getVisibility());
		assertEquals(View.GONE, main.ringView.getVisibility());
		assertEquals(View.VISIBLE, main.setZeroButton.getVisibility());
		assertEquals(View.GONE, main.playButton.getVisibility());
		// (3, 0, 4) tilts only about one axis, so the double level reads 36.9° on one and 0.0° on
		// the other.
		assertEquals(Arrays.asList("36.9\u00B0", "0.0\u00B0"), texts(main.doubleView).subList(0, 2));
		menu(R.id.bubble);
		assertEquals(View.VISIBLE, main.bubbleView.getVisibility());
		assertEquals(View.GONE, main.doubleView.getVisibility());
	}

	@Test
	public void setZeroButtonZeroesTheShownInstrumentAndShowsDelta() {
		send(3, 0, 4);
		click(main.setZeroButton);
		assertEquals(View.VISIBLE, main.delta.getVisibility());
		assertEquals(Arrays.asList("0.0\u00B0"), texts(main.bubbleView));
		click(main.setZeroButton);
		assertEquals(View.GONE, main.delta.getVisibility());
		assertEquals(Arrays.asList("36.9\u00B0"), texts(main.bubbleView));
	}

	@Test
	public void setZeroMakesTheCurrentPositionReadZeroOnTheOtherInstruments() {
		// An off-axis reading, so both directions are zeroed at once.
		send(1, 2, 3);
		menu(R.id.double_level);
		click(main.setZeroButton);
		assertEquals(Arrays.asList("0.0\u00B0", "0.0\u00B0"), texts(main.doubleView).subList(0, 2));
		menu(R.id.roll_pitch);
		// Switching instruments hides delta again until set-zero is pressed.
		assertEquals(View.GONE, main.delta.getVisibility());
		click(main.setZeroButton);
		assertEquals(View.VISIBLE, main.delta.getVisibility());
		assertEquals(2, texts(main.rollPitchView).stream().filter("0.0\u00B0"::equals).count());
	}

	@Test
	public void rotate90TurnsTheDisplayAndStopsWhileRollPitchZeroIsSet() {
		for (int n = 1; n <= 4; n++) {
			shadowOf(main.bubbleView).clearWasInvalidated();
			shadowOf(main.setZeroButton).clearWasInvalidated();
			click(main.rotate90Button);
			assertEquals(90*n % 360, main.orientation);
			assertTrue(shadowOf(main.bubbleView).wasInvalidated() && shadowOf(main.setZeroButton).wasInvalidated());
		}
		// The fifth turn brings the orientation to 90.
		click(main.rotate90Button);
		menu(R.id.roll_pitch);
		click(main.setZeroButton);
		// A colour filter grays the rotate button while roll-pitch zero is set, and the press
		// below leaves the orientation at 90.
		assertNotNull(main.rotate90Button.getColorFilter());
		click(main.rotate90Button);
		assertEquals(90, main.orientation);
		click(main.setZeroButton);
		assertNull(main.rotate90Button.getColorFilter());
		click(main.rotate90Button);
		assertEquals(180, main.orientation);
	}

	@Test
	public void unitsAndDecimalsChangeTheReadout() {
		send(3, 0, 4);
		menu(R.id.degrees_percent);
		assertFalse(main.degrees);
		// Percent slope is x/z·100: 0.6/0.8 gives 75.0.
		assertEquals(Arrays.asList("75.0%"), texts(main.bubbleView));
		menu(R.id.decimals);
		assertEquals(Arrays.asList("75%"), texts(main.bubbleView));
		menu(R.id.degrees_percent);
		assertEquals(Arrays.asList("37\u00B0"), texts(main.bubbleView));
		menu(R.id.decimals);
		assertEquals(Arrays.asList("36.9\u00B0"), texts(main.bubbleView));
	}

	@Test
	public void percentReadoutShowsInfinityAtAndNearVertical() {
		menu(R.id.degrees_percent);
		send(1, 0, 0);
		// 89.5° still reads as infinite, while 89° gives tan 89°·100 ≈ 5729.0.
		assertEquals(Arrays.asList("\u221E%"), texts(main.bubbleView));
		send(Math.sin(Math.toRadians(89.5)), 0, Math.cos(Math.toRadians(89.5)));
		assertEquals(Arrays.asList("\u221E%"), texts(main.bubbleView));
		send(Math.sin(Math.toRadians(89)), 0, Math.cos(Math.toRadians(89)));
		assertEquals(Arrays.asList("5729.0%"), texts(main.bubbleView));
	}

	@Test
	public void appearanceStepsTheShownInstrument() {
		// The bubble's appearance steps 1, 2 and back to 0.
		int[] expected = {1, 2, 0};
		for (int state : expected) {
			menu(R.id.appearance);
			assertEquals(state, main.bubbleView.appearanceState);
		}
		menu(R.id.roll_pitch);
		menu(R.id.appearance);
		assertEquals(1, main.rollPitchView.appearanceState);
		menu(R.id.double_level);
		menu(R.id.appearance);
		assertEquals(1, main.doubleView.appearanceState);
		// Each instrument keeps its own appearance state.
		assertEquals(0, main.bubbleView.appearanceState);
	}

	@Test
	public void backgroundTogglesDarkAndLight() {
		int dark = ((ColorDrawable) main.root.getBackground()).getColor();
		menu(R.id.double_level);
		menu(R.id.background);
		assertEquals(1, main.backgroundState);
		int light = ((ColorDrawable) main.root.getBackground()).getColor();
		assertTrue((light & 0xFF) > 0x80 && (dark & 0xFF) < 0x80);
		// Draws the view once before its paint colour is checked.
		texts(main.doubleView);
		assertEquals(0xC0335577, main.doubleView.backPaint.getColor());
		menu(R.id.background);
		assertEquals(dark, ((ColorDrawable) main.root.getBackground()).getColor());
	}

	@Test
	public void pinchZoomsTheInstrumentAndTheNextReadingRedraws() {
		pinch(main.bubbleView, 1000, 2);
		// A factor 2 pinch on the bubble scales it by 2 and sets changed.
		assertEquals(2, main.bubbleView.scale, 1e-3);
		assertTrue(main.changed);
		shadowOf(main.bubbleView).clearWasInvalidated();
		send(0, 0, 1);
		assertTrue(shadowOf(main.bubbleView).wasInvalidated());
		assertFalse(main.changed);
	}
}

/*
 * Robolectric base for the activity tests: startApp builds MainActivity, adds a shadow
 * accelerometer and re-registers the listener. The helpers then feed readings, press menu items
 * and buttons, dispatch touches through the window and collect the texts a view draws.
 */
package info.newapp.clinometerapp;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

/** Starts MainActivity with an accelerometer and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
	ActivityController<MainActivity> controller;
	MainActivity main;
	SensorManager sensorManager;
	Sensor accelerometer;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		sensorManager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// The accelerometer is added after setup, so pausing and resuming makes onResume register
		// the listener again with the sensor present.
		controller.pause().resume();
	}

	/** Sends one accelerometer reading in m/s². */
	void send(double x, double y, double z) {
		// Goes straight to the registered listeners, so onSensorChanged has run by the time send
		// returns.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {(float) x, (float) y, (float) z}).build());
	}

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		// Runs work posted to the main thread before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts that the view draws now. */
	static List<String> texts(View v) {
		// The bitmap size does not matter: the shadow canvas keeps a history of the text drawn
		// into it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** Dispatches a touch through the window; xy holds each pointer's position within v. */
	boolean touch(View v, int action, long time, float... xy) {
		int[] at = new int[2];
		// Dispatch goes through the decor view, so view-relative positions are moved by v's offset
		// in the window.
		v.getLocationInWindow(at);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointers get ids 0, 1 and so on, in argument order.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[2*i];
			coords[i].y = at[1] + xy[2*i + 1];
		}
		// Down time equals event time; the remaining arguments are meta state, button state, x and
		// y precision 1, device, edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(time, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		return main.getWindow().getDecorView().dispatchTouchEvent(event);
	}

	/** A two-finger pinch on v about its centre whose spread grows by the factor given. */
	void pinch(View v, long time, float factor) {
		// Fingers start width/8 either side of centre; the move multiplies that spread, so factor
		// 2 doubles it. No up events follow.
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, d = v.getWidth() / 8f;
		touch(v, MotionEvent.ACTION_DOWN, time, cx - d, cy);
		// Pointer index 1 goes into the action's index bits.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time, cx - d, cy, cx + d, cy);
		touch(v, MotionEvent.ACTION_MOVE, time + 10, cx - d*factor, cy, cx + d*factor, cy);
	}
}

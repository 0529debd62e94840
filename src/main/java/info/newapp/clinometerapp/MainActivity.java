/*
 * Reads the accelerometer, corrects each reading with a per-axis offset and gain, scales it to a
 * unit vector in x, y and z, and redraws whichever screen show() last chose. The screen can be one
 * of three instruments, the calibration panel or the movie. show() also decides which controls are
 * visible and whether a hold can freeze the reading. Calibration points persist in the
 * "calibration" preferences under the keys "C"+n and "P"+n+i. onCreate reads them back, and once
 * all ten are present fitCalibration replaces the identity offset and gain.
 */
package info.newapp.clinometerapp;

import java.text.DecimalFormat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity implements SensorEventListener {
	// Turn of the display content: 0, 90, 180 or 270
	int orientation = 0;
	// Calibrated accelerometer reading scaled to length 1
	double x = 0, y = 0, z = 1;
	/**
	 * Both are toggled from the menu; flipping decimal also rebuilds dec with one decimal place or
	 * none.
	 */
	boolean degrees = true, decimal = true;
	DecimalFormat dec = new DecimalFormat("0.0");
	/**
	 * freeze holds the last reading only while freezeEnabled is set, and show() sets it just for
	 * the three instruments; changed lets one redraw through a hold and is cleared after every
	 * sensor event.
	 */
	boolean freezeEnabled = true, freeze = false, changed = false;
	/**
	 * 0 is the dark background and 1 the light one; the menu flips it with 1 - backgroundState.
	 */
	int backgroundState = 0;
	// Mark matching the current position (-1 none) and the marks that hold a stored point
	int calibrationMark = -1;
	/**
	 * C[n] is true once points[n] holds a stored raw reading; fitCalibration waits for all ten.
	 */
	boolean[] C = new boolean[10];
	/**
	 * Stored points are uncorrected sensor values, so a new fit never depends on an earlier one.
	 */
	float[][] points = new float[10][3];
	/**
	 * Last uncorrected reading, kept so collectCalibrationPoints can store it when the panel is
	 * tapped.
	 */
	float[] raw = new float[3];
	/**
	 * Identity until a fit exists; each reading is corrected as (raw - offset) / gain.
	 */
	double[] offset = {0, 0, 0}, gain = {1, 1, 1};

	View root, delta, shown;
	ImageRotationButton setZeroButton, rotate90Button, playButton;
	BubbleView bubbleView;
	RollPitchView rollPitchView;
	DoubleView doubleView;
	CalibrationView calibrationView;
	MovieView movieView;
	RingView ringView;
	AuxiliaryView auxiliaryView;
	SensorManager sensorManager;
	ToneGenerator toneGenerator;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		root = findViewById(R.id.root);
		delta = findViewById(R.id.delta);
		setZeroButton = findViewById(R.id.set_zero_button);
		rotate90Button = findViewById(R.id.rotate90_button);
		playButton = findViewById(R.id.play_button);
		bubbleView = findViewById(R.id.bubble_view);
		rollPitchView = findViewById(R.id.roll_pitch_view);
		doubleView = findViewById(R.id.double_view);
		calibrationView = findViewById(R.id.calibration_view);
		movieView = findViewById(R.id.movie_view);
		ringView = findViewById(R.id.ring_view);
		auxiliaryView = findViewById(R.id.auxiliary_view);
		// Dark colour, matching backgroundState 0.
		root.setBackgroundColor(0xFF202020);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Notification stream at volume 100; beep() plays through it.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		preferences = getSharedPreferences("calibration", MODE_PRIVATE);
		// Missing keys default to false and 0, so a fresh install has no points and keeps the
		// identity calibration.
		for (int n = 0; n < 10; n++) {
			C[n] = preferences.getBoolean("C" + n, false);
			for (int i = 0; i < 3; i++) {
				points[n][i] = preferences.getFloat("P" + n + i, 0);
			}
		}
		fitCalibration();
		// Must run before the first sensor event, because onSensorChanged invalidates shown.
		show(bubbleView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so readings arrive only while the activity is in
		// the foreground.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// While held only a pinch zoom (changed) redraws; calibration and the movie are always live.
		if (freeze && freezeEnabled) {
			if (!changed) return;
		} else {
			// Cloned so raw does not share the event's array, which collectCalibrationPoints later
			// copies.
			raw = event.values.clone();
			double[] u = new double[3];
			for (int i = 0; i < 3; i++) {
				u[i] = (raw[i] - offset[i]) / gain[i];
			}
			// Example with the identity calibration: raw (3, 0, 4) gives length 5, so x 0.6, y 0
			// and z 0.8.
			double length = Math.sqrt(u[0]*u[0] + u[1]*u[1] + u[2]*u[2]);
			x = u[0] / length;
			y = u[1] / length;
			z = u[2] / length;
			// The mark whose expected direction lies within 15° of the reading; 9 shares 0's.
			calibrationMark = -1;
			// cos 15° is about 0.966; only a strictly greater cosine matches, and each better
			// match raises the bar, so the closest mark wins.
			double best = Math.cos(Math.PI / 12);
			// Mark 9 is left out because its direction equals mark 0's; collectCalibrationPoints
			// tells the two apart.
			for (int n = 0; n < 9; n++) {
				double[] e = markDirection(n);
				double cos = e[0]*x + e[1]*y + e[2]*z;
				if (cos > best) {
					best = cos;
					calibrationMark = n;
				}
			}
		}
		changed = false;
		// Runs on every live reading, but during a hold only after a pinch.
		shown.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Expected unit reading for a calibration mark, placed as CalibrationView draws it: screen
	 * right is +x and screen up is +y.
	 */
	static double[] markDirection(int n) {
		double s = Math.sqrt(0.5);
		if (n == 0 || n == 9) {
			return new double[] {0, 0, 1};
		} else if (n < 5) {
			// Marks 1 to 4 are tilted 45°: n 1 gives a = -π/2 and (s, 0, s); n 2 gives (0, s, s),
			// n 3 (-s, 0, s) and n 4 (0, -s, s).
			double a = Math.PI*(n-2)/2;
			return new double[] {-s*Math.sin(a), s*Math.cos(a), s};
		}
		// Marks 5 to 8 lie on edge at 45° between the axes: n 5 gives a = 3π/4 and (-s, -s, 0),
		// and n 7 gives (s, s, 0).
		double a = Math.PI*(n-3.5)/2;
		return new double[] {-Math.sin(a), Math.cos(a), 0};
	}

	/**
	 * Stores the current raw reading for the matched mark, persists it, refits and beeps, so it
	 * does nothing when no mark is within 15°. The flat position is stored as mark 9 instead of 0
	 * when v.extra is set.
	 */
	public void collectCalibrationPoints(CalibrationView v) {
		if (calibrationMark < 0) return;
		int n = calibrationMark == 0 && v.extra ? 9 : calibrationMark;
		points[n] = raw.clone();
		C[n] = true;
		// CC belongs to the view and is not loaded from preferences, so after a restart C is all
		// true while CC starts out false.
		v.CC[n] = true;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("C" + n, true);
		for (int i = 0; i < 3; i++) {
			editor.putFloat("P" + n + i, points[n][i]);
		}
		// apply() writes in the background, while points and C already hold the new values in
		// memory.
		editor.apply();
		fitCalibration();
		beep(true);
		v.invalidate();
	}

	/**
	 * With all ten points stored, fits A·X² + B·Y² + C·Z² + D·X + E·Y + F·Z = 1 by least squares
	 * and turns it into an offset and a gain per axis.
	 */
	void fitCalibration() {
		// Any missing point leaves the previous offset and gain in place.
		for (boolean c : C) {
			if (!c) return;
		}
		// Normal equations for the six coefficients q: row i sums f_i·f_j over the ten points, and
		// column 6 sums f_i, because each point's target is 1.
		double[][] m = new double[6][7];
		for (float[] p : points) {
			double[] f = {p[0]*p[0], p[1]*p[1], p[2]*p[2], p[0], p[1], p[2]};
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					m[i][j] += f[i]*f[j];
				}
				m[i][6] += f[i];
			}
		}
		// Gaussian elimination with partial pivoting, then back substitution
		for (int k = 0; k < 6; k++) {
			int pivot = k;
			for (int i = k+1; i < 6; i++) {
				if (Math.abs(m[i][k]) > Math.abs(m[pivot][k])) pivot = i;
			}
			// Swapping row references moves the largest pivot into row k without copying.
			double[] t = m[k];
			m[k] = m[pivot];
			m[pivot] = t;
			for (int i = k+1; i < 6; i++) {
				double r = m[i][k] / m[k][k];
				for (int j = k; j < 7; j++) {
					m[i][j] -= r*m[k][j];
				}
			}
		}
		double[] q = new double[6];
		for (int k = 5; k >= 0; k--) {
			double s = m[k][6];
			for (int j = k+1; j < 6; j++) {
				s -= m[k][j]*q[j];
			}
			q[k] = s / m[k][k];
		}
		// Completing the square gives A·X² + D·X = A·(X + D/(2A))² - D²/(4A), so the offset is
		// -D/(2A) and the right side becomes g = 1 + Σ D²/(4A).
		double g = 1;
		for (int i = 0; i < 3; i++) {
			offset[i] = -q[i+3] / (2*q[i]);
			g += q[i+3]*q[i+3] / (4*q[i]);
		}
		for (int i = 0; i < 3; i++) {
			// Dividing by g gives Σ ((X - offset)/√(g/A))² = 1, so corrected readings of the
			// fitted points have unit length.
			gain[i] = Math.sqrt(g / q[i]);
		}
	}

	/**
	 * hold true plays TONE_PROP_BEEP and false plays TONE_PROP_ACK, each for 150 ms; a hold beeps
	 * and a release acks.
	 */
	public void beep(boolean hold) {
		toneGenerator.startTone(hold ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_ACK, 150);
	}

	/**
	 * Shows one screen: an instrument, the calibration or the movie.
	 */
	void show(View screen) {
		shown = screen;
		boolean instrument = screen == bubbleView || screen == rollPitchView || screen == doubleView;
		// Exactly one of the three instruments gets showDevice, or none for calibration and the
		// movie.
		if (screen == bubbleView) bubbleView.showDevice(); else bubbleView.hideDevice();
		if (screen == rollPitchView) rollPitchView.showDevice(); else rollPitchView.hideDevice();
		if (screen == doubleView) doubleView.showDevice(); else doubleView.hideDevice();
		// For an instrument, delta's visibility is left as it is here.
		if (!instrument) delta.setVisibility(View.GONE);
		calibrationView.setVisibility(screen == calibrationView ? View.VISIBLE : View.GONE);
		movieView.setVisibility(screen == movieView ? View.VISIBLE : View.GONE);
		// The ring shows only with the bubble and roll-pitch instruments, not the double level.
		ringView.setVisibility(screen == bubbleView || screen == rollPitchView ? View.VISIBLE : View.GONE);
		// On calibration and the movie readings stay live even while freeze is set.
		freezeEnabled = instrument;
		auxiliaryView.setVisibility(instrument ? View.VISIBLE : View.GONE);
		setZeroButton.setVisibility(instrument ? View.VISIBLE : View.GONE);
		rotate90Button.setVisibility(instrument ? View.VISIBLE : View.GONE);
		playButton.setVisibility(screen == movieView ? View.VISIBLE : View.GONE);
	}

	/**
	 * Passes the press to the instrument on screen; calibration and the movie ignore it.
	 */
	public void onSetZero(View v) {
		if (shown == bubbleView) bubbleView.onSetZero(v);
		else if (shown == rollPitchView) rollPitchView.onSetZero(v);
		else if (shown == doubleView) doubleView.onSetZero(v);
	}

	public void onRotate90(View v) {
		// RollPitchView's zero is taken in the turned frame, so it grays the button while set.
		if (rollPitchView.setZero) return;
		// Cycles 0, 90, 180, 270 and back to 0.
		orientation = (orientation + 90) % 360;
		// The turn affects every visible part, so each is redrawn, including the three buttons.
		shown.invalidate();
		delta.invalidate();
		auxiliaryView.invalidate();
		setZeroButton.invalidate();
		rotate90Button.invalidate();
		playButton.invalidate();
	}

	public void onPlay(View v) {
		// After a stop, timeSwipe is set; MovieTest shows a later swipe then moves the movie's
		// time, while a swipe during play pans the view.
		if (movieView.run) {
			movieView.stop();
			movieView.timeSwipe = true;
		} else {
			movieView.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.bubble) {
			show(bubbleView);
		} else if (id == R.id.roll_pitch) {
			show(rollPitchView);
		} else if (id == R.id.double_level) {
			show(doubleView);
		} else if (id == R.id.degrees_percent) {
			degrees = !degrees;
		} else if (id == R.id.decimals) {
			decimal = !decimal;
			// A new format is needed because DecimalFormat patterns are fixed at construction:
			// "0.0" or "0".
			dec = new DecimalFormat(decimal ? "0.0" : "0");
		} else if (id == R.id.appearance) {
			if (shown == bubbleView) {
				bubbleView.shiftAppearance();
			} else if (shown == doubleView) {
				doubleView.shiftAppearance();
			} else if (shown == rollPitchView) {
				// Roll-pitch appearance is stepped here through 0, 1 and 2; the other two
				// instruments step their own.
				rollPitchView.appearanceState = (rollPitchView.appearanceState + 1) % 3;
				rollPitchView.setAppearance();
			}
		} else if (id == R.id.background) {
			// Flips between 0 and 1.
			backgroundState = 1 - backgroundState;
			root.setBackgroundColor(backgroundState == 1 ? 0xFFE0E0E0 : 0xFF202020);
		} else if (id == R.id.calibrate) {
			// The panel is reset before it becomes visible.
			calibrationView.newStart();
			show(calibrationView);
		} else if (id == R.id.movie) {
			// Shown first, then restarted from the beginning, which starts it playing.
			show(movieView);
			movieView.startOver();
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Every handled item, including the unit and decimal toggles, redraws the shown screen at
		// once rather than waiting for a reading.
		shown.invalidate();
		return true;
	}
}

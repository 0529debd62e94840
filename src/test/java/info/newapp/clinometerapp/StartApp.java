package info.newapp.clinometerapp;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts MainActivity, its shadow sensor manager stands in for
 * the accelerometer and sends the one reading given as -Daccel=x,y,z (m/s², default flat), and
 * the window is drawn at 1080x1920 into target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends ActivityTestBase {
	@Test
	public void start() throws Exception {
		String[] a = System.getProperty("accel", "0,0,9.81").split(",");
		send(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]));
		View window = main.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

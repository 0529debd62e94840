/*
 * Draws a translucent green symbol inside a circle centered in the view and flips the activity's
 * freeze flag when that circle is tapped. onSizeChanged rebuilds the triangle path, and onDraw
 * rotates by the activity's orientation, then draws the triangle while frozen or two bars
 * otherwise. Nothing is drawn and no touch is consumed unless the activity's freezeEnabled is set.
 * Each toggle also enables or disables the activity's setZero button and calls beep.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AuxiliaryView extends View {
	MainActivity main;
	Paint paint = new Paint();
	Path triangle = new Path();
	float w, h, r;
    long tMillis = 0;
	
	public AuxiliaryView(Context context) {
		super(context);
		init(context);
	}

	public AuxiliaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AuxiliaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	private void init(Context context) {
		// The hosting context must be a MainActivity; any other context makes this cast throw
		// ClassCastException.
		main = (MainActivity) context;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x6000FF00);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		// r is half the shorter side, and the vertices sit at 0°, 120° and -120° on that circle,
		// giving a right-pointing equilateral triangle; for a 200x100 view, r is 50 and the first
		// vertex is (150, 50).
		r = Math.min(w, h)/2.0f;
		triangle.reset();
		triangle.moveTo(w/2.0f+r,h/2.0f);
		triangle.lineTo(w/2.0f+r*(float)Math.cos(Math.PI*2/3),h/2.0f+r*(float)Math.sin(Math.PI*2/3));
		triangle.lineTo(w/2.0f+r*(float)Math.cos(Math.PI*2/3),h/2.0f-r*(float)Math.sin(Math.PI*2/3));
		triangle.close();
	}
	protected void onDraw(Canvas c) {
		if (main.freezeEnabled) {
			c.rotate(main.orientation, w/2, h/2);
			if (main.freeze) {
				c.scale(0.875f, 0.75f, w/2, h/2);
				c.drawPath(triangle, paint);
			} else {
				// Each bar is r/4 wide and 1.5r tall, and the two are separated by a gap of r/4
				// centered on the view.
				c.drawRect(w/2-r*0.375f, h/2-r*0.75f, w/2-r*0.125f, h/2+r*0.75f, paint);
				c.drawRect(w/2+r*0.125f, h/2-r*0.75f, w/2+r*0.375f, h/2+r*0.75f, paint);
			}
		}
	}
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (main.freezeEnabled) {
			float x = event.getX()-w/2;
			float y = event.getY()-h/2;
			// Touches outside the inscribed circle of radius r return false, so they pass on to
			// other views.
			if (x*x+y*y>r*r) {
				handled = false;
			} else {
				handled = true;
				// A DOWN event less than 500 ms after the last toggle, measured in event time, is
				// ignored.
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEventTime()-tMillis>500) {
					if (main.freeze) {
						main.freeze = false;
						invalidate();
						main.setZeroButton.setEnabled(true);
						main.beep(false);
					} else {
						main.freeze = true;
						main.beep(true);
						invalidate();
						main.setZeroButton.setEnabled(false);
					}
					tMillis = event.getEventTime();
				}
			}
		}
		return handled;
	}
}

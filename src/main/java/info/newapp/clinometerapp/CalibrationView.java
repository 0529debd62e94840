/*
 * Shows the ten calibration positions as circles and starts point collection when the central area
 * is tapped. Positions 0 and 9 are two circles at the center, 1 to 4 lie on ring R1 at 90° steps,
 * and 5 to 8 lie on ring R2 on the diagonals. A circle is filled only when the activity's C flag
 * for it is set: green if this view's CC flag is also set, yellow otherwise. Circles for the
 * activity's calibrationMark are outlined red.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CalibrationView extends View {
	MainActivity mainActivity;
	boolean down = false;
	/**
	 * Per-position flags for points gathered since newStart cleared them, indexed 0 to 9.
	 */
	boolean[] CC = new boolean[10];
	boolean extra = false;
	Paint marker = new Paint(), markerOld = new Paint(), markerBorder = new Paint(), highMarkerBorder = new Paint(), backgroundPaint = new Paint(), backgroundPaintBlue = new Paint(), backgroundPaintOrange = new Paint();
	Paint buttonHighlightPaint = new Paint();
	RectF oval = new RectF();
	/**
	 * d is the shorter side; r is the marker radius (5% of d), and R1 and R2 are the ring radii.
	 */
	float d, cx, cy, r, R1, R2, w, h, dp;
	long tMillis = 0;
	
	public CalibrationView(Context context) {
		super(context);
		init(context);
	}

	public CalibrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public CalibrationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mainActivity = (MainActivity) context;
		marker.setStyle(Paint.Style.FILL);
		markerOld.setStyle(Paint.Style.FILL);
		markerBorder.setStyle(Paint.Style.STROKE);
		highMarkerBorder.setStyle(Paint.Style.STROKE);
		marker.setColor(0xFF00FF00);
		markerOld.setColor(0xFFFFFF00);
		markerBorder.setColor(0xFF000000);
		highMarkerBorder.setColor(0xFFFF0000);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(0x80FFFFFF);
		backgroundPaintBlue.setStyle(Paint.Style.FILL);
		backgroundPaintBlue.setColor(0x80007FFF);
		backgroundPaintOrange.setStyle(Paint.Style.FILL);
		backgroundPaintOrange.setColor(0x80FF8000);
		buttonHighlightPaint.setStyle(Paint.Style.FILL);
		buttonHighlightPaint.setColor(0x80000000);
	}
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		d = Math.min(w, h);
		cx = w/2.0f;
		cy = h/2.0f;
		r = d*0.05f;
		R1 = d*0.2f;
		R2 = d*0.4f;
		dp = (float)(Math.asin(r/R2/2)*360/Math.PI);
		highMarkerBorder.setStrokeWidth(d*0.02f);
		markerBorder.setStrokeWidth(d*0.02f);
		oval.set(cx-R2, cy-R2, cx+R2, cy+R2);
	}
	protected void onDraw(Canvas c) {
		// While pressed with mark 0, the pressed half is darkened (extra means the left half) and
		// the other half keeps its color; other marks dim the whole view, and a negative mark
		// draws the idle background.
		if (down && mainActivity.calibrationMark >= 0) {
			if (mainActivity.calibrationMark == 0) {
				if (extra) {
					c.drawRect(cx+d*0.02f, cy-d*0.45f, cx+d*0.4f, cy+d*0.45f, backgroundPaintBlue);
					c.drawRect(cx-d*0.5f, cy-d*0.5f, cx-d*0.02f, cy+d*0.5f, buttonHighlightPaint);
				} else {
					c.drawRect(cx+d*0.02f, cy-d*0.5f, cx+d*0.5f, cy+d*0.5f, buttonHighlightPaint);
					c.drawRect(cx-d*0.4f, cy-d*0.45f, cx-d*0.02f, cy+d*0.45f, backgroundPaintOrange);
				}
			} else {
				c.drawColor(0x80000000);
			}
		} else {
			if (mainActivity.calibrationMark == 0) {
				c.drawRect(cx+d*0.02f, cy-d*0.45f, cx+d*0.4f, cy+d*0.45f, backgroundPaintBlue);
				c.drawRect(cx-d*0.4f, cy-d*0.45f, cx-d*0.02f, cy+d*0.45f, backgroundPaintOrange);
			} else {
				c.drawRect(cx-d*0.4f, cy-d*0.45f, cx+d*0.4f, cy+d*0.45f, backgroundPaint);
			}
		}
		c.drawLine(cx+2*r, cy, cx+R1-r, cy, markerBorder);
		c.drawLine(cx-2*r, cy, cx-R1+r, cy, markerBorder);
		if (mainActivity.C[0]) {
			c.drawCircle(cx+r, cy, r, CC[0] ? marker : markerOld);
		}
		// Center markers: C[0] and CC[0] fill the right circle, C[9] and CC[9] the left, and both
		// are outlined red for mark 0.
		c.drawCircle(cx+r, cy, r, mainActivity.calibrationMark==0 ? highMarkerBorder : markerBorder);
		if (mainActivity.C[9]) {
				c.drawCircle(cx-r, cy, r, CC[9] ? marker : markerOld);
		}
		c.drawCircle(cx-r, cy, r, mainActivity.calibrationMark==0 ? highMarkerBorder : markerBorder);
		for (int n = 1; n < 5; n++) {
			// x = cx - R1·sin, y = cy - R1·cos, so n=1 is right, 2 top, 3 left and 4 bottom.
			double angle = Math.PI*(n-2)/2;
			if (mainActivity.C[n]) {
				c.drawCircle((float)(cx-R1*Math.sin(angle)), (float)(cy-R1*Math.cos(angle)), r, CC[n] ? marker : markerOld);
			}
			c.drawCircle((float)(cx-R1*Math.sin(angle)), (float)(cy-R1*Math.cos(angle)), r, mainActivity.calibrationMark==n ? highMarkerBorder : markerBorder);
		}
		for (int n = 5; n < 9; n++) {
			// The offset of 3.5 places n=5 at lower left, 6 lower right, 7 upper right and 8 upper
			// left.
			double angle = Math.PI*(n-3.5f)/2;
			if (mainActivity.C[n]) {
				c.drawCircle((float)(cx-R2*Math.sin(angle)), (float)(cy-R2*Math.cos(angle)), r, CC[n] ? marker : markerOld);
			}
			c.drawCircle((float)(cx-R2*Math.sin(angle)), (float)(cy-R2*Math.cos(angle)), r, mainActivity.calibrationMark==n ? highMarkerBorder : markerBorder);
		}
	}
	public void newStart() {
		for (int n = 0; n < 10; n++) {
			CC[n] = false;
		}
	}
	public boolean onTouchEvent(MotionEvent e) {
		// Only touches inside the ±0.4d by ±0.45d central box count, and a DOWN within 500 ms of
		// the last accepted one is ignored.
		if (e.getX() > cx-d*0.4f && e.getX() < cx+d*0.4f && e.getY() > cy-d*0.45f && e.getY() < cy+d*0.45f) {
			if (e.getAction() == MotionEvent.ACTION_DOWN && e.getEventTime()-tMillis > 500) {
				extra = e.getX()<cx;
				down = true;
				mainActivity.collectCalibrationPoints(this);
				tMillis = e.getEventTime();
			}
		}
		// Releasing anywhere clears the pressed state, even outside the box.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			down = false;
		}
		return true;
	}
}

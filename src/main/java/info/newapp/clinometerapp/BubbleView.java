/*
 * Draws the bubble-level dial: a filled disk, tilt circles and 15° spokes, the tilt readout, and a
 * gradient bubble displaced by the activity's x, y and z. onSizeChanged sets the geometry and
 * calls setAppearance, which builds the bubble gradient around the view center. onSetZero records
 * a reference tilt theta0 that both the bubble offset and the readout then subtract. A two-finger
 * pinch changes scale, clamped to 0.5 to 40, and both the bubble offset and the grid radii are
 * multiplied by it.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BubbleView extends View {
	MainActivity mainActivity;
	float cx, cy;
	/**
	 * radius is the dial radius; r is the bubble radius, one tenth of it.
	 */
	float radius, r;
	float w, h;
	/**
	 * distance is -1 when no two-finger gesture is in progress.
	 */
	float x, y, scale = 1.0f, distance = -1;
	Paint radialPaint = new Paint(), paint = new Paint();
	Path path = new Path();
	/**
	 * Selects one of three color schemes, cycling 0, 1, 2.
	 */
	int appearanceState = 0;
	boolean setZero = false;
	double theta0 = 0;
	
	public BubbleView(Context context) {
		super(context);
		init(context);
	}
	public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context) {
    	mainActivity = (MainActivity) context;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	this.w = w;
    	this.h = h;
    	radius = Math.min(w, h)/2.0f;
    	r = radius/10;
    	cx = w / 2.0f;
    	cy = h / 2.0f;
    	setAppearance();
		paint.setStrokeWidth(radius/80.0f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius*0.5f);
    	paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
    }
    @Override
    protected void onDraw(Canvas c) {
    	// theta is the angle between the vector (x, y, z) and the z axis; x=y=0 with positive z
    	// gives 0, and z=0 gives π/2.
    	double theta = Math.atan2(Math.sqrt(mainActivity.x*mainActivity.x+mainActivity.y*mainActivity.y), mainActivity.z);
    	if (setZero) {
    		double phi = Math.atan2(mainActivity.y, mainActivity.x);
    		// In zero mode the offset is sin(theta - theta0) along the horizontal direction phi,
    		// so the bubble sits at the center at the reference tilt; otherwise the raw x and y
    		// are scaled directly.
    		x = scale*radius*(float)(Math.sin(theta-theta0)*Math.cos(phi));
        	y = scale*radius*(float)(Math.sin(theta-theta0)*Math.sin(phi));
    	} else {
    		x = scale*radius*(float)mainActivity.x;
    		y = scale*radius*(float)mainActivity.y;
    	}
    	// The limit is L = 0.92*radius - r, and s stays 1 until the offset exceeds L, then equals
    	// offset/L; with radius 100 and r 10, L is 82, and an offset of 164 gives s=2, pulling the
    	// bubble back to 82 in the same direction.
    	float s = (float)Math.max(Math.sqrt(x*x+y*y), 0.92f*radius-r)/(0.92f*radius-r);
    	x /= s;
    	y /= s;
    	paint.setStyle(Paint.Style.FILL);
    	if (appearanceState == 0) {
    		paint.setColor(0xFFFFFFFF);
    	} else if (appearanceState == 1) {
    		paint.setColor(0xFF000000);
    	} else {
    		paint.setColor(0xFF335577);
    	}
    	c.drawCircle(cx, cy, radius, paint);
    	drawGrid(c);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(appearanceState==2 ? 0xC0FF8000 : appearanceState==1 ? 0xC099BBDD : 0xC0557799);
    	// Only the text is rotated by orientation; the rotation is undone before the bubble so
    	// that the bubble offset stays in screen axes.
    	c.rotate(mainActivity.orientation, cx, cy);
    	paint.setTextSize(mainActivity.degrees ? radius/2 : radius/3);
    	if (mainActivity.degrees) {
    		if (setZero) theta -= theta0;
    		c.drawText(mainActivity.dec.format(180/Math.PI*theta)+"\u00B0", cx, cy-radius/4, paint);
    	} else {
    		if (setZero) theta -= theta0;
    		// Percent grade is 100·tan(theta); at or beyond ±10000, for example near 90°, it is
    		// shown as infinity.
    		float v = (float)(100.0*Math.tan(theta));
    		if (v >= 1e4) {
    			v = Float.POSITIVE_INFINITY;
    		} else if (v <= -1e4) {
    			v = Float.NEGATIVE_INFINITY;
    		}
    		c.drawText(mainActivity.dec.format(v)+"%", cx, cy-radius/4, paint);
    	}
    	c.rotate(-mainActivity.orientation, cx, cy);
    	// y is negated because screen y grows downward; the translation also moves the shader, so
    	// the gradient built around cx, cy stays on the bubble.
    	c.translate(x, -y);
    	c.drawCircle(cx, cy, r, radialPaint);
    }
    public void setAppearance() {
    	float[] positions;
    	int[] colors;
    	if (appearanceState == 0) {
    		positions = new float[] {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
    		colors = new int[] {0x800000FF, 0x800000FA, 0x800000EA, 0x800000CC, 0x80000099, 0x80000000};
    	} else if (appearanceState == 1) {
    		positions = new float[] {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
    		colors = new int[] {0xC0FF0000, 0xC0FA0000, 0xC0EA0000, 0xC0CC0000, 0xC0990000, 0xC0000000};
    	} else {
    		positions = new float[] {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
    		colors = new int[] {0xC000FF00, 0xC000FA00, 0xC000EA00, 0xC000CC00, 0xC0009900, 0xC0000000};
    	}
    	// The gradient is fixed at cx, cy with radius r, so it must be rebuilt after a size change
    	// or a scheme change.
    	radialPaint.setShader(new RadialGradient(cx, cy, r, colors, positions, Shader.TileMode.CLAMP));
    	radialPaint.setStyle(Paint.Style.FILL);
    }
    public void shiftAppearance() {
    	appearanceState = (appearanceState+1)%3;
    	setAppearance();
    }
    // draws the scale circles and the radial lines
	private void drawGrid(Canvas c) {
    	paint.setStyle(Paint.Style.STROKE);
		// N is the largest mark, M the step, every L-th mark is drawn darker, and Ng makes marks
		// count tenths when it is 10; for example, in degrees above scale 20, marks fall every
		// 0.1° up to 4°.
		int N, M, L, Ng;
    	if (mainActivity.degrees) {
    		N = 90;
    		M = 2;
    		L = 10;
    		Ng = 1;
    		if (scale > 20) {
	    		N = 40;
	    		M = 1;
				Ng = 10;
    		} else if (scale > 10) {
	    		N = 80;
	    		M = 2;
	    		Ng = 10;
    		} else if (scale > 4) {
	    		N = 200;
	    		M = 5;
	    		Ng = 10;
    		} else if (scale > 2) {
	    		N = 40;
	    		M = 1;
    		} else if (scale < 1) {
	    		N = 90;
	    		M = 5;
    		}
    		for (int n = M;  n <= N; n += M) {
    			// A mark of n/Ng degrees lies at scale·radius·sin(angle), matching the bubble's
    			// sin offset; at scale 1, 30° lands at half the radius.
    			float r2 = scale * radius*(float)Math.sin(Math.PI/Ng/180*n);
	    		// Only circles strictly between the bubble radius and the dial edge are drawn.
	    		if (r < r2 && r2 < radius) {
	    			if (n % L == 0) {
	    				paint.setColor(appearanceState==0 ? 0x40000000 : 0x80FFFFFF);
	    			} else {
	    				paint.setColor(appearanceState==0 ? 0x20000000 : 0x40FFFFFF);
	    			}
	    			c.drawCircle(cx, cy, r2, paint);
	    		}
	    	}
    	} else {
    		N = 100;
    		M = 2;
    		L = 10;
    		Ng = 1;
    		if (scale > 30) {
	    		N = 40;
	    		M = 1;
				Ng = 10;
    		} else if (scale > 15) {
	    		N = 80;
	    		M = 2;
	    		Ng = 10;
    		} else if (scale > 6) {
	    		N = 200;
	    		M = 5;
	    		Ng = 10;
    		} else if (scale > 3) {
	    		N = 40;
	    		M = 1;
    		} else if (scale < 1.5f) {
	    		N = 100;
	    		M = 5;
    		}
    		for (int n = M;  n <= N; n += M) {
    			// With grade g = n/100/Ng, the radius is scale·radius·g/√(1+g²), which is sin(atan
    			// g); a 100% mark lands at about 0.707·scale·radius.
    			float r2 = scale*radius*(n/100.0f/Ng) / (float)Math.sqrt(1+(n/100.0f/Ng)*(n/100.0f/Ng));
	    		if (r < r2 && r2 < radius) {
	    			if (n % L == 0) {
	    				paint.setColor(appearanceState==0 ? 0x40000000 : 0x80FFFFFF);
	    			} else {
	    				paint.setColor(appearanceState==0 ? 0x20000000 : 0x40FFFFFF);
	    			}
	    			c.drawCircle(cx, cy, r2, paint);
	    		}
	    	}
	    	// Below scale 2 this adds marks from 200% to 1000% in steps of 100, all darker because
	    	// each is a multiple of 10, plus the circle at scale·radius that the grade approaches.
	    	if (scale < 2) {
	    		for (int n = 200;  n <= 1000; n += 100) {
	    			float r2 = scale * radius*(n/100.0f) / (float)Math.sqrt(1+(n/100.0f)*(n/100.0f));
		    		if (r < r2 && r2 < radius) {
		    			if (n % L == 0) {
		    				paint.setColor(appearanceState==0 ? 0x40000000 : 0x80FFFFFF);
		    			} else {
		    				paint.setColor(appearanceState==0 ? 0x20000000 : 0x40FFFFFF);
		    			}
		    			c.drawCircle(cx, cy, r2, paint);
		    		}
		    	}
	    		float r2 = scale*radius;
	    		if (r < r2 && r2 < radius) {
					paint.setColor(appearanceState==0 ? 0x40000000 : 0x80FFFFFF);
	    			c.drawCircle(cx, cy, r2, paint);
	    		}
	    	}
    	}
    	for (int n = 0; n < 360; n += 15) {
    		if (n % 90 == 0) {
    			paint.setColor(appearanceState==0 ? 0x40000000 : 0x80FFFFFF);
    		} else {
    			paint.setColor(appearanceState==0 ? 0x20000000 : 0x40FFFFFF);
    		}
    		// Each spoke runs from r out to radius·min(1, scale), so below scale 1 it stops at the
    		// 90° circle; 24 rotations of 15° bring the canvas back to its start.
    		c.drawLine(cx+r, cy, cx+radius*Math.min(1, scale), cy, paint);
    		c.rotate(15, cx, cy);
    	}
    	paint.setColor(appearanceState==0 ? 0xFF000000 : 0xFFFFFFFF);
		c.drawCircle(cx, cy, r, paint);
    }
    public void onSetZero(View v) {
    	// theta0 is captured only when zero mode is turned on; turning it off just stops its use.
    	setZero = !setZero;
    	if (setZero) {
    		theta0 = Math.atan2(Math.sqrt(mainActivity.x*mainActivity.x+mainActivity.y*mainActivity.y), mainActivity.z);
    	} 
    	mainActivity.delta.setVisibility(setZero ? View.VISIBLE : View.GONE);
    	invalidate();
    }
    public void showDevice() {
    	setVisibility(View.VISIBLE);
    	if (setZero) mainActivity.delta.setVisibility(View.VISIBLE);
    	else mainActivity.delta.setVisibility(View.GONE);
    }
    public void hideDevice() {
    	setVisibility(View.GONE);
    }
    public boolean onTouchEvent(MotionEvent e) {
    	int n;
    	// ACTION_UP counts as zero pointers so that the pinch ends and distance resets.
    	if (e.getAction() == MotionEvent.ACTION_UP) {
    		n = 0;
    	} else {
    		n = e.getPointerCount();
    	}
    	if (n == 2) {
    		float d = (float)Math.sqrt(Math.pow(e.getX(0)-e.getX(1), 2)+Math.pow(e.getY(0)-e.getY(1), 2));
    		if (distance >= 0) {
    			// scale is multiplied by the ratio of the new finger spacing to the previous one,
    			// for example 200 to 220 gives ×1.1; the first two-finger event only records the
    			// spacing.
    			scale *= d/distance;
    			scale = Math.max(0.5f, Math.min(40.0f, scale));
    			mainActivity.changed = true;
    		}
    		distance = d;
    	} else {
    		distance = -1;
    	}
    	// Every touch is consumed, whatever the pointer count.
    	return true;
    }
}

/*
 * Draws a round clinometer dial from the vector (x, y, z) and the orientation held by
 * MainActivity. onDraw turns (x, y) by the orientation, can undo a zero reference captured by
 * doSetZero, and derives two angles: theta, the elevation out of the plane, and phi, the direction
 * within it. It then rotates the canvas and calls drawCircularScale, drawAngles,
 * drawSphericalScale and drawPointer in that order. Those helpers share one Paint, Path, Rect and
 * RectF. The scales show degrees or slope percent according to mainActivity.degrees, and they are
 * magnified by the pinch factor that onTouchEvent keeps between 1 and 50.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RollPitchView extends View {

	/**
	 * Set by casting the constructor's context in start, so the view must be created with a
	 * MainActivity context or that cast throws ClassCastException; all sensor values, display
	 * flags, the formatter dec and the delta and rotate90Button widgets are read through it.
	 */
	MainActivity mainActivity;
	
    /**
     * These drawing objects are reused by every helper, so each helper must set the style, color,
     * width, alignment and shader it needs, because the previous helper leaves its own settings
     * behind.
     */
    Paint paint = new Paint();
    Path path = new Path();
    Rect rect = new Rect();
    RectF rectF = new RectF();
    String text = "";
    LinearGradient border;
    /**
     * Both ball gradients are built once around the origin with radius 1000; drawSphericalScale
     * scales the canvas so that this circle lands on the dial center with radius 0.6 R.
     */
    RadialGradient blueBall = new RadialGradient(0, 0, 1000, new int[] {0xFF667788, 0xFF445566, 0xFF333333},
    									new float[] {0, 0.6f, 1f},
    									Shader.TileMode.CLAMP);
    RadialGradient grayBall = new RadialGradient(0, 0, 1000, new int[] {0xFFFFFFFF, 0xDDFFFFFF, 0xBBFFFFFF, 0x55FFFFFF},
    								    new float[] {0, 0.6f, 0.8f, 1},
    								    Shader.TileMode.CLAMP);
    /**
     * oldDist of -1 means no previous two-finger distance is known; scale is the zoom factor
     * applied to every scale, kept within 1..50 by onTouchEvent.
     */
    float oldDist = -1, scale = 1;
    /**
     * The zero reference angles, stored in radians straight from atan2 in doSetZero, because
     * onDraw feeds them to cos and sin without conversion.
     */
    double theta0 = 0, phi0 = 0;
    /**
     * These two colors are overwritten on every onDraw from appearanceState, so the initial values
     * only matter before the first draw.
     */
    int frontColor = 0xFFFFFFFF, backColor = 0xFF000000;
    /**
     * Gradient stops for the steel bars; the colors are used across x -20..20 by border, matching
     * the stroke width of 40 used in drawAngles.
     */
    int[] linearSteel = {0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0xFF000000, 0x77000000,
            0x00000000, 0x00000000};
    int[] circularSteel = {0x00000000, 0xFF808080, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF808080};
    /**
     * 0 gives black marks on white with the gray ball, 1 gives white on black with the blue ball,
     * and 2 or more keeps white on black but draws no ball.
     */
    int appearanceState = 0;
    boolean setZero = false;
    
    
    /**
     * Every constructor routes through start, so the cast and the Paint and border setup hold
     * however the view is created.
     */
    public RollPitchView(Context context) {
        super(context);
        start(context);
    }

    public RollPitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public RollPitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        start(context);
    }

    /**
     * Round caps and joins are the default here; drawAngles switches to BUTT caps for its bands
     * and sets ROUND again afterwards.
     */
    public void start(Context context) {
    	mainActivity = (MainActivity) context;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
    	// The gradient spans x -20..20; drawAngles translates each bar to x = 0 and scales x by
    	// 0.15 R / 40, so the gradient stretches across a bar 0.15 R wide.
    	border = new LinearGradient(-20, 0, 20, 0, linearSteel, 
    						new float[] {0, 0.25f, 0.5f, 0.5f, 0.6f, 0.7f, 1f}, 
    						Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas c) {
    	//Current sizes
    	float w = getWidth();
    	float h = getHeight();
    	// Using the smaller side keeps the whole dial inside a non-square view.
    	float d = Math.min(w, h); //diameter of largest circle
    	float R = 0.48f*d; //Outer border radius
        float cx = 0.5f*w, cy = 0.5f*h; //center
        
        //coordinates of the axes in the screen coordinate system
        double ax  = Math.cos(mainActivity.orientation * Math.PI / 180.0) * mainActivity.x -
        		Math.sin(mainActivity.orientation * Math.PI / 180.0) * mainActivity.y;
        // (ax, ay) is (x, y) turned by the orientation in degrees; for example, an orientation of
        // 90 gives ax = -y and ay = x.
        double ay = Math.sin(mainActivity.orientation * Math.PI / 180.0) * mainActivity.x +
        		Math.cos(mainActivity.orientation * Math.PI / 180.0) * mainActivity.y;
        // The turn is about the z axis, so z passes through unchanged.
        double az = mainActivity.z;
        // Coordinates of the axes in the function coordinate system
        double bx = ax, by = ay, bz = az;
        // Set zero: get rid of two rotations
        if (setZero) {
        	// Backward rotations around the z and x axes
        	bx = Math.cos(phi0) * ax - Math.sin(phi0) * ay;
        	by = Math.cos(theta0) * Math.sin(phi0) * ax + 
        			Math.cos(theta0) * Math.cos(phi0) * ay +
        			Math.sin(theta0) * az;
        	// Together with bx and by, this maps the vector captured by doSetZero to (0, |v|, 0).
        	// With ax = h sin phi0, ay = h cos phi0, az = |v| sin theta0 and h = |v| cos theta0,
        	// bx and bz come out 0 and by equals |v|. As a result, theta and phi both read 0 at
        	// the zero position.
        	bz = - Math.sin(theta0) * Math.sin(phi0) * ax - 
        			Math.sin(theta0) * Math.cos(phi0) * ay +
        			Math.cos(theta0) * az;
        }

        // Effective angles in which the axes will be represented
        double theta = Math.atan2(bz, Math.sqrt(bx*bx + by*by)) * 180 / Math.PI;            
        // theta lies in -90..90 as the elevation of b above the bx-by plane, and phi lies in
        // -180..180 as the in-plane direction measured from the by axis toward bx; for example,
        // (bx, by) = (1, 0) gives phi = 90.
        double phi = Math.atan2(bx, by) * 180 / Math.PI;
        
        // Any state other than 0 gets white on black.
        if (appearanceState == 0) {
        	frontColor = 0xFF000000;
        	backColor = 0xFFFFFFFF;
        } else {
        	frontColor = 0xFFFFFFFF;
        	backColor = 0xFF000000;
        }
        
        // Draw background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backColor);
        // R is 0.48 of the smaller side, leaving a small margin around the outer disc.
        c.drawCircle(cx, cy, R, paint);

        // Flatness is 1 when the device lies flat, 0 when it is tilted enough,
        // with a linear transition in between
        float flatness = (float)Math.max(Math.min(2 - 
        		20*Math.sqrt(ax*ax + ay*ay), 1), 0);
        // Difference between the direction of (ax, ay) and the effective phi
    	float phicomp = (float) ((Math.atan2(ax, ay)) * 180 / Math.PI - phi);
    	// Rotate the field, blending the compensation by flatness
    	c.rotate(mainActivity.orientation + 
    			phicomp * (flatness > 0 ? 1-flatness : 1), cx, cy);
    	// Additional rotation around the center when the device is nearly flat
    	if (flatness > 0) {
    		// flatness uses the raw length of (ax, ay): a length of 0.05 or less gives 1, 0.1 or
    		// more gives 0, and 0.075 gives 0.5. When flatness is 0, the canvas ends up turned by
    		// orientation + phicomp; when it is 1, the turn is orientation - phi. The rotation
    		// below adds phi back, so the later layers sit at orientation + atan2(ax, ay) when
    		// tilted, or at plain orientation when flat.
    		c.rotate(-flatness * (float) phi, cx, cy);
    	}
        
    	// Draw circular scale
    	drawCircularScale(cx, cy, R, -phi, c, phi);
        // Rotations accumulate because onDraw never saves and restores the canvas, so the
        // readouts, the ball and the pointer are all drawn in this extra-turned frame, while the
        // circular scale was drawn before it.
        c.rotate((float) (phi), cx, cy);
    	
        // Draw digital angles and the main panel with the triangles
    	drawAngles(theta, phi, cx, cy, R, c); 
        
        // Draw spherical scale
    	drawSphericalScale(cx, cy, R, theta, c);
        
        // Draw the red stick
        drawPointer(cx, cy, R, c);
              
    }
    
    // Folds an angle in degrees into the range 0..90
    public double angle(double a) {
    	// Worked values: 30 gives 30, 120 gives 60, 200 gives 20 and -30 gives 30, so the result
    	// is the distance to the nearer of 0 or 180, which is how the labels read as tilt
    	// magnitudes.
    	return 90 - Math.abs (90 - Math.abs(Math.abs(a % 360) - 180));
    }   

    /**
     * Here phi is the value to center on (onDraw passes -phi), and psi is an extra screen angle
     * added to every tick; both branches map angle differences to screen angles multiplied by
     * scale.
     */
    public void drawCircularScale(float cx, float cy, float R, double phi, 
    		Canvas c, double psi) {

    	if (mainActivity.degrees) {

    		// spanPhi degrees on each side of center fill spanAlpha = 75 screen degrees, so after
    		// division by scale the screen magnification equals scale.
    		double stepPhi=5, spanPhi=75, spanAlpha = 75;
    		spanPhi = spanPhi / scale;
    		// Tick spacing shrinks as zoom grows: 5 degrees below scale 3, 1 degree up to 10, 0.2
    		// up to 30, and 0.1 from 30 on.
    		if (scale >= 30) stepPhi = 0.1; 
    		else if (scale >= 10) stepPhi = 0.2; 
    		else if (scale >= 3) stepPhi = 1; 
    		double alpha = -spanAlpha * phi / spanPhi;
    		double stepAlpha = spanAlpha * stepPhi / spanPhi;
    		int stepN = 3;
    		// Every stepN-th tick is labeled; long ticks come every 5 when stepN is 10, otherwise
    		// every stepN.
    		if (scale >= 30) stepN = 10; else if (scale >= 3) stepN = 5;
    		int stepNtic = (stepN == 10 ? 5 : stepN);
    		// Index range of ticks within ±spanPhi of -phi, widened by a quarter step; at scale 1
    		// with -phi = 12 it runs from ceil(-12.85) = -12 to floor(17.65) = 17.
    		int nmin = (int) Math.ceil(
    				(-phi - spanPhi)/stepPhi - 0.25);
    		int nmax = (int) Math.floor(
    				(-phi + spanPhi)/stepPhi + 0.25);
    	    paint.setColor(frontColor);
    	    paint.setTextSize(R / 10);
    	    for (int n = nmin; n <= nmax; n++) {
    	    	// This equals scale * (n * stepPhi + phi) + psi, which is the tick's offset from
    	    	// center in screen degrees.
    	    	double alpha_ = (n*stepAlpha - alpha) + psi;
    	    	boolean longTic = n % stepNtic == 0;
    			paint.setStrokeWidth (R / (longTic ? 40 : 80));
    	    	c.save();
    	    	c.rotate((float) alpha_, cx, cy);
    			paint.setStyle(Paint.Style.STROKE);
        		// Each tick is drawn on both sides of the center, so the scale reads the same from
        		// either end of the dial.
        		c.drawLine(cx + 0.67f * R, cy, cx + (longTic ? 0.77f : 0.72f) * R, cy, paint);
        		c.drawLine(cx - 0.67f * R, cy, cx - (longTic ? 0.77f : 0.72f) * R, cy, paint);
    			if (n % stepN == 0) {
    				paint.setStyle(Paint.Style.FILL);
    				text = "" + Math.round(angle(n*stepPhi));
    				paint.getTextBounds(text, 0, text.length(), rect);
    				paint.setTextAlign(Paint.Align.LEFT);
    				// Subtracting rect.centerY() moves the baseline so the text is centered
    				// vertically on the tick line.
    				c.drawText(text, 0.8f * R + cx, cy - rect.centerY(), paint);
    				paint.setTextAlign(Paint.Align.RIGHT);
    				c.drawText(text, cx - 0.8f * R, cy - rect.centerY(), paint);
    			}
    			c.restore();
    	    }        		
        	return;

    	}
        // The percent branch splits the angle range into bands whose edges are the slopes in u,
        // running from tan 0 to tan 100, with K 10..19 mirroring them below zero. Each band gets
        // its own tick spacing dt, in percent, which comes from v[k] and the zoom. For example, at
        // scale 1 the first band has m = 6, which gives dt = 10: a tick every 10% and a long,
        // labeled tick every 50%. At scale 10, m = 3 gives dt = 1.
        double spanPhi = 75.0 / scale;
        paint.setColor(frontColor);
        paint.setTextSize(R / 12.5f);
        paint.setStrokeWidth(R / 80);
        double phiMin = phi - spanPhi;
        double phiMax = phi + spanPhi;
        int[] u = {0, 1, 2, 3, 5, 7, 10, 20, 30, 40, 100};
        int[] v = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10};
        for (int K = 0; K < 20; K++) {
        	int k = K % 10;
        	double pMin0, pMax0;
        	if (K < 10) {
            	pMin0 = (float) (Math.atan(u[k])*180/Math.PI);
            	pMax0 = (float) (Math.atan(u[k+1])*180/Math.PI);
        	} else {
            	pMax0 = (float) (-Math.atan(u[k])*180/Math.PI);
            	pMin0 = (float) (-Math.atan(u[k+1])*180/Math.PI);
        	}
        	// floor(3 log10(scale)) rises by one for about every 2.15-fold zoom, lowering m and so
        	// stepping dt down through the 10, 5, 2 pattern times a power of ten.
        	int m = v[k] + 6 - (int) Math.floor(3*Math.log10(scale));
        	double dt = (m%3 == 0 ? 10 : (m%3 == 2 ? 5 : 2)) * 
        			Math.pow(10, (m+2)/3 - 2);
        	int nStep = (m%3 == 0 ? 5 : (m%3 == 2 ? 2 : 5));
        	// The band is repeated at 180-degree shifts so that directions beyond ±90 and wrapped
        	// angles get ticks, and each copy is clipped to the visible window [phiMin, phiMax].
        	for (int l = -360; l <= 360; l += 180) {
            	double pMin = Math.max(l + pMin0, phiMin);
            	double pMax = Math.min(l + pMax0, phiMax);
            	if (pMin < pMax) {
            		double cMin = Math.cos(Math.PI*pMin / 180);
            		double sMin = Math.sin(Math.PI*pMin / 180);
            		double cMax = Math.cos(Math.PI*pMax / 180);
            		double sMax = Math.sin(Math.PI*pMax / 180);
            		int nmin, nmax;
            		// The slope is taken as s/|c| so it keeps its sign past ±90 degrees; comparing
            		// both ends orders nmin and nmax, and the 1e-7 keeps a tick that sits exactly
            		// on a band edge from being lost to rounding.
            		if (sMin/Math.abs(cMin) < sMax/Math.abs(cMax)) {
                        nmin = (int) Math.ceil(100*(sMin/Math.abs(cMin)/dt - 0.0000001));
                        nmax = (int) Math.floor(100*(sMax/Math.abs(cMax)/dt + 0.0000001));
            		} else {
                        nmax = (int) Math.floor(100*(sMin/Math.abs(cMin)/dt + 0.0000001));
                        nmin = (int) Math.ceil(100*(sMax/Math.abs(cMax)/dt - 0.0000001));
            		}
            		for (double n = nmin; n <= nmax; n++) {
                		// This recovers the tick's angle from its slope n*dt/100; the sign of cMin
                		// picks the branch near 0 or the branch near 180.
                		double p = (Math.atan2(n*dt / 100, Math.signum(cMin)) * 180 / Math.PI);
                    	// (x + 540) % 360 - 180 wraps the difference into -180..180; for example,
                    	// phi = 10 and p = 20 give 170 - 180 = -10, which is then scaled by the
                    	// zoom.
                    	double alpha_ = scale * ((phi - p + 540)%360 - 180) + psi;
                    	c.save();
            			c.rotate((float) alpha_, cx, cy);
                		paint.setStyle(Paint.Style.STROKE);
                		paint.setStrokeWidth (R / ((n%nStep == 0) ? 50 : 100));
                		c.drawLine(cx + 0.67f * R, cy, cx + ((n%nStep == 0) ? 0.75f : 0.71f) * R, cy, paint);
                		c.drawLine(cx - 0.67f * R, cy, cx - ((n%nStep == 0) ? 0.75f : 0.71f) * R, cy, paint);
                		// The outermost band edge, tan 100, reads 10000%; that tick keeps its mark
                		// but gets no label.
                		if (n % nStep == 0 && Math.round(Math.abs(n*dt)) != 10000) {
                			paint.setStyle(Paint.Style.FILL);
                			text = "" + Math.round(Math.abs(n*dt));
                			paint.getTextBounds(text, 0, text.length(), rect);
                			paint.setTextAlign(Paint.Align.LEFT);
                			c.drawText(text, 0.77f * R + cx, cy - rect.centerY(), paint);
                			paint.setTextAlign(Paint.Align.RIGHT);
                			c.drawText(text, cx - 0.77f * R, cy - rect.centerY(), paint);
    	        		}
                		c.restore();
                    }
            	}
        	}
        }
        // The vertical direction has no finite slope, so -90, or failing that +90, gets its own
        // long tick labeled with dec's formatting of positive infinity when it falls in the
        // window.
        float p = -90;
        if (p < phiMin || phiMax < p) p = 90;
        if (phiMin <= p && p <= phiMax) {
        	double alpha_ = scale * ((phi - p + 540) % 360 - 180) + psi;
        	c.save();
        	c.rotate((float) alpha_, cx, cy);
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(R / 50);
        	c.drawLine(cx + 0.67f * R, cy, cx + 0.75f * R, cy, paint);
        	c.drawLine(cx - 0.67f * R, cy, cx - 0.75f * R, cy, paint);
			paint.setStyle(Paint.Style.FILL);
			text = mainActivity.dec.format(Double.POSITIVE_INFINITY);
			paint.getTextBounds(text, 0, text.length(), rect);
			paint.setTextAlign(Paint.Align.LEFT);
			c.drawText(text, 0.77f * R + cx, cy - rect.centerY(), paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			c.drawText(text, cx - 0.77f * R, cy - rect.centerY(), paint);
    		c.restore();
        }

    }
    
    /**
     * Ticks are drawn as arcs of ellipses with half-height Rsphere * sin(alpha), which makes them
     * look like rings on a ball of radius 0.6 R; their opacity fades with cos(alpha) toward the
     * rim.
     */
    public void drawSphericalScale (float cx, float cy, float R, double theta, Canvas c) {

        float Rsphere;

    	// Draw background
        paint.setStyle(Paint.Style.FILL);
        // In state 0, a black disc of 0.67 R sits behind the translucent white ball.
        if (appearanceState == 0) {
        	paint.setColor(0xFF000000);
        	c.drawCircle(cx, cy, 0.67f * R, paint);
        	paint.setShader(grayBall);
        } else if (appearanceState == 1) {
        	paint.setShader(blueBall);
        }
        if (appearanceState < 2) {
        	// Because the shader is fixed at radius 1000 around the origin, the canvas is scaled
        	// about the center and then shifted so that the origin lands on (cx, cy) and 1000
        	// units become 0.6 R; the two calls after drawing undo this in reverse order.
        	c.scale(0.6f * R / 1000, 0.6f * R / 1000, cx, cy);
        	c.translate(cx, cy);
        	c.drawCircle(0, 0, 1000, paint);
        	c.translate(-cx, -cy);
        	c.scale(1000 / (0.6f * R), 1000 / (0.6f * R), cx, cy);
        	paint.setShader(null);
        }
    	if (mainActivity.degrees) {
    		paint.setColor(frontColor);
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setTextSize(R / 10);
    		paint.setStrokeWidth(R / 160);
    		paint.setTextAlign(Paint.Align.CENTER);
        	double stepTheta = 5, spanTheta = 90, spanAlpha = 90;
        	// 90/scale degrees on each side of theta span a quarter turn of the ball, so alpha
        	// stays within ±90 and cos(alpha) stays non-negative.
        	spanTheta = spanTheta / scale;
    		if (scale >= 30) stepTheta = 0.1; 
    		else if (scale >= 10) stepTheta = 0.2; 
    		else if (scale >= 3) stepTheta = 1;
    		double alpha = -spanAlpha*theta/spanTheta;
    		double stepAlpha = spanAlpha*stepTheta/spanTheta;
    		int nmin = (int) Math.ceil((theta - spanTheta)/stepTheta);
    		int nmax = (int) Math.floor((theta + spanTheta)/stepTheta);
    		int stepN = 3;
    		if (scale >= 30) stepN = 10; else if (scale >= 3) stepN = 5;
    		Rsphere = 0.6f * R;
    		for (int n = nmin; n <= nmax; n++) {
    	    	// The tick's position on the ball in radians, equal to scale * (n * stepTheta -
    	    	// theta) in degrees.
    	    	double alpha_ = (n*stepAlpha + alpha) * Math.PI / 180;
    	    	float a = Rsphere * (float) Math.sin(alpha_);

    			rectF.set(cx - Rsphere, cy - Math.abs(a), cx + Rsphere, cy + Math.abs(a));
    			// The cos term becomes the alpha byte; for example, alpha = 60 degrees gives 128.
    			// The int product wraps into the sign bit and still forms the ARGB pattern, and it
    			// is added to frontColor's RGB.
    			paint.setColor((int) Math.round(255 * Math.cos(alpha_))*0x1000000 + 
    					(frontColor - 0xFF000000));
    			paint.setStyle(Paint.Style.STROKE);
    			boolean longTic;
    			if (stepN == 10) longTic = (n % 5 == 0);
    			else longTic = (n % stepN == 0);
    	        // The start angle picks the upper or lower half of the ellipse from the sign of a.
    	        // The two arcs cover 240..260 and 280..300 for long ticks, or 240..250 and
    	        // 290..300 for short ones, leaving a gap around the vertical for the label.
    	        c.drawArc(rectF, a > 0 ? 240 : 60, (longTic ? 20 : 10), false, paint);
    	        c.drawArc(rectF, a > 0 ? 280 + (longTic ? 0 : 10) : 100 + (longTic ? 0 : 10), (longTic ? 20 : 10), false, paint);
    			if (n % stepN == 0) {
    				text = "" + Math.round(angle(n*stepTheta));
    				paint.getTextBounds(text, 0, text.length(), rect);
    				c.save();
    				// Squashing the label vertically by cos(alpha) about its line makes it look
    				// printed on the curved surface.
    				c.scale(1, (float) Math.cos(alpha_), cx, cy - a);
    				paint.setStyle(Paint.Style.FILL);
    				c.drawText(text, cx, cy - a - rect.centerY(), paint);
    				c.restore();
    			}
    	    }        		
        	return;
    	}
        // Same slope banding as the percent branch of drawCircularScale, but placed on the ball
        // from th - theta instead of on the ring.
        paint.setColor(frontColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(R / 12.5f);
        paint.setStrokeWidth(R / 160);
        paint.setTextAlign(Paint.Align.CENTER);
        Rsphere = 0.6f * R;
        double spanTheta = 90.0 / scale;
        double thetaMin = theta - spanTheta;
        double thetaMax = theta + spanTheta;
        int[] u = {0, 1, 2, 3, 5, 7, 10, 20, 30, 40, 100};
        int[] v = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10};
        for (int K = 0; K < 20; K++) {
        	int k = K % 10;
        	double thMin0, thMax0;
        	if (K < 10) {
            	thMin0 = (float) (Math.atan(u[k])*180/Math.PI);
            	thMax0 = (float) (Math.atan(u[k+1])*180/Math.PI);
        	} else {
            	thMax0 = (float) (-Math.atan(u[k])*180/Math.PI);
            	thMin0 = (float) (-Math.atan(u[k+1])*180/Math.PI);
        	}
        	int m = v[k] + 6 - (int) Math.floor(3*Math.log10(scale));
        	double dt = (m%3 == 0 ? 10 : (m%3 == 2 ? 5 : 2)) * 
        			Math.pow(10, (m+2)/3 - 2);
        	int nStep = (m%3 == 0 ? 5 : (m%3 == 2 ? 2 : 5));
        	for (int l = -360; l <= 360; l += 180) {
            	double thMin = Math.max(l + thMin0, thetaMin);
            	double thMax = Math.min(l + thMax0, thetaMax);
            	if (thMin < thMax) {
            		double cMin = Math.cos(Math.PI*thMin / 180);
            		double sMin = Math.sin(Math.PI*thMin / 180);
            		double cMax = Math.cos(Math.PI*thMax / 180);
            		double sMax = Math.sin(Math.PI*thMax / 180);
            		int nmin, nmax;
            		if (sMin/Math.abs(cMin) < sMax/Math.abs(cMax)) {
                        nmin = (int) Math.ceil(100*(sMin/Math.abs(cMin)/dt - 0.0000001));
                        nmax = (int) Math.floor(100*(sMax/Math.abs(cMax)/dt + 0.0000001));
            		} else {
                        nmax = (int) Math.floor(100*(sMin/Math.abs(cMin)/dt + 0.0000001));
                        nmin = (int) Math.ceil(100*(sMax/Math.abs(cMax)/dt - 0.0000001));
            		}
            		for (double n = nmin; n <= nmax; n++) {
                		double th = (Math.atan2(n*dt / 100, 
                				Math.signum(cMin)) * 180 / Math.PI);
                		
                    	double alpha_ = scale * ((th - theta + 540)%360 - 180) * Math.PI / 180;
    	    	    	float a = Rsphere * (float) Math.sin(alpha_);

    	    			rectF.set(cx - Rsphere, cy - Math.abs(a), cx + Rsphere, cy + Math.abs(a));
    	    			paint.setColor((int) Math.round(255 * Math.cos(alpha_))*0x1000000 + 
    	    					(frontColor - 0xFF000000));
    	    			paint.setStyle(Paint.Style.STROKE);
        				boolean longTic;
        				if (nStep == 10) longTic = (n % 5 == 0);
        				else longTic = (n % nStep == 0);
        		        c.drawArc(rectF, a > 0 ? 240 : 60, (longTic ? 20 : 10), false, paint);
        		        c.drawArc(rectF, a > 0 ? 280 + (longTic ? 0 : 10) : 100 + (longTic ? 0 : 10), (longTic ? 20 : 10), false, paint);
        				
        				if (n % nStep == 0) {
        					text = "" + Math.round(Math.abs(n*dt));
        					paint.getTextBounds(text, 0, text.length(), rect);
    	    				c.save();
    	    				c.scale(1, (float) Math.cos(alpha_), cx, cy - a);
    	    				paint.setStyle(Paint.Style.FILL);
    	    				c.drawText(text, cx, cy - a - rect.centerY(), paint);
    	    				c.restore();
        					
        				}
        			}
            	}    		
        	}
        }
        // As on the ring, ±90 gets a long tick and an infinity label because the bands stop at tan
        // 100.
        float th = -90;
        if (th < thetaMin || thetaMax < th) th = 90;
        if (thetaMin <= th && th <= thetaMax) {
        	double alpha_ = scale * ((th - theta + 540) % 360 - 180) * Math.PI / 180;
        	float a = Rsphere * (float) Math.sin(alpha_);

        	rectF.set(cx - Rsphere, cy - Math.abs(a), cx + Rsphere, cy + Math.abs(a));
        	paint.setColor((int) Math.round(255 * Math.cos(alpha_))*0x1000000 + 
        					(frontColor - 0xFF000000));
        	paint.setStyle(Paint.Style.STROKE);
        	boolean longTic = true;
        	c.drawArc(rectF, a > 0 ? 240 : 60, (longTic ? 20 : 10), false, paint);
            c.drawArc(rectF, a > 0 ? 280 + (longTic ? 0 : 10) : 100 + (longTic ? 0 : 10), (longTic ? 20 : 10), false, paint);
        	
            text = mainActivity.dec.format(Double.POSITIVE_INFINITY);
			paint.getTextBounds(text, 0, text.length(), rect);
			c.save();
			c.scale(1, (float) Math.cos(alpha_), cx, cy - a);
			paint.setStyle(Paint.Style.FILL);
			c.drawText(text, cx, cy - a - rect.centerY(), paint);
			c.restore();
        }
    }
        
    /**
     * Drawn last, so the red line across the full diameter lies on top of everything in the turned
     * frame.
     */
    public void drawPointer(float cx, float cy, float R, Canvas c) {
        //Draw red line
        paint.setStyle(Paint.Style.STROKE);        
        paint.setColor(0xFFFF0000);
        paint.setStrokeWidth(R / 80);
        c.drawLine(cx - R, cy, cx + R, cy, paint);
    }
    
    public void drawAngles(double theta, double phi,
    		float cx, float cy, float R, Canvas c) {
        // Rounding happens before the marker choices below, so the arrows agree with the number
        // shown.
        double thetaround = (mainActivity.decimal ? Math.round(10 * theta) / 10.0 : Math.round(theta));
        double phiround = (mainActivity.decimal? Math.round(10 * phi) / 10.0 : Math.round(phi));

        // Draw the background bands behind the angle readouts
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(backColor);
        paint.setStrokeWidth(0.34f*R);  
        rectF.set(cx - 0.83f*R, cy - 0.83f*R, 
        		cx + 0.83f*R, cy + 0.83f*R);
        // Bands 50 degrees wide, centered on the top and bottom, 0.34 R thick; BUTT caps give them
        // square ends, and ROUND is set again right after.
        c.drawArc(rectF, 245, 50, false, paint);
        c.drawArc(rectF, 65, 50, false, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(frontColor);
        paint.setStrokeWidth(R / 77.5f);
        float R0 = 0.9125f * R;
        float dR = 0.0175f * R;
        rectF.set(cx - R0 - dR, cy - R0 - dR, cx + R0 + dR, cy + R0 + dR);        
        // Two short concentric arcs at radius R0 ± dR form a small track at the top; each end of
        // the track is closed by a path drawn 5 degrees off the vertical.
        c.drawArc(rectF, 265, 10, false, paint);
        rectF.set(cx - R0 + dR, cy - R0 + dR, cx + R0 - dR, cy + R0 - dR);        
        c.drawArc(rectF, 265, 10, false, paint);
        path.rewind();
        // Each end gets either a plain cap or an outward arrowhead depending on phiround's
        // quadrant; phiround = 30 caps the +5 end and puts an arrow on the -5 end, while 0 puts
        // arrows on both.
        if (phiround > 0 && phiround < 90 || phiround < -90 && phiround > -180) {
        	path.moveTo(cx, cy - R0 - dR);
        	path.lineTo(cx, cy - R0 + dR);
        } else {
        	path.moveTo(cx, cy - R0 - dR);
        	path.lineTo(cx, cy - R0 - 2 * dR);
        	path.lineTo(cx + 4* dR, cy - R0);
        	path.lineTo(cx, cy - R0 + 2 * dR);
        	path.lineTo(cx, cy - R0 + dR);
        }
        c.rotate(5, cx, cy);
        c.drawPath(path, paint);
        c.rotate(-5, cx, cy);
        path.rewind();
        if (phiround < 0 && phiround > -90 || phiround > 90 && phiround < 180) {
        	path.moveTo(cx, cy - R0 - dR);
        	path.lineTo(cx, cy - R0 + dR);
        } else {
            path.moveTo(cx, cy - R0 - dR);
            path.lineTo(cx, cy - R0 - 2 * dR);
            path.lineTo(cx - 4 * dR, cy - R0);
            path.lineTo(cx, cy - R0 + 2*dR);
            path.lineTo(cx, cy - R0 + dR);
        }
        c.rotate(-5, cx, cy);
        c.drawPath(path, paint);
        c.rotate(5, cx, cy);

        R0 = 0.83f * R;
        dR = 0.02f * R;
        path.rewind();
        path.moveTo(cx - dR, cy + R0 + 2*dR);
        // The bottom marker points toward the center when theta is in [-90, 0] or [90, 180], and
        // away from it when theta is in [0, 90] or [-180, -90]; exactly 0 gives both arrowheads.
        if (thetaround <= 0 && thetaround >= -90 || thetaround >= 90 && thetaround <= 180) {
	        path.lineTo(cx - 2*dR, cy + R0 + 2*dR);
	        path.lineTo(cx, cy + R0);
	        path.lineTo(cx + 2*dR, cy + R0 + 2*dR);
        }
        path.lineTo(cx + dR, cy + R0 + 2*dR);
        path.lineTo(cx + dR, cy + R0 + 4*dR);
        if (thetaround >= 0 && thetaround <= 90 || thetaround <= -90 && thetaround >= -180) {
	        path.lineTo(cx + 2*dR, cy + R0 + 4*dR);
	        path.lineTo(cx, cy + R0 + 6*dR);
	        path.lineTo(cx - 2*dR, cy + R0 + 4*dR);
        }
        path.lineTo(cx - dR, cy + R0 + 4*dR);
        path.close();
        c.drawPath(path, paint);
        
        // Draw steel bars at +25 and -25 degrees
        paint.setStrokeWidth(40);
        paint.setShader(border);
        c.rotate(25, cx, cy);
        c.save();
        c.translate(cx, 0);
        c.scale(0.15f * R /40, 1);
        c.drawLine(0, cy - 0.67f * R, 0, cy - R, paint);
        c.rotate(180, 0, cy);
        c.drawLine(0, cy - 0.67f * R, 0, cy - R, paint);
        c.rotate(-180, 0, cy);
        c.restore();
        c.rotate(-25, cx, cy);
        // The first -25 cancels the earlier +25 and the second sets up the opposite pair; the +25
        // at the end brings the canvas back to where drawAngles began.
        c.rotate(-25, cx, cy);
        c.save();
        c.translate(cx, 0);
        c.scale(0.15f * R /40, 1);
        c.drawLine(0, cy + 0.67f * R, 0, cy + R, paint);
        c.rotate(180, 0, cy);
        c.drawLine(0, cy + 0.67f * R, 0, cy + R, paint);
        c.rotate(-180, 0, cy);
        c.restore();
        c.rotate(25, cx, cy);
        paint.setShader(null);

        
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(frontColor);
        if (mainActivity.degrees) {
        	// Draws angles in degrees
			paint.setTextSize(R / 5);
			if (mainActivity.decimal) {
				// Folding through angle() shows only the magnitude, 0..90, while the markers above
				// show the direction; the value is rounded again after folding.
				phiround = Math.round(10*angle(phiround)) / 10.0;
			} else {
				phiround = Math.round(angle(phiround));
			}
			if (mainActivity.decimal) {
				thetaround = Math.round(10*angle(thetaround)) / 10.0;
			} else {
				thetaround = Math.round(angle(thetaround));
			}
			if (mainActivity.decimal) {
        		c.drawText("" + Math.abs(phiround) + '\u00b0', 0.035f * R + cx, 
        				cy - 0.69f * R, paint);
        		c.drawText("" + Math.abs(thetaround) + '\u00b0', 0.035f * R + cx, 
        				0.83f * R + cy, paint);
        	} else {
        		// Math.round turns the whole-number value into a long, so no trailing ".0" is
        		// printed.
        		c.drawText("" + Math.round(Math.abs(phiround)) + '\u00b0', 
        				0.035f * R + cx, cy - 0.69f * R, paint);
        		c.drawText("" + Math.round(Math.abs(thetaround)) + '\u00b0', 
        				0.035f * R + cx, 0.83f * R + cy, paint);
        	}      	
        } else {
    		// Draws angles in percents
			paint.setTextSize(R / 6);
			// Slope in percent from the unrounded angles; for example, 45 degrees gives 100%, and
			// 10000% or more is shown as the infinity text instead.
			float tanphi = (float) (100*Math.tan((Math.PI / 180) * phi));
			float tantheta = (float) (100*Math.tan((Math.PI / 180) * theta));
			if (mainActivity.decimal) {
				tanphi = (float) (Math.round(Math.abs(tanphi) * 10) / 10.0);
				tantheta = (float) (Math.round(Math.abs(tantheta) * 10) / 10.0);
				c.drawText(tanphi<10000 ? "" + tanphi + '%' :
					mainActivity.dec.format(Double.POSITIVE_INFINITY) + '%', 
					0.035f * R + cx, 
					cy - 0.69f * R, paint);
				c.drawText(tantheta<10000 ? "" + tantheta + '%' :
					mainActivity.dec.format(Double.POSITIVE_INFINITY) + '%',
					0.035f * R + cx, 
					0.83f * R + cy, paint);
        	} else {
        		tanphi = Math.round(Math.abs(tanphi));
        		tantheta = Math.round(Math.abs(tantheta));
        		c.drawText(tanphi<10000 ? "" + (int)(tanphi) + '%' :
					mainActivity.dec.format(Double.POSITIVE_INFINITY) + '%', 
					0.035f * R + cx, 
					cy - 0.69f * R, paint);
				c.drawText(tantheta<10000 ? "" + (int)(tantheta) + '%' :
					mainActivity.dec.format(Double.POSITIVE_INFINITY) + '%',
					0.035f * R + cx, 
					0.83f * R + cy, paint);
        	}      	
        } 	
    }
    
    public void setAppearance() {
    }
    
    /**
     * The View parameter is not used; the method flips setZero and either captures the reference
     * or clears it, then requests a redraw.
     */
    public void onSetZero (View v) {
    	setZero = !setZero;
    	if (setZero) {
    		doSetZero();
    	}
    	else {
    		undoSetZero();
    	}
    	invalidate();
    }
    
    /**
     * Uses the same turn by the orientation as onDraw, so the captured vector maps to theta = phi
     * = 0 there; while zero is set, delta is shown and rotate90Button is grayed.
     */
    public void doSetZero() {
    	setZero = true;
    	// Effective coordinates
        double ax  = Math.cos(mainActivity.orientation * Math.PI / 180) * mainActivity.x -
        		Math.sin(mainActivity.orientation * Math.PI / 180) * mainActivity.y;
        double ay = Math.sin(mainActivity.orientation * Math.PI / 180) * mainActivity.x +
        		Math.cos(mainActivity.orientation * Math.PI / 180) * mainActivity.y;
        double az = mainActivity.z;
        // Get rid of two rotations defined by (x, y, z)
        theta0 = Math.atan2(az, Math.sqrt(ax*ax + ay*ay));
        phi0 = Math.atan2(ax, ay);
    	mainActivity.delta.setVisibility(View.VISIBLE);
		mainActivity.rotate90Button.setGrayed(true);
    }

    public void undoSetZero() {
    	setZero = false;
    	mainActivity.rotate90Button.setGrayed(false);
    	mainActivity.delta.setVisibility(View.GONE);
    }

    
    /**
     * When the view reappears, delta's visibility is brought back in line with setZero.
     */
    public void showDevice() {
		setVisibility(View.VISIBLE);
		if (setZero) mainActivity.delta.setVisibility(View.VISIBLE);
        else mainActivity.delta.setVisibility(View.GONE);
    }
    public void hideDevice() {
		setVisibility(View.GONE);
    }

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// ACTION_UP counts as zero pointers. With two pointers, scale is multiplied by the ratio
		// of the new finger distance to the previous one; for example, going from 200 to 300
		// multiplies it by 1.5. The first two-finger event only records the distance, and any
		// other pointer count resets it, so each pinch starts fresh. Returning true keeps the
		// gesture's later events coming to this view.
		int Nt = e.getPointerCount();
		if (e.getAction() == MotionEvent.ACTION_UP) Nt = 0;
		switch (Nt) {
            case 2:  // Rescale
                float newDist = (float) Math.hypot(e.getX(1)-e.getX(0), e.getY(1)-e.getY(0));
                if (oldDist >= 0) {
                	scale *= newDist / oldDist;
                }            
                if (scale < 1) scale = 1; else if (scale > 50) scale = 50;
                oldDist = newDist;
                mainActivity.changed = true;
                break;
            default:
            	oldDist = -1;
		}
		return true;
	}
    
}

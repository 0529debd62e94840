/*
 * Draws a bezel of two adjacent ring bands centred in the view. Each band is stroked once with a
 * steel-tone radial gradient and again with a sweep gradient that darkens two opposite sides.
 * onDraw maps a fixed 2000-unit drawing space onto 48% of the shorter side and turns the inner
 * band's shading a quarter turn.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View{
	Paint paint = new Paint();
	MainActivity mainActivity;
	RadialGradient ring;
	SweepGradient sweep;
	public RingView(Context context) {
		super(context);
		// Half-transparent black at a quarter and at three quarters of the sweep, with transparent
		// between, gives two dark sectors.
		sweep = new SweepGradient(0,0,new int[] {0,0x7f000000,0,0x7f000000,0},null);
		start(context);
	}
	public RingView(Context context,AttributeSet attrs){
		super(context, attrs);
		sweep = new SweepGradient(0,0,new int[] {0,0x7f000000,0,0x7f000000,0},null);
		start(context);
	}
	
	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sweep = new SweepGradient(0,0,new int[] {0,0x7f000000,0,0x7f000000,0},null);
		start(context);
	}
	
	int[] circularSteel = {
			0,0xff808080,0xffffffff,0xffffffff,0xff808080
	};
	public void start(Context context){
		mainActivity = (MainActivity)context;
		float radius = 1000;
		float ringWidth = 100;
		// relative position of the ring's inner edge within the gradient radius
		float innerEdge = (radius - ringWidth/2) / (ringWidth/2 + radius);
		// innerEdge = 950/1050 ≈ 0.905, so the stops fall near 950, 974, 1026 and 1050 units. Inside
		// 950 stays transparent.
		ring = new RadialGradient(0,0,1050, circularSteel
										, new float[] {
												0, innerEdge, innerEdge*.76f + .24f,
												innerEdge*.24f + .76f, 1
										}
										,Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		float shortest = Math.min(width, height);
		float radius = shortest*.48f;
		float x = width*.5f;
		float y = height*.5f;
		float diameter = 2000f;
		paint.setStyle(Paint.Style.STROKE);
		canvas.save();
		// Scaling about the centre and then translating puts origin (0,0) at (x,y); a 500x800 view
		// gives radius 240 and scale 0.24.
		canvas.scale(radius / (diameter/2), radius / (diameter/2), x, y);
		canvas.translate(x, y);
		paint.setStrokeWidth(76);
		paint.setShader(ring);
		// Width 76 at radius 1012 covers 974 to 1050, the outer white-to-grey band of the radial
		// gradient.
		canvas.drawCircle(0, 0, 1012, paint);
		paint.setShader(sweep);
		canvas.drawCircle(0, 0, 1012, paint);
		canvas.rotate(90);
		paint.setStrokeWidth(24);
		paint.setShader(ring);
		// Width 24 at radius 962 fills 950 to 974, the grey-to-white band just inside the outer
		// stroke.
		canvas.drawCircle(0, 0, diameter/2-38, paint);
		paint.setShader(sweep);
		canvas.drawCircle(0, 0, diameter/2-38, paint);
		canvas.rotate(-90);
		canvas.restore();
		paint.setShader(null);
	}


}

/*
 * Paints a soft inset shadow frame around the layout's border: half-transparent black at the
 * padding's inner edge, fading to transparent at the view's edge. onSizeChanged rebuilds eight
 * shaders for the current size, so onDraw allocates nothing. Four linear gradients fill the
 * straight edge strips, and four radial gradients fill quarter circles at the corners. The frame
 * width comes from the left padding alone, so children placed inside the padding sit clear of it.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShadowLayout extends LinearLayout{
	Paint paint = new Paint();
	
	LinearGradient bottomGradient, 
					topGradient,
					leftGradient,
					rightGradient;
	
	RadialGradient bottomLeftGlow,
					topLeftGlow,
					bottomRightGlow,
					topRightGlow;
	int		startColor = 0,
					endColor = 0x80000000;
	RectF rectf;
	float width,height;
	float cornerRadius;

	public ShadowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShadowLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
        paint.setStyle(Paint.Style.FILL);		
		// A transparent colour still gives the layout a background, so the ViewGroup's onDraw is
		// called.
		setBackgroundColor(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width=w;
		height=h;
		// With zero left padding, every strip and corner has zero size and nothing is drawn.
		cornerRadius = getPaddingLeft();
		bottomGradient = new LinearGradient(0,h,0,h-cornerRadius, startColor, endColor,  Shader.TileMode.CLAMP);
		topGradient = new LinearGradient(0,0,0,cornerRadius, startColor, endColor,  Shader.TileMode.CLAMP);
		leftGradient = new LinearGradient(0,0,cornerRadius,0, startColor, endColor,  Shader.TileMode.CLAMP);
		rightGradient = new LinearGradient(w,0,w-cornerRadius,0, startColor, endColor,  Shader.TileMode.CLAMP);
		// The colour order is reversed, so each corner is darkest at its centre (the frame's inner
		// corner) and clear at its rim.
		bottomLeftGlow = new RadialGradient(cornerRadius,h-cornerRadius,cornerRadius, endColor, startColor,  Shader.TileMode.CLAMP);
		bottomRightGlow = new RadialGradient(w-cornerRadius,h-cornerRadius,cornerRadius, endColor, startColor,  Shader.TileMode.CLAMP);
		topRightGlow = new RadialGradient(w-cornerRadius,cornerRadius,cornerRadius, endColor, startColor,  Shader.TileMode.CLAMP);
		topLeftGlow = new RadialGradient(cornerRadius,cornerRadius,cornerRadius, endColor, startColor,  Shader.TileMode.CLAMP);
		rectf = new RectF();
	
	}
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setShader(bottomGradient);
		canvas.drawRect(cornerRadius, height-cornerRadius, width-cornerRadius, height, paint);
		paint.setShader(topGradient);
		canvas.drawRect(cornerRadius, 0, width-cornerRadius, cornerRadius, paint);
		paint.setShader(leftGradient);
		canvas.drawRect(0, cornerRadius, cornerRadius, height-cornerRadius, paint);
		paint.setShader(rightGradient);
		canvas.drawRect(width-cornerRadius, cornerRadius, width, height-cornerRadius, paint);
		paint.setShader(bottomLeftGlow);
		rectf.set(0, height-cornerRadius*2, cornerRadius*2, height);
		// Angles run clockwise from the positive x-axis, so 90 to 180 is the lower-left quadrant
		// around the corner centre.
		canvas.drawArc(rectf, 90, 90, true, paint);
		paint.setShader(bottomRightGlow);
		rectf.set(width-cornerRadius*2, height-cornerRadius*2, width, height);
		canvas.drawArc(rectf, 0, 90, true, paint);
		paint.setShader(topRightGlow);
		rectf.set(width-cornerRadius*2, 0, width, cornerRadius*2);
		canvas.drawArc(rectf, 270, 90, true, paint);
		paint.setShader(topLeftGlow);
		rectf.set(0,0,cornerRadius*2, cornerRadius*2);
		canvas.drawArc(rectf, 180, 90, true, paint);
	}

}

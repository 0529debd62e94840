/*
 * ImageView whose image is drawn rotated about its center by the activity's orientation; the
 * canvas is rotated before super.onDraw, and the hosting context must be a MainActivity.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageRotationView extends ImageView {
	MainActivity mainActivity;
	
	public ImageRotationView(Context context) {
		super(context);
		init(context);
	}
	public ImageRotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ImageRotationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public void init(Context context) {
		mainActivity = (MainActivity) context;
	}
    protected void onDraw(Canvas canvas) {
        canvas.rotate(mainActivity.orientation, getWidth()/2.0f, getHeight()/2.0f);
        super.onDraw(canvas);
    }
}

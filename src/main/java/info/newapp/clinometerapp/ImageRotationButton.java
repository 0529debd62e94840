/*
 * ImageButton that draws its image rotated by the activity's orientation about its center and
 * tints it gray while disabled. setGrayed applies or clears the same gray filter without changing
 * the enabled state.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageRotationButton extends ImageButton {
	MainActivity mainActivity;
	Paint paint = new Paint(); 

	public ImageRotationButton(Context context) {
		super(context);
		init(context);
	}
	public ImageRotationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ImageRotationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public void init(Context context) {
		mainActivity = (MainActivity) context;
	}
    protected void onDraw(Canvas canvas) {
			// Rotating the canvas before super.onDraw makes the image itself appear rotated.
			canvas.rotate(mainActivity.orientation, getWidth()/2.0f, getHeight()/2.0f);
			super.onDraw(canvas);
    }
    public void setEnabled (boolean enabled) {
    	if (enabled) {
    		clearColorFilter();
    	} else {
    		setColorFilter(0xFF808080);
    	}
    	// The filter is set before the enabled state changes, so the tint always matches the
    	// requested state.
    	super.setEnabled(enabled);
    }
    public void setGrayed(boolean grayed) {
    	if (grayed) {
    		setColorFilter(0xFF808080);
    	} else {
    		clearColorFilter();
    	}
    }
}

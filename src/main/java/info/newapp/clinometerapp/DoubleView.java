/*
 * Custom view that draws a two-axis inclinometer. It turns the accelerometer components x, y and z
 * held by its MainActivity into two tilt angles in degrees, and shows them four ways: as text, as
 * arrow heads, as bubbles in two tubes, and as two zoomable scale wheels. onSizeChanged derives
 * all geometry from the shorter side d, then builds the shaders and paths; setAppearance rebuilds
 * the colour shaders from that geometry. onDraw recomputes the angles every frame, relative to the
 * offsets captured by onSetZero when zeroing is on. A two-finger pinch in onTouchEvent changes
 * scale, which zooms both the wheels and the bubble travel.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DoubleView extends View
{
    /**
     * Owning activity. The view reads from it the sensor components, the degree/percent flag, the
     * orientation, the background state and the number formatter.
     */
    MainActivity mainActivity;

    /**
     * oval bounds the rounded corner arcs of the wheel frame. rect is reused for every text
     * background, so onDraw allocates no rectangles.
     */
    RectF oval, rect;
    /**
     * d is the shorter of width and height, and every size and position below is a multiple of it.
     */
    float w, h, d;
    float cx, cy;
    /**
     * Wheel rectangle. It is 0.65d wide and 0.18d tall and sits above the centre, with ymax 0.25d
     * above cy.
     */
    float xmin, xmax, ymin, ymax;
    /**
     * Frame thickness inside and outside the wheel edge; together they make 0.05d.
     */
    float borderIn, borderOut;

    /**
     * Pinch zoom factor, kept between 1 and 40 by onTouchEvent.
     */
    float scale = 1;
    /**
     * Finger distance at the previous two-pointer event; -1 means no pinch is under way.
     */
    float distance = -1;
    /**
     * Current tilt angles in degrees, rewritten at the start of each onDraw and read by the
     * arrows, bubbles and wheels.
     */
    float ax = 0, ay = 0;

    Paint textPaint  = new Paint();
    Paint linPaint   = new Paint();
    Paint wheelPaint = new Paint();
    Paint conePaint  = new Paint();
    Paint cylPaint   = new Paint();
    Paint borderPaint    = new Paint();
    Paint borderArcPaint = new Paint();
    Paint backPaint      = new Paint();

    Paint tubePaint   = new Paint();
    Paint bubblePaint = new Paint();

    Path tubePath = new Path();
    Path conePath = new Path();
    Path cylPath  = new Path();

    /**
     * appearanceState selects one of three colour schemes (0, 1 or 2). ax0 and ay0 are the angles
     * captured when zeroing was switched on.
     */
    int appearanceState = 0;
    boolean setZero = false;
    float ax0 = 0, ay0 = 0;

    public DoubleView(Context context)
    {
        super(context);
        init(context);
    }

    public DoubleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DoubleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c)
    {
        // The context must be a MainActivity, otherwise this cast throws ClassCastException and
        // the view cannot be built.
        mainActivity = (MainActivity) c;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        this.w = w;
        this.h = h;
        // Example with a 1080×1920 view: d = 1080, cx = 540, cy = 960, xmin = 324, xmax = 1026,
        // ymin = 495.6, ymax = 690, borderIn = 32.4, borderOut = 21.6.
        d = Math.min(w, h);
        cx = w/2.0f;
        cy = h/2.0f;

        xmin = cx - 0.20f*d;
        xmax = cx + 0.45f*d;
        ymin = cy - 0.43f*d;
        ymax = cy - 0.25f*d;
        borderIn  = 0.03f*d;
        borderOut = 0.02f*d;

        // Called only after xmin, xmax, cx, cy and d are set, because the wheel, bubble and tube
        // gradients are positioned from them.
        setAppearance();

        // Bevel for the straight frame edges, running down from ymax - borderIn to ymax +
        // borderOut. The hard step at 0.6 lands exactly on ymax, because 0.6 × 0.05d = 0.03d =
        // borderIn. Inside that step the edge fades from clear to half-black shadow; outside it,
        // the rim goes grey-white-grey.
        int[] colors = {
                0x00000000,
                0x80000000,
                0xFF808080,
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFF808080};
        float[] positions = {0.0f, 0.6f, 0.6f, 0.7f, 0.9f, 1.0f};
        borderPaint.setShader(new LinearGradient(0,
                                                 ymax - borderIn, 
                                                 0,
                                                 ymax + borderOut,
                                                    
                                                 colors,
                                                 positions,
                                                 Shader.TileMode.CLAMP));
        // The same stops are applied radially, centred on the corner (xmin + borderIn, ymax -
        // borderIn) with radius borderIn + borderOut, so the arcs shade exactly like the straight
        // edges they join.
        int[] colorsCircle = {
                0x00000000,
                0x80000000,
                0xFF808080,
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFF808080};
        float[] positionsCircle = {0.0f, 0.6f, 0.6f, 0.7f, 0.9f, 1.0f};
        borderArcPaint.setShader(new RadialGradient(xmin + borderIn,
                                                    ymax - borderIn,
                                                    borderIn + borderOut,
                                                    
                                                    colorsCircle,
                                                    positionsCircle,
                                                    Shader.TileMode.CLAMP));

        // Square of side 2(borderIn + borderOut) centred on the radial gradient's centre. Arcs
        // from 90° to 180° inside it form the lower-left rounded corner.
        oval = new RectF(xmin - borderOut,
                         ymax - 2*borderIn - borderOut,
                         xmin + 2*borderIn + borderOut,
                         ymax + borderOut);
        rect = new RectF();

        // Paint styles are fixed here. Colours, text sizes and stroke widths are set again at
        // every draw.
        textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
        textPaint.setStyle(Paint.Style.FILL);
        linPaint.setStyle(Paint.Style.STROKE);
        linPaint.setStrokeCap(Paint.Cap.BUTT);
        borderPaint.setStyle(Paint.Style.FILL);
        borderArcPaint.setStyle(Paint.Style.FILL);

        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(0x60000000);

        // Tube outline: a bar 0.75d long and 0.05d tall, from cx - 0.25d to cx + 0.5d, lying
        // between cy - 0.5d and cy - 0.45d.
        tubePath.rewind();
        tubePath.moveTo(cx - 0.25f*d, cy - 0.45f*d);
        tubePath.lineTo(cx - 0.25f*d, cy - 0.50f*d);
        tubePath.lineTo(cx + 0.50f*d, cy - 0.50f*d);
        tubePath.lineTo(cx + 0.50f*d, cy - 0.45f*d);
        tubePath.close();

        // Arrow head: a triangle 0.065d wide at its base (y = cy - 0.29d) with its tip 0.05d
        // further down at cy - 0.24d.
        conePath.rewind();
        conePath.moveTo(cx - 0.34f*d,             cy - 0.24f*d);
        conePath.lineTo(cx - 0.34f*d + 0.065f*d/2, cy - 0.34f*d + 0.05f*d);
        conePath.lineTo(cx - 0.34f*d - 0.065f*d/2, cy - 0.34f*d + 0.05f*d);
        conePath.close();

        // Arrow shaft, 0.025d wide. Its pointed top sits on the pivot (cx - 0.34d, cy - 0.34d),
        // and it runs down to the head's base, so head and shaft join into one arrow pointing away
        // from the pivot.
        cylPath.rewind();
        cylPath.moveTo(cx - 0.34f*d,               cy - 0.34f*d + 0.0f*d); 
        cylPath.lineTo(cx - 0.34f*d + 0.025f*d/2, cy - 0.34f*d + 0.025f*d/2);
        cylPath.lineTo(cx - 0.34f*d + 0.025f*d/2, cy - 0.34f*d + 0.05f*d);
        cylPath.lineTo(cx - 0.34f*d - 0.025f*d/2, cy - 0.34f*d + 0.05f*d);
        cylPath.lineTo(cx - 0.34f*d - 0.025f*d/2, cy - 0.34f*d + 0.025f*d/2);
        cylPath.close();
    }

    public void shiftAppearance()
    {
        // Cycles 0 → 1 → 2 → 0. Nothing here invalidates the view, so the new colours show at the
        // next draw.
        appearanceState = (appearanceState + 1) % 3;
        setAppearance();
    }

    public void setAppearance()
    {
        int[] colors;
        float[] positions;
        int[] colorsBubble;
        float[] positionsBubble;
        int[] colorsTube;
        float[] positionsTube;

        // Each scheme sets three gradients: the wheel shading across its width, the bubble from a
        // bright centre to a dark rim, and the tube with a bright middle line. State 0 is a
        // white-centred grey wheel with red bubbles, state 1 blue-grey with green bubbles, state 2
        // plain black with blue bubbles.
        if (appearanceState == 0)
        {
            colors = new int[] {
                    0xFF000000,
                    0xFF999999,
                    0xFFCCCCCC, 
                    0xFFEAEAEA,
                    0xFFFAFAFA, 
                    0xFFFFFFFF,
                    0xFFFAFAFA, 
                    0xFFEAEAEA,
                    0xFFCCCCCC, 
                    0xFF999999,
                    0xFF000000};
            positions = new float[] {
                    0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 
                    0.6f, 0.7f, 0.8f, 0.9f, 1.0f};
            // Colours are packed as ARGB with alpha 192 in the top byte. 192 << 24 overflows into
            // the sign bit, but the int still carries the right bits.
            colorsBubble = new int[] {
                (192<<24) | (0xFF<<16) | (0x00<<8) | 0x00, 
                (192<<24) | (0xFA<<16) | (0x00<<8) | 0x00, 
                (192<<24) | (0xEA<<16) | (0x00<<8) | 0x00, 
                (192<<24) | (0xCC<<16) | (0x00<<8) | 0x00, 
                (192<<24) | (0x99<<16) | (0x00<<8) | 0x00, 
                (192<<24) | (0x00<<16) | (0x00<<8) | 0x00  };
            positionsBubble = new float[] { 0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
            colorsTube = new int[] {0xFF808080, 0xFFFFFFFF, 0xFF808080};
            positionsTube = new float[] {0.0f, 0.5f, 1.0f};
        }
        else
        if (appearanceState == 1)
        {
            colors = new int[] {
                    0xFF333333,
                    0xFF445566,
                    0xFF667788,
                    0xFF667788,
                    0xFF445566,
                    0xFF333333};
            positions = new float[] {
                    0.0f, 0.2f, 0.40f, 0.60f, 0.80f, 1.0f};
            colorsBubble = new int[] {
                    (192<<24) | (0x00<<16) | (0xFF<<8) | 0x00, 
                    (192<<24) | (0x00<<16) | (0xFA<<8) | 0x00, 
                    (192<<24) | (0x00<<16) | (0xEA<<8) | 0x00, 
                    (192<<24) | (0x00<<16) | (0xCC<<8) | 0x00, 
                    (192<<24) | (0x00<<16) | (0x99<<8) | 0x00, 
                    (192<<24) | (0x00<<16) | (0x00<<8) | 0x00  };
            positionsBubble = new float[] { 0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
            colorsTube = new int[] {0xFF804000, 0xFFFF8000, 0xFF804000};
            positionsTube = new float[] {0.0f, 0.5f, 1.0f};
        }
        else
        {
            colors = new int[] {0xFF000000, 0xFF000000};
            positions = new float[] {0.0f, 1.0f};
            colorsBubble = new int[] {
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0xFF, 
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0xFA, 
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0xEA, 
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0xCC, 
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0x99, 
                    (128<<24) | (0x00<<16) | (0x00<<8) | 0x00  };
            positionsBubble = new float[] { 0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
            colorsTube = new int[] {0xFF808000, 0xFFFFFF00, 0xFF808000};
            positionsTube = new float[] {0.0f, 0.5f, 1.0f};
        }

        wheelPaint.setStyle(Paint.Style.FILL);
        wheelPaint.setShader(new LinearGradient(xmin, 0,
                                                xmax, 0,
                                                
                                                colors,
                                                positions,
                                                Shader.TileMode.CLAMP));
        bubblePaint.setStyle(Paint.Style.FILL);
        // Centred on the tube midline at x = cx with the bubble's radius. drawBubble moves the
        // circle by translating the canvas, so this shader moves with it and needs no rebuild as
        // the bubble travels.
        bubblePaint.setShader(new RadialGradient(cx,
                                                 cy - 0.475f*d,
                                                 0.025f*d,

                                                 colorsBubble,
                                                 positionsBubble,
                                                 Shader.TileMode.CLAMP));
        tubePaint.setStyle(Paint.Style.FILL);
        tubePaint.setShader(new LinearGradient(cx, cy - 0.50f*d,
                                               cx, cy - 0.45f*d,
                                               
                                               colorsTube,
                                               positionsTube,
                                               Shader.TileMode.CLAMP));
        conePaint.setStyle(Paint.Style.FILL);
        conePaint.setColor(0xFFFFFFFF);
        cylPaint.setStyle(Paint.Style.FILL);
        cylPaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Squeezes the whole drawing horizontally by 3% toward the right edge, about the point (w,
        // cy).
        canvas.scale(0.97f, 1, w, cy);

        // ax = atan2(x, √(y² + z²)) is the angle between the x axis and the plane normal to
        // gravity, ranging from -90 to 90. With the device flat (0, 0, 9.81) it is 0; with x =
        // 9.81 it is 90. ay does the same for y. With zeroing on, the captured offsets are
        // subtracted, so the results can leave that range.
        if (setZero)
        {
            ax = (float)(Math.atan2(mainActivity.x, 
                                    Math.sqrt(mainActivity.y*mainActivity.y + mainActivity.z*mainActivity.z))*180/Math.PI - ax0);
            ay = (float)(Math.atan2(mainActivity.y, 
                                    Math.sqrt(mainActivity.z*mainActivity.z + mainActivity.x*mainActivity.x))*180/Math.PI - ay0);
        }
        else
        {
            ax = (float)(Math.atan2(mainActivity.x, 
                                    Math.sqrt(mainActivity.y*mainActivity.y + mainActivity.z*mainActivity.z))*180/Math.PI);
            ay = (float)(Math.atan2(mainActivity.y, 
                                    Math.sqrt(mainActivity.z*mainActivity.z + mainActivity.x*mainActivity.x))*180/Math.PI);
        }
        
        if (mainActivity.backgroundState == 1)
            backPaint.setColor(0xC0335577);
        else
            backPaint.setColor(0x60000000);
        
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize((mainActivity.degrees ? 0.20f : 0.15f) * d);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // text display
        if (mainActivity.orientation == 90 || mainActivity.orientation == 270)
        {
            // Landscape (orientation 90 or 270): the two panels sit side by side, and the text is
            // turned 90° about the centre. For 270, each value is also turned 180° about a point
            // near it and turned back right after, so it reads upright the other way round.
            rect.set(cx + 0.125f*d, cy - 0.35f*d, cx + 0.42f*d, cy + 0.42f*d);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);
            rect.set(cx - 0.40f*d, cy - 0.17f*d, cx + 0.05f*d, cy + 0.42f*d);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);
    
            canvas.save();
            canvas.rotate(90, cx, cy);
            
            if (mainActivity.orientation == 270)
                canvas.rotate(180, cx + 0.125f*d - 0.01f*d, cy - 0.21f*d - 0.065f*d);
            // convertAngle folds the angle into 0 to 90 and, in percent mode, converts it to a
            // slope.
            canvas.drawText(mainActivity.dec.format(convertAngle(ax)) + unit(), 
                            cx + 0.125f*d, 
                            cy - 0.21f*d, 
                            textPaint);
            if (mainActivity.orientation == 270)
                canvas.rotate(-180, cx + 0.125f*d - 0.01f*d, cy - 0.21f*d - 0.065f*d);
            
            if (mainActivity.orientation == 270)
                canvas.rotate(180, cx + 0.125f*d - 0.01f*d, cy + 0.15f*d - 0.065f*d);
            canvas.drawText(mainActivity.dec.format(convertAngle(ay)) + unit(), 
                            cx + 0.125f*d, 
                            cy + 0.15f*d, 
                            textPaint);
    
            // Also discards the unpaired 180° turn made at 322 for the second value.
            canvas.restore();
        }
        else
        {
            // Portrait: one panel above the other. Orientation 180 flips each value in place, as
            // in the landscape branch.
            rect.set(cx - 0.17f*d, cy - 0.35f*d, cx + 0.42f*d , cy + 0.05f*d);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);
            rect.set(cx - 0.40f*d, cy + 0.125f*d, cx + 0.42f*d, cy + 0.42f*d);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);
    
            canvas.save();
            
            if (mainActivity.orientation == 180)
                canvas.rotate(180, cx + 0.125f*d, cy - 0.02f*d - 0.065f*d);
            canvas.drawText(mainActivity.dec.format(convertAngle(ax)) + unit(), 
                            cx + 0.125f*d, 
                            cy - 0.02f*d, 
                            textPaint);
            if (mainActivity.orientation == 180)
                canvas.rotate(-180, cx + 0.125f*d, cy - 0.02f*d - 0.065f*d);
            
            if (mainActivity.orientation == 180)
                canvas.rotate(180, cx + 0.125f*d, cy + 0.35f*d - 0.07f*d);
            canvas.drawText(mainActivity.dec.format(convertAngle(ay)) + unit(), 
                            cx + 0.125f*d, 
                            cy + 0.35f*d,
                            textPaint);
    
            canvas.restore();
        }

        // Four arrows around the pivot (cx - 0.34d, cy - 0.34d). The canvas turns 90° after each
        // one, so the four point in four directions. A head is drawn only in the direction the
        // tilt sign picks, so at most two heads show, and none for an axis at exactly 0. The
        // fourth turn at 373 brings the canvas back to its starting rotation.
        if (ay < 0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);

        canvas.rotate(90, cx - 0.34f*d, cy - 0.34f*d); 
        if (ax < 0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);
        
        canvas.rotate(90, cx - 0.34f*d, cy - 0.34f*d); 
        if (ay > 0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);
        
        canvas.rotate(90, cx - 0.34f*d, cy - 0.34f*d);
        if (ax > 0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);
        
        canvas.rotate(90, cx - 0.34f*d, cy - 0.34f*d); 
        drawTube(canvas);

        canvas.scale(-1, 1, cx - 0.45f*d, cy - 0.45f*d); 
        canvas.rotate(90, cx - 0.45f*d, cy - 0.45f*d); 
        drawTube(canvas);
        drawBubble(-ay, canvas);
        
        canvas.rotate(-90, cx - 0.45f*d, cy - 0.45f*d); 
        canvas.scale(-1, 1, cx - 0.45f*d, cy - 0.45f*d); 
        drawBubble(ax, canvas);

        // The wheel for -ax is drawn first in the unrotated frame, with rotation 90 used only to
        // turn its labels. The canvas is then turned about the arrow pivot, and the same wheel
        // geometry is drawn for ay.
        drawWheel( 90, -ax, canvas);
        canvas.rotate(90, cx - 0.34f*d, cy - 0.34f*d); 
        drawWheel(  0,  ay, canvas);
    }

    private float convertAngle(float a)
    {
        // Folds any angle to its distance from the nearest horizontal, in 0 to 90. Example: a =
        // -30 gives 30; 150 gives (150 + 90) % 180 - 90 = -30, so 30; 100 gives 80. In percent
        // mode the result is 100·tan, so 45° gives 100, and anything from 10000 up (about 89.43°)
        // becomes +infinity.
        float a1 = Math.abs((Math.abs(a) + 90) % 180 - 90);
        return mainActivity.degrees ? a1 : Math.abs(100*(float)Math.tan(Math.PI*a1/180)) >= 10000 ? Float.POSITIVE_INFINITY : 100*(float)Math.tan(Math.PI*a1/180);
    }
    
    private String unit()
    {
        return mainActivity.degrees ? "°" : "%";
    }

    private void drawFrame(Canvas canvas)
    {
        // bord is half the difference between the wheel's width and height, (0.65d - 0.18d)/2 =
        // 0.235d. It is the gap to cover after a quarter turn about the wheel centre.
        float bord = (xmax - xmin - ymax + ymin)/2;

        // Bottom edge and its two corners. The first arc is the lower-left corner. Mirroring
        // vertically about the wheel centre draws it again as the upper-left corner, and the
        // second mirror cancels the first.
        canvas.drawRect(xmin       + borderIn, ymax        - borderIn, 
                        xmax       - borderIn, ymax        + borderOut, 
                        borderPaint);
        canvas.drawArc(oval,
                       90, 90,
                       true, borderArcPaint);
        canvas.scale(1, -1, (xmin + xmax)/2, (ymin + ymax)/2);
        canvas.drawArc(oval,
                       90, 90,
                       true, borderArcPaint);
        canvas.scale(1, -1, (xmin + xmax)/2, (ymin + ymax)/2);
        // After a quarter turn, the bottom-edge strip lands at half the wheel height from the
        // centre instead of half its width. Translating by bord moves it onto the short side. Its
        // ends are shortened by bord so it fits between the corners.
        canvas.rotate(90, (xmax + xmin)/2, (ymax + ymin)/2);
        canvas.translate(0, bord);
        canvas.drawRect(xmin + bord + borderIn, ymax        - borderIn, 
                        xmax - bord - borderIn, ymax        + borderOut, borderPaint);
        canvas.translate(0, -bord);

        // A half turn in total, so this pass draws the top edge and the remaining two corners. The
        // fourth quarter turn at 439 returns the canvas to where it started.
        canvas.rotate(90, (xmax + xmin)/2, (ymax + ymin)/2);

        canvas.drawRect(xmin       + borderIn, ymax       - borderIn, 
                        xmax       - borderIn, ymax       + borderOut, borderPaint);
        canvas.drawArc(oval,
                       90, 90,
                       true, borderArcPaint);
        canvas.scale(1, -1, (xmin + xmax)/2, (ymin + ymax)/2);
        canvas.drawArc(oval,
                       90, 90,
                       true, borderArcPaint);
        canvas.scale(1, -1, (xmin + xmax)/2, (ymin + ymax)/2);
        canvas.rotate(90, (xmax + xmin)/2, (ymax + ymin)/2);
        canvas.translate(0, bord);
        canvas.drawRect(xmin + bord + borderIn, ymax       - borderIn, 
                        xmax - bord - borderIn, ymax       + borderOut, borderPaint);
        canvas.translate(0, -bord);
        canvas.rotate(90, (xmax + xmin)/2, (ymax + ymin)/2);
    }

    /**
     * Draws a wheel as if the scale were printed on a cylinder. A tick at angle t lies at offset
     * alpha = (t - angle)·scale. It is placed at x = centre + sin(alpha)/sin 60° × half-width, so
     * the range angle ± 60/scale fills the wheel exactly. Example: scale 1, angle 0, tick 30 gives
     * sin 30°/sin 60° = 0.577 of the half-width right of centre. rotation only turns the labels.
     */
    private void drawWheel(int rotation, float angle, Canvas canvas)
    {
        canvas.drawRect(xmin, ymin, 
                        xmax, ymax, 
                        wheelPaint);
        if (mainActivity.degrees)
        {
            float a0 = 60.0f;
            // da is the visible half-range in degrees. The ladder below picks the tick spacing
            // (n0/ns degrees) and the labelled spacing (nMajor/ns degrees): scale above 20 gives
            // 0.1°/1°, above 10 gives 0.2°/2°, above 6 gives 0.5°/2°, above 3.33 gives 1°/5°,
            // above 2 gives 1°/10°, and otherwise 2°/10°.
            float da = a0/scale;
            float s0 = (float)Math.sin(Math.PI*a0/180.0);
            // step between labelled ticks, step between ticks, ticks per degree
            int nMajor = 10;
            int n0 = 2;
            int ns = 1;
            if      (da < 3) { n0 = 1; ns = 10; }
            else if (da < 6) { nMajor = 20; n0 = 2; ns = 10; }
            else if (da < 10) { nMajor = 20; n0 = 5; ns = 10; }
            else if (da < 18) { nMajor = 5; n0 = 1; ns = 1; }
            else if (da < 30) { n0 = 1; ns = 1; }

            // Tick indices, counted in units of 1/ns degree and rounded inward to multiples of n0.
            // Example: angle 0, scale 1 gives da = 60, n0 = 2, ns = 1, so ticks run every 2° from
            // -60 to 60.
            int nmin = n0 * (int)Math.ceil((angle - da)/n0 * ns);
            int nmax = n0 * (int)Math.floor((angle + da)/n0 * ns);

            textPaint.setTextSize(0.05f * d);
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (int n = nmin; n <= nmax; n += n0)
            {
                float alpha_ = (float)(Math.PI*((float)n/ns - angle)/180.0*scale);
                float x  = (float)Math.sin(alpha_)/s0*(xmax - xmin)/2 + (xmax + xmin)/2;
                float s  = (float)Math.abs(Math.cos(alpha_));
                // Opacity follows cos² of the zoomed offset, from 255 at the centre down to 64 at
                // the edges. For values of 128 and up, opacity * 0x01000000 wraps into the sign
                // bit, which still gives the intended ARGB bits.
                int opacity = (int)Math.ceil(255*s*s);
                // fade towards the wheel edges through the alpha channel
                int color = opacity * 0x01000000;
                // Scheme 0 draws black ticks; the other schemes add white to the faded alpha.
                if (appearanceState != 0)
                    color = color + 0x00FFFFFF;

                linPaint.setColor(color);
                // Java's % gives 0 for any multiple of nMajor, negative ones included. Labelled
                // ticks are longer and twice as thick.
                if (n % nMajor == 0)
                {
                    linPaint.setStrokeWidth((float)Math.ceil(d/160));
                    canvas.drawLine(x, ymin,                x, 0.70f * ymin + 0.30f * ymax, linPaint);
                    canvas.drawLine(x, ymax,                x, 0.30f * ymin + 0.70f * ymax, linPaint); 

                    textPaint.setColor(color);
                    canvas.save();
                    // Squeezes the label by the same cosine as the tick spacing so it looks
                    // wrapped onto the cylinder, then turns it to match the screen orientation and
                    // the wheel's rotation.
                    canvas.scale(s, 1, x, 0.5f * ymin + 0.5f * ymax);
                    canvas.rotate(mainActivity.orientation + rotation - 90, x, 0.5f * ymin + 0.5f * ymax);
                    // n/ns is integer division, but for every labelled tick in the ladder nMajor
                    // is a multiple of ns, so the quotient is exact.
                    canvas.drawText("" + Math.round(convertAngle(n/ns)), 
                                    x, 0.5f * ymin + 0.5f * ymax + 0.015f * d, textPaint);
                    canvas.restore();
                }
                else
                {
                    linPaint.setStrokeWidth((float)Math.ceil(d/320));
                    canvas.drawLine(x, ymin,                x, 0.75f * ymin + 0.25f * ymax, linPaint);
                    canvas.drawLine(x, ymax,                x, 0.25f * ymin + 0.75f * ymax, linPaint);
                }
            }
        }
        else
        {
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            float a0 = 60.0f;
            // Percent mode: ticks are evenly spaced in slope, not angle. The slope axis is cut
            // into ten bands between the tan values in u (0 to 100, which is 0% to 10000%). Each
            // band gets its own spacing, so ticks stay readable where tan grows steep.
            float da = a0/scale;
            float s0 = (float)Math.sin(Math.PI*a0/180.0);
            
            float amin = angle - da;
            float amax = angle + da;

            int[]  u = {0,
                        1,
                        2,
                        3,
                        5,
                        7,
                        10,
                        20,
                        30,
                        40,
                        100};
            int[]  v = {0,
                        1,
                        2,
                        3,
                        4,
                        5,
                        7,
                        8,
                        9,
                        10};
            
            // K 0 to 9 are the positive bands; K 10 to 19 mirror them as negative angles.
            for (int K = 0; K < 20; K++)
            {
                int k = K % 10;
                float amin0;
                float amax0;

                if (K < 10)
                {
                    amin0 = (float)(180*Math.atan(u[k])/Math.PI);
                    amax0 = (float)(180*Math.atan(u[k + 1])/Math.PI);
                }
                else
                {
                    amax0 = (float)(-180*Math.atan(u[k])/Math.PI);
                    amin0 = (float)(-180*Math.atan(u[k + 1])/Math.PI);
                }
                
                // Picks a spacing from a 1-2-5 sequence, coarser for steeper bands and finer as
                // the zoom grows. Example: scale 1, k = 0 gives m = 6 and dt = 10 × 10^(8/3 - 2) =
                // 10 (integer division), so ticks every 10%. k = 1 gives m = 7 and dt = 2 × 10 =
                // 20. At scale 10, k = 0 gives m = 3 and dt = 1.
                int m = v[k] + 6 - (int)Math.floor(3*Math.log10(scale));
                float dt = (float)(
                           (m % 3 == 0 ?
                               10 :
                               (m % 3 == 2 ? 5 : 2))*
                             (Math.pow(10, (m+2)/3 - 2)));
                
                // Every fifth tick is labelled when dt starts with 1 or 2, every second when it
                // starts with 5. For dt = 10 that means labels every 50%.
                int nStep =(m % 3 == 0 ? 5 : (m % 3 == 2 ? 2 : 5));

                // Shifts each band by -360, -180, 0, 180 and 360 degrees, because tan repeats
                // every 180°. This covers visible ranges that leave -90..90 when zeroing offsets
                // push the angle further. Each shifted band is then clipped to the visible range.
                for (int l = -360; l <= 360; l+= 180)
                {
                    float amin_ = Math.max(amin0 + l, amin);
                    float amax_ = Math.min(amax0 + l, amax);
                    if (amin_ < amax_)
                    {
                        float cmin = (float)Math.cos(Math.PI*amin_/180);
                        float smin = (float)Math.sin(Math.PI*amin_/180);
                        float cmax = (float)Math.cos(Math.PI*amax_/180);
                        float smax = (float)Math.sin(Math.PI*amax_/180);
                        
                        int nmin, nmax;
                        // The slope is sin/|cos|. On a copy where cos is negative it falls as the
                        // angle rises, so the ends are swapped to keep nmin ≤ nmax. The ±0.0001
                        // keeps ticks that sit exactly on a band edge despite rounding.
                        if ((smin/Math.abs(cmin)) < (smax/Math.abs(cmax)))
                        {
                            nmin = (int)Math.ceil(100*(smin/Math.abs(cmin)/dt - 0.0001));
                            nmax = (int)Math.floor(100*(smax/Math.abs(cmax)/dt + 0.0001));
                            
                        }
                        else
                        {
                            nmax = (int)Math.floor(100*(smin/Math.abs(cmin)/dt + 0.0001));
                            nmin = (int)Math.ceil(100*(smax/Math.abs(cmax)/dt - 0.0001));
                        }
                        
                        // The loop's upper bound is exclusive, leaving a band's end tick to the
                        // next band. When that end is at 1000% the bound is raised by one so the
                        // tick is drawn here.
                        if (Math.round(Math.abs(nmax*dt)) == 1000) nmax++;
                        
                        for (int n = nmin; n < nmax; n++)
                        {
                            // Passing the sign of cos as the x argument puts the tick in the same
                            // half-plane as the band copy. The offset from the current angle is
                            // then wrapped into -180..180. Example: tick 170 and angle -170 give
                            // (340 + 540) % 360 - 180 = -20.
                            float tickAngle = (float)(Math.atan2(n*dt/100, Math.signum(cmin))*180.0/Math.PI);
                            float alpha_ = (float)(Math.PI*((tickAngle - angle + 540.0f) % 360.0f - 180.0f)/180.0*scale);
                            float x  = (float)Math.sin(alpha_)/s0*(xmax - xmin)/2 + (xmax + xmin)/2;
                            float s  = (float)Math.abs(Math.cos(alpha_));
                            int opacity = (int)Math.ceil(255*s*s);
                            int color = opacity * 0x01000000;

                            if (appearanceState != 0)
                                color = color + 0x00FFFFFF;
                        
                            linPaint.setColor(color);
                            // Ticks that are not a multiple of nStep are short and thin; the
                            // others are long, thick and may carry a label.
                            if (nStep == 10 ? n % 5 != 0 : n % nStep != 0)
                            {
                                linPaint.setStrokeWidth((float)Math.ceil(d/320));
                                canvas.drawLine(x, ymin,                x, 0.75f * ymin + 0.25f * ymax, linPaint);
                                canvas.drawLine(x, ymax,                x, 0.25f * ymin + 0.75f * ymax, linPaint); 
                            }
                            else
                            {
                                linPaint.setStrokeWidth((float)Math.ceil(d/160));
                                canvas.drawLine(x, ymin,                x, 0.70f * ymin + 0.30f * ymax, linPaint);
                                canvas.drawLine(x, ymax,                x, 0.30f * ymin + 0.70f * ymax, linPaint); 

                                textPaint.setColor(color);
                                canvas.save();
                                canvas.scale(s, 1, x, 0.5f * ymin + 0.5f * ymax);
                                canvas.rotate(mainActivity.orientation + rotation - 90, x, 0.5f * ymin + 0.5f * ymax);
                                // num is the slope in whole percent. majorStep is the percent
                                // between labelled ticks, for example 5 × 10 = 50.
                                int num = Math.round(Math.abs(n*dt));

                                int majorStep = Math.round(nStep==10 ? Math.abs(5*dt) : Math.abs(nStep*dt));
                                // On-screen spacing in degrees between labelled ticks near num,
                                // using the slope of atan(p/100), which is 100/(10000 + p²) per
                                // percent. num 0 with majorStep 50 at scale 1 gives about 28.6;
                                // num 100 gives about 14.3.
                                float labelSpacing = scale * 100 * majorStep/(10000 + num*num) * 180 / (float)Math.PI;

                                boolean crowded = num == 400 || num == 140 || num == 54 || num == 340 || num == 94 || num == 4000;
                                // On the wheel with rotation 90, labels of 100 and more shrink to
                                // 0.04d, 0.034d from 1000, and 0.028d from 10000. All other labels
                                // use 0.05d.
                                if (num >= 100 && rotation != 0)
                                    textPaint.setTextSize((num < 1000 ? 0.04f : (num < 10000 ? 0.034f : 0.028f)) * d);
                                else
                                    textPaint.setTextSize(0.05f * d);
                                // Labels thin out as they crowd. With rotation 90 or a spacing
                                // above 20, every major tick is labelled; above 10, every second
                                // one except the crowded values; otherwise every fifth.
                                if (rotation == 90 ||
                                    labelSpacing > 20.0f ||
                                    (!crowded && labelSpacing > 10.0f && (nStep == 10 ? n % 10 == 0 : n % (nStep*2) == 0)) ||
                                    (labelSpacing <= 10.0f && (nStep == 10 ? n % 25 == 0 : n % (nStep*5) == 0)))
                                    canvas.drawText(num + "", 
                                                x, 
                                                0.5f * (ymin + ymax)
                                                + (num < 1000 ? 0.015f : (num < 10000 ? 0.012f : 0.010f)) * d,
                                                textPaint);
                                canvas.restore();
                            }
                        }
                    }
                }
            }
            {
                // Marks the vertical, where the slope is infinite, with a thick tick and the
                // formatter's infinity text. -90 is preferred, and +90 is used if -90 is out of
                // view. Only these two copies are checked.
                float nInf = -90.0f;
                if (nInf < amin || amax < nInf) nInf = +90.0f;
                if (amin <= nInf  && nInf <= amax)
                {
                    float alpha_ = (float)(Math.PI*((nInf - angle + 540.0f) % 360.0f - 180.0f)/180.0*scale);
                    float x  = (float)Math.sin(alpha_)/s0*(xmax - xmin)/2 + (xmax + xmin)/2;
                    float s  = (float)Math.abs(Math.cos(alpha_));
                    int opacity = (int)Math.ceil(255*s*s);
                    int color = opacity * 0x01000000;
                    
                    if (appearanceState != 0)
                        color = color + 0x00FFFFFF;
                    
                    linPaint.setColor(color);
                    linPaint.setStrokeWidth((float)Math.ceil(d/160));
                    canvas.drawLine(x, ymin,                x, 0.70f * ymin + 0.30f * ymax, linPaint); 
                    canvas.drawLine(x, ymax,                x, 0.30f * ymin + 0.70f * ymax, linPaint);  
                    
                    textPaint.setColor(color);
                    canvas.save();
                    canvas.scale(s, 1, x, 0.5f * ymin + 0.5f * ymax);
                    canvas.rotate(mainActivity.orientation + rotation - 90, x, 0.5f * ymin + 0.5f * ymax);
                    textPaint.setTextSize(0.05f * d);
                    canvas.drawText(mainActivity.dec.format(Double.POSITIVE_INFINITY),
                                    x, 
                                    0.5f * (ymin + ymax)
                                    + 0.015f * d,
                                    textPaint);
                    canvas.restore();
                }
            }
        }

        // The frame is drawn after the ticks so its bevel covers their ends. The red line at the
        // wheel's centre is the reading index.
        drawFrame(canvas);

        linPaint.setColor(0xFFFF0000);
        linPaint.setStrokeWidth(d/160);
        canvas.drawLine((xmin + xmax)/2, ymin, (xmin + xmax)/2, ymax, linPaint);
    }

    private void drawTube(Canvas canvas)
    {
        // The two black marks 0.05d apart, at cx + 0.10d and cx + 0.15d, bracket the bubble's rest
        // position.
        canvas.drawPath(tubePath, tubePaint);
        linPaint.setStrokeWidth(d/160);
        linPaint.setColor(0xFF000000);
        canvas.drawLine(cx + 0.10f*d, cy - 0.50f*d, cx + 0.10f*d, cy - 0.45f*d, linPaint);
        canvas.drawLine(cx + 0.15f*d, cy - 0.50f*d, cx + 0.15f*d, cy - 0.45f*d, linPaint);
    }

    private void drawBubble(float ax, Canvas canvas)
    {
        // The bubble rests at cx + 0.125d, between the marks, and moves at most ±0.75 × 0.475d.
        // Tilt is clamped once scale·ax reaches ±90. Example: ax = 9°, scale 1 gives dx = (0.125 +
        // 0.75 × 0.1 × 0.475)·d ≈ 0.1606d. At scale 10, the same 9° already reaches full travel.
        float dx = (0.125f +
                    0.75f*Math.min(1, Math.max(-1, scale*ax/90))*
                          0.475f) *
                   d;
        // Translating the canvas instead of moving the circle keeps the bubble's radial shader
        // centred on it; the opposite translate restores the canvas.
        canvas.translate(dx, 0);
        canvas.drawCircle(cx, cy - 0.475f*d, 0.025f*d, bubblePaint);
        canvas.translate(-dx, 0);
    }

    public void onSetZero(View v)
    {
        // Switching zeroing on captures the current angles, using the same formulas as onDraw, as
        // the new zero. Switching it off keeps the old offsets, but onDraw then ignores them.
        setZero = !setZero;
        if (setZero)
        {
            ax0 = (float)(Math.atan2(mainActivity.x, 
                                     Math.sqrt(mainActivity.y*mainActivity.y + mainActivity.z*mainActivity.z))*180/Math.PI);
            ay0 = (float)(Math.atan2(mainActivity.y, 
                                     Math.sqrt(mainActivity.z*mainActivity.z + mainActivity.x*mainActivity.x))*180/Math.PI);
        }
        // delta shows only while zeroing is on.
        mainActivity.delta.setVisibility(setZero ? View.VISIBLE : View.GONE);
        invalidate();
    }

    public void showDevice()
    {
        this.setVisibility(View.VISIBLE);
        // Sets delta's visibility from setZero again, so it matches the zeroing state once the
        // view shows.
        if (setZero)
        {
            mainActivity.delta.setVisibility(View.VISIBLE);
        }
        else
        {
            mainActivity.delta.setVisibility(View.GONE);
        }
    }

    public void hideDevice()
    {
        this.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_UP forces the count to 0, which ends any pinch. Only exactly two pointers zoom.
        int n = 0;
        if (event.getAction() != MotionEvent.ACTION_UP)
            n = event.getPointerCount();
        if (n == 2)
        { 
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            float distance_ = (float)Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
            // The first two-finger event only records the distance. Later ones scale by the ratio
            // of new to old distance. Example: 200 px to 300 px at scale 2 gives 3, clamped to
            // 1..40. The new scale takes effect at the next draw, and mainActivity.changed is set.
            if (distance >= 0)
            {
                scale = distance_ * scale / distance;
                scale = Math.max(1.0f, Math.min(40.0f, scale));
                mainActivity.changed = true;
            }
            distance = distance_;
        }
        else
        {
            // Any other pointer count resets the distance, so the next pinch starts from its own
            // first reading rather than a stale one.
            distance = -1;
        }
        // Every touch event is consumed.
        return true;
    } 
}

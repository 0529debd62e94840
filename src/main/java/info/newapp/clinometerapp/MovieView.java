/*
 * Plays a scripted tutorial animation in which a drawn phone moves over a floor and wall, lights
 * ring indicators and is approached by a drawn hand, all rendered in 3D with a simple perspective
 * projection. Timing comes from the system clock: start() anchors nt so that setParameters turns
 * elapsed nanoseconds into a time in seconds. setParameters then picks the phone offset, scripted
 * rotation, ring indices, flash and hand pose for the segment that time falls in. onDraw combines
 * that scripted rotation with the user's view matrix, projects the point table built in
 * onSizeChanged, paints the shapes in a fixed order and keeps calling invalidate while running.
 * onTouchEvent pans, scrubs time, zooms and rotates, and the inner Matrix and RotationVector types
 * supply the 3×3 matrix and unit-quaternion arithmetic.
 */
package info.newapp.clinometerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Animated movie to show how to use the clinometers app. 

public class MovieView extends View {

  // Dimensions of screen and (scaled) rings
  float width,height,cx,cy,radius,minSize;

  // Time and timer
  float time;
  /**
   * System.nanoTime() value at which animation time zero falls; setParameters measures elapsed
   * time against it.
   */
  long nt;
  /**
   * While true, setParameters reads the clock and onDraw schedules the next frame; while false,
   * time stays frozen.
   */
  boolean run;

  // Viewing matrix
  Matrix baseMatrix;
  /**
   * baseRotation is the user's viewing orientation, changed by two-finger gestures; motionRotation
   * is rebuilt each frame by setParameters from the script.
   */
  RotationVector baseRotation,motionRotation;

  // On-screen matrix used for each frame
  Matrix rotation;

  // Points of a spline which is scaled to fit the resized screen
  float[] X,Y,Z;
  /**
   * Projected screen coordinates, refilled for every point on each onDraw; n is a shared loop
   * index used by several methods.
   */
  float[] x,y;
  int n,pointCount;

  // Offset of the hand drawing in its own units
  float az,ay;

  // Orientation of the phone (0, 90, 180 or 270 degrees)
  int orientation;

  // Touch state, screen offset and zoom
  int timeSwipeIndicator;
  /**
   * x0,y0 hold the previous touch point or pinch midpoint in orientation-corrected coordinates.
   * xy0 is positive only after a one-finger event and dist only after a two-finger event, which
   * tells onTouchEvent whether it has a baseline to measure movement against.
   */
  float xscreen,yscreen,x0,y0,xy0,dist,phi,scale;
  boolean timeSwipe;

  // Parameters describing the position of the phone
  float XM,YM,ZM,XH,YH,ZH,viewDistance,cosHeading,sinHeading;

  // Which points move with the phone or the hand, and the ring indicators
  boolean[] mobile,hand;
  /**
   * redRing is the index of the ring drawn with a red outer band, or -1 for none; a ring's green
   * centre lights once greenRing reaches the index that onDraw tests for it.
   */
  int redRing,greenRing;

  // Flash and hand indicators, and the paints used on the canvas
  boolean flash,showHand;
  Paint phonePaint,linePaint,screenPaint,floorPaint,wallPaint,buttonPaint,ringPaint,redPaint,greenPaint,orangePaint,bluePaint,grayPaint,flashPaint,handPaint;
  /**
   * A single Path is reused for every shape and is rewound before each one.
   */
  Path path;

  // Containing activity
  MainActivity mainActivity;

  // Constructors
  public MovieView(Context context) {
    super(context);
    // Each constructor defers to init, so all three leave the view in the same state.
    init(context);
  }
  public MovieView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  public MovieView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  // Constructor helper
  public void init(Context context) {
    // The cast requires the context to be a MainActivity; any other context throws
    // ClassCastException here.
    mainActivity = (MainActivity)context;

    // Negative x0, y0, xy0 and dist mean no gesture baseline yet, so the first touch only records
    // positions.
    x0 = -1;
    y0 = -1;
    xy0 = -1;
    dist = -1;
    scale = 1;
    phi = 0;

    XM = 0;
    YM = 0;
    ZM = 0;
    XH = 0;
    YH = 0;
    ZH = 0;
    cosHeading = 1;
    sinHeading = 0;
    az = (float) (8400 - 4800*Math.sqrt(3));
    ay = (float) (42240*Math.sqrt(3) - 72960);
    time = 0;
    xscreen = 0;
    yscreen = 0;

    // Both matrices start as identity; rotation is overwritten on every frame in onDraw.
    rotation = new Matrix();
    baseMatrix = new Matrix();
    baseRotation = new RotationVector();
    motionRotation = new RotationVector();

    pointCount = 0;
    redRing = -1;
    greenRing = -1;

    phonePaint = new Paint();
    phonePaint.setStyle(Paint.Style.FILL);
    phonePaint.setColor(0xFF000000);
    linePaint = new Paint();
    screenPaint = new Paint();
    screenPaint.setStyle(Paint.Style.FILL);
    screenPaint.setColor(0xFFFFFFFF);
    floorPaint = new Paint();
    wallPaint = new Paint();
    buttonPaint = new Paint();
    buttonPaint.setStyle(Paint.Style.FILL);
    buttonPaint.setColor(0xFFFFFFFF);
    ringPaint = new Paint();
    ringPaint.setStyle(Paint.Style.FILL);
    ringPaint.setColor(0xFF000000);
    redPaint = new Paint();
    redPaint.setStyle(Paint.Style.FILL);
    redPaint.setColor(0xFFFF0000);
    greenPaint = new Paint();
    greenPaint.setStyle(Paint.Style.FILL);
    greenPaint.setColor(0xFF00FF00);
    orangePaint = new Paint();
    orangePaint.setStyle(Paint.Style.FILL);
    orangePaint.setColor(0x80FF8000);
    bluePaint = new Paint();
    bluePaint.setStyle(Paint.Style.FILL);
    bluePaint.setColor(0x800000FF);
    grayPaint = new Paint();
    grayPaint.setStyle(Paint.Style.FILL);
    grayPaint.setColor(0x80808080);
    flashPaint = new Paint();
    flashPaint.setStyle(Paint.Style.FILL);
    flashPaint.setColor(0x80000000);
    handPaint = new Paint();
    path = new Path();
    floorPaint.setStyle(Paint.Style.FILL);
    floorPaint.setColor(0x80808080);
    wallPaint.setStyle(Paint.Style.FILL);
    wallPaint.setColor(0x808080FF);

    setBackgroundColor(0xFFFFFFFF);

    // Rotation of an arbitrary initial orientation to view the rings from
    baseRotation.X = 0.214f;
    baseRotation.Y = -0.545f;
    baseRotation.Z = 0.362f;
    // S is chosen so that the quaternion has unit length: 0.214², 0.545² and 0.362² sum to about
    // 0.4738, giving S ≈ 0.7254.
    baseRotation.S = (float) Math.sqrt(1 - baseRotation.X*baseRotation.X - baseRotation.Y*baseRotation.Y - baseRotation.Z*baseRotation.Z);
    baseMatrix.fromRotationVector(baseRotation);
    // The animation is marked running, but no frame advances until the first onDraw, and
    // onSizeChanged re-anchors the clock.
    run = true;

    timeSwipe = false;
    timeSwipeIndicator = 0;

    scale = 0.8f;
  }

  // Measure the screen and bring the coordinates
  // of the points on the surface to screen size
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    width = w;
    height = h;
    minSize = Math.min(w,h);
    cx = w/2.0f;
    cy = h/2.0f;
    radius = minSize/2;

    // Point sections:
    // [0-12) phone outline, [12-16) screen, [16-24) home button,
    // [24-30) floor and wall, [30-34) and [34-38) status lights,
    // [38-64) hand (in its own units), [64-115) line drawing
    X = new float[] {cx-0.5f*radius,cx-0.5f*radius,cx-0.4f*radius,cx+0.4f*radius,cx+0.5f*radius,cx+0.5f*radius,cx+0.5f*radius,cx+0.5f*radius,cx+0.4f*radius,cx-0.4f*radius,cx-0.5f*radius,cx-0.5f*radius,
                     cx-0.4f*radius,cx-0.4f*radius,cx+0.4f*radius,cx+0.4f*radius,
                     cx-0.15f*radius,cx-0.25f*radius,cx-0.25f*radius,cx-0.15f*radius,cx+0.15f*radius,cx+0.25f*radius,cx+0.25f*radius,cx+0.15f*radius,
                     cx,cx,
                     cx-1.6f*radius,cx-1.6f*radius,
                     cx,cx,
                     cx,cx-0.365f*radius,cx-0.365f*radius,cx,cx,cx+0.365f*radius,cx+0.365f*radius,cx,
                     cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,
                     cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,
                     cx-0.85f*radius,cx-0.80f*radius,cx-0.85f*radius,cx-0.90f*radius,cx-0.85f*radius,cx-0.925f*radius,cx-0.875f*radius,cx-0.925f*radius,cx-0.975f*radius,cx-0.925f*radius,cx-0.90f*radius,cx-0.70f*radius,
                                              cx-0.70f*radius,cx-0.90f*radius,cx-1.10f*radius,
                     cx-1.10f*radius,cx-0.775f*radius,cx-0.725f*radius,cx-0.725f*radius,cx-0.775f*radius,cx-0.825f*radius,cx-0.825f*radius,
                     cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,
                     cx,cx,cx,cx,cx,cx,cx,cx,cx,cx,
                     cx,cx,cx,cx,cx,cx,cx,cx,cx};
    Y = new float[] {cy-0.7f*radius,cy-0.8f*radius,cy-0.8f*radius,cy-0.8f*radius,cy-0.8f*radius,cy-0.7f*radius,
                     cy+0.7f*radius,cy+0.8f*radius,cy+0.8f*radius,cy+0.8f*radius,cy+0.8f*radius,cy+0.7f*radius,
                     cy-0.7f*radius,cy+0.55f*radius,cy+0.55f*radius,cy-0.7f*radius,
                     cy+0.625f*radius,cy+0.625f*radius,cy+0.725f*radius,cy+0.725f*radius,cy+0.725f*radius,cy+0.725f*radius,cy+0.625f*radius,cy+0.625f*radius,
                     cy-radius,cy+radius,
                     cy-radius,cy+radius,
                     cy-radius,cy+radius,
                     cy-0.44f*radius,cy-0.44f*radius,cy+0.29f*radius,cy+0.29f*radius,cy-0.44f*radius,cy-0.44f*radius,cy+0.29f*radius,cy+0.29f*radius,
                     200,200,200,50,50,50,50,80,80,80,300,300,300,300,500,500,500,680,680,750,850,850,850,900,800,800,
                     cy-0.35f*radius,cy-0.30f*radius,cy-0.25f*radius,cy-0.20f*radius,cy-0.15f*radius,cy-0.35f*radius,cy-0.30f*radius,cy-0.25f*radius,cy-0.20f*radius,cy-0.15f*radius,cy-0.05f*radius,cy-0.05f*radius,cy+0.15f*radius,
                                              cy+0.15f*radius,cy+0.15f*radius,cy-0.05f*radius,cy+0.175f*radius,cy+0.175f*radius,cy+0.25f*radius,cy+0.25f*radius,cy+0.25f*radius,cy+0.175f*radius,
                     cy-0.45f*radius,cy-0.40f*radius,cy-0.35f*radius,cy-0.30f*radius,cy-0.25f*radius,cy-0.45f*radius,cy-0.40f*radius,cy-0.35f*radius,cy-0.30f*radius,cy-0.25f*radius,
                     cy+0.0f*radius,cy+0.0f*radius,
                     cy-0.2f*radius,cy-0.2f*radius,cy-0.2f*radius,
                     cy+0.0f*radius,cy-0.2f*radius,cy+0.05f*radius,cy+0.05f*radius,
                     cy+0.25f*radius,cy+0.25f*radius,cy+0.25f*radius,cy+0.05f*radius,cy+0.275f*radius,cy+0.275f*radius,cy+0.35f*radius,cy+0.35f*radius,cy+0.35f*radius,cy+0.275f*radius};
    Z = new float[] {0,0,0,0,0,0,0,0,0,0,0,0,
                     0,0,0,0,0,0,0,0,0,0,0,0,
                     0,0,0,0,1.6f*radius,1.6f*radius,0,0,0,0,0,0,0,0,
                     1700,1530,1450,1350,1100,1050,900,900,400,0,0,300,700,600,600,700,600,600,750,650,800,900,1000,1350,1450,1700,
                     0,0,0,0,0,0,0,0,0,0,0,
                     0,0,0,0,0,0,0,0,0,0,0,
                     0.85f*radius,0.90f*radius,0.85f*radius,0.80f*radius,0.85f*radius,0.925f*radius,0.975f*radius,0.925f*radius,0.875f*radius,0.925f*radius,1.00f*radius,0.90f*radius,0.90f*radius,1.00f*radius,1.10f*radius,1.10f*radius,
                                              0.75f*radius,0.90f*radius,1.10f*radius,1.10f*radius,0.90f*radius,0.7f*radius,0.7f*radius,
                     1.025f*radius,1.075f*radius,1.075f*radius,1.025f*radius,0.975f*radius,0.975f*radius};
    // Every per-point array is sized from X, so X, Y and Z must stay the same length when points
    // are added or removed.
    pointCount = X.length;
    x = new float[pointCount];
    y = new float[pointCount];
    mobile = new boolean[pointCount];
    for(n = 0; n < pointCount; n++)
      mobile[n] = true;
    // Floor and wall points stay fixed in the world and are only turned by the view matrix.
    mobile[24] = mobile[25] = mobile[26] = mobile[27] = mobile[28] = mobile[29] = false;
    hand = new boolean[pointCount];
    for(n = 0; n < pointCount; n++)
      hand[n] = false;
    // Hand points carry their own coordinate units and take the separate hand branch in onDraw.
    for(n = 38; n < 64; n++)
      hand[n] = true;
    // This runs after the hand flags are set. It clears mobile for the hand and for everything
    // after it, so points from 64 on fall into the static branch.
    for(n = 38; n < pointCount; n++)
      mobile[n] = false;
    // The camera sits two screen widths away, four radii. This distance is the denominator of the
    // perspective factor in onDraw and drawRing.
    viewDistance = 2*minSize;
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(0.02f*radius);
    linePaint.setColor(0xFF000000);

    // Re-anchoring the clock here restarts a running animation from time zero whenever the view is
    // resized.
    nt = System.nanoTime();
    // The starting pan of half a radius to the left matches the value that startOver restores.
    xscreen = -0.5f*radius;
  }

  // Restart animation
  public void startOver() {
    // Restores the same starting state as init and onSizeChanged (time, pan, view orientation,
    // zoom and swipe mode) and then starts playing.
    time = 0;
    xscreen = -0.5f*radius;
    yscreen = 0;

    baseRotation.X = 0.214f;
    baseRotation.Y = -0.545f;
    baseRotation.Z = 0.362f;
    baseRotation.S = (float) Math.sqrt(1 - baseRotation.X*baseRotation.X - baseRotation.Y*baseRotation.Y - baseRotation.Z*baseRotation.Z);
    baseMatrix.fromRotationVector(baseRotation);

    scale = 0.8f;
    timeSwipe = false;
    timeSwipeIndicator = 0;

    start();
  }

  // Initiate animation
  public void start() {
    // Below 24 s, the clock is anchored so that playback resumes at the current time. For example,
    // with time = 10.5, nt = now − 10.5e9 ns makes the next setParameters read 10.5 again.
    if(time < 24) {
      run = true;
      nt = System.nanoTime()-Math.round(1e9*time);
      mainActivity.playButton.setImageResource(R.drawable.stop);
    }else {
      // At or past the end, time is rewound to zero but left paused, and the button shows start.
      time = 0;
      timeSwipeIndicator = 0;
      run = false;
      mainActivity.playButton.setImageResource(R.drawable.start);
    }
    // A single redraw is requested either way; onDraw keeps the loop going only when run is true.
    invalidate();
  }
  
  // Freeze animation
  public void stop() {
    // Only run is cleared, so time keeps its value and a later start() resumes from it.
    run = false;
    if(time >= 24)
      mainActivity.playButton.setImageResource(R.drawable.rewind);
    else
      mainActivity.playButton.setImageResource(R.drawable.start);
    // The indicator tells onDraw which scrub arrows to show: 0 at the very start, 2 at the end, 1
    // in between.
    if(time >= 24)
      timeSwipeIndicator = 2;
    else if(time == 0)
      timeSwipeIndicator = 0;
    else
      timeSwipeIndicator = 1;
  }

  // Parameters for the viewing and indicator elements
  public void setParameters() {
    if(run)
      time = ((System.nanoTime() - nt) % 25000000000L)/1000000000.0f;
    // The script runs in one-second segments, except 12 to 14, which lasts two. Moving segments
    // carry the phone to a new pose and hand the red ring on at the half second. Tapping segments
    // hold a pose, show the hand, flash from 0.4 to 0.6 s and light the next green centre at the
    // half second.
    if(time < 1) {
      float t = time - 0;
      // The phone slides from −radius to −radius/2 along x; at t = 0.5, XM = −0.75·radius.
      XM = t*radius/2-radius;
      YM = ZM = 0;
      motionRotation.setRotation(0,0,0);
      redRing = 0;
      greenRing = -1;
      flash = false;
      showHand = false;
    }else if(time < 2) {
      float t = time - 1;
      XM = -radius/2;
      YM = ZM = 0;
      motionRotation.setRotation(0,0,0);
      redRing = 0;
      greenRing = t < 0.5f ? -1 : 0;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0.1f*radius;
      YH = -0.275f*radius;
      // The hand height falls linearly, rests on the phone from 0.4 to 0.6 s and then rises. For
      // example, t = 0 gives 0.4·radius and t = 0.45 gives 0.
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      // Recomputes the hand heading from the current rotation entries, so the hand turns with the
      // phone.
      perp();
    }else if(time < 3) {
      float t = time - 2;
      // The phone swings on a quarter arc of radius radius/2 while tilting by the same angle about
      // y. At t = 1, φ = π/4, so XM ≈ −0.354·radius and ZM ≈ 0.354·radius.
      float phi = (float)(Math.PI/4*t);
      XM = -radius/2*(float)Math.cos(phi);
      YM = 0;
      ZM = radius/2*(float)Math.sin(phi);
      motionRotation.setRotation(0,phi,0);
      redRing = t < 0.5f ? 0 : 1;
      greenRing = 0;
      flash = false;
      showHand = false;
    }else if(time < 4) {
      float t = time - 3;

      // Holds the end pose of the previous segment so that the tap happens at rest.
      float phi = (float)(Math.PI/4);
      XM = -radius/2*(float)Math.cos(phi);
      YM = 0;
      ZM = radius/2*(float)Math.sin(phi);
      motionRotation.setRotation(0,phi,0);
      redRing = 1;
      greenRing = t < 0.5f ? 0 : 1;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 5) {
      float t = time - 4;
      // Blends from the tilted pose toward x = −radius while the tilt unwinds; at t = 0.5, XM ≈
      // −0.177·radius − 0.5·radius ≈ −0.677·radius.
      XM = -radius/2*(float)Math.cos(Math.PI/4)*(1-t)-radius*t;
      YM = 0;
      ZM = radius/2*(float)Math.sin(Math.PI/4)*(1-t);
      // Both angles go into one axis-angle vector, so this is a single rotation about a combined
      // axis, not two rotations applied in turn.
      motionRotation.setRotation(0,(float)(Math.PI/4)*(1-t),(float)(Math.PI*t));
      redRing = t < 0.5f ? 1 : 2;
      greenRing = 1;
      flash = false;
      showHand = false;
    }else if(time < 6) {
      // Held pose: half a turn about z, placed one radius to the left.
      XM = -radius;
      YM = ZM = 0;
      motionRotation.setRotation(0,0,(float)Math.PI);
      redRing = 2;
      greenRing = 1;
      flash = false;
      showHand = false;
    }else if(time < 7) {
      float t = time - 6;
      // Repeats the first slide with the phone still turned by π.
      XM = t*radius/2-radius;
      YM = ZM = 0;
      motionRotation.setRotation(0,0,(float)Math.PI);
      redRing = 2;
      greenRing = 1;
      flash = false;
      showHand = false;
    }else if(time < 8) {
      float t = time - 7;
      XM = -radius/2;
      YM = ZM = 0;
      motionRotation.setRotation(0,0,(float)Math.PI);
      redRing = 2;
      greenRing = t < 0.5f ? 1 : 2;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = -0.1f*radius;
      YH = 0.125f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 9) {
      float t = time - 8;
      float phi = (float)(Math.PI/4*t);
      XM = -radius/2*(float)Math.cos(phi);
      YM = 0;
      ZM = radius/2*(float)Math.sin(phi);
      motionRotation.setRotation(0,0,(float)Math.PI);
      // addRotation composes the tilt onto the half turn, where one vector holding both angles
      // would give a different single rotation.
      motionRotation.addRotation(0,phi,0);
      redRing = t < 0.5f ? 2 : 3;
      greenRing = 2;
      flash = false;
      showHand = false;
    }else if(time < 10) {
      float t = time - 9;

      float phi = (float)(Math.PI/4);
      XM = -radius/2*(float)Math.cos(phi);
      YM = 0;
      ZM = radius/2*(float)Math.sin(phi);
      motionRotation.setRotation(0,0,(float)Math.PI);
      motionRotation.addRotation(0,phi,0);
      redRing = 3;
      greenRing = t < 0.5f ? 2 : 3;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 11) {
      float t = time - 10;
      float phi = (float)(Math.PI/2 * t);
      // As φ goes from 0 to π/2, XM moves from −radius/(2√2) ≈ −0.354·radius to −0.8·radius/√2 ≈
      // −0.566·radius. Setting ZM = −XM keeps the phone on the 45° diagonal.
      XM = -radius/2*(float)((Math.abs(Math.cos(phi))+1.6*Math.abs(Math.sin(phi)))/Math.sqrt(2));
      YM = 0;
      ZM = -XM;
      motionRotation.setRotation(0,0,(float)(phi-Math.PI));
      motionRotation.addRotation(0,(float)(Math.PI/4),0);
      redRing = t < 0.5f ? 3 : 4;
      greenRing = 3;
      flash = false;
      showHand = false;
    }else if(time < 12) {
      float t = time - 11;

      float phi = (float)(Math.PI/2);
      XM = -radius/2*(float)((Math.abs(Math.cos(phi))+1.6*Math.abs(Math.sin(phi)))/Math.sqrt(2));
      YM = 0;
      ZM = -XM;
      motionRotation.setRotation(0,0,(float)(phi-Math.PI));
      motionRotation.addRotation(0,(float)(Math.PI/4),0);
      redRing = 4;
      greenRing = t < 0.5f ? 3 : 4;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 14) {
      float t = time - 12;
      float phi = (float)(Math.PI * t/2);
      // Sine and cosine are swapped relative to the previous segment, so t = 0 continues from
      // −0.566·radius. The offset reaches −0.354·radius at t = 1 and returns to −0.566·radius at t
      // = 2.
      XM = -radius/2*(float)((Math.abs(Math.sin(phi))+1.6*Math.abs(Math.cos(phi)))/Math.sqrt(2));
      YM = 0;
      ZM = -XM;
      motionRotation.setRotation(0,0,(float)(phi-Math.PI/2));
      motionRotation.addRotation(0,(float)(Math.PI/4),0);
      // No ring is red between 0.5 and 1.5 s of this two-second move.
      redRing = t < 0.5f ? 4 : t > 1.5f ? 5 : -1;
      greenRing = 4;
      flash = false;
      showHand = false;
    }else if(time < 15) {
      float t = time - 14;

      // Fixed at −0.8·radius/√2, the end value of the previous segment.
      XM = -radius/2*(float)(1.6/Math.sqrt(2));
      YM = 0;
      ZM = -XM;
      motionRotation.setRotation(0,0,(float)(Math.PI/2));
      motionRotation.addRotation(0,(float)(Math.PI/4),0);
      redRing = 5;
      greenRing = t < 0.5f ? 4 : 5;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 16) {
      float t = time - 15;
      float phi = (float)(Math.PI/4 * t);
      // The arc angle goes from π/4 to π/2 at radius 0.8·radius. t = 0 gives XM ≈ −0.566·radius,
      // matching the held pose, and t = 1 gives XM ≈ 0 and ZM = 0.8·radius.
      XM = - radius/2*1.6f*(float)Math.cos((float)(Math.PI/4)+phi);
      YM = 0;
      ZM = radius/2*1.6f*(float)Math.sin((float)(Math.PI/4)+phi);
      motionRotation.setRotation(0,0,(float)(Math.PI/2));
      motionRotation.addRotation(0,(float)(Math.PI/4)+phi,0);
      redRing = -1;
      greenRing = 5;
      flash = false;
      showHand = false;
    }else if(time < 17) {
      float t = time - 16;
      float phi = (float)(Math.PI/4 * t);
      XM = 0;
      YM = 0;
      // ZM rises from 0.8·radius to radius while the z angle grows from π/2 to 3π/4.
      ZM = radius/2*(1.6f+0.4f*t);
      motionRotation.setRotation(0,0,(float)(Math.PI/2)+phi);
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = t < 0.5f ? -1 : 6;
      greenRing = 5;
      flash = false;
      showHand = false;
    }else if(time < 18) {
      float t = time - 17;

      XM = 0;
      YM = 0;
      ZM = radius;
      // The z angle of 3π/4 is where the previous segment ended.
      motionRotation.setRotation(0,0,(float)(3*Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = 6;
      greenRing = t < 0.5f ? 5 : 6;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 19) {
      float t = time - 18;
      float phi = (float)(Math.PI/2 * t);
      XM = 0;
      YM = 0;
      ZM = radius;
      motionRotation.setRotation(0,0,(float)(3*Math.PI/4));
      // The extra z turn of up to π/2 carries the angle from 3π/4 to 5π/4, the same orientation as
      // the −3π/4 held in the next segment.
      motionRotation.addRotation(0,0,phi);
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = t < 0.5f ? 6 : 7;
      greenRing = 6;
      flash = false;
      showHand = false;
    }else if(time < 20) {
      float t = time - 19;

      XM = 0;
      YM = 0;
      ZM = radius;
      motionRotation.setRotation(0,0,(float)(-3*Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = 7;
      greenRing = t < 0.5f ? 6 : 7;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 21) {
      float t = time - 20;
      float phi = (float)(Math.PI/2 * t);
      XM = 0;
      YM = 0;
      ZM = radius;
      // The z angle sweeps from −3π/4 to −π/4, the pose held in the next segment.
      motionRotation.setRotation(0,0,(float)(phi-3*Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = t < 0.5f ? 7 : 8;
      greenRing = 7;
      flash = false;
      showHand = false;
    }else if(time < 22) {
      float t = time - 21;

      XM = 0;
      YM = 0;
      ZM = radius;
      motionRotation.setRotation(0,0,(float)(-Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = 8;
      greenRing = t < 0.5f ? 7 : 8;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else if(time < 23) {
      float t = time - 22;
      float phi = (float)(Math.PI/2 * t);
      XM = 0;
      YM = 0;
      ZM = radius;
      // The z angle sweeps from −π/4 to π/4, the pose held in the last tap.
      motionRotation.setRotation(0,0,(float)(phi-Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = t < 0.5f ? 8 : 9;
      greenRing = 8;
      flash = false;
      showHand = false;
    }else if(time < 24) {
      float t = time - 23;

      XM = 0;
      YM = 0;
      ZM = radius;
      motionRotation.setRotation(0,0,(float)(Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = 9;
      greenRing = t < 0.5f ? 8 : 9;
      flash = 0.4f < t && t < 0.6f;
      showHand = true;
      XH = 0;
      YH = -0.075f*radius;
      ZH = radius * Math.max(0,Math.abs(t - 0.5f) - 0.1f);
      perp();
    }else {
      // Time is 24 s or more, either by scrubbing up to the 25 s clamp or by reaching the end
      // while playing. The final pose is shown and stop() clears run, which ends the redraw loop.
      XM = 0;
      YM = 0;
      ZM = radius;
      motionRotation.setRotation(0,0,(float)(Math.PI/4));
      motionRotation.addRotation(0,(float)(Math.PI/2),0);
      redRing = 9;
      greenRing = 9;
      flash = false;
      showHand = false;
      stop();
    }
  }

  // Direction of the phone's z-axis in the screen plane, used to orient the hand
  public void perp() {
    // Normalises the (zX, zY) entries of rotation into a unit heading pair. For example, zX = 0.3
    // and zY = 0.4 give u = 0.5, cos = 0.6 and sin = 0.8.
    float u = (float) Math.sqrt(rotation.zX*rotation.zX + rotation.zY*rotation.zY);
    cosHeading = rotation.zX/u;
    sinHeading = rotation.zY/u;
  }

  // Draw the objects on the canvas
  @Override
  protected void onDraw(Canvas c) {
    // Turns the canvas by orientation − 90 degrees about the centre, so orientation 90 draws
    // unrotated. onTouchEvent applies the inverse turn to finger positions.
    c.rotate(mainActivity.orientation - 90, cx, cy);
    // Must run before rotation is rebuilt, because it sets motionRotation for this frame.
    setParameters();

    rotation.fromRotationVector(motionRotation);
    // Gives rotation = baseMatrix × R(motion): the scripted motion acts in the phone's own frame
    // and the user's view is applied on top.
    rotation.preMultiply(baseMatrix);

    for(n = 0; n < pointCount; n++) {
      // Find rotated coordinates of each point
      // relative to a coordinate system centered on the phone
      float xp,yp,zp;
      if(mobile[n]) {
        // The phone offset is turned only by the view matrix, not by the phone's own rotation, so
        // the scripted path follows world axes.
        float xM = (baseMatrix.xX * XM) + (baseMatrix.xY * YM) + (baseMatrix.xZ * ZM);
        float yM = (baseMatrix.yX * XM) + (baseMatrix.yY * YM) + (baseMatrix.yZ * ZM);
        float zM = (baseMatrix.zX * XM) + (baseMatrix.zY * YM) + (baseMatrix.zZ * ZM);
        xp = (rotation.xX*(X[n]-cx) + rotation.xY*(Y[n]-cy) + rotation.xZ*Z[n] + xM)*scale;
        yp = (rotation.yX*(X[n]-cx) + rotation.yY*(Y[n]-cy) + rotation.yZ*Z[n] + yM)*scale;
        zp = (rotation.zX*(X[n]-cx) + rotation.zY*(Y[n]-cy) + rotation.zZ*Z[n] + zM)*scale;
      }else if(hand[n]) {
        float xM = (baseMatrix.xX * XM) + (baseMatrix.xY * YM) + (baseMatrix.xZ * ZM);
        float yM = (baseMatrix.yX * XM) + (baseMatrix.yY * YM) + (baseMatrix.yZ * ZM);
        float zM = (baseMatrix.zX * XM) + (baseMatrix.zY * YM) + (baseMatrix.zZ * ZM);
        // Hand points are scaled from their own units by radius/3000 after the ay and az offsets
        // are removed. They are then turned in the screen plane by the heading from perp() and
        // moved by XH, YH and ZH before the phone transform is applied.
        float Xn = cosHeading*(X[n]-cx) + sinHeading*(Y[n]-ay)/3000.0f*radius + cx;
        float Yn = sinHeading*(X[n]-cx) - cosHeading*(Y[n]-ay)/3000.0f*radius + cy;
        float Zn = (Z[n]-az)/3000.0f*radius;
        xp = (rotation.xX*(Xn-cx+XH) + rotation.xY*(Yn-cy+YH) + rotation.xZ*(ZH+Zn) + xM)*scale;
        yp = (rotation.yX*(Xn-cx+XH) + rotation.yY*(Yn-cy+YH) + rotation.yZ*(ZH+Zn) + yM)*scale;
        zp = (rotation.zX*(Xn-cx+XH) + rotation.zY*(Yn-cy+YH) + rotation.zZ*(ZH+Zn) + zM)*scale;
      }else {
        // Static points (floor, wall and the line drawing) get the view rotation and zoom but no
        // phone offset.
        xp = (baseMatrix.xX * (X[n]-cx) + baseMatrix.xY * (Y[n]-cy) + baseMatrix.xZ * Z[n])*scale;
        yp = (baseMatrix.yX * (X[n]-cx) + baseMatrix.yY * (Y[n]-cy) + baseMatrix.yZ * Z[n])*scale;
        zp = (baseMatrix.zX * (X[n]-cx) + baseMatrix.zY * (Y[n]-cy) + baseMatrix.zZ * Z[n])*scale;
      }
      // Perspective projection
      float t = zp/(viewDistance-zp);
      // Recentres on the view centre and adds the pan offset from one-finger drags.
      x[n] = t*xp + xp + cx + xscreen;
      y[n] = t*yp + yp + cy + yscreen;
    }

    // Draw stuff

    // Floor and wall
    path.rewind();
    // The floor lies in the z = 0 plane and the wall in the x = cx plane; they share the edge from
    // point 24 to point 25.
    path.moveTo(x[26],y[26]);
    path.lineTo(x[24],y[24]);
    path.lineTo(x[25],y[25]);
    path.lineTo(x[27],y[27]);
    path.close();
    c.drawPath(path,floorPaint);

    path.rewind();
    path.moveTo(x[28],y[28]);
    path.lineTo(x[24],y[24]);
    path.lineTo(x[25],y[25]);
    path.lineTo(x[29],y[29]);
    path.close();
    c.drawPath(path,wallPaint);

    
    // The phone
    path.rewind();
    // Rounded corners come from quadTo through the corner points; the screen and button outlines
    // are added to the same black path.
    path.moveTo(x[0],y[0]);
    path.quadTo(x[1],y[1],x[2],y[2]);
    path.lineTo(x[3],y[3]);
    path.quadTo(x[4],y[4],x[5],y[5]);
    path.lineTo(x[6],y[6]);
    path.quadTo(x[7],y[7],x[8],y[8]);
    path.lineTo(x[9],y[9]);
    path.quadTo(x[10],y[10],x[11],y[11]);
    path.close();
    path.moveTo(x[12],y[12]);
    path.lineTo(x[13],y[13]);
    path.lineTo(x[14],y[14]);
    path.lineTo(x[15],y[15]);
    path.close();
    path.moveTo(x[16],y[16]);
    path.cubicTo(x[17],y[17],x[18],y[18],x[19],y[19]);
    path.lineTo(x[20],y[20]);
    path.cubicTo(x[21],y[21],x[22],y[22],x[23],y[23]);
    path.close();
    c.drawPath(path,phonePaint);
    // Outlines the floor and wall edges so that their boundaries show over the translucent fills.
    c.drawLine(x[24],y[24],x[25],y[25],linePaint);
    c.drawLine(x[24],y[24],x[26],y[26],linePaint);
    c.drawLine(x[25],y[25],x[27],y[27],linePaint);
    c.drawLine(x[24],y[24],x[28],y[28],linePaint);
    c.drawLine(x[25],y[25],x[29],y[29],linePaint);

    // Line drawing
    path.rewind();
    // Strokes several open curves and closed loops; each moveTo starts a separate stroke.
    path.moveTo(x[64],y[64]);
    path.quadTo(x[65],y[65],x[66],y[66]);
    path.quadTo(x[67],y[67],x[68],y[68]);
    path.moveTo(x[69],y[69]);
    path.quadTo(x[70],y[70],x[71],y[71]);
    path.quadTo(x[72],y[72],x[73],y[73]);
    path.moveTo(x[74],y[74]);
    path.cubicTo(x[75],y[75],x[76],y[76],x[77],y[77]);
    path.cubicTo(x[78],y[78],x[79],y[79],x[74],y[74]);
    path.moveTo(x[80],y[80]);
    path.cubicTo(x[81],y[81],x[82],y[82],x[83],y[83]);
    path.cubicTo(x[84],y[84],x[85],y[85],x[80],y[80]);
    path.moveTo(x[86],y[86]);
    path.quadTo(x[87],y[87],x[88],y[88]);
    path.quadTo(x[89],y[89],x[90],y[90]);
    path.moveTo(x[91],y[91]);
    path.quadTo(x[92],y[92],x[93],y[93]);
    path.quadTo(x[94],y[94],x[95],y[95]);
    path.moveTo(x[96],y[96]);
    path.cubicTo(x[97],y[97],x[98],y[98],x[99],y[99]);
    path.cubicTo(x[100],y[100],x[101],y[101],x[96],y[96]);
    // Continues from point 96 to point 102, reusing point 97 as the control point.
    path.quadTo(x[97],y[97],x[102],y[102]);
    path.moveTo(x[103],y[103]);
    path.cubicTo(x[104],y[104],x[105],y[105],x[106],y[106]);
    path.cubicTo(x[107],y[107],x[108],y[108],x[103],y[103]);
    path.moveTo(x[109],y[109]);
    path.cubicTo(x[110],y[110],x[111],y[111],x[112],y[112]);
    path.cubicTo(x[113],y[113],x[114],y[114],x[109],y[109]);
    c.drawPath(path,linePaint);

    // Screen
    path.rewind();
    // Painting order matters: the white screen goes on after the line drawing and hides any part
    // of it that falls beneath.
    path.moveTo(x[12],y[12]);
    path.lineTo(x[13],y[13]);
    path.lineTo(x[14],y[14]);
    path.lineTo(x[15],y[15]);
    path.close();
    c.drawPath(path,screenPaint);

    // Home button
    path.rewind();
    path.moveTo(x[16],y[16]);
    path.cubicTo(x[17],y[17],x[18],y[18],x[19],y[19]);
    path.lineTo(x[20],y[20]);
    path.cubicTo(x[21],y[21],x[22],y[22],x[23],y[23]);
    path.close();
    c.drawPath(path,buttonPaint);

    // Quasi status lights
    path.rewind();
    path.moveTo(x[30],y[30]);
    path.lineTo(x[31],y[31]);
    path.lineTo(x[32],y[32]);
    path.lineTo(x[33],y[33]);
    path.close();
    // Flashes dark when the flash is on and the left light is not the active one. Otherwise it is
    // orange while redRing is 0 or 2, and gray for any other value.
    c.drawPath(path,flash&&(redRing != 0) ? flashPaint : (redRing != 0)&&(redRing != 2) ? grayPaint : orangePaint);
    path.rewind();
    path.moveTo(x[34],y[34]);
    path.lineTo(x[35],y[35]);
    path.lineTo(x[36],y[36]);
    path.lineTo(x[37],y[37]);
    path.close();
    // Mirrors the left light: dark flash when the flash is on and redRing is not 2, blue while
    // redRing is 0 or 2, and gray otherwise.
    c.drawPath(path,flash&&(redRing != 2) ? flashPaint : (redRing != 0)&&(redRing != 2) ? grayPaint : bluePaint);

    // Indicator rings
    drawRing(cx + 0.04f*radius,cy - 0.075f*radius,0.0f,0.05f*radius,(redRing == 0) || (redRing == 2) ? redPaint : ringPaint,c);
    drawRing(cx + 0.04f*radius,cy - 0.075f*radius,0.0f,0.03f*radius,(greenRing >= 0) ? greenPaint : screenPaint,c);
    drawRing(cx - 0.04f*radius,cy - 0.075f*radius,0.0f,0.05f*radius,(redRing == 0) || (redRing == 2) ? redPaint : ringPaint,c);
    drawRing(cx - 0.04f*radius,cy - 0.075f*radius,0.0f,0.03f*radius,(greenRing >= 2) ? greenPaint : screenPaint,c);
    drawRing(cx + 0.20f*radius,cy - 0.075f*radius,0.0f,0.05f*radius,(redRing == 1) ? redPaint : ringPaint,c);
    drawRing(cx + 0.20f*radius,cy - 0.075f*radius,0.0f,0.03f*radius,(greenRing >= 1) ? greenPaint : screenPaint,c);
    drawRing(cx - 0.20f*radius,cy - 0.075f*radius,0.0f,0.05f*radius,(redRing == 3) ? redPaint : ringPaint,c);
    drawRing(cx - 0.20f*radius,cy - 0.075f*radius,0.0f,0.03f*radius,(greenRing >= 3) ? greenPaint : screenPaint,c);
    drawRing(cx,cy-0.275f*radius,0.0f,0.05f*radius,(redRing == 4) ? redPaint : ringPaint,c);
    drawRing(cx,cy-0.275f*radius,0.0f,0.03f*radius,(greenRing >= 4) ? greenPaint : screenPaint,c);
    drawRing(cx,cy+0.125f*radius,0.0f,0.05f*radius,(redRing == 5) ? redPaint : ringPaint,c);
    drawRing(cx,cy+0.125f*radius,0.0f,0.03f*radius,(greenRing >= 5) ? greenPaint : screenPaint,c);
    drawRing(cx-0.28f*radius,cy+0.205f*radius,0.0f,0.05f*radius,(redRing == 6) ? redPaint : ringPaint,c);
    drawRing(cx-0.28f*radius,cy+0.205f*radius,0.0f,0.03f*radius,(greenRing >= 6) ? greenPaint : screenPaint,c);
    drawRing(cx-0.28f*radius,cy-0.355f*radius,0.0f,0.05f*radius,(redRing == 7) ? redPaint : ringPaint,c);
    drawRing(cx-0.28f*radius,cy-0.355f*radius,0.0f,0.03f*radius,(greenRing >= 7) ? greenPaint : screenPaint,c);
    drawRing(cx+0.28f*radius,cy-0.355f*radius,0.0f,0.05f*radius,(redRing == 8) ? redPaint : ringPaint,c);
    drawRing(cx+0.28f*radius,cy-0.355f*radius,0.0f,0.03f*radius,(greenRing >= 8) ? greenPaint : screenPaint,c);
    drawRing(cx+0.28f*radius,cy+0.205f*radius,0.0f,0.05f*radius,(redRing == 9) ? redPaint : ringPaint,c);
    drawRing(cx+0.28f*radius,cy+0.205f*radius,0.0f,0.03f*radius,(greenRing >= 9) ? greenPaint : screenPaint,c);

    // Hand
    if(showHand) {
      path.rewind();
      path.moveTo(x[38],y[38]);
      path.lineTo(x[39],y[39]);
      path.cubicTo(x[40],y[40],x[41],y[41],x[42],y[42]);
      path.lineTo(x[43],y[43]);
      path.quadTo(x[44],y[44],x[45],y[45]);
      path.lineTo(x[46],y[46]);
      path.cubicTo(x[47],y[47],x[48],y[48],x[49],y[49]);
      path.lineTo(x[50],y[50]);
      path.cubicTo(x[51],y[51],x[52],y[52],x[53],y[53]);
      path.cubicTo(x[54],y[54],x[55],y[55],x[56],y[56]);
      path.cubicTo(x[57],y[57],x[58],y[58],x[59],y[59]);
      path.lineTo(x[60],y[60]);
      path.quadTo(x[61],y[61],x[62],y[62]);
      path.lineTo(x[63],y[63]);
      path.close();
      c.drawPath(path,handPaint);
    }

    // Time-swipe indicator
    if(timeSwipe && !run) {
      // For orientation 90 or 270 the canvas is turned by 0 or 180 degrees, so (width, height)
      // lies on a corner. For 0 or 180, (width+height)/2 on both axes lands on a view corner once
      // the ±90 degree canvas turn is applied.
      float cornerY = (mainActivity.orientation % 360 == 90) || (mainActivity.orientation % 360 == 270) ? height : (width + height)/2;
      float cornerX = (mainActivity.orientation % 360 == 90) || (mainActivity.orientation % 360 == 270) ? width : (width + height)/2;
      path.rewind();
      // The upward triangle is left out at time zero.
      if(timeSwipeIndicator != 0) {
        path.moveTo(cornerX - 0.04f*radius,cornerY - 0.18f*radius);
        path.lineTo(cornerX - 0.00f*radius,cornerY - 0.10f*radius);
        path.lineTo(cornerX - 0.08f*radius,cornerY - 0.10f*radius);
        path.close();
      }
      // The downward triangle is left out at the end, indicator value 2.
      if(timeSwipeIndicator != 2) {
        path.moveTo(cornerX - 0.04f*radius,cornerY - 0.00f*radius);
        path.lineTo(cornerX - 0.00f*radius,cornerY - 0.08f*radius);
        path.lineTo(cornerX - 0.08f*radius,cornerY - 0.08f*radius);
        path.close();
      }
      c.drawPath(path,phonePaint);
    }

    // Keep animating while running
    if(run)
      invalidate();
  }

  // Draw a ring on the phone as a projected ellipse
  public void drawRing(float X, float Y, float Z, float R, Paint ringPaint, Canvas c) {
    // Control points of two cubic curves forming the ellipse
    float S = 4*R/3;
    // Six points form a circle of radius R around (X, Y) as two cubic halves. The top and bottom
    // points are joined through control points offset sideways by 4R/3, a well-known close
    // approximation of a circle.
    float xp,yp,zp,t,x1,y1,x2,y2,x3,y3,x4,y4,x5,y5,x6,y6;

    // Uses the same phone offset and rotation as mobile points, so the rings move with the phone.
    float xM = (baseMatrix.xX * XM) + (baseMatrix.xY * YM) + (baseMatrix.xZ * ZM);
    float yM = (baseMatrix.yX * XM) + (baseMatrix.yY * YM) + (baseMatrix.yZ * ZM);
    float zM = (baseMatrix.zX * XM) + (baseMatrix.zY * YM) + (baseMatrix.zZ * ZM);

    // The point R below the centre is where both cubic halves start and end.
    xp = (rotation.xX*(X-cx) + rotation.xY*(Y+R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X-cx) + rotation.yY*(Y+R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X-cx) + rotation.zY*(Y+R-cy) + rotation.zZ*Z + zM)*scale;
    // The same perspective factor as in onDraw. Only the six control points are projected, so the
    // drawn curve approximates the projected ellipse.
    t = zp/(viewDistance-zp);
    x1 = t*xp + xp + cx + xscreen;
    y1 = t*yp + yp + cy + yscreen;

    xp = (rotation.xX*(X+S-cx) + rotation.xY*(Y+R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X+S-cx) + rotation.yY*(Y+R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X+S-cx) + rotation.zY*(Y+R-cy) + rotation.zZ*Z + zM)*scale;
    t = zp/(viewDistance-zp);
    x2 = t*xp + xp + cx + xscreen;
    y2 = t*yp + yp + cy + yscreen;

    xp = (rotation.xX*(X+S-cx) + rotation.xY*(Y-R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X+S-cx) + rotation.yY*(Y-R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X+S-cx) + rotation.zY*(Y-R-cy) + rotation.zZ*Z + zM)*scale;
    t = zp/(viewDistance-zp);
    x3 = t*xp + xp + cx + xscreen;
    y3 = t*yp + yp + cy + yscreen;

    xp = (rotation.xX*(X-cx) + rotation.xY*(Y-R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X-cx) + rotation.yY*(Y-R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X-cx) + rotation.zY*(Y-R-cy) + rotation.zZ*Z + zM)*scale;
    t = zp/(viewDistance-zp);
    x4 = t*xp + xp + cx + xscreen;
    y4 = t*yp + yp + cy + yscreen;

    xp = (rotation.xX*(X-S-cx) + rotation.xY*(Y-R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X-S-cx) + rotation.yY*(Y-R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X-S-cx) + rotation.zY*(Y-R-cy) + rotation.zZ*Z + zM)*scale;
    t = zp/(viewDistance-zp);
    x5 = t*xp + xp + cx + xscreen;
    y5 = t*yp + yp + cy + yscreen;

    xp = (rotation.xX*(X-S-cx) + rotation.xY*(Y+R-cy) + rotation.xZ*Z + xM)*scale;
    yp = (rotation.yX*(X-S-cx) + rotation.yY*(Y+R-cy) + rotation.yZ*Z + yM)*scale;
    zp = (rotation.zX*(X-S-cx) + rotation.zY*(Y+R-cy) + rotation.zZ*Z + zM)*scale;
    t = zp/(viewDistance-zp);
    x6 = t*xp + xp + cx + xscreen;
    y6 = t*yp + yp + cy + yscreen;

    // The first cubic runs down the right side to the opposite point and the second returns along
    // the left side.
    path.rewind();
    path.moveTo(x1,y1);
    path.cubicTo(x2,y2,x3,y3,x4,y4);
    path.cubicTo(x5,y5,x6,y6,x1,y1);
    path.close();
    c.drawPath(path,ringPaint);
  }

  // Lots of rotations and a bit of scaling
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int touchCount;
    // On ACTION_UP the pointer count still includes the finger being lifted, so the event is
    // treated as zero fingers and clears the gesture state.
    if(e.getAction() == MotionEvent.ACTION_UP)
      touchCount = 0;
    else
      touchCount = e.getPointerCount();

    // Compute the new and old screen position
    // based on how the phone is oriented
    float xn,yn;

    // (cs, sn) are the cosine and sine of 90 − orientation degrees, undoing the canvas turn in
    // onDraw. For example, orientation 0 gives (0, 1) and 270 gives (−1, 0).
    int cs;
    if(mainActivity.orientation == 0)
      cs = 0;
    else if(mainActivity.orientation == 90)
      cs = 1;
    else if(mainActivity.orientation == 180)
      cs = 0;
    else
      cs = -1;

    int sn;
    if(mainActivity.orientation == 0)
      sn = 1;
    else if(mainActivity.orientation == 90)
      sn = 0;
    else if(mainActivity.orientation == 180)
      sn = -1;
    else
      sn = 0;

    // For one finger, join a time swipe or scroll
    if(touchCount == 1) {

      xn = cs*e.getX() - sn*e.getY();
      yn = sn*e.getX() + cs*e.getY();

      // Movement is applied only when the previous event was also one finger; the first touch, or
      // the first after a pinch, just records a baseline.
      if(xy0 > 0) {
        // A time swipe moves the animation time instead of the view

        if(timeSwipe && !run) {
          float t = time;
          // Dragging one full view width along the corrected y axis moves 10 s; on a
          // 1000-pixel-wide view, 100 pixels move 1 s.
          time += (yn-y0)/width*10;
          // Clamped to the range 0 to 25 s. Values of 24 s and above show the final pose.
          time = Math.max(0,Math.min(25,time));
          // The button icon changes only when the drag crosses 24 s, from either side.
          if(time >= 24 && t < 24) {
            mainActivity.playButton.setImageResource(R.drawable.rewind);
            timeSwipeIndicator = 2;
          }else if(time < 24 && t >= 24) {
            mainActivity.playButton.setImageResource(R.drawable.start);
            timeSwipeIndicator = 1;
          }else
            timeSwipeIndicator = 1;
          // Reaching exactly zero hides the upward arrow.
          if(time == 0)
            timeSwipeIndicator = 0;
        }else {
          // Outside scrub mode, the drag pans the whole scene by the finger's movement.
          xscreen += xn-x0;
          yscreen += yn-y0;
        }
        invalidate();
      }

      // Record the coordinates
      x0 = xn;
      y0 = yn;
      // dist = 0 marks that no pinch baseline exists, so a second finger arriving next only
      // records the first distance.
      xy0 = 1;
      dist = 0;
      phi = 0;
    // For two fingers, initiate or join a pinch
    }else if(touchCount == 2) {
      float xn0 = cs*e.getX(0) - sn*e.getY(0);
      float yn0 = sn*e.getX(0) + cs*e.getY(0);
      float xn1 = cs*e.getX(1) - sn*e.getY(1);
      float yn1 = sn*e.getX(1) + cs*e.getY(1);
      float ndist = (float) Math.sqrt(Math.pow(xn1-xn0,2) + Math.pow(yn1-yn0,2));
      // The angle is taken from the raw coordinates; only its change between events is used, as
      // the twist amount.
      float nphi = (float) Math.atan2(e.getX(1)-e.getX(0),e.getY(1)-e.getY(0));
      if(dist > 0) {
        // Scaling
        scale = scale*ndist/dist;
        xscreen = xscreen*ndist/dist;
        yscreen = yscreen*ndist/dist;
        // Rotation
        baseRotation.addRotation(((yn1+yn0)/2-y0)/200,(x0-(xn1+xn0)/2)/200,nphi-phi);
        baseMatrix.fromRotationVector(baseRotation);
        // Update view
        invalidate();
      }
      // Record the coordinates
      dist = ndist;
      phi = nphi;
      x0 = (xn1+xn0)/2;
      y0 = (yn1+yn0)/2;
      // Clearing xy0 stops a following one-finger event from jumping by the offset between the
      // pinch midpoint and that finger.
      xy0 = -1;
    // Event is over
    }else {
      // Three or more fingers, or a lifted finger, end any gesture, so the next event starts
      // fresh.
      xy0 = -1;
      dist = -1;
      phi = -1;
    }
    // Returning true keeps this view receiving the rest of the gesture.
    return true;
  }

  // Define a matrix
  public class Matrix {
    /**
     * Entries are named row then column; for example, xY is the weight of the input Y on the
     * output x.
     */
    float xX,xY,xZ,yX,yY,yZ,zX,zY,zZ;

    public Matrix() {
      xX = 1;
      xY = 0;
      xZ = 0;
      yX = 0;
      yY = 1;
      yZ = 0;
      zX = 0;
      zY = 0;
      zZ = 1;
    }
    public Matrix(float xX, float xY, float xZ, float yX, float yY, float yZ, float zX, float zY, float zZ) {
      this.assign(xX,xY,xZ,yX,yY,yZ,zX,zY,zZ);
    }
    public Matrix(Matrix M) {
      this.assign(M.xX, M.xY, M.xZ,M.yX, M.yY, M.yZ,M.zX, M.zY, M.zZ);
    }
    public void assign(float xX, float xY, float xZ, float yX, float yY, float yZ, float zX, float zY, float zZ) {
      this.xX = xX;
      this.xY = xY;
      this.xZ = xZ;
      this.yX = yX;
      this.yY = yY;
      this.yZ = yZ;
      this.zX = zX;
      this.zY = zY;
      this.zZ = zZ;
    }
    public void multiply(Matrix M) {
      // Sets this = this × M. All nine arguments are computed from the old entries before assign
      // stores any of them, so the update works in place.
      assign(xX*M.xX+xY*M.yX+xZ*M.zX,xX*M.xY+xY*M.yY+xZ*M.zY,xX*M.xZ+xY*M.yZ+xZ*M.zZ,
             yX*M.xX+yY*M.yX+yZ*M.zX,yX*M.xY+yY*M.yY+yZ*M.zY,yX*M.xZ+yY*M.yZ+yZ*M.zZ,
             zX*M.xX+zY*M.yX+zZ*M.zX,zX*M.xY+zY*M.yY+zZ*M.zY,zX*M.xZ+zY*M.yZ+zZ*M.zZ);
    }
    public void preMultiply(Matrix M) {
      // Sets this = M × this, so M is applied after this matrix.
      assign(M.xX*xX+M.xY*yX+M.xZ*zX,M.xX*xY+M.xY*yY+M.xZ*zY,M.xX*xZ+M.xY*yZ+M.xZ*zZ,
             M.yX*xX+M.yY*yX+M.yZ*zX,M.yX*xY+M.yY*yY+M.yZ*zY,M.yX*xZ+M.yY*yZ+M.yZ*zZ,
             M.zX*xX+M.zY*yX+M.zZ*zX,M.zX*xY+M.zY*yY+M.zZ*zY,M.zX*xZ+M.zY*yZ+M.zZ*zZ);
    }
    public void fromRotationVector(RotationVector R) {
      // Builds the rotation matrix of a unit quaternion; S² + X² − Y² − Z² equals 1 − 2(Y² + Z²)
      // only when the length is one.
      xX =   R.S*R.S + R.X*R.X - R.Y*R.Y - R.Z*R.Z;
      xY = 2*(R.X*R.Y + R.S*R.Z);
      xZ = 2*(R.X*R.Z - R.S*R.Y);
      yX = 2*(R.Y*R.X - R.S*R.Z);
      yY =   R.S*R.S + R.Y*R.Y - R.X*R.X - R.Z*R.Z;
      yZ = 2*(R.Y*R.Z + R.S*R.X);
      zX = 2*(R.Z*R.X + R.S*R.Y);
      zY = 2*(R.Z*R.Y - R.S*R.X);
      zZ =   R.S*R.S + R.Z*R.Z - R.X*R.X - R.Y*R.Y;

    }
  }

  // Unit quaternion describing a rotation in 3D
  public class RotationVector {
    /**
     * X, Y and Z are the vector part and S the scalar part; the identity rotation is (0, 0, 0, 1).
     */
    float X,Y,Z,S;

    public RotationVector() {
      X = 0;
      Y = 0;
      Z = 0;
      S = 1;
    }
    public RotationVector(float X, float Y, float Z, float S) {
      this.assign(X,Y,Z,S);
    }
    public RotationVector(RotationVector R) {
      this.assign(R.X, R.Y, R.Z, R.S);
    }
    public void assign(float X, float Y, float Z, float S) {
      this.X = X;
      this.Y = Y;
      this.Z = Z;
      this.S = S;
    }

    // Set to the rotation about the axis (phix,phiy,phiz) by the length of that vector
    public void setRotation(float phix, float phiy, float phiz) {
      // The vector's length is the angle and its direction the axis. For example, (0, 0, π/2)
      // gives Z = sin(π/4) ≈ 0.707 and S ≈ 0.707.
      float phi = (float) Math.sqrt(phix*phix + phiy*phiy + phiz*phiz);
      // A zero vector yields the identity instead of dividing by zero.
      if(phi == 0) {
        X = Y = Z = 0;
        S = 1;
      }else {
        float s = (float) Math.sin(phi/2.0f);
        X = phix/phi*s;
        Y = phiy/phi*s;
        Z = phiz/phi*s;
        // S is the non-negative root, which equals cos(φ/2) for angles from 0 to π; every angle
        // that setParameters passes lies in that range.
        S = (float) Math.sqrt(1 - X*X - Y*Y - Z*Z);
      }
    }

    // Compose with the rotation about the axis (phix,phiy,phiz) by the length of that vector
    public void addRotation(float phix, float phiy, float phiz) {
      float phi = (float) Math.sqrt(phix*phix + phiy*phiy + phiz*phiz);
      // A zero vector leaves the orientation unchanged.
      if(phi == 0)
        return;
      float s = (float) Math.sin(phi/2.0f);
      float bX = phix/phi*s;
      float bY = phiy/phi*s;
      float bZ = phiz/phi*s;
      float bS = (float) Math.sqrt(1 - bX*bX - bY*bY - bZ*bZ);

      // The Hamilton product this ⊗ b, with the current rotation on the left and the new one on
      // the right.
      float cX = X*bS + S*bX - Z*bY + Y*bZ;
      float cY = Y*bS + S*bY - X*bZ + Z*bX;
      float cZ = Z*bS + S*bZ - Y*bX + X*bY;
      float cS = S*bS - X*bX - Y*bY - Z*bZ;
      // Renormalises to unit length so that repeated compositions from touch gestures do not drift
      // in size.
      s = (float) Math.sqrt(cS*cS + cX*cX + cY*cY + cZ*cZ);
      X = cX/s;
      Y = cY/s;
      Z = cZ/s;
      S = cS/s;
    }

    // Convert to matrix notation
    public Matrix toMatrix() {
      // Gives the same entries as Matrix.fromRotationVector, but returns a new Matrix instead of
      // filling an existing one.
      return new Matrix(S*S + X*X - Y*Y - Z*Z,2*(X*Y + S*Z),2*(X*Z - S*Y),
                        2*(Y*X - S*Z),S*S - X*X + Y*Y - Z*Z,2*(Y*Z + S*X),
                        2*(Z*X + S*Y),2*(Z*Y - S*X),S*S - X*X - Y*Y + Z*Z);
    }
  }
}

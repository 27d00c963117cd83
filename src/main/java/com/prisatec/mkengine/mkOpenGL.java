/*
 * A GLSurfaceView that is its own renderer and drives mkEngineActivity through its public fields.
 * The constructor picks the GLES version and render size, and onSurfaceChanged starts the frame
 * clock and calls onInit. Each onDrawFrame computes delta, runs onStep and sleeps to hold
 * preferedFPS. Touches land in the engine's mouse fields already scaled to render pixels, and
 * pause and resume reach the native side after the GL thread.
 */
package com.prisatec.mkengine;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class mkOpenGL extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private mkEngineActivity engine;

	public mkOpenGL(Context context, mkEngineActivity activity, Point displaySize)
	{
		super(context);
		engine = activity;

		if (engine.hasOpenGLES2()) setEGLContextClientVersion(2);

		// the engine renders at the requested size; touches are scaled into its coordinates
		Point requestedSize = engine.onScreenSizeRequested(new Point(displaySize));
		if (!requestedSize.equals(displaySize))
		{
			getHolder().setFixedSize(requestedSize.x, requestedSize.y);
			// Example: a 1080x1920 display with a requested 540x960 gives scales of 0.5, so a
			// touch at (100, 200) reaches the engine as (50, 100).
			engine.mouseScaleX = (float)requestedSize.x / displaySize.x;
			engine.mouseScaleY = (float)requestedSize.y / displaySize.y;
		}

		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		engine.timerLast = SystemClock.uptimeMillis();
		engine.onInit(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		engine.timerActual = SystemClock.uptimeMillis();
		engine.delta = (engine.timerActual - engine.timerLast) / 1000.0f;
		engine.timerLast = engine.timerActual;

		engine.onStep();

		// keep to the engine's frame rate: wait out what is left of the frame
		if (engine.preferedFPS > 0)
		{
			// The budget is in integer milliseconds: at 30 fps a frame gets 1000/30 = 33 ms, so a
			// step that took 10 ms is followed by a 23 ms sleep.
			long left = 1000 / engine.preferedFPS - (SystemClock.uptimeMillis() - engine.timerActual);
			if (left > 0) SystemClock.sleep(left);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		boolean ended = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL);
		int lifted = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;

		// Pointer index 0 drives the single mouse, which goes inactive when the gesture ends or
		// when index 0 is the pointer being lifted.
		engine.mouseActive = !ended && (lifted != 0);
		engine.mouseX = event.getX(0) * engine.mouseScaleX;
		engine.mouseY = event.getY(0) * engine.mouseScaleY;

		for (int i = 0; i < event.getPointerCount(); i++)
		{
			int id = event.getPointerId(i);
			// Slots are indexed by pointer id rather than event index, so a finger keeps its slot
			// while others lift; ids of multiMouseNum or more are dropped.
			if (id < engine.multiMouseNum)
			{
				engine.mouseMultiActive[id] = !ended && (lifted != i);
				engine.mouseMultiX[id] = event.getX(i) * engine.mouseScaleX;
				engine.mouseMultiY[id] = event.getY(i) * engine.mouseScaleY;
			}
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		engine.NativeOnChangeActive(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		engine.NativeOnChangeActive(true);
	}
}

/*
 * Robolectric tests of mkEngineActivity and its mkOpenGL view, covering layout and offered size,
 * frame timing, accelerometer readings and registration, touch mapping, asset location inside the
 * APK, and URL fetching. The tests call the renderer callbacks themselves with a null GL10, which
 * mkOpenGL's callbacks never use. HalfSizeActivity halves the requested size, so touch coordinates
 * are scaled by 0.5.
 */
package com.prisatec.mkengine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class mkEngineActivityTest
{
	public static class HalfSizeActivity extends mkEngineActivity
	{
		Point offered;

		@Override
		public Point onScreenSizeRequested(Point inSize)
		{
			offered = new Point(inSize);
			// Example: an offered 1080x1920 becomes 540x960, so mkOpenGL fixes the surface at that
			// size and sets both mouse scales to 0.5.
			return new Point(inSize.x / 2, inSize.y / 2);
		}
	}

	@Test
	public void startShowsEngineInOpenGLViewAtScreenLessStatusBar()
	{
		HalfSizeActivity activity = Robolectric.buildActivity(HalfSizeActivity.class).setup().get();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof mkOpenGL);
		assertEquals(5, activity.mouseMultiY.length);
		Resources resources = activity.getResources();
		// The offered height leaves out the status bar, whose height is read from the platform's
		// status_bar_height dimension.
		int bar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
		assertTrue(bar > 0);
		assertEquals(new Point(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels - bar), activity.offered);
	}

	private static ActivityController<mkEngineActivity> startWithAccelerometer()
	{
		ActivityController<mkEngineActivity> controller = Robolectric.buildActivity(mkEngineActivity.class).setup();
		// The accelerometer is added after setup and before the surface change that calls onInit.
		shadowOf(controller.get().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.get().OpenGLView.onSurfaceChanged(null, 320, 446);
		return controller;
	}

	@Test
	public void surfaceChangeInitsEngineAndFramesMoveTimers()
	{
		mkEngineActivity activity = startWithAccelerometer().get();
		assertEquals(30, activity.preferedFPS);

		long initTime = activity.timerLast;
		// Robolectric's simulated clock moves by exactly the 50 ms slept, so timerLast and delta
		// can be compared exactly: 50 / 1000 = 0.05 s.
		SystemClock.sleep(50);
		activity.OpenGLView.onDrawFrame(null);
		assertEquals(initTime + 50, activity.timerLast);
		assertEquals(0.05f, activity.delta, 1e-6f);
		// the frame waited out the rest of its 1/30 s
		assertEquals(activity.timerActual + 1000 / 30, SystemClock.uptimeMillis());
	}

	@Test
	public void accelerometerReadsInGAndIsReleasedWhilePaused()
	{
		ActivityController<mkEngineActivity> controller = startWithAccelerometer();
		SensorManager manager = controller.get().getSystemService(SensorManager.class);
		ShadowSensorManager sensors = shadowOf(manager);

		// Readings are in m/s^2, and each expected value is the reading divided by 9.81, so -4.905
		// gives -0.5.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, -4.905f, 9.81f}).build());
		assertArrayEquals(new float[] {0, -0.5f, 1}, controller.get().sensorAcc, 1e-6f);

		// Pausing must unregister the activity as a sensor listener, and resuming must register it
		// again.
		controller.pause();
		assertFalse(sensors.hasListener(controller.get()));
		controller.resume();
		assertTrue(sensors.hasListener(controller.get()));
	}

	private static boolean touch(mkEngineActivity activity, int action, float... xy)
	{
		// xy holds one x,y pair per pointer; each pointer's id equals its index, so ids and slots
		// line up.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return activity.OpenGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesFollowPointersInEngineCoordinates()
	{
		HalfSizeActivity activity = Robolectric.buildActivity(HalfSizeActivity.class).setup().get();
		// The pointer index goes into the action's index bits, so getActionIndex reports 1 for the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
		assertTrue(activity.mouseActive);
		assertEquals(50, activity.mouseX, 1e-3f);
		assertEquals(100, activity.mouseY, 1e-3f);

		touch(activity, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 40, 60);
		assertTrue(activity.mouseMultiActive[0] && activity.mouseMultiActive[1]);
		assertEquals(20, activity.mouseMultiX[1], 1e-3f);
		assertEquals(30, activity.mouseMultiY[1], 1e-3f);

		// Lifting index 1 clears only slot 1; mouseActive stays true because the lifted pointer is
		// not index 0.
		touch(activity, MotionEvent.ACTION_POINTER_UP | second, 100, 200, 40, 60);
		assertTrue(activity.mouseMultiActive[0] && !activity.mouseMultiActive[1]);

		touch(activity, MotionEvent.ACTION_UP, 100, 200);
		assertFalse(activity.mouseActive || activity.mouseMultiActive[0]);
	}

	@Test
	public void assetRangeLiesInsideTheApk() throws IOException
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();

		// Reading the raw range at currentFileOffset yields the text only if the asset is stored
		// uncompressed in the APK.
		assertTrue(activity.prepareAssetToLoad("data.txt"));
		byte[] asset = new byte[(int) activity.currentFileSize];
		try (RandomAccessFile apk = new RandomAccessFile(activity.getAbsolutePath(), "r"))
		{
			apk.seek(activity.currentFileOffset);
			apk.readFully(asset);
		}
		assertEquals("mkEngine test asset\n", new String(asset, UTF_8));
		assertFalse(activity.prepareAssetToLoad("missing.txt"));
	}

	private static String serve(String body) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Serves one connection: it reads request lines up to the blank line, then replies in
			// HTTP/1.0 without a length, so the body ends when the socket closes.
			try (ServerSocket s = server; Socket client = s.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
				while (!request.readLine().isEmpty()) {}
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes(UTF_8));
			}
			catch (IOException e) {}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	@Test
	public void urlDataIsTheBodyUpToNulAndAStalledServerThrows() throws IOException
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();
		assertEquals("level 1\nlevel 2", activity.mkGetUrlData(serve("level 1\nlevel 2")));
		// The body is cut at the first NUL, so abc NUL def gives abc.
		assertEquals("abc", activity.mkGetUrlData(serve("abc\0def")));

		// a connection waits in the backlog and is never answered
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The backlog accepts the connection but nothing answers, so the test passes only if
			// mkGetUrlData gives up with an IOException instead of waiting forever.
			activity.mkGetUrlData("http://127.0.0.1:" + stalled.getLocalPort() + "/");
			throw new AssertionError("no IOException");
		}
		catch (IOException expected) {}
	}
}

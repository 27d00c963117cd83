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
import android.util.DisplayMetrics;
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
	/** A game that renders at half the screen's size. */
	public static class HalfSizeActivity extends mkEngineActivity
	{
		Point offered;

		@Override
		public Point onScreenSizeRequested(Point inSize)
		{
			offered = new Point(inSize);
			return new Point(inSize.x / 2, inSize.y / 2);
		}
	}

	@Test
	public void startBindsEngineAndShowsOpenGLView()
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof mkOpenGL);
		assertFalse(activity.debugEngine);
		assertEquals(5, activity.multiMouseNum);
		assertEquals(5, activity.mouseMultiActive.length);
		assertEquals(5, activity.mouseMultiY.length);
	}

	@Test
	public void engineIsOfferedScreenLessStatusBar()
	{
		HalfSizeActivity activity = Robolectric.buildActivity(HalfSizeActivity.class).setup().get();

		Resources resources = activity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int bar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
		assertTrue(bar > 0);
		assertEquals(new Point(metrics.widthPixels, metrics.heightPixels - bar), activity.offered);
	}

	private static ShadowSensorManager addAccelerometer(mkEngineActivity activity)
	{
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(mkEngineActivity.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	@Test
	public void surfaceChangeInitsEngineAndFramesMoveTimers()
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();
		ShadowSensorManager sensors = addAccelerometer(activity);

		activity.OpenGLView.onSurfaceChanged(null, 320, 446);
		assertEquals(30, activity.preferedFPS);
		assertTrue(sensors.hasListener(activity));

		long initTime = activity.timerLast;
		SystemClock.sleep(50);
		activity.OpenGLView.onDrawFrame(null);
		assertEquals(initTime + 50, activity.timerActual);
		assertEquals(activity.timerActual, activity.timerLast);
		assertEquals(0.05f, activity.delta, 1e-6f);
		// the frame waited out the rest of its 1/30 s
		assertEquals(activity.timerActual + 1000 / 30, SystemClock.uptimeMillis());
	}

	@Test
	public void accelerometerReadsInGAndIsReleasedWhilePaused()
	{
		ActivityController<mkEngineActivity> controller = Robolectric.buildActivity(mkEngineActivity.class).setup();
		mkEngineActivity activity = controller.get();
		ShadowSensorManager sensors = addAccelerometer(activity);
		activity.OpenGLView.onSurfaceChanged(null, 320, 446);

		Sensor accelerometer = activity.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, -4.905f, 9.81f}).build());
		assertArrayEquals(new float[] {0, -0.5f, 1}, activity.sensorAcc, 1e-6f);

		controller.pause();
		assertFalse(sensors.hasListener(activity));
		controller.resume();
		assertTrue(sensors.hasListener(activity));
	}

	private static MotionEvent touch(int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesFollowPointersInEngineCoordinates()
	{
		HalfSizeActivity activity = Robolectric.buildActivity(HalfSizeActivity.class).setup().get();
		int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		activity.OpenGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		assertTrue(activity.mouseActive);
		assertEquals(50, activity.mouseX, 1e-3f);
		assertEquals(100, activity.mouseY, 1e-3f);

		activity.OpenGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, 100, 200, 40, 60));
		assertTrue(activity.mouseMultiActive[0]);
		assertTrue(activity.mouseMultiActive[1]);
		assertEquals(20, activity.mouseMultiX[1], 1e-3f);
		assertEquals(30, activity.mouseMultiY[1], 1e-3f);

		activity.OpenGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondPointer, 100, 200, 40, 60));
		assertTrue(activity.mouseMultiActive[0]);
		assertFalse(activity.mouseMultiActive[1]);

		activity.OpenGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		assertFalse(activity.mouseActive);
		assertFalse(activity.mouseMultiActive[0]);
	}

	@Test
	public void assetRangeLiesInsideTheApk() throws IOException
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();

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

	/** Answers one GET with the body, anything else with 405. */
	private static String serve(String body) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket client = s.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
				boolean get = request.readLine().startsWith("GET ");
				while (!request.readLine().isEmpty()) {}
				String response = get ? "HTTP/1.0 200 OK\r\n\r\n" + body : "HTTP/1.0 405 Method Not Allowed\r\n\r\n";
				client.getOutputStream().write(response.getBytes(UTF_8));
			}
			catch (IOException e) {}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	@Test
	public void urlDataIsTheBodyUpToNul() throws IOException
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();

		assertEquals("level 1\nlevel 2", activity.mkGetUrlData(serve("level 1\nlevel 2")));
		assertEquals("abc", activity.mkGetUrlData(serve("abc\0def")));
	}

	@Test(expected = IOException.class)
	public void urlDataFromStalledServerThrows() throws IOException
	{
		mkEngineActivity activity = Robolectric.buildActivity(mkEngineActivity.class).setup().get();

		// connections wait in the backlog and are never answered
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			activity.mkGetUrlData("http://127.0.0.1:" + server.getLocalPort() + "/");
		}
	}
}

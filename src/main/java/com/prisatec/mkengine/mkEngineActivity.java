/*
 * Hosts a native engine in an Android activity. onCreate loads the mkEngineAndroid library and
 * passes the package path and files-directory path to native preInit. It then sizes an mkOpenGL
 * view to the screen minus the status bar and sizes the multi-touch arrays from native
 * hasMultiTouchNum. Native code later calls javaPostInit to store its frame rate and, when asked,
 * to start accelerometer updates, which onSensorChanged writes into sensorAcc. Public fields such
 * as the pointer, timer and file-offset values are state shared with other code, and onDestroy
 * runs native onExit.
 */
package com.prisatec.mkengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class mkEngineActivity extends Activity implements SensorEventListener
{
	/**
	 * Set from native isDebugEngine during onCreate, and every mkLog call checks it.
	 */
	public boolean debugEngine = false;

	public long timerLast = 0;
	public long timerActual = 0;

	public short preferedFPS = 0;
	public float delta = 0;

	public boolean mouseActive = false;
	public float mouseX = 0;
	public float mouseY = 0;
	/**
	 * Per-pointer touch state allocated in onCreate with hasMultiTouchNum entries; all three
	 * arrays stay null when that count is zero or negative.
	 */
	public boolean[] mouseMultiActive;
	public float[] mouseMultiX;
	public float[] mouseMultiY;

	public int  multiMouseNum = 0;

	public float mouseScaleX = 1;
	public float mouseScaleY = 1;

	protected mkOpenGL OpenGLView;

	private Resources resources;
	private static Context mkContext;

	/**
	 * Start offset and length of the asset last opened through prepareAssetToLoad, measured inside
	 * the file that the descriptor belongs to; a failed call leaves both unchanged.
	 */
	public long currentFileOffset = 0;
	public long currentFileSize = 0;

	/**
	 * Acceleration on x, y and z divided by 9.81, so a device lying flat reads about 1 on the axis
	 * facing up; javaPostInit is the only place that allocates it.
	 */
	public float sensorAcc[];

	private SensorManager sensorManager = null;

	private static String LOG_TAG = "mkEngineActivity";

	public void mkLog(String aTag, String aLog)
	{
		if (debugEngine) Log.w(aTag, aLog);
	}

	/*-----------------------------------------------------*/
	/** Called when the activity is first created. **/
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        mkLog(LOG_TAG, "Application started");
        // The library must be loaded before any native method runs, so this comes before preInit
        // and isDebugEngine; a load failure is rethrown and ends onCreate.
        NativeLoadLibs();
        resources = getResources();

        mkContext=this;

        debugEngine = isDebugEngine();

        preInit(getAbsolutePath(), getFilesDir().getAbsolutePath());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // utworz obiekt z aktualnymi wymiarami ekranu
        Point displaySize =  new Point(metrics.widthPixels, metrics.heightPixels);

        //dostosuj rozmiary okna do obecnosci statusBara

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Subtracts the status bar height when the platform defines it, e.g. a 1080x1920 display
        // with a 72-pixel bar gives 1080x1848; without that resource the full size is kept.
        if (resourceId > 0) displaySize.y -= getResources().getDimensionPixelSize(resourceId);

    	OpenGLView = new mkOpenGL(mkContext, this, displaySize);
	    getWindow().addFlags (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(OpenGLView);


        //stworzenie tablic przechowujacych dla wszystkich wskaźnikow
        multiMouseNum = hasMultiTouchNum();

        if (multiMouseNum > 0)
        {
            mouseMultiActive = new boolean[multiMouseNum];
            mouseMultiX = new float[multiMouseNum];
            mouseMultiY = new float[multiMouseNum];

            for (int i = 0; i < multiMouseNum; i++)
            {
                mouseMultiActive[i] = false;
                mouseMultiX[i] = 0;
                mouseMultiY[i] = 0;
            }
        }
    }

	// onScreenSizeRequested - służy do korekty obecnych rozmiarów okna
    public Point onScreenSizeRequested(Point inSize)
    {
    	// Returns the size unchanged; a subclass can override this to correct the window size.
    	return inSize;
    }

    @Override
	protected void onStart()
	{
		super.onStart();
		mkLog(LOG_TAG, "onStart()");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mkLog(LOG_TAG, "onStop()");
	}

	@Override
	protected void onDestroy()
	{
		mkLog(LOG_TAG, "onDestroy()");
		// Native shutdown runs while the activity is still intact, before the superclass tears it
		// down.
		onExit();
		super.onDestroy();
	}

    @Override
	protected void onPause()
	{
    	mkLog(LOG_TAG, "onPause()");
    	// The listener is re-registered in onResume only when javaPostInit has created the sensor
    	// manager.
    	OpenGLView.onPause();

		if (sensorManager!=null) sensorManager.unregisterListener(this);
		super.onPause();
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	mkLog(LOG_TAG, "onResume()");
    	OpenGLView.onResume();

    	if (sensorManager!=null) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mkLog(LOG_TAG, "onConfigurationChanged - " + newConfig.toString());
    }

	public void javaPostInit(short aPreferedFPS, boolean hasAccelerometr)
	{
		mkLog(LOG_TAG,"javaPostInit(" + aPreferedFPS+","+hasAccelerometr+")");
		preferedFPS = aPreferedFPS;

		// sensorAcc is allocated before the listener is registered, so onSensorChanged never
		// writes to a null array, and the non-null sensorManager is what lets onPause and onResume
		// toggle the listener.
		if (hasAccelerometr)
		{
			sensorAcc = new float[3];
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public String getAbsolutePath()
	{
		// Path of the installed package file, the same value that onCreate hands to native
		// preInit.
		return mkContext.getPackageCodePath();
	}

	public boolean prepareAssetToLoad(String fileName)
	{
		// Any IOException from opening the asset, for example an unknown name, becomes false.
		boolean result = true;

		try
		{
			prepareFileLoad(fileName,false);
		}
		catch (IOException ex)
		{
			result = false;
		}
		return result;
	}

	private void prepareFileLoad(String fileName, boolean loadFromRawFolder) throws IOException
	{

		AssetFileDescriptor fd = null;

		// Only the assets route exists; with loadFromRawFolder true the descriptor stays null and
		// the else branch throws.
		if (!loadFromRawFolder) fd=mkContext.getAssets().openFd(fileName);

	    if (fd != null)
	    {
	    	currentFileOffset = fd.getStartOffset();
	    	currentFileSize = fd.getLength();
	    	// Only the offset and length are kept, so the descriptor is closed at once.
	    	fd.close();
	    }
	    else
	    {
	    	throw (new IOException("File read error"));
	    }
	}

	public String mkGetUrlData(String aURL) throws IOException
	{

		URL url = new URL(aURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");

		// Reads time out after 10 seconds and connecting after 15, and a timeout reaches the
		// caller as an IOException.
		urlConnection.setReadTimeout(10000);
		urlConnection.setConnectTimeout(15000);

		urlConnection.connect();
		try (BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
		{
			int readChar = 0;
			String result = "";

			// Reads one character at a time until read returns -1 at end of stream or returns a
			// zero character; the reader closes with the try block and the connection is released
			// in finally.
			do
			{
				readChar = bReader.read();
				if (readChar > 0) result += (Character.toString((char)readChar));
			}
			while (readChar > 0);

			return result;
		}
		finally
		{
			urlConnection.disconnect();
		}
	}

	public void NativeLoadLibs()
	{
		try
		{
		    System.loadLibrary("mkEngineAndroid");
		}
		catch (UnsatisfiedLinkError ule)
		{
		    System.err.println("mkEngineActivity::NativeLoadLibs failed to load.\n" + ule);
		    throw ule;
		}
	}

	public void onSensorChanged(SensorEvent event)
	{
	      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	      {
	    	  sensorAcc[0] = event.values[0] / 9.81F;
	    	  sensorAcc[1] = event.values[1] / 9.81F;
	    	  sensorAcc[2] = event.values[2] / 9.81F;
	      }
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/*-------------------------------------------------------------------------------------------*/
	/*--------------------------- JNI interface ------------------------------------------------*/
	/*-------------------------------------------------------------------------------------------*/
	public native void preInit(String path, String filesDirPath);
	/**
	 * Native methods implemented in mkEngineAndroid; this class itself calls preInit,
	 * isDebugEngine, hasMultiTouchNum and onExit.
	 */
	public native void onInit(int newWidth, int newHeight);
	public native void onStep();
	public native void NativeOnChangeActive(boolean isActive);
	public native void onExit();
	public native boolean isDebugEngine();
	public native boolean hasOpenGLES2();
	public native int hasMultiTouchNum();
	/*-------------------------------------------------------------------------------------------*/
}

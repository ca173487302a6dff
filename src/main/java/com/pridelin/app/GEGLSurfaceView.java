package com.pridelin.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

// ******************************************************************************************************************************
//	C L A S S   G E G L S U R F A C E V I E W
// ******************************************************************************************************************************
class GEGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
	public GERenderer m_Renderer = null;

	private SensorManager m_SensorManager = null;
	private float[] m_fRotationMatrix = new float[9];
	private float[] m_fOrientation = new float[3];

	public GEGLSurfaceView(Context context, int nWidth, int nHeight)
	{
		super(context);

		m_Renderer = new GERenderer(context, nWidth, nHeight);
		setRenderer(m_Renderer);

		// The view is made while the activity runs, so the sensors start here; onPause and
		// onResume stop and restart them.
		m_SensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		StartSensors();

		// Focus is taken at once, so the layout that this view joins holds the focused view.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public GERenderer GetRenderer()
	{
		return m_Renderer;
	}

	// ******************************************************************************************************************************
	// Lifetime handling functions, called by the activity
	// ******************************************************************************************************************************
	public int onBack()
	{
		return m_Renderer.OnBack();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		m_Renderer.OnResume();
		StartSensors();
	}

	@Override
	public void onPause()
	{
		m_SensorManager.unregisterListener(this);
		m_Renderer.OnPause();
		super.onPause();
	}

	// The renderer has no stop step: onPause has already paused it and its audio.
	public void onStop()
	{
	}

	public void onDestroy()
	{
		m_Renderer.Destroy();
	}

	// ******************************************************************************************************************************
	// Input and focus
	// ******************************************************************************************************************************
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int nCmd = event.getActionMasked();

		// A move or cancel carries every pointer; the other actions concern one.
		if ((nCmd == MotionEvent.ACTION_MOVE) || (nCmd == MotionEvent.ACTION_CANCEL))
		{
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				m_Renderer.OnInput(nCmd, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
			}
		}
		else
		{
			int i = event.getActionIndex();
			m_Renderer.OnInput(nCmd, event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
		}

		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		m_Renderer.SetFocus(hasWindowFocus);
	}

	// ******************************************************************************************************************************
	// Sensors
	// ******************************************************************************************************************************
	private void StartSensors()
	{
		m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			m_Renderer.SetAccelerometer(event.values[0], event.values[1], event.values[2]);
		}
		else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
		{
			// getOrientation gives azimuth (yaw), pitch and roll, in that order.
			SensorManager.getRotationMatrixFromVector(m_fRotationMatrix, event.values);
			SensorManager.getOrientation(m_fRotationMatrix, m_fOrientation);
			m_Renderer.SetRPY(m_fOrientation[2], m_fOrientation[1], m_fOrientation[0]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}

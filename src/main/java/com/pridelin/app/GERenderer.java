/*
 * Connects an Android GL surface and its activity to a native engine. On the GL thread,
 * onSurfaceCreated builds the text font and starts native GL state, and each drawn frame hands
 * keyboard handling and rendering to native code. OnPause, OnResume and SetFocus share the paused,
 * focus and resume flags with onDrawFrame. That method draws only while focused and unpaused, or
 * while a popup shows, and resumes audio only after more than 100 drawn frames. The remaining
 * methods rasterise text into bitmaps, read assets, report storage paths and relay leaderboard and
 * achievement calls to the Main activity. Keyboard and dialog work goes to the UI thread through
 * reusable runnables that hold weak references to the renderer.
 */
package com.pridelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;

import com.pridelin.app.Logging.W3_Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// ******************************************************************************************************************************
//	C L A S S   G E R E N D E R E R
// ******************************************************************************************************************************
class GERenderer implements GLSurfaceView.Renderer
{
	/**
	 * Static, so the dialog's click listener can clear it. While true, onDrawFrame keeps drawing
	 * even when focus has moved to the dialog.
	 */
	public static boolean m_PopUpVisible = false;
	
	private Context m_context = null;

	/**
	 * Holds roll, pitch and yaw in that order; SetRPY writes it and GetRPY copies it out.
	 */
	private float[] m_fRPY = new float[3];
	/**
	 * Accelerometer values already remapped to the display rotation by SetAccelerometer.
	 */
	private float[] m_fAccel = new float[3];

	private int m_nPressesToProcess = 0;

	private String m_strAPKPath = new String();

	/**
	 * Set only at the end of onSurfaceCreated; OnInput drops input until then, so native input
	 * never arrives before nativeInit.
	 */
	private boolean m_bInitialized = false;
	/**
	 * Starts true, so frames draw before the first SetFocus call arrives.
	 */
	private boolean m_bHasFocus = true;
	private boolean m_bPaused = false;
	
	/**
	 * A pending audio resume, and the count of drawn frames since it was requested; onDrawFrame
	 * acts on it once the count passes 100.
	 */
	private boolean m_bResume = false;
	private int m_nResumeCounter = 0;
	
	/**
	 * The "en" default is replaced in the constructor by the device language and passed to
	 * nativeInit.
	 */
	private String m_strLocale = "en";
	
	/**
	 * All four objects stay null until CreateFont runs in onSurfaceCreated, so DrawText and
	 * GetTextSizeWithFont need the surface to exist first.
	 */
	private Typeface m_gameFont = null;
	private Paint m_gameFontPaint = null;
	private Paint m_gameFontStrokePaint = null;
	private Canvas m_gameFontCanvas = null;

	// Function IDs dispatched by ExecuteVoidFunction
	private final int kFunction_GPGS_SignIn = 1;
	private final int kFunction_GPGS_ShowAllLeaderboards = 2;
	private final int kFunction_GPGS_ShowAchievements = 3;
	private final int kFunction_GPGS_ResetAchievements  = 4;

	/**
	 * Keyboard state that OnPause saves, so that OnResume or SetFocus can reopen the keyboard with
	 * the same text, mode and leading-capital flag.
	 */
	private boolean m_bKeyboardVisible = false;
	private String sKeyboardText = "";
	private int iKeyboardMode = 0;
	private boolean bKeyboardCap = false;

	/**
	 * Registered in the constructor and unregistered in Destroy.
	 */
	private BroadcastReceiver m_externalStorageChecker;

	/**
	 * The device id reaches native code before the audio mixer exists. The receiver filter needs
	 * the "file" data scheme because media mount and removal broadcasts carry a file URI, and a
	 * filter without a scheme matches only intents without data. The state is pushed once right
	 * away, so native code has a value before any broadcast arrives.
	 */
	public GERenderer(Context context, int nWidth, int nHeight)
	{
		// Init the instance
		m_context = context;
		m_nScreenWidth = nWidth;
		m_nScreenHeight = nHeight;
		m_DisplayRotation = 0;

		// Get the locale
		m_strLocale = Locale.getDefault().getLanguage();

		m_strDeviceID = Settings.Secure.getString( m_context.getContentResolver(), Settings.Secure.ANDROID_ID );
		m_strDeviceModel = Build.MODEL;
		nativeSetDeviceID( m_strDeviceID, m_strDeviceModel ); 

		W3_Log.Log("GERenderer being recreated! -> creating audiomixer");
		m_AudioMixer = new TTAudioMixer();

		m_externalStorageChecker = new ExtStorageCheckerReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		m_context.registerReceiver(m_externalStorageChecker, filter);
		UpdateExternalStorageState();
	}
	
	/**
	 * The typeface comes from the asset that native code names. The fill paint is opaque white and
	 * the stroke paint is black at alpha 204 of 255, both left aligned. The canvas has no bitmap
	 * here; DrawText attaches its target on each call.
	 */
	private void CreateFont()
	{
		m_gameFont = Typeface.createFromAsset(m_context.getAssets(), nativeGetFontName());
		m_gameFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		m_gameFontPaint.setTypeface(m_gameFont);
		m_gameFontPaint.setShader(null);
		m_gameFontPaint.setStyle(Paint.Style.FILL);
		m_gameFontPaint.setColor(Color.argb(255, 255, 255, 255));
		m_gameFontPaint.setTextAlign(Paint.Align.LEFT);
		
		m_gameFontStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		m_gameFontStrokePaint.setTypeface(m_gameFont);
		m_gameFontStrokePaint.setShader(null);
		m_gameFontStrokePaint.setStyle(Paint.Style.STROKE);
		m_gameFontStrokePaint.setColor(Color.argb(204, 0, 0, 0));
		m_gameFontStrokePaint.setTextAlign(Paint.Align.LEFT);

		m_gameFontCanvas = new Canvas();
	}
	
	/**
	 * Measures with the stroke paint at the given size. The bounds are relative to the drawing
	 * origin on the baseline, so top is usually negative and left may be nonzero.
	 */
	public void GetTextSizeWithFont(String text, int fontSize, Rect bounds)
	{
		m_gameFontStrokePaint.setTextSize(fontSize);
		m_gameFontStrokePaint.getTextBounds(text, 0, text.length(), bounds);
	}

	/**
	 * Clears the bitmap and draws the text twice: first filled with the gradient, then stroked on
	 * top, so the outline covers the fill's edges. The colour stops are white at 0, near-white at
	 * 0.5 and grey from 0.94 to 1. MIRROR tiling repeats the gradient reversed beyond its two end
	 * points.
	 */
	public void DrawText(Bitmap bitmap, String text, int fontSize, int strokeLineSize, float gradientXStart, float gradientXEnd, float gradientYStart, float gradientYEnd)
	{
		float[] positions = new float[4];
		positions[0] = 0.0f;
		positions[1] = 0.5f;
		positions[2] = 0.94f;
		positions[3] = 1.0f;

		int[] colours = new int[4];
		colours[0] = 0xFFFFFFFF;
		colours[1] = 0xFFEBEBF5;
		colours[2] = 0xFF80809E;
		colours[3] = 0xFF80809E;
		
		float textXStart = 0.0f;
		float textYStart = 0.0f;
		Rect textBounds = new Rect();
		LinearGradient gradient = new LinearGradient(gradientXStart, gradientYStart, gradientXEnd, gradientYEnd, colours, positions, Shader.TileMode.MIRROR);
		
		GetTextSizeWithFont(text, fontSize, textBounds);

		m_gameFontStrokePaint.setTextSize(fontSize);
		m_gameFontStrokePaint.setStrokeWidth(strokeLineSize);
		
		m_gameFontPaint.setShader(gradient);
		m_gameFontPaint.setTextSize(fontSize);
		m_gameFontPaint.setStrokeWidth(strokeLineSize);
		
		Paint.FontMetrics gameFontStrokeMetrics = m_gameFontStrokePaint.getFontMetrics();
		// Shifting by -bounds.left puts the glyphs' left edge at x = 0 instead of the pen origin.
		textXStart -= textBounds.left;
		// Centres the text vertically, since ascent is negative. For example, with height 64,
		// ascent -30 and descent 8, the baseline is 0.5 * (64 + 22) = 43, and the text spans 13 to
		// 51 around the centre 32.
		textYStart = 0.5f * (bitmap.getHeight() - (gameFontStrokeMetrics.descent + gameFontStrokeMetrics.ascent));

		m_gameFontCanvas.setBitmap(bitmap);
		// CLEAR mode resets every pixel to fully transparent, so nothing from an earlier use of
		// the same bitmap shows through.
		m_gameFontCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		m_gameFontCanvas.drawText(text, textXStart, textYStart, m_gameFontPaint);
		m_gameFontCanvas.drawText(text, textXStart, textYStart, m_gameFontStrokePaint);
	}

	/**
	 * Returns null for null input, and also when BitmapFactory can't decode the bytes. The
	 * IOException branch covers only the declared close().
	 */
	public Bitmap DrawFileToImage(byte[] fileContents)
	{
		Bitmap image = null;

		if (fileContents != null)
		{
			try
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(fileContents);
				image = BitmapFactory.decodeStream(stream);
				stream.close(); 
			}
			catch (IOException ioException)
			{
				W3_Log.Log("Draw file to image exception: " + ioException.toString());
			}
		}

		return image;
	}
	
	/**
	 * A mounted state counts as available and writable, and read-only as available only. Any other
	 * state, such as removed or unmounted, reports neither. Runs from the constructor and on each
	 * broadcast the receiver gets.
	 */
	public void UpdateExternalStorageState()
	{
		//the default if we detect no external storage
		boolean bAvailable = false;
		boolean bWritable = false;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			bAvailable = true;
			bWritable = true;
		}
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			bAvailable = true;
		}

		nativeSetExternalStorageState(bAvailable, bWritable);
	}

	// ******************************************************************************************************************************
	// C++ NATIVE INTERFACE
	// ******************************************************************************************************************************
	public native void nativeOnInput(int nCmd, int nButton, float fX, float fY, float fPressure);
	public native void nativeBackPressed();
	public native void nativeClearFingerInput();
	public native void nativeSetKeyboardText(String sText, boolean bManual, boolean bCancel);
	public native void nativeSetDeviceID(String strDeviceID, String strDeviceModel);
	public native String nativeGetFontName();

	// ******************************************************************************************************************************
	// Lifetime handling functions, called by the activity
	// ******************************************************************************************************************************
	public void OnPause()
	{
		W3_Log.Log("ON PAUSE ################");
		
		// Clearing m_bResume cancels any pending countdown, so onDrawFrame can't resume audio
		// after a pause.
		m_bPaused = true;
		m_bResume = false;
		
		if (m_AudioMixer != null)
		{
			W3_Log.Log("PAUSE AUDIO ################");
			
			// Trigger the audio pause
			m_AudioMixer.Pause();
			
			// Do we currently have a keyboard?
			if( Main.m_KeyboardView.isShown() )
			{
				// Hide any keyboard
				sKeyboardText = Main.m_KeyboardView.getText().toString();
				m_bKeyboardVisible = true;
				hideKeyboard();
			}
		}

		nativePause();
	}

	// In this function we are somehow unpausing the game
	public void OnResume()
	{
		// A resume is requested only when focus is held. Without focus, SetFocus(true) requests it
		// later. Resetting the counter restarts the 100-frame wait.
		W3_Log.Log("ON RESUME ################");

		// Flip the render pause flag
		m_bPaused = false;

		// Should we resume?
		if( m_bHasFocus )
		{
			W3_Log.Log("SET RESUME ################");
		
			m_bResume = true;
			m_nResumeCounter = 0;
			
			if (m_bKeyboardVisible)
			{
				m_bKeyboardVisible = false;
				showKeyboard(sKeyboardText, iKeyboardMode, bKeyboardCap);
			}
		}
	}
	
	/**
	 * Requests a resume without checking focus or pause. onDrawFrame still acts on it only while
	 * drawing and unpaused.
	 */
	public void SetToResume()
	{
		W3_Log.Log("HOG ON RESUME ################");
		
		m_bResume = true;
		m_nResumeCounter = 0;
	}

	/**
	 * Passes the back press to native code and returns 0 in every case.
	 */
	public int OnBack()
	{
		nativeBackPressed();

		return 0;
	}

	public void SetFocus(boolean bFocus)
	{
		// The popup flag is cleared when focus comes back, so a dialog that went away without its
		// button press can't keep forcing frames; losing focus to the dialog keeps it.
		GERenderer.m_PopUpVisible = GERenderer.m_PopUpVisible && !bFocus;
		
		// Set the focus message
		W3_Log.Log("SET FOCUS " + bFocus + " ################");

		// Only a change of focus does anything here; a repeated value is ignored.
		if( m_bHasFocus != bFocus )
		{
			// Flip the focus flag
			m_bHasFocus = bFocus;

			// Unpress any buttons
			nativeClearFingerInput();

			// While paused, the resume is left to OnResume, which checks focus itself.
			if(!m_bPaused)
			{
				// And set the resume flag
				W3_Log.Log("SET RESUME ################");
				
				m_bResume = true;
				m_nResumeCounter = 0;

				// Focus that comes back after OnResume reopens the keyboard that OnPause hid.
				if (bFocus && m_bKeyboardVisible)
				{
					m_bKeyboardVisible = false;
					showKeyboard(sKeyboardText, iKeyboardMode, bKeyboardCap);
				}
			}
		}
	}
	
	/**
	 * Meant to run once. A second unregisterReceiver with the same receiver throws
	 * IllegalArgumentException. nativeDone follows the unregister.
	 */
	public void Destroy()
	{
		// Make sure we're not watching the external storage anymore
		if( m_externalStorageChecker != null )
		{
			m_context.unregisterReceiver( m_externalStorageChecker );
		}
		
		nativeDone();
	}

	// ******************************************************************************************************************************
	// Accelerometer
	// ******************************************************************************************************************************
	public int m_DisplayRotation;
	/**
	 * Maps device axes to screen axes for the current rotation and negates Z in all four cases.
	 * For example, ROTATION_90 with (1, 2, 3) stores (2, -1, -3). Any other rotation value leaves
	 * the previous values unchanged. The constructor sets m_DisplayRotation to 0; callers update
	 * it through the public field.
	 */
	public void SetAccelerometer(float fX, float fY, float fZ)
	{
		switch (m_DisplayRotation)
		{
		case Surface.ROTATION_0:
			m_fAccel[0] = -fX;
			m_fAccel[1] = -fY;
			m_fAccel[2] = -fZ;
			break;

		case Surface.ROTATION_90:
			m_fAccel[0] = fY;
			m_fAccel[1] = -fX;
			m_fAccel[2] = -fZ;
			break;

		case Surface.ROTATION_180:
			m_fAccel[0] = fX;
			m_fAccel[1] = fY;
			m_fAccel[2] = -fZ;
			break;

		case Surface.ROTATION_270:
			m_fAccel[0] = -fY;
			m_fAccel[1] = fX;
			m_fAccel[2] = -fZ;
			break;
		}
	}

	// ******************************************************************************************************************************
	// GYROSCOPE
	// ******************************************************************************************************************************
	public void SetRPY(float fRoll, float fPitch, float fYaw)
	{
		m_fRPY[0] = fRoll;
		m_fRPY[1] = fPitch;
		m_fRPY[2] = fYaw;
	}

	/**
	 * Copies three floats; the caller's array needs at least three elements, or arraycopy throws.
	 */
	public void GetRPY(float[] fRPY)
	{
		System.arraycopy(m_fRPY, 0, fRPY, 0, 3);		
	}

	// ******************************************************************************************************************************
	// OpenGL stuff..
	// ******************************************************************************************************************************
	private int m_nScreenWidth;
	private int m_nScreenHeight;
	private native void nativeInit(String strLocale, int w, int h);
	private native void nativeRestoreGL();
	private native void nativePurgeGL();
	private native void nativeResize(int w, int h);
	private native void nativeRender();
	private native void nativeDone();
	private native void nativePause();
	private native void nativeSetExternalStorageState(boolean bExternalStorageAvailable, boolean bExternalStorageWriteable);
	private native void nativeHandleKeyboard();

	/**
	 * Runs on the GL thread each time a surface is created. The font comes first, then native init
	 * with the constructor's size and locale, then nativePurgeGL before nativeRestoreGL. Only
	 * after all of that does m_bInitialized let input through.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		W3_Log.Log("surface created");

		CreateFont();
		
		nativeInit(m_strLocale, m_nScreenWidth, m_nScreenHeight);
		nativePurgeGL();
		nativeRestoreGL();
		W3_Log.Log(gl.glGetString(GL10.GL_EXTENSIONS));
		m_bInitialized = true;

		W3_Log.Log("surface done");
	}

	/**
	 * Only native code learns the new size. m_nScreenWidth and m_nScreenHeight keep the
	 * constructor values, which are what GetScreenWidth and GetScreenHeight report.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		nativeResize(w, h);
	}
	
	/**
	 * The audio mixer is destroyed before the activity closes; m_context has to be a Main.
	 */
	private void exitGame()
	{
		m_AudioMixer.Destroy();
		Main mainActivity = (Main)m_context;
		mainActivity.close();
	}
	
	/**
	 * Frames draw when focused and unpaused, or whenever a popup is visible. While paused with a
	 * popup showing, the countdown is skipped but rendering continues.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if( (m_bHasFocus && !m_bPaused) || m_PopUpVisible )
		{
			// Only resume when focus and not paused
			if(m_bResume && !m_bPaused)
			{
				W3_Log.Log("m_nResumeCounter = " + m_nResumeCounter);
				
				// The counter rises once per drawn frame, so audio resumes on the 101st frame
				// after the request. If the mixer is null, the counter drops back to 0 and
				// counting starts again, leaving m_bResume set.
				m_nResumeCounter++;
				
				// Wait some frames then resume!
				if( m_nResumeCounter > 100 )
				{
					W3_Log.Log("RENDERING AND RESUMING AUDIO ################");

					if (m_AudioMixer != null)
					{
						m_AudioMixer.Resume();
						m_bResume = false;
					}
					else
					{
						m_nResumeCounter = 0;
					}
				}
			}
			
			// Keyboard handling runs before rendering on every drawn frame.
			nativeHandleKeyboard();
			
			nativeRender();
		}
	}

	public int GetScreenWidth()
	{
		return m_nScreenWidth;
	}

	public int GetScreenHeight()
	{
		return m_nScreenHeight;
	}
	
	/**
	 * Ids 1 to 4 map to the Main activity's sign-in, leaderboard and achievement calls, and any
	 * other id does nothing. m_context has to be a Main, or the cast throws ClassCastException.
	 */
	public void ExecuteVoidFunction(int kFunction)
	{
		Main activity = (Main) m_context;
		
		switch(kFunction)
		{
			case kFunction_GPGS_SignIn:
				activity.SignIn();
				break;
				
			case kFunction_GPGS_ShowAllLeaderboards:
				activity.ShowAllLeaderboards();
				break;
				
			case kFunction_GPGS_ShowAchievements:
				activity.ShowAchievements();
				break;
				
			case kFunction_GPGS_ResetAchievements:
				activity.ResetAllAchievements();
				break;
			
			default:
				break;						
		}																								
	}
	
	/**
	 * Like the relays below, casts the context to Main and returns Main's answer unchanged.
	 */
	public boolean LowResCompensate()
	{
		Main activity = (Main) m_context;
		return activity.LowResCompensate();
	}
	
	
	public boolean unlockAchievement(String _ID, int _iIndex)
	{		
		Main activity = (Main) m_context;
		return activity.unlockAchievement(_ID, _iIndex);							
	}
	
	public int getSubmittedScoreIndex()
	{													
		Main activity = (Main) m_context;
	
		return activity.getSubmittedScoreIndex();	
	}
	
	public int getSubmittedScoreStatus()
	{						
		Main activity = (Main) m_context;

		return activity.getSubmittedScoreStatus();					
	}
	
	public int getSubmittedAchievementStatus()
	{
		Main activity = (Main) m_context;
		return activity.getSubmittedAchievementStatus();
	}
	
	public int getCurrentAchievementIndex()
	{
		Main activity = (Main) m_context;
		return activity.getCurrentAchievementIndex();
	}
	
	
	
	public void submitScore(String _ID, int _iScore, int index)
	{
		Main activity = (Main) m_context;
		activity.submitScore(_ID, _iScore, index);			
	}
	
	public void ShowLeaderboard(String ID)
	{
		Main activity = (Main) m_context;
		activity.ShowLeaderboard(ID);			
	}

	// ******************************************************************************************************************************
	// File management
	// ******************************************************************************************************************************
	long FileSize(String strFilename)
	{
		// Returns 0 when the asset can't be opened, including assets stored compressed, since
		// openFd can't open those.
		AssetManager assman = m_context.getAssets();
		long length = 0;

		// Open the file
		try
		{
			AssetFileDescriptor assdesc = assman.openFd(strFilename);
			length = assdesc.getLength();
			assdesc.close();
		}
		catch(IOException e)
		{

		}

		return length;
	}

	/**
	 * Makes a single read into data and returns its count. That count can be less than the asset
	 * length, and it is -1 for an empty asset when data is not empty. A failed open returns 0.
	 */
	int LoadFile(String strFilename, byte[] data)
	{
		AssetManager assman = m_context.getAssets();
		int bytesread = 0;

		// Open the file
		try
		{
			InputStream instr = assman.open( strFilename, AssetManager.ACCESS_BUFFER );
			bytesread = instr.read(data);
			instr.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return bytesread;
	}

	public String GetExternalStoragePath()
	{
		// Without external storage there is no folder, and the path is empty.
		File dir = m_context.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : "";
	}

	public String GetSDCardPath()
	{
		// Reports the internal files folder, the same path GetAppPath returns.
		W3_Log.Log("GetSDCardPath() -> " + m_context.getFilesDir().toString());

		return m_context.getFilesDir().toString();
	}

	public String GetAppPath()
	{
		return m_context.getFilesDir().toString();
	}

	// LaunchBrowser
	public void LaunchBrowser(String url)
	{
		// startActivity throws ActivityNotFoundException when no installed app handles the VIEW
		// intent for this URI.
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		m_context.startActivity(launchBrowser);
	}

	/**
	 * Set once in the constructor from ANDROID_ID and Build.MODEL.
	 */
	private String m_strDeviceID;
	private String m_strDeviceModel;

	// ******************************************************************************************************************************
	// Input management
	// ******************************************************************************************************************************
	public void OnInput(int nCmd, int nButton, float fX, float fY, float fPressure)
	{
		// Input arriving before onSurfaceCreated finishes is dropped, not queued.
		if(m_bInitialized)
		{
			nativeOnInput(nCmd, nButton, fX, fY, fPressure);
		}
	}

	// ******************************************************************************************************************************
	// Audio
	// ******************************************************************************************************************************
	private TTAudioMixer m_AudioMixer;

	// ******************************************************************************************************************************
	// Keyboard management
	// ******************************************************************************************************************************
	public void hideKeyboard()
	{
		// Posting on the keyboard view runs the hide on the UI thread 100 ms later. The one
		// runnable instance is reused for every call.
		W3_Log.Log("hideKeyboard() called from C++");

		Main.m_KeyboardView.postDelayed(m_hideKeyboardRunnable, 100);	
	}

	public void showKeyboard(String strText, int mode, boolean bLeadingCapital)
	{
		// Mode and capital flag are kept so a later reopen can reuse them; the text itself is
		// saved only by OnPause.
		iKeyboardMode = mode;
		bKeyboardCap = bLeadingCapital;

		// The shared runnable holds a single set of parameters. If two calls are posted before the
		// first runs, both runs show the latest values.
		m_showKeyboardRunnable.SetParam(strText, mode, bLeadingCapital);

		Main.m_KeyboardView.postDelayed(m_showKeyboardRunnable, 100);		
	}

	public void setKeyboardText( String strText )
	{
		Main mainActivity = (Main)m_context;
		m_setKeyboardTextRunnable.SetParam(strText);
		// runOnUiThread runs the runnable at once when already on the UI thread, and queues it
		// otherwise.
		mainActivity.runOnUiThread(m_setKeyboardTextRunnable);
	}
	
	/**
	 * Holds the renderer weakly, so the registered receiver does not keep it alive. Broadcasts
	 * that arrive after the renderer is collected are ignored.
	 */
	private static class ExtStorageCheckerReceiver extends BroadcastReceiver 
	{
		private final WeakReference<GERenderer> mRenderer; 
		
		public ExtStorageCheckerReceiver(GERenderer renderer) 
		{
			mRenderer = new WeakReference<GERenderer>(renderer);
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) 
			{
				renderer.UpdateExternalStorageState();
			}
		}
	}
	
	private final ExtStorageCheckerReceiver m_extStorageRec = new ExtStorageCheckerReceiver(this);  
	
	/**
	 * Asks the Main activity to hide the keyboard, if the renderer is still reachable.
	 */
	private static class RunnableHideKeyboard implements Runnable 
	{
		private final WeakReference<GERenderer> mRenderer; 
		
		public RunnableHideKeyboard(GERenderer renderer) 
		{
			mRenderer = new WeakReference<GERenderer>(renderer);
		}

		@Override
		public void run() 
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) 
			{
				Main mainActivity = (Main)renderer.m_context;
				mainActivity.HideKeyboard();
			}
		}
	}
	
	private final RunnableHideKeyboard m_hideKeyboardRunnable = new RunnableHideKeyboard(this); 
	
	/**
	 * Shows the text view, loads the text with the watcher off, then turns the watcher back on.
	 * Selecting all means the first keystroke replaces the text. It ends by asking Main to show
	 * the keyboard in the given mode.
	 */
	private static class RunnableShowKeyboard implements Runnable 
	{
		private final WeakReference<GERenderer> mRenderer; 
		
		private String m_sText;
		private int m_iMode;
		private boolean m_bLeadingCapital;
		
		public RunnableShowKeyboard(GERenderer renderer) 
		{
			mRenderer = new WeakReference<GERenderer>(renderer);
			
			m_iMode = 0;
			m_bLeadingCapital = false;
		}

		public void SetParam(String strText, int mode, boolean bLeadingCapital)
		{
			m_sText = strText;
			m_iMode = mode;
			m_bLeadingCapital = bLeadingCapital;
		}
		
		@Override
		public void run() 
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) 
			{
				Main mainActivity = (Main)renderer.m_context;

				// Show the text view
				Main.m_KeyboardView.setVisibility(View.VISIBLE);
				
				Main.m_KeyboardView.SetTextWatcherActive(false);
				Main.m_KeyboardView.setText(m_sText);
				Main.m_KeyboardView.SetTextWatcherActive(true);
				Main.m_KeyboardView.selectAll();
				Main.m_KeyboardView.requestFocus();
				mainActivity.ShowKeyboard(m_iMode, m_bLeadingCapital);
			}
		}
	}
	
	private final RunnableShowKeyboard m_showKeyboardRunnable = new RunnableShowKeyboard(this);  
	
	/**
	 * Replaces the view's text with the watcher off and puts the cursor at its end. The text must
	 * not be null, or length() throws.
	 */
	private static class RunnableSetKeyboardText implements Runnable 
	{
		private final WeakReference<GERenderer> mRenderer; 
		
		public RunnableSetKeyboardText(GERenderer renderer) 
		{
			mRenderer = new WeakReference<GERenderer>(renderer);
		}

		private String m_sText;

		public void SetParam(String strText)
		{
			m_sText = strText;
		}
		
		@Override
		public void run() 
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) 
			{
				GEKeyboardView keyboardView = Main.m_KeyboardView;

				// Unhook the text watcher
				keyboardView.SetTextWatcherActive(false);

				// Set the text
				keyboardView.setText(m_sText);

				// Re-hook the text watcher
				keyboardView.setSelection(m_sText.length());
				keyboardView.SetTextWatcherActive(true);
			}
		}
	}
	
	private final RunnableSetKeyboardText m_setKeyboardTextRunnable = new RunnableSetKeyboardText(this);  
	
	/**
	 * Builds a dialog that the back key can't dismiss, with one neutral button, on the UI thread,
	 * using the renderer's context.
	 */
	private static class Runnable3GWarning implements Runnable 
	{
		private final WeakReference<GERenderer> mRenderer; 
		
		public Runnable3GWarning(GERenderer renderer) 
		{
			mRenderer = new WeakReference<GERenderer>(renderer);
		}

		private String m_sTitle;
		private String m_sMessage;
		private String m_sOK;

		public void SetParam(String strTitle, String strMessage, String strOK)
		{
			m_sTitle = strTitle;
			m_sMessage = strMessage;
			m_sOK = strOK;
		}
		
		/**
		 * Shared by every dialog this class creates: a click dismisses it and clears the popup
		 * flag, which lets onDrawFrame stop drawing without focus again.
		 */
		private static final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancel the dialog
				dialog.cancel();
				GERenderer.m_PopUpVisible = false;
			}
		};
		
		@Override
		public void run() 
		{
			GERenderer renderer = mRenderer.get();
			if (renderer != null) 
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(renderer.m_context);

				// Basic properties
				dialogBuilder.setTitle(m_sTitle);
				dialogBuilder.setMessage(m_sMessage).setCancelable(false).setNeutralButton(m_sOK, dialogOnClickListener);

				// Create the alert
				AlertDialog dialog = dialogBuilder.create();

				// Show the alert
				dialog.show();
			}
		}
	}
	
	private final Runnable3GWarning m_on3GWarningRunnable = new Runnable3GWarning(this); 
	
	/**
	 * The popup flag is set before posting, so frames keep drawing once focus moves to the dialog.
	 * A later call overwrites the runnable's title, message and button text.
	 */
	private void onCreate3GWarning(String _title, String _message, String _OK)
	{
		Activity activity = (Activity)m_context;
		
		GERenderer.m_PopUpVisible = true;
		
		m_on3GWarningRunnable.SetParam(_title, _message, _OK);
		
		activity.runOnUiThread(m_on3GWarningRunnable);		
	}
}

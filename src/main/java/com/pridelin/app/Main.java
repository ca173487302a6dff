/*
 * Hosts a game whose logic lives in the native library loaded below, and forwards lifecycle
 * events, keys, battery state, purchases, analytics, ads and game-service calls between that
 * native side and the inherited API layer. Startup runs in order: onCreate captures display
 * metrics and starts the API layer and its license check; a later LaunchW3 call posts GameRunnable
 * to the UI thread, which builds the GL surface with a keyboard overlay, registers the battery
 * receiver and initializes the managers. Views, App and the created flag are static, so the static
 * close runnable and later activity instances share them. onDestroy undoes the launch steps and
 * clears the shared state.
 */
package com.pridelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.pridelin.app.API_Interface_Implementation_Package.API_Interface_Implementation;
import com.pridelin.app.Logging.W3_Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Main extends API_Interface_Implementation
{

	/**
	 * Values for ShowKeyboard's keyboardType; any other value gets the normal text keyboard.
	 */
	public static final int					KEYBOARD_NORMAL		= 0;
	public static final int					KEYBOARD_NUMBERS	= 1;
	public static final int					KEYBOARD_EMAIL		= 2;
	public static final int					KEYBOARD_PHONE		= 3;
	public static final int					KEYBOARD_PASSWORD	= 4;

	public static final String		PROPERTY_APP_VERSION	= "AppVersion";

	/**
	 * Static so closeRunnable, which has no activity instance, can tear the views down; each stays
	 * null until GameRunnable runs.
	 */
	public static RelativeLayout			m_Views				= null;
	public static GEGLSurfaceView			m_GLView			= null;
	public static GEKeyboardView			m_KeyboardView		= null;
	/**
	 * Set in onCreate and cleared in onDestroy; GameRunnable registers the receiver and
	 * initializes the managers through it, so a launch needs onCreate to have run first.
	 */
	public static Main						App					= null;
	/**
	 * Static guard that makes a second activity instance skip all setup in onCreate; onDestroy
	 * resets it.
	 */
	public static boolean					m_bActivityCreated	= false;

	static
	{
		// Runs when the class is first loaded, before any instance exists, so the native methods
		// are bound before onCreate calls nativeOnCreateCallback.
		System.loadLibrary("Worms3Android");
	}

	/**
	 * Screen width in inches, as tested in LowResCompensate.
	 */
	private final float						LOW_RES_THRESHOLD	= 4;

	/**
	 * Filled once in onCreate; GameRunnable sizes the GL view from it and LowResCompensate reads
	 * it.
	 */
	public DisplayMetrics					m_metrics			= new DisplayMetrics();
	/**
	 * Becomes true only at the end of GameRunnable, so onDestroy and the Back key can tell whether
	 * the launch finished.
	 */
	private boolean							m_bInitialized		= false;

	public boolean							m_bPaused			= false;
	
	/**
	 * A single receiver and a single setter exist per activity; each broadcast overwrites the
	 * setter's fields before posting it.
	 */
	private BroadcastReceiver				m_batteryReceiver	= new BatteryReceiver(this);
	private RunnableSetBattery				m_batterySetter		= new RunnableSetBattery(this);
	private GameRunnable					m_gameRunnable		= new GameRunnable(this);
	private String							m_strAPKPath;

	/**
	 * Carries the last battery reading from the receiver to the UI thread; the weak reference
	 * keeps a posted runnable from holding a destroyed activity alive.
	 */
	private static class RunnableSetBattery implements Runnable
	{
		private final WeakReference<Main> mActivity;
		
		private float						fBatteryPct;
		private boolean						bIsCharging;
		private boolean						bUsbCharge;
		private boolean						bAcCharge;
		
		public RunnableSetBattery(Main activity)
		{
			mActivity = new WeakReference<Main>(activity);
		}
		
		private void SetParam(float bat, boolean charging, boolean usbcharge, boolean accharge)
		{
			fBatteryPct = bat;
			bIsCharging = charging;
			bUsbCharge = usbcharge;
			bAcCharge = accharge;
		}
		@Override
		public void run()
		{
			Main activity = mActivity.get();
			if (activity != null)
			{
				// A charger type counts only while the status is charging or full, so a USB cable
				// on a discharging status reports neither type.
				activity.nativeSetBatteryStatus(fBatteryPct, bIsCharging && bUsbCharge, bIsCharging && bAcCharge);
			}
		}
	}
	
	/**
	 * Builds the whole game UI; it is posted by LaunchGame and needs onCreate to have filled
	 * m_metrics and set App.
	 */
	private static class GameRunnable implements Runnable
	{
		private final WeakReference<Main> mActivity;
	
		public GameRunnable(Main activity)
		{
			mActivity = new WeakReference<Main>(activity);
		}
		@Override
		public void run()
		{
			Main activity = mActivity.get();
			if (activity != null)
			{
				// The larger side is always passed first, so the surface is created landscape:
				// metrics of 720 by 1280 give a view built with 1280 and 720.
				if (activity.m_metrics.widthPixels > activity.m_metrics.heightPixels)
				{
					m_GLView = new GEGLSurfaceView(activity, activity.m_metrics.widthPixels, activity.m_metrics.heightPixels);
				}
				else
				{
					m_GLView = new GEGLSurfaceView(activity, activity.m_metrics.heightPixels, activity.m_metrics.widthPixels);
				}
				m_GLView.m_Renderer.m_DisplayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				m_GLView.setId(229446304);
	
				W3_Log.Log("IN LaunchGame --> SetToResume");
				m_GLView.m_Renderer.SetToResume();
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					// dim the system bars
					m_GLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
				// Created after the GL view because it is given that view; added second, it sits
				// above it in the layout.
				m_KeyboardView = new GEKeyboardView(activity, m_GLView);
				m_KeyboardView.setId(-625958611);
	
	
				m_Views = new RelativeLayout(activity);
				m_Views.setId(24500765);
				m_Views.addView(m_GLView);
				m_Views.addView(m_KeyboardView);
	
				// Hidden until ShowKeyboard makes it visible.
				m_KeyboardView.setVisibility(View.INVISIBLE);
	
	
				activity.setContentView(m_Views);
				
				//battery
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);		
				// Registering here, not in onCreate, is why onDestroy unregisters only once
				// m_bInitialized is set.
				App.registerReceiver(activity.m_batteryReceiver, filter);
				
				W3_Log.Log("Facebook Manager initialization");
				FacebookManager facebookMan = FacebookManager.getInstance();
				facebookMan.initialize(App);
			
				W3_Log.Log("Network Manager initialization");
				NetworkManager networkMan = NetworkManager.getInstance();
				networkMan.initialize(App);
			
				W3_Log.Log("View Manager initialization");
				ViewManager viewMan = ViewManager.getInstance();
				viewMan.initialize(App);
			
				// Set last, so an exception in any step above leaves it false and onDestroy skips
				// the unregister.
				activity.m_bInitialized = true;
			}
		}
	}
	
	// Communication to native code.
	private native void nativeIAPSetBindingStatus(boolean bIsConnected);
	private native void nativeIAPPostInitialise();
	private native ArrayList<String> nativeIAPCreateProductList();
	private native void nativeOnCreateCallback();

	private native void nativeIAPRestart();
	private native void nativeIsAvailable(boolean bAvailable);

	private native void nativeSetBatteryStatus(float fBatteryPct, boolean bUsbCharging, boolean bAcCharging);
	private native void nativeIAPAddItem(String pID, String pCurrencyCode, String pPrice, String pTitle, String pDescription,	boolean pBSubscription, String pPremiumJson);
	private native void nativeIAPEditItem(String pID, boolean pBSubscription, String pPremiumJson);	
	private native void nativeIAPPurchaseCompleted(boolean bSuccess, String pToken);	

	private native void nativeSignInSucceeded();
	public native void nativeSignOutSucceeded();
	private native void nativeAchievementPostResult(boolean _Achievement);
	private native void nativeGotDetailsCallback();
	
	/**
	 * Turns each sticky battery broadcast into a fraction and charge flags, then hands them to the
	 * UI thread through the shared setter.
	 */
	private static class BatteryReceiver extends BroadcastReceiver
	{
		private final WeakReference<Main> mActivity;
		public BatteryReceiver(Main activity)
		{
			mActivity = new WeakReference<Main>(activity);
		}
		
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Main activity = mActivity.get();
			
			if (activity != null)
			{
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		        // A scale default of 1 avoids a division by zero when the extra is missing.
		        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		        
		        // A level of 45 on a scale of 100 gives 0.45, so native receives a fraction in 0
		        // to 1, not a percentage.
		        float batteryPct = level / (float)scale;
		        
		        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
		                             status == BatteryManager.BATTERY_STATUS_FULL;
		        
		        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		        
		        activity.m_batterySetter.SetParam(batteryPct, isCharging, usbCharge, acCharge);
		        activity.runOnUiThread(activity.m_batterySetter);
			}
		}
		
	}

	/**
	 * Maps a dotted key to a string resource: "menu.title" looks up the string named menu_title in
	 * this package.
	 */
	public static String GetLocalizedString(Context pContext, String key)
	{
		String Result = null;
		Resources res = pContext.getResources();
		try
		{
			String resourceKey = key.replace('.', '_');
			// An unknown name yields identifier 0, getString then throws, and the catch returns
			// the key itself, so callers always get a non-null string unless the resource lookup
			// returns one.
			int id = res.getIdentifier(resourceKey, "string", pContext.getPackageName());
			Result = res.getString(id);
		}
		catch (Exception EE)
		{
			W3_Log.Log("Get localized string exception: " + EE.toString());
			return key;
		}

		return Result;
	}

	/**
	 * Returns "0" when the package info cannot be read.
	 */
	public String GetAppVersion()
	{
		String Result = "0";
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			Result = info.versionName;
		}
		catch (Exception EE)
		{
			W3_Log.Log("Get version exception: " + EE.toString());
		}

		return Result;
	}
	
	/**
	 * Same lookup as GetAppVersion, but the integer version code turned into text, with "0" on
	 * failure.
	 */
	public String GetAppVersionCode()
	{
		String Result = "0";
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			Result = String.valueOf(info.versionCode);
		}
		catch (Exception EE)
		{
			W3_Log.Log("Get version code exception: " + EE.toString());
		}

		return Result;
	}

	/**
	 * Reads total memory from the first line of the kernel's meminfo file and returns it in bytes,
	 * or -1 on any failure.
	 */
	public long GetDeviceMemorySize()
	{
		long Result = -1;
		
		String modelID = null;
		String path = "/proc/meminfo";
		
		try
		{
			FileReader reader = new FileReader(path);
			BufferedReader bf = new BufferedReader(reader, 8192);
			modelID = bf.readLine();
			bf.close();	
		
			String[] tokens = modelID.split("\\s+");
			for (String token : tokens) 
			{
				W3_Log.Log(modelID, token + "\t");
			}
			
			// For "MemTotal: 1897212 kB" the tokens are the label, the number and the unit, giving
			// 1897212 * 1024 = 1942745088; the long constant keeps the product from overflowing
			// int.
			Result = Integer.valueOf(tokens[1]) * 1024L; // value is in kB, convert to B
		}
		catch (Exception EE)
		{
			W3_Log.Log("Get device memory size exception: " + EE.toString());
		}

		return Result;
	}
    
    /**
     * Stores and returns the installed APK path, and throws instead of returning null when the
     * package is not found.
     */
    public String GetAPKPathMain()
	{
		// Return the path of the installed APK
	    W3_Log.Log("Main::Get APK Path Main");

	    PackageManager packMgmr = getPackageManager();
	    m_strAPKPath = null;

	    ApplicationInfo applicationInfo;
		try 
		{
			// Uses the Java package of this class as the application package name, so the two must
			// match.
			applicationInfo = packMgmr.getApplicationInfo(this.getClass().getPackage().getName(), 0);
	
		
	      
	    } catch (PackageManager.NameNotFoundException e) 
	    {
	      e.printStackTrace();
	      throw new RuntimeException("Unable to locate assets, aborting...");
	    }
	    
	    m_strAPKPath = applicationInfo.sourceDir;

	    W3_Log.Log( "Main::APK Path" + m_strAPKPath );
	    return m_strAPKPath;
	}
    
       
	public String GetExpansionPathMain()
	{
		// Return the expansion (obb) path
	    return API_GetExpansionPath();
	}

	public String GetPatchPathMain()
	{
		return "";
	}

	public String GetInternalStoragePathMain()
	{
		// Return the files directory
		return getFilesDir().getAbsolutePath();
	}

	/**
	 * Requires GameRunnable to have created m_KeyboardView; the leading-capital flag is applied
	 * only to the email and normal keyboards.
	 */
	public void ShowKeyboard(int keyboardType, boolean bLeadingCapital)
	{
		W3_Log.Log("ShowKeyboard()");
		InputMethodManager inputMM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		int capital = bLeadingCapital ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0;
		if (keyboardType == KEYBOARD_NUMBERS)
		{
			m_KeyboardView.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if( keyboardType == KEYBOARD_EMAIL )
		{
			m_KeyboardView.setInputType(
					InputType.TYPE_CLASS_TEXT | // Text class, so the variation and flags below take effect
					capital | // Sentence capital
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | // Suggestions off
					InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS // Email format keyboard
					);
		}
		else if( keyboardType == KEYBOARD_PHONE )
		{
			m_KeyboardView.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if( keyboardType == KEYBOARD_PASSWORD )
		{
			m_KeyboardView.setInputType(
					InputType.TYPE_CLASS_TEXT | // Text class, so the variation below takes effect
					InputType.TYPE_TEXT_VARIATION_PASSWORD // Password format keyboard
					);
		}
		else
		{
			m_KeyboardView.setInputType(
					InputType.TYPE_CLASS_TEXT | // Text class, so the variation and flags below take effect
					capital | // Capitalisation set by values in text entry box
					InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | // Multi-line IME
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS // Suggestions off
					);
		}
		// Forced show opens the soft keyboard even without a user tap, targeting the overlay view
		// that receives the text.
		inputMM.showSoftInput(m_KeyboardView, InputMethodManager.SHOW_FORCED);
		m_KeyboardView.setVisibility(View.VISIBLE);
	}

	public void HideKeyboard()
	{
		W3_Log.Log("Main.HideKeyboard()");
		InputMethodManager inputMM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMM.hideSoftInputFromWindow(m_KeyboardView.getWindowToken(), 0);
		// GONE, unlike the INVISIBLE used at launch, also drops the view from layout.
		m_KeyboardView.setVisibility(View.GONE);
	}

	@Override
	public void TerminateApp()
	{
		EndApp();
	}

	/**
	 * Finishes the activity and then kills the process, so nothing queued after this call runs.
	 */
	public void EndApp()
	{
		App.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void Fuse_RegisterEvent(String strEvent)
	{
		AnalyticsRegisterEvent(strEvent);
	}
	
	public void Fuse_RegisterEvent3(String strEvent, String strArg0, String strArg1)
	{
		AnalyticsRegisterEvent3(strEvent, strArg0, strArg1);
	}
	
	public void Fuse_UpdateCurrency(int iCurrencyType, int iQuantity)
	{
		//Used to update the analytics dictionary
		AnalyticsUpdateCurrency(iCurrencyType, iQuantity);
	}
	
	public int Fuse_GetValue(String str_Key)
	{
		return AnalyticsGetValue(str_Key);
	}

	public float Fuse_GetValueF(String str_Key)
	{
		return AnalyticsGetValueF(str_Key);
	}
	
	public boolean Fuse_GetValueB(String str_Key)
	{
		return AnalyticsGetValueB(str_Key);
	}
	
	public String  Fuse_GetString(String str_Key)
	{
		return AnalyticsGetString(str_Key);
	}
	
	public void Fuse_PrintAll()
	{
		AnalyticsPrintDictionary();
	}
	
	public void Fuse_DisplayNotification()
	{
		AnalyticsDisplayNotification();
	}

	public void IAP_PurchaseItem(String _Item)
	{
		IAPPurchaseItem(_Item);		
	}

	@Override
	public void IAPAddItem(String id, String currencyCode, String price, String title, String description, boolean subscription, String premiumInfo ) 
	{
		nativeIAPAddItem(id, currencyCode, price, title, description, subscription, premiumInfo );
	}
	
	@Override
	public void IAPEditItem(String id, boolean subscription, String premiumInfo ) 
	{
		nativeIAPEditItem(id, subscription, premiumInfo );
	}	
	
	@Override
	public void IAPPurchaseComplete_CB(boolean pSuccess, String payload) 
	{
		nativeIAPPurchaseCompleted(pSuccess, payload);
	}

	@Override
	public void IAPPostInit()
	{
		nativeIAPPostInitialise();
	}
	
	@Override
	public void IAPSetBindingStatus(boolean bIsConnected)
	{
		nativeIAPSetBindingStatus(bIsConnected);
	}
	@Override
	public ArrayList<String> IAPCreateProductList()
	{
		return nativeIAPCreateProductList();
	}
	
	@Override
	public void IAPReset()
	{
		nativeIAPRestart();
	}
	
	// On device activity creator
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A repeated creation still calls super.onCreate, which the platform requires, but skips
		// native and API setup a second time.
		if(m_bActivityCreated)
		{
			super.onCreate(savedInstanceState);
			W3_Log.Log("Main::onCreate() already created, return!");
			return;
		}

		enableDebugLog(W3_Log.IsEnabled(), "W3");
		
		// Called before App is set and before super.onCreate.
		nativeOnCreateCallback(); // tell the native side that the activity is created.
		m_bActivityCreated = true;

		W3_Log.Log("Main:onCreate");
		App = this;

		// hide app title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature must be requested before content is set, so it precedes super.onCreate
		// and the later setContentView.
		super.onCreate(savedInstanceState);

		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// keep backlight on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// initialize display metrics
		Display display = getWindowManager().getDefaultDisplay();

        //determine the exact dimensions
		display.getMetrics(m_metrics);
        // Pixels divided by dots per inch gives the screen size in inches, the same value
        // LowResCompensate tests.
        W3_Log.Log("Exact dimensions: "+m_metrics.widthPixels/m_metrics.xdpi + " * "+m_metrics.heightPixels/m_metrics.ydpi);
		
		API_Init();
		API_StartLicenseCheck();
	}

	@Override
	public void LaunchW3(Context context)
	{
		// The only path to LaunchGame shown here, so the game UI is built only once this override
		// is called.
		LaunchGame(context);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The API layer sees every result first; the request code then picks the single manager
		// that also receives it.
		API_OnActivityResult(requestCode, resultCode, data);
		
		// request codes from ms_kRequestCode upwards belong to facebook
		if (requestCode >= FacebookManager.ms_kRequestCode)
		{
			FacebookManager facebookMan = FacebookManager.getInstance();
			facebookMan.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			ViewManager viewManager = ViewManager.getInstance();
			viewManager.onActivityResult(requestCode, resultCode, data);
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		AudioManager audioman = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		switch (keyCode)
		{
			// Volume keys always drive the music stream and show the system volume bar.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (audioman != null)
				{
					audioman.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (audioman != null)
				{
					audioman.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				// A showing ad takes Back first: onBackPressed is never reached, as every key is
				// consumed here.
				if (API_OnBackpress())
				{
					break;
				}
				// A GL view reporting 1 from onBack closes the whole app; other values leave it
				// running.
				if (m_GLView != null)
				{
					if (m_GLView.onBack() == 1)
					{
						close();
					}
				}
				else if (!m_bInitialized)
				{
					// back button before the game is launched.
					moveTaskToBack(true);
				}
				break;
		}
		return true;
	}

	private void LaunchGame(Context context)
	{
		W3_Log.Log("LaunchGame() @@@@@@@@");
		// Posted to the UI thread because view creation and setContentView must run there,
		// whatever thread calls LaunchW3.
		runOnUiThread(m_gameRunnable);
	}
	
	@Override
	public void onBackPressed()
	{
		// if the API layer handles the back press, let it do so
		if(!API_OnBackpress())
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The GL view is null before launch and after close, so each lifecycle step checks it.
		if (m_GLView != null)
		{
			m_GLView.onResume();
		}
		API_OnResume();
		// Services may change while paused, so native is told the current availability on every
		// resume.
		UpdateServiceAvailability(); // check again on resume.
		m_bPaused = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		API_OnStart();
	}
	
	boolean ShowChartboostMoreApps()
	{
		return DisplayMoreApps();
	}
	
	boolean IsChartboostMoreAppsCached()
	{
		return IsMoreAppsCached();
	}
	
	void DisplayChartboostInterstitial(int i_Location)
	{
		DisplayInterstitial(i_Location);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (m_GLView != null)
		{
			m_GLView.onStop();
		}
		
		API_OnStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (m_GLView != null)
		{
			m_GLView.onPause();
		}

		// Set after the GL view pauses and before the API layer is told.
		m_bPaused = true;

		API_OnPause();
	}

	@Override
	protected void onDestroy()
	{
		W3_Log.Log("Main::onDestroy()");
		super.onDestroy();
		if (m_GLView != null)
		{
			m_GLView.onDestroy();
			m_GLView = null;
		}

		// Clearing the static guard and App lets a later instance run the full onCreate.
		m_bActivityCreated = false;
		App = null;
		
		// The battery receiver is registered only by the launch, so an instance that never
		// launched (or skipped setup) has none to unregister.
		if (m_batteryReceiver != null && m_bInitialized)
		{
			unregisterReceiver(m_batteryReceiver);
		}
		
		// Each manager is deinitialized even when the launch never initialized it.
		FacebookManager facebookMan = FacebookManager.getInstance();
		facebookMan.deinitialize();
		
		NetworkManager networkMan = NetworkManager.getInstance();
		networkMan.deinitialize();
		
		ViewManager viewMan = ViewManager.getInstance();
		viewMan.deinitialize();
	}
	
	
	/**
	 * Static so it captures no activity; it works only on the static view fields and ends the
	 * process.
	 */
	private static final Runnable closeRunnable = new Runnable()
	{
		@Override
		public void run()
		{

			W3_Log.Log("close() -> m_Views.removeAllViews();");
			try
			{
				// Each teardown step is guarded because the fields may already be null, as after
				// onDestroy, and a failure must not stop the exit below.
				m_Views.removeAllViews();
			}
			catch (Exception E)
			{
			}

			W3_Log.Log("close() -> m_GLView.onDestroy();");
			try
			{
				m_GLView.onDestroy();
			}
			catch (Exception E)
			{
			}

			W3_Log.Log("close() -> m_GLView = null;");
			m_GLView = null;

			W3_Log.Log("close() -> m_KeyboardView = null;");
			m_KeyboardView = null;

			W3_Log.Log("close() -> m_Views = null;");
			m_Views = null;

			W3_Log.Log("close() -> System.exit(0);");
			try
			{
				// System.exit does not return, so the final log line runs only if the exit throws.
				System.exit(0);
			}
			catch (Exception E)
			{
				W3_Log.Log("close()->System.exit(0) caught exception");
			}

			W3_Log.Log("close() -> Done");
		}
	};

	public void close()
	{
		runOnUiThread(closeRunnable);
	}
	
	public void UpdateServiceAvailability()
	{
		// Asks the API layer and reports the answer to native whether it is true or false.
		boolean bIsAvailable = IsServiceAvailable();
		if (bIsAvailable)
		{//services are available
			W3_Log.Log("Services are available");
		}
		else
		{
			W3_Log.Log("Services are unavailable!");
		}		
		
		nativeIsAvailable(bIsAvailable);
	}
	
	
	// Achievements
	public boolean unlockAchievement(String _ID, int _iIndex)
	{
		return UnlockAchievement(_ID, _iIndex);
	}
	
	public int getSubmittedScoreIndex()
	{
		return GetCurrentUploadIndex();
	}
	
	public int getSubmittedScoreStatus()
	{
		return GetCurrentUploadState();
	}
	
	public int getSubmittedAchievementStatus()
	{
		return GetCurrentAchievementState();
	}
	
	public int getCurrentAchievementIndex()
	{
		return GetCurrentAchievementIndex();
	}
	
	public void submitScore(String _LeaderBoardID, int _iScore, int _index)
	{
		SubmitScoreToLeaderboard(_LeaderBoardID, _iScore, _index);
	}
	
	public void ShowLeaderboard(String ID)
	{
		ShowLeaderboardViaID(ID);
	}
	
	public void ShowAllLeaderboards()
	{
		ShowLeaderboardsSelect();
	}
	
	public void SignIn()
	{
		// Does nothing when already signed in; otherwise it marks a pop-up as visible in
		// GERenderer before the sign-in flow starts.
		if(!IsSignedInToService())
		{
			GERenderer.m_PopUpVisible = true;
			SignInToService();
		}	
	}
	
	public void SignOut()
	{
		SignOutOfService();
	}
	
	@Override
	public void SignInSucceeded_CB()
	{
		W3_Log.Log("sign in worked");
		// Native hears of the sign-in before the user info is read, so a missing ID or name then
		// also produces a sign-out notification.
		nativeSignInSucceeded();
		GetUserInfo();
	}
	
	@Override
	public void SignOutSucceeded_CB()
	{
		W3_Log.Log("sign in failed");
		ClearUserInfo();
		nativeSignOutSucceeded();
	}
	
	@Override
	public void UpdateServiceAvailability_CB(boolean bIsAvailable)
	{
		nativeIsAvailable(bIsAvailable);
	}
	
	//////////////////////
	// UserInfo Methods //
	//////////////////////
	
	// String variables that hold the user's ID and Name on the game service if logged in, null otherwise.
	// GetUserInfo fills the ID and name, and ClearUserInfo nulls them.
	String m_sCurrentUserIDNumber;
	String m_sCurrentUserName;
	String sCurrentEmail;

	public void ShowAchievements()
	{
		ShowAchievementsScreen();
	}
	
	/**
	 * Caches the email in sCurrentEmail on each call as well as returning it.
	 */
	String GetCurrentEmail()
	{	
		sCurrentEmail = GetCurrentAccountEmail();	
		return sCurrentEmail;		
	}
	
	// Retrieves the user's ID and their name and sets up class values appropriately
	public void GetUserInfo()
	{
		// Both values come from the API layer and stay cached until ClearUserInfo or the next
		// call.
		m_sCurrentUserIDNumber = GetCurrentAccountID();
		m_sCurrentUserName = GetCurrentAccountUsername();
		
		// If either values are null then there is no user
		if (m_sCurrentUserIDNumber == null ||
			m_sCurrentUserName == null)
		{
			// Reuses the sign-out callback, which clears both fields and tells native, so a
			// partial identity is never kept.
			SignOutSucceeded_CB();
		}
	}
	
	String GetCurrentUserID()
	{
		W3_Log.Log("UserInfo GetCurrentUserID returning: " + m_sCurrentUserIDNumber);
		return m_sCurrentUserIDNumber;
	}
	
	String GetCurrentUserName()
	{
		W3_Log.Log("UserInfo GetCurrentUserName returning: " + m_sCurrentUserName);
		return m_sCurrentUserName;
	}
	
	void ClearUserInfo()
	{
		m_sCurrentUserIDNumber = null;
		m_sCurrentUserName = null;
	}
	
	/**
	 * A width of 800 px at 240 dpi is about 3.33 inches, below 4, so true; 1280 px at 320 dpi is
	 * exactly 4, so false.
	 */
	public boolean LowResCompensate()
	{	
		W3_Log.Log("Exact dimensions: "+m_metrics.widthPixels/m_metrics.xdpi + " * "+m_metrics.heightPixels/m_metrics.ydpi);
		boolean res = (m_metrics.widthPixels/m_metrics.xdpi) < LOW_RES_THRESHOLD;
		W3_Log.Log("Low res? "+res);
		return res;
	}
};

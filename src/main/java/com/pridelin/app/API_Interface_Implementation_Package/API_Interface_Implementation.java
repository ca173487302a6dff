/*
 * Connects the engine's API_Interface calls to push registration, the expansion download, the
 * licence check, game services, the store, analytics and ads, and passes results back through
 * abstract callbacks that a subclass supplies. API_Init starts push registration, the download
 * check, analytics, the ad cache and the store binding, and the overridden onDestroy ends them
 * through API_OnDestroy. The store binding is held in m_store, which the binding callbacks,
 * IAPPurchaseItem and API_OnActivityResult all read. Results of screens opened with
 * startActivityForResult come back through API_OnActivityResult and are routed by request code.
 * Achievement and score results are not pushed to the engine; they are stored as status and index
 * pairs that the engine polls through the GetCurrent methods.
 */
package com.pridelin.app.API_Interface_Implementation_Package;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ads.AdNetwork;
import com.analytics.AnalyticsService;
import com.android.vending.billing.StoreService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GameServices;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.licensing.LicenseChecker;
import com.pridelin.app.API_Interface_Package.API_Interface;
import com.pridelin.app.GCM.GoogleCloudMessagingManager;
import com.pridelin.app.GEDownloaderService;
import com.pridelin.app.LeaderboardUploadStatus.LeaderboardUploadStatus;

import java.util.Map;

/**
 * The outside services behind the game: licence, expansion file, push registration, game services,
 * store, analytics and ads. Main supplies the callbacks that reach the engine.
 */
public abstract class API_Interface_Implementation extends FragmentActivity implements API_Interface
{
	/**
	 * Request codes of this layer's screens, apart from ViewManager's (1 upwards) and
	 * FacebookManager's (64700 upwards).
	 */
	private static final int ms_kSignInRequestCode = 9001;
	/**
	 * Shared by the achievements and leaderboard screens; API_OnActivityResult has no branch for
	 * this code, so those results are dropped.
	 */
	private static final int ms_kServiceScreenRequestCode = 9002;
	/**
	 * Marks the store's purchase screen; its result completes the purchase recorded in
	 * m_strPurchaseItem.
	 */
	private static final int ms_kPurchaseRequestCode = 10001;

	/**
	 * Set through enableDebugLog; only API_OnActivityResult reads these two fields.
	 */
	private boolean m_bDebugLog = false;
	private String m_strDebugTag = null;

	/**
	 * One GameServices instance holds the sign-in state that signIn, signOut, the account getters
	 * and the uploads all use.
	 */
	private final GameServices m_games = new GameServices();
	private final AdNetwork m_ads = new AdNetwork();
	/**
	 * Stays null until API_Init runs, so every analytics method depends on API_Init having run
	 * first.
	 */
	private AnalyticsService m_analytics = null;

	/**
	 * Set while the store is bound, null otherwise.
	 */
	private StoreService m_store = null;
	/**
	 * The purchase result arrives with only a request code, result code and intent, so the item is
	 * kept here to name it in IAPPurchaseComplete_CB.
	 */
	private String m_strPurchaseItem = null;

	/**
	 * Each state starts as kSuccess, is set to kPending when a request is sent and ends as
	 * kSuccess or kFailure when the listener fires; the index echoes the caller's value so the
	 * engine can tell which request the state belongs to.
	 */
	private LeaderboardUploadStatus m_uploadState = LeaderboardUploadStatus.kSuccess;
	private int m_iUploadIndex = 0;
	private LeaderboardUploadStatus m_achievementState = LeaderboardUploadStatus.kSuccess;
	private int m_iAchievementIndex = 0;

	/**
	 * When binding succeeds, every product returned for IAPCreateProductList is added before any
	 * owned purchase is applied, and IAPPostInit comes last, after both lists have been passed on.
	 */
	private final StoreService.Connection m_storeConnection = new StoreService.Connection()
	{
		@Override
		public void onBound(StoreService store)
		{
			m_store = store;
			IAPSetBindingStatus(true);
			for (StoreService.Product product : store.getProducts(IAPCreateProductList()))
			{
				IAPAddItem(product.id, product.currencyCode, product.price, product.title, product.description, product.subscription, product.json);
			}
			for (StoreService.Purchase purchase : store.getPurchases())
			{
				IAPEditItem(purchase.id, purchase.subscription, purchase.json);
			}
			IAPPostInit();
		}

		@Override
		public void onBindingLost()
		{
			// Clearing m_store makes later purchases fail at once and makes a purchase screen
			// still open count as failed.
			m_store = null;
			IAPReset();
		}
	};

	/**
	 * A null tag is passed to Log.d as given.
	 */
	public void enableDebugLog(boolean bEnabled, String strTag)
	{
		m_bDebugLog = bEnabled;
		m_strDebugTag = strTag;
	}

	// Main.onDestroy calls super.onDestroy, so this ends what API_Init started.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		API_OnDestroy();
	}

	/**
	 * Order: push registration, expansion download check, analytics, ad cache, store binding, and
	 * last the Play services availability report to the engine.
	 */
	@Override
	public void API_Init()
	{
		GoogleCloudMessagingManager gcm = GoogleCloudMessagingManager.getInstance();
		gcm.initialize(this);
		gcm.initiateRegistration();

		try
		{
			// Starts the expansion-file download only while this version's file is missing. A
			// lookup failure is only printed.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), GEDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		m_analytics = AnalyticsService.getInstance(this);
		m_ads.cacheMoreApps();
		StoreService.getInstance(this).bind(m_storeConnection);
		UpdateServiceAvailability_CB(IsServiceAvailable());
	}

	@Override
	public void API_OnDestroy()
	{
		GoogleCloudMessagingManager.getInstance().deinitialize();
		// m_store is null if the store never bound or the binding was lost, and unbind is skipped
		// in that case.
		if (m_store != null)
		{
			m_store.unbind(m_storeConnection);
		}
	}

	@Override
	public void API_StartLicenseCheck()
	{
		// The check runs asynchronously: allow continues to LaunchW3 with this activity, and
		// dontAllow ends the app through TerminateApp.
		LicenseChecker checker = new LicenseChecker(this, GEDownloaderService.BASE64_PUBLIC_KEY);
		checker.checkAccess(new LicenseChecker.Callback()
		{
			@Override
			public void allow()
			{
				LaunchW3(API_Interface_Implementation.this);
			}

			@Override
			public void dontAllow()
			{
				TerminateApp();
			}
		});
	}

	@Override
	public String API_GetExpansionPath()
	{
		// If the package lookup fails, the version stays 0 and the path names
		// main.0.<package>.obb; with version code 1 and package com.pridelin.app it is <obb
		// dir>/main.1.com.pridelin.app.obb.
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return getObbDir() + "/main." + versionCode + "." + getPackageName() + ".obb";
	}

	// None of the services needs the activity's lifecycle.
	@Override
	public void API_OnStart()
	{
	}

	@Override
	public void API_OnStop()
	{
	}

	@Override
	public void API_OnResume()
	{
	}

	@Override
	public void API_OnPause()
	{
	}

	@Override
	public void API_WindowFocusChanged(boolean hasFocus)
	{
	}

	@Override
	public void API_OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_bDebugLog)
		{
			Log.d(m_strDebugTag, "API_OnActivityResult " + requestCode + " " + resultCode);
		}

		// Any sign-in result other than RESULT_OK is reported as a sign-out, so the engine never
		// waits on a failed sign-in.
		if (requestCode == ms_kSignInRequestCode)
		{
			if (resultCode == RESULT_OK)
			{
				m_games.signIn(data);
				SignInSucceeded_CB();
			}
			else
			{
				SignOutSucceeded_CB();
			}
		}
		else if (requestCode == ms_kPurchaseRequestCode)
		{
			// A store lost while the purchase screen was open fails the purchase, as IAPPurchaseItem does.
			IAPPurchaseComplete_CB(resultCode == RESULT_OK && m_store != null && m_store.isPurchased(m_strPurchaseItem), m_strPurchaseItem);
		}
	}

	@Override
	public boolean API_OnBackpress()
	{
		// The ad network handles back first, and its answer is returned unchanged.
		return m_ads.closeAd();
	}

	//Ads
	@Override
	public void DisplayInterstitial(int interstitialID)
	{
		m_ads.showInterstitial(interstitialID);
	}

	@Override
	public boolean IsMoreAppsCached()
	{
		return m_ads.hasMoreApps();
	}

	@Override
	public boolean DisplayMoreApps()
	{
		boolean bShown = m_ads.showMoreApps();
		// Showing empties the cache, so the page is cached again, as at start.
		m_ads.cacheMoreApps();
		return bShown;
	}

	//Analytics
	@Override
	public void AnalyticsRegisterEvent(String eventID)
	{
		m_analytics.registerEvent(eventID);
	}

	@Override
	public void AnalyticsRegisterEvent3(String eventID, String param1, String param2)
	{
		m_analytics.registerEvent(eventID, param1, param2);
	}

	@Override
	public void AnalyticsUpdateCurrency(int balanceBeforeExpense, int expenseMonetaryValue)
	{
		m_analytics.updateCurrency(balanceBeforeExpense, expenseMonetaryValue);
	}

	@Override
	public void AnalyticsDisplayNotification()
	{
		m_analytics.displayNotification();
	}

	@Override
	public void AnalyticsPrintDictionary()
	{
		// Every configuration entry is printed to standard output, one key = value per line.
		for (Map.Entry<String, String> entry : m_analytics.getConfiguration().entrySet())
		{
			System.out.println(entry.getKey() + " = " + entry.getValue());
		}
	}

	// A missing or unreadable value reads as 0, 0f, false or null.
	@Override
	public int AnalyticsGetValue(String key)
	{
		try
		{
			// "12" gives 12. A null or non-integer value such as "1.5" makes parseInt throw
			// NumberFormatException, which gives 0.
			return Integer.parseInt(AnalyticsGetString(key));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public String AnalyticsGetString(String key)
	{
		return m_analytics.getConfiguration().get(key);
	}

	@Override
	public boolean AnalyticsGetValueB(String key)
	{
		// parseBoolean is true only for "true" in any case; null or any other text gives false.
		return Boolean.parseBoolean(AnalyticsGetString(key));
	}

	@Override
	public float AnalyticsGetValueF(String key)
	{
		try
		{
			// A null value makes parseFloat throw NullPointerException and bad text makes it throw
			// NumberFormatException; catching Exception turns both into 0f.
			return Float.parseFloat(AnalyticsGetString(key));
		}
		catch (Exception e)
		{
			return 0f;
		}
	}

	//Service
	@Override
	public boolean UnlockAchievement(String achievementID, int achievementProgress)
	{
		// The state becomes kPending before the request goes out, so a poll made in between sees
		// pending until the listener sets success or failure.
		m_iAchievementIndex = achievementProgress;
		m_achievementState = LeaderboardUploadStatus.kPending;
		m_games.unlockAchievement(achievementID, new GameServices.ResultListener()
		{
			@Override
			public void onResult(boolean bSuccess)
			{
				m_achievementState = bSuccess ? LeaderboardUploadStatus.kSuccess : LeaderboardUploadStatus.kFailure;
			}
		});
		// Returns the sign-in state at call time, not the unlock's outcome, which arrives later
		// through m_achievementState.
		return IsSignedInToService();
	}

	@Override
	public void SubmitScoreToLeaderboard(String leaderboardID, int score, int value)
	{
		// The caller's value is stored for GetCurrentUploadIndex; the score itself goes to the
		// leaderboard.
		m_iUploadIndex = value;
		m_uploadState = LeaderboardUploadStatus.kPending;
		m_games.submitScore(leaderboardID, score, new GameServices.ResultListener()
		{
			@Override
			public void onResult(boolean bSuccess)
			{
				m_uploadState = bSuccess ? LeaderboardUploadStatus.kSuccess : LeaderboardUploadStatus.kFailure;
			}
		});
	}

	@Override
	public void ShowAchievementsScreen()
	{
		startActivityForResult(m_games.getAchievementsIntent(), ms_kServiceScreenRequestCode);
	}

	@Override
	public void ShowLeaderboardsSelect()
	{
		startActivityForResult(m_games.getLeaderboardsIntent(), ms_kServiceScreenRequestCode);
	}

	@Override
	public void ShowLeaderboardViaID(String leaderboardID)
	{
		startActivityForResult(m_games.getLeaderboardIntent(leaderboardID), ms_kServiceScreenRequestCode);
	}

	@Override
	public boolean IsServiceAvailable()
	{
		// Only ConnectionResult.SUCCESS counts; any other status, such as missing or outdated
		// services, gives false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	@Override
	public boolean IsSignedInToService()
	{
		return m_games.isSignedIn();
	}

	@Override
	public void SignInToService()
	{
		startActivityForResult(m_games.getSignInIntent(), ms_kSignInRequestCode);
	}

	@Override
	public void SignOutOfService()
	{
		// Sign-out is reported at once, without waiting for any result.
		m_games.signOut();
		SignOutSucceeded_CB();
	}

	@Override
	public void ResetAllAchievements()
	{
		m_games.resetAchievements();
	}

	@Override
	public int GetCurrentUploadState()
	{
		// The engine receives the enum's numeric code, not the enum itself.
		return m_uploadState.getCode();
	}

	@Override
	public int GetCurrentUploadIndex()
	{
		return m_iUploadIndex;
	}

	@Override
	public String GetCurrentAccountEmail()
	{
		return m_games.getAccountEmail();
	}

	@Override
	public String GetCurrentAccountID()
	{
		return m_games.getAccountID();
	}

	@Override
	public String GetCurrentAccountUsername()
	{
		return m_games.getAccountName();
	}

	@Override
	public int GetCurrentAchievementState()
	{
		return m_achievementState.getCode();
	}

	@Override
	public int GetCurrentAchievementIndex()
	{
		return m_iAchievementIndex;
	}

	//Billing
	@Override
	public void IAPPurchaseItem(String item)
	{
		// With no store bound, the purchase fails at once for that item and no screen is opened.
		if (m_store == null)
		{
			IAPPurchaseComplete_CB(false, item);
			return;
		}
		m_strPurchaseItem = item;
		startActivityForResult(m_store.getPurchaseIntent(item), ms_kPurchaseRequestCode);
	}
}

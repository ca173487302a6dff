/*
 * Declares the full set of calls a platform implementation provides to the app: handlers shaped
 * like Android activity lifecycle callbacks, interstitial and more-apps display, analytics events
 * and typed value lookups, achievement and leaderboard service calls with sign-in, sign-out and
 * availability callbacks, and in-app purchase item management. It holds no state and no code, so
 * any call order or threading comes from the implementers and callers.
 */
package com.pridelin.app.API_Interface_Package;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public interface API_Interface
{
	public void API_OnStart();
	public void API_OnStop();
	public void API_OnResume();
	public void API_OnPause();
	public void API_OnDestroy();
	/**
	 * Takes the same parameter list as Activity.onActivityResult.
	 */
	public void API_OnActivityResult(int requestCode, int resultCode, Intent data);
	public void API_WindowFocusChanged(boolean hasFocus);
	/**
	 * Returns a boolean, unlike the other lifecycle-style methods, which return nothing.
	 */
	public boolean API_OnBackpress();
	public void API_Init();
	public String API_GetExpansionPath();

	public void DisplayInterstitial(int interstitialID);
	public void LaunchW3(Context context);
	public boolean IsMoreAppsCached();
	public boolean DisplayMoreApps();

	//Analytics
	public void AnalyticsRegisterEvent(String eventID);
	/**
	 * Same as AnalyticsRegisterEvent, with two extra string parameters.
	 */
	public void AnalyticsRegisterEvent3(String eventID, String param1, String param2);
	public void AnalyticsUpdateCurrency(int balanceBeforeExpense, int expenseMonetaryValue);

	public void AnalyticsDisplayNotification();
	public void AnalyticsPrintDictionary();
	/**
	 * Four lookups for one string key, each returning a different type: int, String, boolean and
	 * float.
	 */
	public int  AnalyticsGetValue(String key);
	public String  AnalyticsGetString(String key);
	public boolean  AnalyticsGetValueB(String key);
	public float  AnalyticsGetValueF(String key);

	//Service
	public boolean UnlockAchievement(String achievementID,int achievementProgress);
	public void SubmitScoreToLeaderboard(String leaderboardID, int score, int value);
	public void ShowAchievementsScreen();
	public void ShowLeaderboardsSelect();
	public void ShowLeaderboardViaID(String leaderboardID);
	public boolean IsServiceAvailable();
	public boolean IsSignedInToService();

	public void SignInToService();
	public void SignInSucceeded_CB();
	public void SignOutOfService();
	public void SignOutSucceeded_CB();
	public void UpdateServiceAvailability_CB(boolean bServiceAvailable);

	public void ResetAllAchievements();
	public int GetCurrentUploadState();
	public int GetCurrentUploadIndex();
	public String GetCurrentAccountEmail();
	public String GetCurrentAccountID();
	public String GetCurrentAccountUsername();
	public int GetCurrentAchievementState();
	public int GetCurrentAchievementIndex();

	//Billing
	public void IAPPostInit();
	/**
	 * Takes the price twice, as productPrice and as localizedPrice.
	 */
	public void IAPAddItem(String productName, String displayName, String productDescription, String entitlementString, String productPrice, boolean bReload, String localizedPrice);
	public void IAPEditItem(String productName, boolean bRemoveConsumable, String entitlementString);
	public void IAPPurchaseItem(String item);
	public void IAPPurchaseComplete_CB(boolean bResult, String item);
	/**
	 * The only member that returns a collection.
	 */
	public ArrayList<String> IAPCreateProductList();
	public void IAPReset();
	public void IAPSetBindingStatus(boolean bStatus);
	public void TerminateApp();

	public void API_StartLicenseCheck();
}

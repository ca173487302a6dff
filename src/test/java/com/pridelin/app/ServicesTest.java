/*
 * Checks the entry points the engine uses for game services, the store, analytics and ads, with
 * those libraries answering inside the test. Screens the game opens for a result are popped with
 * screen() and answered through the shadow's receiveResult as if the user had acted. The engine's
 * view of each request is read from its printed lines, and the renderer's submission states from
 * its getters. Ad shows and closes come from the ad library's own printed lines.
 */
package com.pridelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.analytics.AnalyticsService;
import com.android.vending.billing.StoreService;
import com.google.android.gms.games.GameServices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServicesTest extends LaunchedGame
{
	private static final String GAMES = "com.google.android.gms.games.";

	private Intent screen()
	{
		// Pops the oldest activity started for a result, so each call consumes one screen.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private String states(GERenderer renderer)
	{
		// Shows achievement status, achievement index, score status and score index, separated by
		// spaces.
		return renderer.getSubmittedAchievementStatus() + " " + renderer.getCurrentAchievementIndex() + " " + renderer.getSubmittedScoreStatus() + " " + renderer.getSubmittedScoreIndex();
	}

	@Test
	public void gameServicesSignInRecordAndShowAsTheEngineAsks()
	{
		launch();
		assertEngine("nativeIsAvailable(true)");
		GERenderer renderer = Main.m_GLView.m_Renderer;
		// As the asserts show, function 1 opens sign-in, 2 and 3 the leaderboard and achievement
		// screens, and 4 resets achievements.
		renderer.ExecuteVoidFunction(1);
		shadowOf(main).receiveResult(screen(), Activity.RESULT_OK, new Intent().putExtra(GameServices.EXTRA_ACCOUNT_ID, "42")
				.putExtra(GameServices.EXTRA_ACCOUNT_NAME, "Ann").putExtra(GameServices.EXTRA_ACCOUNT_EMAIL, "ann@mail.example"));
		assertEngine("nativeSignInSucceeded()");
		assertEquals("42 Ann ann@mail.example", main.GetCurrentUserID() + " " + main.GetCurrentUserName() + " " + main.GetCurrentEmail());

		assertTrue(renderer.unlockAchievement("ach_1", 5));
		renderer.submitScore("board_1", 1000, 7);
		// Right after the calls both statuses read 2 with the passed indices; once the looper
		// delivers the answers they read 0 and the indices stay.
		assertEquals("2 5 2 7", states(renderer));
		idle();
		assertEquals("0 5 0 7", states(renderer));

		renderer.ExecuteVoidFunction(2);
		assertEquals(GAMES + "SHOW_LEADERBOARDS", screen().getAction());
		renderer.ExecuteVoidFunction(3);
		assertEquals(GAMES + "SHOW_ACHIEVEMENTS", screen().getAction());
		renderer.ShowLeaderboard("board_1");
		assertEquals("board_1", screen().getStringExtra(GameServices.EXTRA_LEADERBOARD_ID));
		renderer.ExecuteVoidFunction(4);
		assertEngine("game services: reset [ach_1]");

		main.SignOut();
		assertEngine("nativeSignOutSucceeded()");
		assertNull(main.GetCurrentUserID());
		assertNull(main.GetCurrentEmail());
	}

	@Test
	public void cancelledSignInSignsOutAndSignedOutRequestsFail()
	{
		launch();
		Main.m_GLView.m_Renderer.ExecuteVoidFunction(1);
		shadowOf(main).receiveResult(screen(), Activity.RESULT_CANCELED, null);
		assertEngine("nativeSignOutSucceeded()");
		assertFalse(main.unlockAchievement("ach_1", 3));
		main.submitScore("board_1", 10, 4);
		idle();
		// Signed out, the unlock returns false at once, and after the looper runs both statuses
		// settle at 1 with their indices.
		assertEquals("1 3 1 4", states(Main.m_GLView.m_Renderer));
	}

	@Test
	public void storeBindsAtStartAndAPurchaseGoesUnpaid()
	{
		launch();
		// At start the store binds, then the product list is built and post-initialisation runs,
		// in that order.
		assertEngine("nativeIAPSetBindingStatus(true)\nnativeIAPCreateProductList()\nnativeIAPPostInitialise()");
		main.IAP_PurchaseItem("coins_100");
		Intent purchase = screen();
		assertEquals("coins_100", purchase.getStringExtra(StoreService.EXTRA_PRODUCT_ID));
		shadowOf(main).receiveResult(purchase, Activity.RESULT_OK, new Intent());
		// An OK result with an empty intent still reports the purchase as failed.
		assertEngine("nativeIAPPurchaseCompleted(false, coins_100)");
	}

	@Test
	public void storeProductsAndPurchasesReachTheEngineAndALostStoreFailsPurchases()
	{
		StoreService store = StoreService.getInstance(RuntimeEnvironment.getApplication());
		// Products and purchases added before launch reach the engine while the store starts.
		store.addProduct(new StoreService.Product("coins_100", "EUR", "0.99", "100 coins", "A bag", false, "{\"id\":1}"));
		store.addPurchase(new StoreService.Purchase("coins_500", false, "{\"order\":2}"));
		launch();
		assertEngine("nativeIAPAddItem(coins_100, EUR, 0.99, 100 coins, A bag, false, {\"id\":1})\n"
				+ "nativeIAPEditItem(coins_500, false, {\"order\":2})\nnativeIAPPostInitialise()");
		main.IAP_PurchaseItem("coins_500");
		// A cancelled purchase reports false, and an OK answer for an item the store holds reports
		// true.
		shadowOf(main).receiveResult(screen(), Activity.RESULT_CANCELED, null);
		assertEngine("nativeIAPPurchaseCompleted(false, coins_500)");
		main.IAP_PurchaseItem("coins_500");
		shadowOf(main).receiveResult(screen(), Activity.RESULT_OK, new Intent());
		assertEngine("nativeIAPPurchaseCompleted(true, coins_500)");

		main.IAP_PurchaseItem("coins_500");
		Intent open = screen();
		store.disconnect();
		// Losing the store makes the engine restart its store setup.
		assertEngine("nativeIAPRestart()");
		// the purchase screen answers after the store is lost
		clearEngine();
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
		assertEngine("nativeIAPPurchaseCompleted(false, coins_500)");
		main.IAP_PurchaseItem("coins_100");
		assertEngine("nativeIAPPurchaseCompleted(false, coins_100)");
		// After the loss, a late answer fails and a new purchase fails at once without opening any
		// screen.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void analyticsRecordsEventsAndReadsItsConfiguration()
	{
		launch();
		main.Fuse_RegisterEvent("level_start");
		main.Fuse_RegisterEvent3("level_end", "won", "3");
		main.Fuse_UpdateCurrency(1, 50);
		main.Fuse_DisplayNotification();
		assertEngine("analytics: event level_start []\nanalytics: event level_end [won, 3]\n"
				+ "analytics: currency 1 50\nanalytics: display notification");
		AnalyticsService analytics = AnalyticsService.getInstance(main);
		analytics.setValue("lives", "3");
		analytics.setValue("speed", "1.5");
		analytics.setValue("hard", "true");
		// Fuse_GetString returns the stored text as it is, while the typed getters parse it.
		assertEquals("3 1.5 true 1.5", main.Fuse_GetValue("lives") + " " + main.Fuse_GetValueF("speed") + " " + main.Fuse_GetValueB("hard") + " " + main.Fuse_GetString("speed"));
		main.Fuse_PrintAll();
		assertEngine("hard = true\nlives = 3\nspeed = 1.5");
	}

	@Test
	public void missingOrUnreadableConfigurationValuesReadAsNothing()
	{
		launch();
		AnalyticsService.getInstance(main).setValue("lives", "many");
		// A value that can't be parsed reads 0 or 0.0; a missing key reads 0, 0.0, false and null.
		assertEquals("0 0.0 0 0.0 false null", main.Fuse_GetValue("lives") + " " + main.Fuse_GetValueF("lives") + " "
				+ main.Fuse_GetValue("none") + " " + main.Fuse_GetValueF("none") + " " + main.Fuse_GetValueB("none") + " " + main.Fuse_GetString("none"));
	}

	@Test
	public void adsShowByLocationAndMoreAppsAndBackClosesThem()
	{
		launch();
		main.DisplayChartboostInterstitial(2);
		key(main, KeyEvent.KEYCODE_BACK);
		assertEngine("ads: showing interstitial 2 (1 there)\nads: closed interstitial 2 (1 there)");
		// Main has the more-apps page cached before the first show.
		assertTrue(main.IsChartboostMoreAppsCached());
		assertTrue(main.ShowChartboostMoreApps());
		key(main, KeyEvent.KEYCODE_BACK);
		// the page is cached again after each show
		assertTrue(main.IsChartboostMoreAppsCached());
		assertTrue(main.ShowChartboostMoreApps());
		key(main, KeyEvent.KEYCODE_BACK);
		assertEngine("ads: showing more apps\nads: closed more apps\nads: showing more apps\nads: closed more apps");
		// Back closes the open ad and is not passed on to the engine.
		assertFalse(engine().contains("nativeBackPressed"));
	}
}

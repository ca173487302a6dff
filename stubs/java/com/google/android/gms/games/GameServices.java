// Stand-in for Google Play game services (sign-in, achievements, leaderboards): the service can't
// be reached here. Its screens are intents started for a result, and the sign-in screen returns the
// account (id, name, e-mail) as extras. Unlocks and scores are printed as one System.out line each
// and reported on the main thread: done while an account is signed in, failed otherwise.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class GameServices
{
	public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.games.ACCOUNT_ID";
	public static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.games.ACCOUNT_NAME";
	public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.games.ACCOUNT_EMAIL";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	public interface ResultListener
	{
		void onResult(boolean bSuccess);
	}

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final ArrayList<String> m_unlocked = new ArrayList<String>();
	private String m_accountID = null;
	private String m_accountName = null;
	private String m_accountEmail = null;

	public Intent getSignInIntent()
	{
		return new Intent("com.google.android.gms.games.SIGN_IN");
	}

	public void signIn(Intent account)
	{
		m_accountID = account.getStringExtra(EXTRA_ACCOUNT_ID);
		m_accountName = account.getStringExtra(EXTRA_ACCOUNT_NAME);
		m_accountEmail = account.getStringExtra(EXTRA_ACCOUNT_EMAIL);
	}

	public void signOut()
	{
		m_accountID = null;
		m_accountName = null;
		m_accountEmail = null;
	}

	public boolean isSignedIn()
	{
		return m_accountID != null;
	}

	public String getAccountID()
	{
		return m_accountID;
	}

	public String getAccountName()
	{
		return m_accountName;
	}

	public String getAccountEmail()
	{
		return m_accountEmail;
	}

	public void unlockAchievement(String achievementID, ResultListener listener)
	{
		boolean bDone = isSignedIn();
		if (bDone && !m_unlocked.contains(achievementID))
		{
			m_unlocked.add(achievementID);
		}
		report("unlock " + achievementID, bDone, listener);
	}

	public void submitScore(String leaderboardID, int score, ResultListener listener)
	{
		report("score " + score + " on " + leaderboardID, isSignedIn(), listener);
	}

	public void resetAchievements()
	{
		System.out.println("game services: reset " + m_unlocked);
		m_unlocked.clear();
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public Intent getLeaderboardsIntent()
	{
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(String leaderboardID)
	{
		return getLeaderboardsIntent().putExtra(EXTRA_LEADERBOARD_ID, leaderboardID);
	}

	private void report(String request, final boolean bDone, final ResultListener listener)
	{
		System.out.println("game services: " + request + (bDone ? " done" : " failed, signed out"));
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onResult(bDone);
			}
		});
	}
}

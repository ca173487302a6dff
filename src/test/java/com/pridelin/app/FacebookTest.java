/*
 * Robolectric tests of FacebookManager on a launched Main: login, logout, the friend picker, app
 * request and wall post dialogs, and graph calls. Each screen that the session starts for a result
 * is answered with answer, which checks its action and delivers the result to Main as Android
 * would. login connects and answers the login screen with a fixed user and two friends. The picker
 * is found by its fragment tag and read through its layout, where child 0 is Done and child 1 is
 * the list, and text flattens a view tree so dialogs and lists can be checked as strings.
 */
package com.pridelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends LaunchedGame
{
	/**
	 * One manager instance is shared by every test in the class.
	 */
	private static final FacebookManager FB = FacebookManager.getInstance();

	/** Answers the screen that the session started for a result, as Android delivers it to Main. */
	private void answer(String action, int resultCode, Intent result)
	{
		// Fails if the next screen started for a result has another action, then idles so the
		// callbacks the result triggers have run.
		IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(action, screen.intent.getAction());
		shadowOf(main).receiveResult(screen.intent, resultCode, result);
		idle();
	}

	/** Logs in user 42, Ann, with that e-mail (none when null), friends Bob (7) and Cy (8). */
	private void login(String email)
	{
		FB.connect();
		answer("com.facebook.LOGIN", Activity.RESULT_OK, new Intent().putExtra("id", "42").putExtra("name", "Ann").putExtra("email", email)
				.putExtra("friend_ids", new String[] {"7", "8"}).putExtra("friend_names", new String[] {"Bob", "Cy"}));
	}

	private Fragment picker()
	{
		return main.getSupportFragmentManager().findFragmentByTag("Friend Picker");
	}

	/** The picker's own layout (the fragment manager wraps it): Done, then the list. */
	private ViewGroup pickerView()
	{
		// The fragment's root view wraps the picker's layout, so child 0 of that root is the
		// picker's own layout.
		return (ViewGroup) ((ViewGroup) picker().getView()).getChildAt(0);
	}

	private static String text(View view)
	{
		// Walks the tree depth-first and appends each TextView's text followed by a newline, so
		// two rows A and B read as "A\nB\n".
		String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	@Test
	public void loginFailsWhenCancelledConfirmsTheUserAndLogsOut()
	{
		launch();
		FB.connect();
		IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
		// The login screen uses FacebookManager's request code and asks for three read
		// permissions.
		assertEquals(FacebookManager.ms_kRequestCode, screen.requestCode);
		assertEquals("100000000000001", screen.intent.getStringExtra("app_id"));
		assertEquals(Arrays.asList("public_profile", "email", "user_friends"), Arrays.asList(screen.intent.getStringArrayExtra("permissions")));
		// A cancelled login screen is reported as a failed login.
		shadowOf(main).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEngine("nativeFacebookLoginFailed()");

		// With no e-mail in the result, the engine gets an address built from the user id 42.
		login(null);
		assertEngine("nativeSetUserDetails(player_42@mail.example, Ann, 42)\nnativeConfirmFacebookLogin()");
		clearEngine();
		FB.disconnect();
		assertEngine("nativeConfirmFacebookLogout()");
		login("ann@mail.example");
		assertEngine("nativeSetUserDetails(ann@mail.example, Ann, 42)");
	}

	@Test
	public void friendPickerSendsTheTickedFriendOrCancelsAndAsksForUserFriendsFirst()
	{
		launch();
		login(null);
		// Robolectric's activity reports only the focus a test sets: the window's own focus (the GL view)
		shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
		// false allows one friend: ticking row 0 and pressing Done sends its name and id and
		// removes the picker.
		FB.selectFriends(false);
		idle();
		assertSame(Main.m_Views, picker().getView().getParent());
		ViewGroup view = pickerView();
		assertTrue(text(view).contains("Bob\nCy"));
		((ListView) view.getChildAt(1)).performItemClick(null, 0, 0);
		view.getChildAt(0).performClick();
		idle();
		assertEngine("nativeFriendSelected(Bob, 7)");
		assertNull(picker());

		// true allows several: ticking rows 0 and 1 sends the names and the ids each joined by
		// commas.
		FB.selectFriends(true);
		idle();
		ListView list = (ListView) pickerView().getChildAt(1);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		pickerView().getChildAt(0).performClick();
		assertEngine("nativeFriendSelected(Bob,Cy, 7,8)");

		FB.selectFriends(false);
		idle();
		// Pressing Done with nothing ticked cancels the selection.
		pickerView().getChildAt(0).performClick();
		idle();
		assertEngine("nativeCancelFriendSelection()");

		// user_friends revoked in the user's settings since login
		Session.getActiveSession().getPermissions().remove("user_friends");
		// With user_friends gone, selectFriends asks for read permissions before showing the
		// picker.
		FB.selectFriends(false);
		idle();
		clearEngine();
		answer("com.facebook.READ_PERMISSIONS", Activity.RESULT_CANCELED, null);
		assertNull(picker());
		// declining the prompt cancels the selection, and the user stays logged in
		assertEngine("nativeCancelFriendSelection()");
		assertFalse(engine().contains("nativeFacebookLoginFailed"));
		FB.selectFriends(false);
		idle();
		// Granting the permission shows the picker.
		answer("com.facebook.READ_PERMISSIONS", Activity.RESULT_OK, null);
		assertNotNull(picker());

		// a failed permission check cancels the selection
		FB.selectFriends(false);
		clearEngine();
		// Closing the session before the permission check ends makes the check fail.
		Session.getActiveSession().close();
		idle();
		assertEngine("nativeCancelFriendSelection()");

		// Android creates the showing picker again when it restores the activity
		Bundle saved = new Bundle();
		// The picker left showing is saved in the state, and the new activity finds it again by
		// tag.
		controller.saveInstanceState(saved);
		assertNotNull(Robolectric.buildActivity(Main.class).create(saved).get().getSupportFragmentManager().findFragmentByTag("Friend Picker"));
	}

	@Test
	public void appRequestAndWallPostShowTheirParameters()
	{
		launch();
		login(null);
		FB.sendAppRequest("Play with me", "7", "http://game.example");
		// The dialog lists its parameters as "key: value" lines, sorted by key in both dialogs.
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("link: http://game.example\nmessage: Play with me\nto: 7\n"));
		FB.postToWall("http://game.example", "Game", "Top score", "I won");
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("caption: Top score\ndescription: I won\nlink: http://game.example\nname: Game\n"));
	}

	@Test
	public void graphGetRunsAtOnceAndPostWaitsForPublishActions()
	{
		launch();
		login(null);
		clearEngine();
		// GET runs at once. The second key has no value, so only score=10 is sent.
		FB.graphAction("me/scores", new String[] {"score", "extra"}, new String[] {"10"}, "GET");
		idle();
		assertEngine("graph: GET me/scores {score=10}");

		// POST waits for publish permissions and runs once the permission screen returns OK.
		FB.graphAction("me/feed", new String[] {"message"}, new String[] {"hi"}, "POST");
		idle();
		assertFalse(engine().contains("graph: POST"));
		answer("com.facebook.PUBLISH_PERMISSIONS", Activity.RESULT_OK, null);
		assertEngine("graph: POST me/feed {message=hi}");
		// granted now, so the next one runs at once
		FB.graphAction("me/feed", new String[] {"message"}, new String[] {"again"}, "POST");
		idle();
		assertEngine("graph: POST me/feed {message=again}");
	}
}

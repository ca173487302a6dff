/*
 * Connects native game code to the Facebook SDK session on Android, through one shared instance
 * from getInstance. connect opens a read session. The status callback then checks the granted
 * permissions, fetches the user's id, name and email, and reports login success, failure or logout
 * to native code. initialize must supply the activity before the other public calls, because they
 * build sessions and dialogs from it or post work to its UI thread. A POST or DELETE graph call
 * made without publish_actions waits in m_requests under its own request code, and runs again when
 * the session reports an updated token. Friend selection checks user_friends again, may ask for it
 * again, and then shows a picker fragment whose result goes to native code.
 */
package com.pridelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;
import com.pridelin.app.Logging.W3_Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookManager 
{
	/**
	 * Created on the first getInstance call and never reset in this class.
	 */
	private static FacebookManager ms_instance = null;
	/**
	 * Static, so the friend permission callback, which runs after a later permission prompt, can
	 * open the picker in the mode given to the last selectFriends call.
	 */
	private static boolean m_MultiSelect = false;
	
	/**
	 * Base request code. The login uses it, each later permission prompt takes it or the next
	 * value free of queued requests, and onActivityResult forwards only codes at or above it.
	 */
	public static int ms_kRequestCode = 64700;

	/**
	 * Graph POST and DELETE calls waiting for publish_actions. The queue is replayed and cleared
	 * on OPENED_TOKEN_UPDATED, and also cleared when a permission prompt fails on a session that
	 * is still open.
	 */
	private Vector<RequestInformation> m_requests = null;	
	private FragmentActivity m_activity = null;
	/**
	 * Graph user id set by the user-details callback; openFriendPicker shows nothing while it is
	 * null.
	 */
	private String m_userID = null;
	
	//Shared Functionality
	//--------------------
	private FacebookManager()
	{
		super();
		
		m_requests = new Vector<RequestInformation>(0);
		m_activity = null;
		m_userID = null;
	}
	
	//------------
	//Connect User
	//------------
	private Session.StatusCallback m_sessionStatusCallback = new Session.StatusCallback() 
	{
		// Handles every state change of the session built in connect. An open or a token update
		// checks the permissions again and fetches the user details again, so a token update also
		// reports the login to native code again.
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) 
		{
			// Any exception or CLOSED_LOGIN_FAILED goes to the last branch, which closes the
			// session and reports login failure unless the session is still open.
			if (exception == null && !state.equals(SessionState.CLOSED_LOGIN_FAILED))
			{
				// OPENED_TOKEN_UPDATED follows a granted extra permission. Both states send the
				// permission check, and the queued replay below starts right after the check is
				// sent, not after it completes.
				if(state.equals(SessionState.OPENED) || state.equals(SessionState.OPENED_TOKEN_UPDATED))
				{
					W3_Log.Log("[FacebookManager] permission request");
					//Check Permissions
					Request request = new Request(session, "me/permissions", null, HttpMethod.GET,  
							new Request.Callback()
					{
						@Override
						public void onCompleted(final Response response) 
						{
							W3_Log.Log("[FacebookManager] callback on permissions request");
							// Stays false if public_profile is missing from the list or its status
							// is anything but granted; either case fails the login below.
							boolean bPublicProfile = false;
							
							GraphObject graphObject = response.getGraphObject();
							FacebookRequestError error = response.getError();
							if (error != null) 
							{
								W3_Log.Log(error.toString());
								disconnect();
								// The session is closed before the failure is reported, so a retry
								// has to go through connect again.
								nativeFacebookLoginFailed();
							}
							else if (graphObject != null)
							{
								//Parse Object for Permissions	
								JSONArray data = (JSONArray) graphObject.getProperty("data");
								// Each entry holds permission and status strings. Only
								// public_profile, email and user_friends are inspected and other
								// entries are ignored; of these, only public_profile decides the
								// outcome.
								for(int i = 0, count = data.length(); i < count; ++i)
								{
									try
									{
										JSONObject jsonObject = data.getJSONObject(i);
										W3_Log.Log("[FacebookManager] permissions= " + jsonObject.toString());
										
										String permission = jsonObject.getString("permission");
										String status = jsonObject.getString("status");
										if(permission.equals("public_profile"))
										{
											if(status.equals("granted"))
											{
												bPublicProfile = true;
											}
											else
											{
												W3_Log.Log("[FacebookManager] Public Profile permission DENIED");
											}
										}
										else if(permission.equals("email"))
										{
											if(!status.equals("granted"))
											{
												//A dummy email is created from the facebook ID later on
												W3_Log.Log("[FacebookManager] Email permission DENIED");
											}
										}
										else if(permission.equals("user_friends"))
										{
											if(!status.equals("granted"))
											{
												W3_Log.Log("[FacebookManager] Friends permission DENIED");
											}
										}
									}
									catch (JSONException e)
									{
										//The entry at this index is missing or is not a JSONObject.
										W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
									}
								}
								
								// Without a granted public_profile no user details are requested,
								// and the login fails.
								if(bPublicProfile) //No public profile - no login
								{
									//Request Basic Information
									final String kNameRequest = "name";
									final String kIDRequest = "id";
									final String kEMAILRequest = "email";
									final String kFieldsParameter = "fields";
									// Joins the three names into the fields value "id,name,email",
									// so the me request asks for just these properties.
									final String requests = TextUtils.join(",", new String[] { kIDRequest, kNameRequest, kEMAILRequest });
									Bundle params = new Bundle();
									params.putString(kFieldsParameter, requests);
									W3_Log.Log("[FacebookManager] user detail request");
									Request request = new Request(session, "me",  params, null, 
											new Request.Callback()
									{
										@Override
										public void onCompleted(final Response response) 
										{
											W3_Log.Log("[FacebookManager] callback on user details request");
											GraphObject graphObject = response.getGraphObject();
											FacebookRequestError error = response.getError();
											if (graphObject != null)
											{
												//Get and Format
												Object email = graphObject.getProperty(kEMAILRequest);
												
												Object name = graphObject.getProperty(kNameRequest);												
												// Stored in the shared field because
												// openFriendPicker later passes it to the picker as
												// its user id.
												m_userID = graphObject.getProperty(kIDRequest).toString();
												W3_Log.Log("[FacebookManager] UserID:" + m_userID);
												
												if(email == null)
												{
													W3_Log.Log("[FacebookManager] Email in user details is null this means email permissions were revoked.");
													email = "player_" + m_userID + "@mail.example";
													W3_Log.Log("[FacebookManager] Dummy Email generated from [player + userID]: " + email);
												}
												
												// Email is always set by this point, so in practice
												// this branch turns on the name being present.
												if(m_userID != null && email != null && name != null)
												{
													//Call into native code
													nativeSetUserDetails(email.toString(), name.toString(), m_userID);
													nativeConfirmFacebookLogin();
												}
												else
												{
													if(error != null)
													{													
														W3_Log.Log(error.toString());													
													}
													nativeFacebookLoginFailed();
												}
											}
											else
											{
												if(error != null)
												{
													W3_Log.Log(error.toString());
												}
												nativeFacebookLoginFailed();
											}
										}
									});
									// Sent asynchronously: the native confirm or failure call
									// comes later from this callback, not from the permissions
									// callback.
									Request.executeBatchAsync(request);
								}								
								else
								{
									// Clears the cached token as well as closing, so a later
									// connect starts a new login.
									disconnect();
									nativeFacebookLoginFailed();
								}
							}
							else
							{
								disconnect();
								nativeFacebookLoginFailed();
							}
						}
					});					
					// Sent asynchronously, so the queued requests below are replayed before this
					// permission check returns.
					Request.executeBatchAsync(request);			
					
					if(state.equals(SessionState.OPENED_TOKEN_UPDATED))
					{
						//Run the graph requests that were waiting on new permissions
						for(RequestInformation graphRequest : m_requests)
						{
							// Each queued entry goes through runGraphRequest, which posts to the
							// UI thread and checks the session again. The entry's request code is
							// no longer needed.
							runGraphRequest(graphRequest.m_path, graphRequest.m_tags, graphRequest.m_values, graphRequest.m_method);
						}
						
						// Cleared after the loop, so the request codes from 64700 upward become
						// free for later permission prompts.
						m_requests.clear();
					}
				}
				else if (state.equals(SessionState.CREATED) || state.equals(SessionState.CREATED_TOKEN_LOADED) || state.equals(SessionState.OPENING))
				{
					//Intermediary States - do nothing.
				}
				else if (state.equals(SessionState.CLOSED))
				{				
					// A CLOSED state without an exception is reported to native code as a logout.
					nativeConfirmFacebookLogout();
				}
			}	
			else
			{
				if(exception != null)
				{
					W3_Log.Log("[FacebookManager] session exception: " + exception.toString());
				}
				// A declined later permission prompt leaves the session open: the user stays logged
				// in, and the graph requests that waited on that prompt are dropped.
				if(session.isOpened())
				{
					// Clears every queued request, not only the one tied to the declined prompt.
					m_requests.clear();
				}
				else
				{
					disconnect();
					nativeFacebookLoginFailed();
				}
			}
		}
	};
	
	
	
	//-------------------------
	//Select Friend Permissions
	//-------------------------
	private Session.StatusCallback m_FriendPermissionRequestCallback = new Session.StatusCallback()
	{
		// Runs only after the user_friends prompt started by selectFriends. An exception, a closed
		// session or a permission still missing sends native code a cancel.
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) 
		{
			if(exception != null)
			{
				W3_Log.Log("[FacebookManager] session exception: " + exception.toString());
				nativeCancelFriendSelection();
			}
			else
			{
				W3_Log.Log("[FacebookManager] callback from friend permission request");
				// This callback is only attached to the friend permission request.
				if(session.isOpened() && session.getPermissions().contains("user_friends"))
				{
					// Reads the static mode flag, because this callback has no access to the
					// selectFriends argument.
					openFriendPicker(m_MultiSelect);
				}
				else
				{
					W3_Log.Log("[FacebookManager] Friends permission DENIED (again...)");
					nativeCancelFriendSelection();
				}
			}
		}
	};
	
	//-------------------
	//Graph Action
	//-------------------
	
	private class RequestInformation
	{
		/**
		 * Holds one deferred graphAction call; path, tags, values and method are replayed exactly
		 * as given.
		 */
		public String m_path = null;
		public String[] m_tags = null;
		public String[] m_values = null;
		public String m_method = null;
		
		/**
		 * Request code of the publish permission prompt for this entry. It is used only so that
		 * new prompts pick a code no queued entry holds.
		 */
		public int m_code = 0;
				
		public RequestInformation(final String path, final String[] tags, final String[] values, final String method, final int code)
		{
			m_path = path;
			m_tags = tags;
			m_values = values;
			m_method = method;
			
			m_code = code;
		}
	}
	
	/**
	 * Builds a Graph request from the parallel tag and value arrays and sends it from the UI
	 * thread. If the session is not open when the runnable runs, nothing is sent. The response is
	 * only logged and nothing reaches native code.
	 */
	private void runGraphRequest(final String path, final String[] tags, final String[] values, final String method)
	{		
		W3_Log.Log("[FacebookManager] runGraphRequest: " + method);
		m_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{		
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					//Add Parameters
					Bundle params = new Bundle();
					// method must exactly match an HttpMethod constant name such as GET, POST or
					// DELETE; valueOf throws on any other string, lowercase included.
					HttpMethod httpMethod = HttpMethod.valueOf(method);	
					if(tags != null && values != null)
					{
						// Stops at the shorter array: for example three tags and two values send
						// two parameters, and the third tag is ignored.
						for(int i = 0, count = tags.length; i < count && i < values.length; ++i)
						{
							params.putString(tags[i], values[i]);							
						}
					}
					
					Request request = new Request(session, path, params, httpMethod, 
						new Request.Callback()
					{
						@Override
						public void onCompleted(final Response response) 
						{
							W3_Log.Log("[FacebookManager] callback on runGraphRequest");
							FacebookRequestError error = response.getError();
							if (error != null)
							{
								FacebookException exception = error.getException();
								if(exception != null)
								{
									W3_Log.Log("[FacebookManager] Graph request exception"  + exception.toString());
								}
							}
						}
					});
					Request.executeBatchAsync(request);
				}
			}
		});
	}
	//Statics
	//-------
	public static FacebookManager getInstance() 
	{
		if (ms_instance == null)
		{
			ms_instance = new FacebookManager();
		}
		return ms_instance;
	}
	
	//Connect To Frameworks
	//---------------------
	public void initialize(final FragmentActivity activity)
	{
		// Kept until deinitialize; it is the context for sessions, permission prompts, dialogs and
		// the picker fragment.
		m_activity = activity;
	}
	
	public void deinitialize()
	{
		// After this, the calls that post to the UI thread or build sessions would dereference a
		// null activity, so they need initialize again first.
		m_activity = null;
	}
	
	//Native Communication
	//--------------------
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		W3_Log.Log("[FacebookManager] onActivityResult");
		Session session = Session.getActiveSession();
		// The login code and every code chosen for permission prompts start at the base and only
		// count up, so this check covers all of them.
		if (session != null && requestCode >= ms_kRequestCode) //ignore results for request codes below ours
		{
			session.onActivityResult(m_activity, requestCode, resultCode, data);
		}
	}
	
	//Public Functions
	//-----------------------------------
	public void connect()
	{		
		W3_Log.Log("[FacebookManager] connect");
		
		Session session = Session.getActiveSession();
		
		//Setup authorisation information
		try
		{
			// An open or opening session is closed first, so each connect starts a new login that
			// asks for the full permission list.
			if(session != null && !session.getState().isClosed())
			{
				session.close();
			}

			List<String> permissions = new ArrayList<String>(0);
			Session.OpenRequest request = new Session.OpenRequest(m_activity);
			Session.Builder builder = new Session.Builder(m_activity);
			
			//read permissions
			permissions.add("public_profile");
			permissions.add("email");
			permissions.add("user_friends");
			
			request.setCallback(m_sessionStatusCallback);
			request.setPermissions(permissions);
			// SUPPRESS_SSO skips single sign-on through another installed app, so the login runs
			// in the SDK's web dialog.
			request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			request.setRequestCode(ms_kRequestCode);
			// The app id comes from native code, so the native side must be ready before connect.
			builder.setApplicationId(nativeGetFacebookAppID());
			
			session = builder.build();
			Session.setActiveSession(session);
			// Login continues in m_sessionStatusCallback. An exception thrown here fails the login.
			session.openForRead(request);
		}
		catch (Exception e)
		{
			W3_Log.Log("[FacebookManager] threw an exception in the connect function: " + e);
			nativeFacebookLoginFailed();
		}
	}
	
	/**
	 * Does nothing when there is no session or it is already closed.
	 */
	public void disconnect()
	{
		Session session = Session.getActiveSession();
		
		if(session != null && !session.getState().isClosed())
		{
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * The mode is stored before the async check, so both paths use it: the direct picker path and
	 * the permission prompt path.
	 */
	public void selectFriends(final boolean multiSelect)
	{
		m_MultiSelect = multiSelect;
		
		W3_Log.Log("[FacebookManager] selectFriends");		
		m_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{		
				//Double check we are logged in and we have the correct permissions.
				Session session = Session.getActiveSession();
				// Without an open session nothing is sent, and native code gets no callback from
				// this call.
				if(session != null && session.isOpened())
				{
					//The user may have revoked the friends permission since login, so check it again.
					Request request = new Request(session, "me/permissions/user_friends", null, HttpMethod.GET,  
							new Request.Callback()
					{
						@Override
						public void onCompleted(final Response response) 
						{
							W3_Log.Log("[FacebookManager] callback on friend permissions request (Select Friends)");				
							boolean bFriends = false;
							
							GraphObject graphObject = response.getGraphObject();
							FacebookRequestError error = response.getError();
							if (error != null) 
							{
								W3_Log.Log(error.toString());
								nativeCancelFriendSelection();
							}
							else if (graphObject != null)
							{
								//Parse Object for Permissions	
								JSONArray data = (JSONArray) graphObject.getProperty("data");
								// Only the user_friends entry counts; if it is missing, it is
								// treated as not granted and the permission is asked for again.
								for(int i = 0, count = data.length(); i < count; ++i)
								{
									try
									{
										JSONObject jsonObject = data.getJSONObject(i);
										W3_Log.Log("[FacebookManager] permissions= " + jsonObject.toString());
										
										String permission = jsonObject.getString("permission");
										String status = jsonObject.getString("status");
										if(permission.equals("user_friends"))
										{
											if(status.equals("granted"))
											{
												bFriends = true;
											}
											else
											{
												W3_Log.Log("[FacebookManager] Friends permission DENIED");
											}											
										}
									}
									catch (JSONException e)
									{
										//The entry at this index is missing or is not a JSONObject.
										W3_Log.Log("[FacebookManager] could not get JSONObject from data. ArrayIndex: " + i);
									}
								}
								
								if(bFriends)
								{
									//Do the Friend Picker
									openFriendPicker(m_MultiSelect);
								}
								else
								{										
									//No user_friends permission, so request it again.
									W3_Log.Log("[FacebookManager] NewPermissionsRequest");
									List<String> permissions = new ArrayList<String>(0);
									permissions.add("user_friends");
									
									Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(m_activity, permissions);
									boolean bFound = true;
									// Picks the lowest code from 64700 upward that no queued
									// publish request holds. The scan restarts after each bump, so
									// queued codes 64701 and 64700 lead to 64702.
									int code = ms_kRequestCode;
									while(bFound)
									{
										bFound = false;
										for(RequestInformation graphRequest : m_requests)
										{
											if(graphRequest.m_code == code)
											{
												++code;
												bFound = true;
												break; //for loop
											}
										}
									}
									request.setRequestCode(code);
									request.setCallback(m_FriendPermissionRequestCallback);
									// The result goes to m_FriendPermissionRequestCallback, which
									// either opens the picker or cancels.
									Session.getActiveSession().requestNewReadPermissions(request);
								}
							}
						}
					});
					Request.executeBatchAsync(request);
				}
			}
		});
	}
	
	/**
	 * Loads friends once the activity exists, because the data load needs the attached activity.
	 * Named and static, so the fragment manager can create it again when it restores the activity.
	 */
	public static class FriendPicker extends FriendPickerFragment
	{
		@Override
		public void onActivityCreated(final Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			//Load the friends list once the fragment is created.
			this.loadData(false);
		}
	}

	/**
	 * Adds the picker to the focused view if it is a ViewGroup, otherwise to its nearest ViewGroup
	 * ancestor. It returns without any native callback when there is no focused view, no such
	 * container, no m_userID or a picker is already shown.
	 */
	private void openFriendPicker(final boolean multiSelect)
	{
		W3_Log.Log("[FacebookManager] openFriendPicker");
		//Double check we are logged in
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{
			FragmentManager fragmentMan = m_activity.getSupportFragmentManager();
			
			View view = m_activity.getCurrentFocus();
			ViewGroup viewGroup = null; 
			if(view != null)
			{
				if(view instanceof ViewGroup)
				{
					viewGroup = (ViewGroup)view;
				}
				else
				{
					ViewParent viewParent = view.getParent();
					while (viewParent != null && !(viewParent instanceof ViewGroup))
					{
						viewParent = viewParent.getParent();
					}
					if (viewParent != null && viewParent instanceof ViewGroup)
					{
						viewGroup = (ViewGroup)viewParent;
					}
				}
			}
			
			// The tag check keeps a repeated selectFriends call from adding a second picker while
			// one is still shown.
			if(viewGroup != null && fragmentMan != null && fragmentMan.findFragmentByTag("Friend Picker") == null && m_userID != null)
			{
				FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
				
				Bundle args = new Bundle();
				// These keys are the SDK picker's own argument keys; from them the fragment reads
				// the user id, the multi-select flag and whether to show the title bar.
				args.putString("com.facebook.widget.FriendPickerFragment.UserId", m_userID);
				args.putBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect", multiSelect);
				args.putBoolean("com.facebook.widget.PickerFragment.ShowTitleBar", true);
				
				FriendPickerFragment friendPicker = new FriendPicker();
				friendPicker.setArguments(args);
				friendPicker.setOnErrorListener(new PickerFragment.OnErrorListener()
				{
					@Override
					public void onError(final PickerFragment<?> fragment, final FacebookException exception )
					{
						// On error, native code is told the selection was cancelled, then the
						// picker removes itself through its own fragment manager.
						FragmentManager fragmentMan = fragment.getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
						
						W3_Log.Log("[FacebookManager] friend picker exception: " + exception.toString());	
						nativeCancelFriendSelection();
						
						fragmentTransaction.remove(fragment);
						fragmentTransaction.commit();
					}
				});
		
				friendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener()
				{
					@Override
					public void onDoneButtonClicked(final PickerFragment<?> fragment )
					{
						FragmentManager fragmentMan = fragment.getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentMan.beginTransaction();
						FriendPickerFragment friendPicker = (FriendPickerFragment) fragment;
						
						//Get Selected Friends and send as Native Event
						Collection<GraphUser> selection = friendPicker.getSelection();
						// An empty selection, for example Done pressed with nothing ticked, is
						// reported as a cancel.
						if(selection == null || selection.size() == 0)
						{
							nativeCancelFriendSelection();
						}
						else
						{
							if(selection.size() == 1)
							{
								// The loop runs once, only to read the single element of the
								// collection.
								for(GraphUser user : selection)
								{										
									nativeFriendSelected(user.getName(), user.getId());
									break;
								}
							}
							else
							{	
								// Several selected friends go to native code as one selection, their
								// names and IDs each joined by commas.
								ArrayList<String> names = new ArrayList<String>(0);
								ArrayList<String> ids = new ArrayList<String>(0);
								// Names and ids are added in the same order, so for example two
								// friends give "A,B" and "1,2" with matching positions.
								for(GraphUser user : selection)
								{
									names.add(user.getName());
									ids.add(user.getId());
								}
								nativeFriendSelected(TextUtils.join(",", names), TextUtils.join(",", ids));
							}
						}
						
						// The picker is removed whichever way the selection went, so the tag check
						// in openFriendPicker passes again next time.
						fragmentTransaction.remove(fragment);
						fragmentTransaction.commit();
					}
				});
							
				// Uses the found container's id as the fragment container, under the tag that the
				// check above looks for.
				fragmentTransaction.add(viewGroup.getId(), friendPicker, "Friend Picker");
				fragmentTransaction.commit();
			}
		}
	}
	
	/**
	 * Shows the SDK requests dialog on the UI thread for the given recipient, message and link.
	 * Nothing appears if the session is not open, and a dialog error is only logged, with nothing
	 * sent to native code.
	 */
	public void sendAppRequest(final String message, final String user, final String link)
	{
		m_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{		
				//Double check we are logged in and we have the correct permissions.
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					Bundle params = new Bundle();
					params.putString("message", message);
					params.putString("to", user);
                    params.putString("link", link);		
			     
					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete(final Bundle values, final FacebookException error) 
						{
							if (error != null) 
							{
								W3_Log.Log("[FacebookManager] App request exception: " + error.toString());	
					        }   
					    }
					}).build();
					requestsDialog.show();
				}
			}
		});		
	}
	
	/**
	 * Shows the SDK feed dialog on the UI thread with the link, name, caption and description. As
	 * with app requests, a closed session shows nothing and errors are only logged.
	 */
	public void postToWall(final String link, final String linkName, final String caption, final String description)
	{
		m_activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{		
				//Double check we are logged in and we have the correct permissions.
				Session session = Session.getActiveSession();
				if(session != null && session.isOpened())
				{
					Bundle params = new Bundle();
					params.putString("link", link);
					params.putString("name", linkName);			     	
					params.putString("caption", caption);
					params.putString("description", description);
		
					WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(m_activity, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete(final Bundle values, final FacebookException error) 
						{
							if (error != null) 
							{
								W3_Log.Log("Post to Wall exception: " + error.toString());
					        }   
					    }
					}).build();
					feedDialog.show();
				}
			}
		});		
	}
	
	/**
	 * Only POST and DELETE need publish_actions. Other methods, and calls made when the permission
	 * is already granted, run at once. Without an open session the call is dropped.
	 */
	public void graphAction(final String path, final String[] tags, final String[] values, final String method)
	{
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{			
			//Check Permissions as some require specific permissions
			if(method.equals("POST") || method.equals("DELETE"))
			{
				List<String> currentPermissions = session.getPermissions();
				boolean bFound = false;
				int code = ms_kRequestCode;
				if(currentPermissions != null)
				{
					for(String permission :  currentPermissions)
					{
						if(permission.equals("publish_actions"))
						{
							bFound = true;
							break; //for loop
						}
					}						
				}
				
				
				//Without publish permission, queue the request until the permission is granted
				if(!bFound)
				{
					List<String> permissions = new ArrayList<String>(0);
					permissions.add("publish_actions");
					
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(m_activity, permissions);
					bFound = true;
					// Same free-code search as in selectFriends, but the chosen code is also
					// stored in the queued entry. For example, two calls in a row get 64700 and
					// then 64701.
					while(bFound)
					{
						bFound = false;
						for(RequestInformation graphRequest : m_requests)
						{
							if(graphRequest.m_code == code)
							{
								++code;
								bFound = true;
								break; //for loop
							}
						}
					}
					
					m_requests.add(new RequestInformation(path, tags, values, method, code));
					
					request.setRequestCode(code);
					// No callback is set on this prompt. Its outcome reaches the session's login
					// status callback: OPENED_TOKEN_UPDATED replays the queue, and an error on the
					// open session clears it.
					session.requestNewPublishPermissions(request);
				}
				else
				{
					runGraphRequest(path, tags, values, method);
				}
			}
			else
			{
				runGraphRequest(path, tags, values, method);
			}
		}
	}
	
	//Native Public Functions
	//-----------------------
	private native void nativeSetUserDetails(final String email, final String name, final String id);
	/**
	 * Login outcome hooks implemented in native code and called from the session and request
	 * callbacks above.
	 */
	private native void nativeConfirmFacebookLogin();
	private native void nativeConfirmFacebookLogout();
	private native void nativeFacebookLoginFailed();
	
	/**
	 * Friend results: the selection as one name and id, or as comma-joined lists, or a cancel.
	 */
	private native void nativeFriendSelected(final String name, final String id);
	private native void nativeCancelFriendSelection();
	/**
	 * Supplies the app id that connect passes to the session builder.
	 */
	private static native String nativeGetFacebookAppID();	
}

// Stand-in for the Facebook SDK 3 friend picker: lists the friends of the signed-in user (from the active
// session) to tick, with a Done button in its title bar.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FriendPickerFragment extends PickerFragment<GraphUser>
{
	private final List<GraphUser> m_friends = new ArrayList<GraphUser>();
	private ArrayAdapter<String> m_adapter = null;
	private ListView m_list = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Context context = getActivity();
		boolean bMultiSelect = getArguments().getBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (getArguments().getBoolean("com.facebook.widget.PickerFragment.ShowTitleBar"))
		{
			Button done = new Button(context);
			done.setText("Done");
			done.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// The listener is called without a null check, so a fragment with no Done
					// listener set fails on the click; the Facebook SDK picker skips a listener
					// that was never set.
					m_doneListener.onDoneButtonClicked(FriendPickerFragment.this);
				}
			});
			layout.addView(done);
		}
		m_adapter = new ArrayAdapter<String>(context, bMultiSelect ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice);
		m_list = new ListView(context);
		m_list.setChoiceMode(bMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		m_list.setAdapter(m_adapter);
		layout.addView(m_list);
		return layout;
	}

	/**
	 * forceReload is ignored, so each call requests the friends again; the Facebook SDK skips the
	 * load when data is already present or loading unless the reload is forced.
	 */
	public void loadData(final boolean forceReload)
	{
		String userID = getArguments().getString("com.facebook.widget.FriendPickerFragment.UserId");
		Request request = new Request(Session.getActiveSession(), userID + "/friends", null, HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted(final Response response)
			{
				FacebookRequestError error = response.getError();
				if (error != null)
				{
					m_errorListener.onError(FriendPickerFragment.this, error.getException());
				}
				else
				{
					JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
					m_friends.clear();
					m_adapter.clear();
					for (int i = 0; i < data.length(); ++i)
					{
						GraphUser friend = new GraphUser(data.optJSONObject(i));
						m_friends.add(friend);
						m_adapter.add(friend.getName());
					}
				}
			}
		});
		Request.executeBatchAsync(request);
	}

	public List<GraphUser> getSelection()
	{
		List<GraphUser> selection = new ArrayList<GraphUser>();
		SparseBooleanArray checked = m_list.getCheckedItemPositions();
		for (int i = 0; i < m_friends.size(); ++i)
		{
			if (checked.get(i))
			{
				selection.add(m_friends.get(i));
			}
		}
		return selection;
	}
}

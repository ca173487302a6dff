// Stand-in for the Facebook SDK 3 graph user: a user's graph object (id, name).
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
	public GraphUser(final JSONObject json)
	{
		super(json);
	}

	public String getId()
	{
		return (String) getProperty("id");
	}

	public String getName()
	{
		return (String) getProperty("name");
	}
}

// Stand-in for the Facebook SDK 3 graph object: the JSON object of a graph answer.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject
{
	private final JSONObject m_json;

	public GraphObject(final JSONObject json)
	{
		m_json = json;
	}

	public Object getProperty(final String name)
	{
		return m_json.opt(name);
	}
}

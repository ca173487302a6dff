// Stand-in for the Facebook SDK 3 graph response: the answer's graph object, or the error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject m_graphObject;
	private final FacebookRequestError m_error;

	Response(final GraphObject graphObject, final FacebookRequestError error)
	{
		m_graphObject = graphObject;
		m_error = error;
	}

	public GraphObject getGraphObject()
	{
		return m_graphObject;
	}

	public FacebookRequestError getError()
	{
		return m_error;
	}
}

// Stand-in for the Facebook SDK 3 request error: the failure a graph request answers with.
package com.facebook;

public class FacebookRequestError
{
	private final FacebookException m_exception;

	FacebookRequestError(final FacebookException exception)
	{
		m_exception = exception;
	}

	public FacebookException getException()
	{
		return m_exception;
	}
}

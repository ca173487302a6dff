// Stand-in for the Facebook SDK 3 exception: what a failed request or picker reports.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(final String message)
	{
		super(message);
	}
}

// Stand-in for the Facebook SDK 3 HTTP method of a graph request.
package com.facebook;

public enum HttpMethod
{
	GET,
	POST,
	DELETE
}

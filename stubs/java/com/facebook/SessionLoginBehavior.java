// Stand-in for the Facebook SDK 3 login behaviour: SUPPRESS_SSO logs in through the login screen, never an installed app.
package com.facebook;

public enum SessionLoginBehavior
{
	SUPPRESS_SSO
}

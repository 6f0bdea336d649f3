/*
 * Operation that logs the user out through the injected AuthenticationProvider; its no-argument
 * constructor lets the Dagger adapter create it directly.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void>
{
	@Inject
	AuthenticationProvider _authenticationProvider;

	protected SignOutOperation()
	{
		super(true);
	}

	@Override
	protected void doWork() throws Throwable
	{
		_authenticationProvider.logout();
	}
}

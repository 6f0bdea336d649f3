/*
 * Cancelable operation that hands the stored username and password to the injected
 * AuthenticationProvider in doWork, passing null as the third authenticate argument. Cancelability
 * is set through the inherited _isCancelable field.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void>
{
	@Inject
	AuthenticationProvider _authenticationProvider;
	private final String _username;
	private final String _password;

	protected SignInOperation(final String username, final String password)
	{
		super(true);
		_username = username;
		_password = password;
		_isCancelable = true;
	}

	@Override
	protected void doWork() throws Throwable
	{
		_authenticationProvider.authenticate(_username, _password, null);
	}
}

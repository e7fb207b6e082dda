/*
 * Copies the caller's single signon identity from the context onto the new user before
 * authentication runs. A principal is preferred and a token is the fallback; with neither, the
 * login fails at this step.
 */
package com.fenvetix.amber.security.um;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.UserEx;

import java.security.Principal;

/**
 * User manager for single signon authentication
 */
public class SsoUserManager extends AbstractUserManager {
	protected void initAttributes(UserEx user, Context ctx) throws CoreException {
		Principal up = (Principal) ctx.getAttribute("x-principal");
		String token = (String) ctx.getAttribute("x-token");
		// Only one of the two is copied: when a principal is present, any token in the context is
		// ignored.
		if (up != null) {
			user.setAttribute("x-principal", up);
		} else if (token != null) {
			user.setAttribute("x-token", token);	
		} else {
			throw new CoreException("no_principal_token");
		}
	}

	protected void init(UserEx user, Context ctx) throws CoreException {
		throw new UnsupportedOperationException("init(user) not implemented");
	}
}

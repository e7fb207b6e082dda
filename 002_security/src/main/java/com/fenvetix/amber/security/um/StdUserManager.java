/*
 * Handles password login. It first checks an optional captcha, then reads the user id, password
 * and optional cif id from the request model under the names held in idName, passwordName and
 * cifName, and then hands over to the shared creation flow. The password travels as the x-password
 * attribute, which the shared flow removes once authentication has run.
 */
package com.fenvetix.amber.security.um;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.security.AuthenticationException;

/**
 * User manager for standard login 
 */
public class StdUserManager extends AbstractUserManager {
	private String idName = "userId";
	private String cifName = "cifId";
	private String passwordName = "password";

	@Override
	public User createUser(Context ctx) throws CoreException {
		String captcha = (String) ctx.getModel("x-captcha");
		Object expectedCaptcha = ctx.getSessionAttribute("x-captcha");
		// The check runs if either side has a captcha: a captcha stored in the session with
		// nothing submitted fails, and the check is skipped only when both are absent.
		if (captcha != null || expectedCaptcha != null) {
			if (captcha == null || !captcha.equals(expectedCaptcha)) {
				throw new AuthenticationException("captcha_mismatch");
			}
		}

		return super.createUser(ctx);
	}

	protected void initAttributes(UserEx user, Context ctx)
			throws CoreException {
		String userId = (String) ctx.getModel(idName);
		// The user id and password are both required, but a missing cif id is tolerated.
		if (userId == null) throw new CoreException("userId_undefined",
				"no '" + idName + "' found");
		user.setUserId(userId);
		String password = (String) ctx.getModel(passwordName);
		if (password == null) throw new CoreException("password_undefined",
				"no '" + passwordName + "' found");
		user.setAttribute("x-password", password);
		
		String cifId = (String) ctx.getModel(cifName);
		if (cifId != null) {
			user.setCifId(cifId);
		}
	}

	protected void init(UserEx user, Context ctx) throws CoreException {
		throw new UnsupportedOperationException("init(user) not implemented");
	}
}

package com.fenvetix.amber.security.um;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.CoreRuntimeException;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.core.impl.DefaultUser;
import com.fenvetix.amber.security.au.Authenticator;
import com.fenvetix.amber.security.lc.LoginJournal;
import com.fenvetix.amber.security.lc.LoginPolicy;

import java.security.cert.X509Certificate;

/**
 * User manager that uses an authenticator to verify credentials
 */
public abstract class AbstractUserManager implements UserManager {
	/**
	 * Optional. When null, createUser skips the authentication call and returns the user without
	 * checking credentials.
	 */
	private Authenticator authenticator;

	private LoginPolicy loginPolicy;

	/**
	 * The default factory returns a new DefaultUser on every call. A replacement must also return
	 * a new instance each time, because createUser fills it in.
	 */
	private UserFactory userFactory = new UserFactory() {
		public UserEx createUser() {
			return new DefaultUser();
		}
	};

	private LoginJournal loginJournal;

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void setLoginPolicy(LoginPolicy loginPolicy) {
		this.loginPolicy = loginPolicy;
	}

	public void setUserFactory(UserFactory userFactory) {
		this.userFactory = userFactory;
	}

	public void setLoginJournal(LoginJournal loginJournal) {
		this.loginJournal = loginJournal;
	}

	/**
	 * Order matters. If beforeLogin throws, the journal and afterLogin are never called, because
	 * the try block has not been entered yet.
	 */
	public User createUser(Context ctx) throws CoreException {
		UserEx user = userFactory.createUser();
		
		user.setLocale(ctx.getLocale());
		user.setUUID(ctx.getRequestId());

		String ip = (String) ctx.getAttribute("x-source");
		if(ip != null) {
			user.setAttribute("x-source", ip);
		}

		X509Certificate cert = (X509Certificate) ctx.getAttribute("x-certification");
		if(cert != null) {
			user.setAttribute("x-certificate", cert);
		}

		initAttributes(user, ctx);

		if (loginPolicy != null) {
			loginPolicy.beforeLogin(user);
		}

		// State "1" is set before authenticating and changed to "2" on failure, so the journal
		// written in finally records the outcome.
		ctx.setModel("_JnlState", "1");

		Throwable ex = null;
		try {
			if (authenticator != null) authenticator.authenticate(user, ctx);
		
			// Only reached after authentication succeeds. This drops the password before init runs
			// and before the user is returned.
			if(user.getAttribute("x-password")!=null){
				user.getAttributes().remove("x-password");
			}

			init(user, ctx);
		} catch (Throwable e) {
			ctx.setModel("_JnlState", "2");

			ex = e;
			// CoreException and CoreRuntimeException propagate unchanged. Any other Throwable,
			// including Errors, is wrapped as create_user_error with the wrapped flag set.
			if (e instanceof CoreException) {
				throw (CoreException) e;
			} else if (e instanceof CoreRuntimeException) {
				throw (CoreRuntimeException) e;
			}

			CoreException ee = new CoreException("create_user_error", e);
			ee.setWrapped(true);
			throw ee;
		} finally {
			if(loginJournal != null) {
				loginJournal.write(ctx, user);
			}

			// ex stays null on success, which is how afterLogin tells success from failure.
			if (loginPolicy != null) {
				loginPolicy.afterLogin(user, ex);
			}
		}

		return user;
	}

	/**
	 * Initialize the attributes of the user from context
	 * 
	 * @param user
	 * @param ctx
	 * @throws CoreException
	 */
	protected abstract void initAttributes(UserEx user, Context ctx) throws CoreException;

	/**
	 * Initialize the user fully, such as roles, permissions and associated
	 * cif ids, etc. When this method is called, the user is supposed to be
	 * able to login succesfully.
	 * 
	 * @param user
	 * @param ctx
	 * @throws CoreException
	 */
	protected abstract void init(UserEx user, Context ctx) throws CoreException;
}

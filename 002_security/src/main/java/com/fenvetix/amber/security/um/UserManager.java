package com.fenvetix.amber.security.um;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.User;

/**
 * User manager interface
 */
public interface UserManager {
	/**
	 * Create user from the context
	 * 
	 * @param ctx request context
	 * @return User
	 */
	User createUser(Context ctx) throws CoreException;
}

/*
 * Supplies the blank user object that a user manager fills in and authenticates.
 */
package com.fenvetix.amber.security.um;

import com.fenvetix.amber.core.UserEx;

/**
 * User factory interface
 */
public interface UserFactory {
	public UserEx createUser();
}

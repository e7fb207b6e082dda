/*
 * Turns a user into the entry type that a registry stores.
 */
package com.fenvetix.amber.security.ur;

import com.fenvetix.amber.core.User;

/**
 * UserEntry factory
 */
public interface UserEntryFactory {
	public <T extends UserEntry> T createEntry(User user);
}

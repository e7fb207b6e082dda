/*
 * Creates a BaseUserEntry keyed by the user's unique id; the UUID, source and last time are left
 * unset.
 */
package com.fenvetix.amber.security.ur;

import com.fenvetix.amber.core.User;

public class StdUserEntryFactory implements UserEntryFactory {

	@SuppressWarnings("unchecked")
	public <T extends UserEntry> T createEntry(User user) {
		UserEntry ue = new BaseUserEntry();
	    ue.setId(user.getUniqueId());
		return (T)ue;
	}
}

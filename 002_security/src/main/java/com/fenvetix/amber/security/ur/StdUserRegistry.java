/*
 * Keeps online user entries in memory in a concurrent map keyed by entry id. Entries last only as
 * long as this instance and are not shared between processes.
 */
package com.fenvetix.amber.security.ur;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User registry implementation
 */
public class StdUserRegistry implements UserRegistry {
	private Map<String, UserEntry> users = new ConcurrentHashMap<String, UserEntry>();

	@Override
	public int count() {
		return users.size();
	}

	@Override
	public int containsEntry(String id, String uuid) {
		UserEntry ue = users.get(id);
		if(ue == null) return UserRegistry.NOT_EXIST;

		if(!ue.getUUID().equals(uuid)) {
			return UserRegistry.NOT_MATCH;
		}

		return UserRegistry.MATCH;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends UserEntry> T getEntry(String id) {
		return (T) users.get(id);
	}

	@Override
	public void setEntry(UserEntry ue) {
		if (ue.getId() == null) {
			throw new IllegalArgumentException("UserEntry's id is null");
		}
		// Setting an entry whose id is already present replaces the previous entry.
		users.put(ue.getId(), ue);
	}

	@Override
	public void removeEntry(String id) {
		users.remove(id);
	}
	
}

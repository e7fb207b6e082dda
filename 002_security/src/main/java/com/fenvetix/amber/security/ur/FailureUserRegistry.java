/*
 * Presents the failed-login records of a UserRepository as a registry, sending each call to the
 * repository's failed variants. Entries therefore come back in the repository's failure entry
 * type.
 */
package com.fenvetix.amber.security.ur;

import javax.inject.Inject;

/**
 * Persists through UserRepository. containsEntry, setEntry, getEntry and removeEntry work on the
 * fuid-keyed hash.
 */
public class FailureUserRegistry implements UserRegistry {

	@Inject
	private UserRepository userRepository;

	@Override
	public int count() {
		return 0;
	}

	@Override
	public int containsEntry(String id, String uuid) {
		UserEntry ue = userRepository.findFailed(id);
		if (ue == null) return UserRegistry.NOT_EXIST;

		// A stored entry whose UUID differs from the given one yields NOT_MATCH, so a record from
		// another session is told apart from no record at all.
		if (!ue.getUUID().equals(uuid)) {
			return UserRegistry.NOT_MATCH;
		}

		return UserRegistry.MATCH;
	}

	@Override
	public <T extends UserEntry> T getEntry(String id) {
		return userRepository.findFailed(id);
	}

	@Override
	public void setEntry(UserEntry ue) {
		if (ue.getId() == null) {
			throw new IllegalArgumentException("UserEntry's id is null");
		}
		userRepository.saveFailed(ue.getId(), ue);
	}

	@Override
	public void removeEntry(String id) {
		userRepository.removeFailed(id);
	}

}

/*
 * Presents the successful-login records of a UserRepository as a registry: lookups, saves and
 * removals go to find, save and remove, keyed by entry id.
 */
package com.fenvetix.amber.security.ur;

import javax.inject.Inject;

public class SuccessUserRegistry implements UserRegistry {

	@Inject
	private UserRepository userRepository;

	@Override
	public int count() {
		return 0;
	}

	@Override
	public int containsEntry(String id, String uuid) {
		UserEntry ue = userRepository.find(id);
		// A null from the repository means no stored record; a record with a different UUID gives
		// NOT_MATCH.
		if (ue == null) return UserRegistry.NOT_EXIST;

		if (!ue.getUUID().equals(uuid)) {
			return UserRegistry.NOT_MATCH;
		}

		return UserRegistry.MATCH;
	}

	@Override
	public <T extends UserEntry> T getEntry(String id) {
		return userRepository.find(id);
	}

	@Override
	public void setEntry(UserEntry ue) {
		if (ue.getId() == null) {
			throw new IllegalArgumentException("UserEntry's id is null");
		}
		userRepository.save(ue.getId(), ue);
	}

	@Override
	public void removeEntry(String id) {
		userRepository.remove(id);
	}
}

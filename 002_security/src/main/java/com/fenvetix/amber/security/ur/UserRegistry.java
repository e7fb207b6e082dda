package com.fenvetix.amber.security.ur;

/**
 * User registry holds current online users
 */
public interface UserRegistry {
	/**
	 * Return codes of containsEntry: -1 means no entry exists, 0 means the UUID differs, 1 means
	 * the UUID matches.
	 */
	int NOT_EXIST = -1;
	int NOT_MATCH = 0;
	int MATCH = 1;

	/**
	 * Number of users
	 * @return number
	 */
	int count();

	<T extends UserEntry> T getEntry(String id);

	void setEntry(UserEntry ue);

	void removeEntry(String id);

	int containsEntry(String id, String uuid);
}

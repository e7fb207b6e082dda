/*
 * Keeps two independent stores of user entries by id, one for successful logins and one for failed
 * logins.
 */
package com.fenvetix.amber.security.ur;

public interface UserRepository {

	public <T extends UserEntry> T  find(String uid);

	public void save(String uid, UserEntry ue);

	public void remove(String uid);

	public <T extends UserEntry> T findFailed(String uid);

	public void saveFailed(String uid, UserEntry ue);

	public void removeFailed(String uid);

}

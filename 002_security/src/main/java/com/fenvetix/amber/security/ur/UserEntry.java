package com.fenvetix.amber.security.ur;

/**
 * User information to be stored in the local registry
 */
public interface UserEntry {
	/**
	 * The id is the registry and repository key. setEntry requires it to be non-null.
	 */
	void setId(String id);

	String getId();

	String getUUID();
	void setUUID(String uuid);

	String getSource();
	void setSource(String source);

	long getLastTime();
	void setLastTime(long lastTime);
}

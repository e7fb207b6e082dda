/*
 * Holds one registry entry: the user id, the UUID of the login it belongs to, its source address
 * and a last-time value. Registries compare the stored UUID in containsEntry.
 */
package com.fenvetix.amber.security.ur;

/**
 * 登记簿中的用户条目。
 */
public class BaseUserEntry implements UserEntry {

	private String id;
	private String uuid;
	private String source;
	private long lastTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
}

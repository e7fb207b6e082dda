/*
 * Builds the Redis key strings used by the repositories from fixed prefixes and a user or session
 * id. Only the failure and success user keys get the optional modelId prepended: with modelId
 * "m1", fuid("42") gives "m1fuid:42", and with no modelId it gives "fuid:42".
 */
package com.fenvetix.amber.security.ur;

public class RedisKey {

	public static final String UID = "uid:";
	public static final String AUTH = "auth:";
	public static final String FAILUID = "fuid:";
	public static final String SUCUID = "suid:";
	public static final String SID = "sid:";

	private String modelId;

	public RedisKey() {
		super();
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String auth(String uid) {
		return UID + uid + ":auth";
	}

	public String key(String uid, String terminal) {
		return UID + uid + ":key:" + terminal;
	}

	public String allkey(String uid) {
		// Glob pattern matching every terminal key of one user; RedisKeyRepository.removeAll uses
		// it to delete them all.
		return UID + uid + ":key:*";
	}

	public String uid(String uid) {
		return UID + uid;
	}

	public String fuid(String uid) {
		return appendModelId(FAILUID + uid);
	}

	public String suid(String uid) {
		return appendModelId(SUCUID + uid);
	}

	public String sid(String sid) {
		return SID + sid;
	}

	public String authKey(String auth) {
		return AUTH + auth;
	}

	public String users() {
		return "users";
	}

	public String globalUid() {
		return "global:uid";
	}

	public String appendModelId(String id) {
		if (modelId == null) {
			return id;
		}
		return modelId + id;
	}
}

/*
 * Stores per-user, per-terminal key sets and per-session maps as Redis hashes through a
 * StringRedisTemplate, with key names taken from a RedisKey that must be set before any call. Each
 * save writes fields into the hash and resets its lifetime to expireTime seconds. Entries vanish
 * unless they are saved again, and an expired hash reads back as empty.
 */
package com.fenvetix.amber.security.ur;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * key管理类
 */
public class RedisKeyRepository {

	private final StringRedisTemplate template;

	/**
	 * Lifetime in seconds: 24 * 3600 = 86400, which is one day.
	 */
	private long expireTime = 24 * 3600L;

	private RedisKey redisKey;

	@Inject
	public RedisKeyRepository(StringRedisTemplate template) {
		this.template = template;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expiretime) {
		this.expireTime = expiretime;
	}



	public RedisKey getRedisKey() {
		return redisKey;
	}

	public void setRedisKey(RedisKey redisKey) {
		this.redisKey = redisKey;
	}

	public Map<String, String> query(String uid, String terminal) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.key(uid, terminal));
		return userOps.entries();
	}

	public void save(String uid, String terminal, Map<String, String> keyMap) {
		// Null or empty input writes nothing, so no hash is created and no lifetime is refreshed.
		if (keyMap == null || keyMap.isEmpty()) {
			return;
		}
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.key(uid, terminal));

		// Only these five named fields are copied; any other entries in keyMap are not stored.
		userOps.put("MacKey", keyMap.get("MacKey"));
		userOps.put("WorkKey", keyMap.get("WorkKey"));
		userOps.put("TerminalId", keyMap.get("TerminalId"));
		userOps.put("LineNo", keyMap.get("LineNo"));
		userOps.put("PinKey", keyMap.get("PinKey"));
		// expire only takes effect once the hash exists
		userOps.expire(expireTime, TimeUnit.SECONDS);
	}

	public void remove(String uid, String terminal) {
		template.delete(redisKey.key(uid, terminal));
	}

	public void removeAll(String uid) {
		// Finds every key of this user that matches the pattern and deletes each one separately.
		Set<String> keys = template.keys(redisKey.allkey(uid));
		for (String key : keys) {
			template.delete(key);
		}
	}

	public Map<String, String> query(String sid) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.sid(sid));
		return userOps.entries();
	}

	public void save(String sid, Map<String, String> keyMap) {
		if (keyMap == null || keyMap.isEmpty()) {
			return;
		}

		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.sid(sid));

		userOps.putAll(keyMap);
		userOps.expire(expireTime, TimeUnit.SECONDS);
	}

	public void remove(String sid) {
		template.delete(redisKey.sid(sid));
	}

}

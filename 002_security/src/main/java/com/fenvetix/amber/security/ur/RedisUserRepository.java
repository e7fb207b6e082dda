/*
 * Implements UserRepository on Redis hashes. Successful-login entries live under RedisKey.suid
 * keys and failed-login entries under RedisKey.fuid keys, so both kinds for one user id sit side
 * by side. UserEntryConvert turns entries into string maps and back, and every save resets the
 * hash lifetime to expireTime seconds. The RedisKey must be set before use.
 */
package com.fenvetix.amber.security.ur;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 用户认证信息
 */
public class RedisUserRepository implements UserRepository {

	private final StringRedisTemplate template;

	private long expireTime = 24 * 3600L;

	private RedisKey redisKey;

	@Inject
	public RedisUserRepository(StringRedisTemplate template) {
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

	@SuppressWarnings("unchecked")
	@Override
	public <T extends UserEntry> T find(String uid) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.suid(uid));
		// An absent or expired hash gives an empty map, which the converter turns into null.
		return (T) UserEntryConvert.map2BaseUserEntry(userOps.entries());
	}

	@Override
	public void save(String uid, UserEntry ue) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.suid(uid));

		// putAll merges into the existing hash, so a field the converter drops as null or empty
		// keeps any value stored earlier.
		userOps.putAll(UserEntryConvert.baseUserEntry2Map(ue));
		userOps.expire(expireTime, TimeUnit.SECONDS);
	}

	@Override
	public void remove(String uid) {
		template.delete(redisKey.suid(uid));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends UserEntry> T findFailed(String uid) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.fuid(uid));
		return (T) UserEntryConvert.map2FailUserEntry(userOps.entries());
	}

	@Override
	public void saveFailed(String uid, UserEntry ue) {
		BoundHashOperations<String, String, String> userOps = template.boundHashOps(redisKey.fuid(uid));

		userOps.putAll(UserEntryConvert.failUserEntry2Map(ue));
		userOps.expire(expireTime, TimeUnit.SECONDS);
	}

	@Override
	public void removeFailed(String uid) {
		template.delete(redisKey.fuid(uid));
	}

}

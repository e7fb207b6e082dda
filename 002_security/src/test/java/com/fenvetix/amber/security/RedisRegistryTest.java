/*
 * Runs the Redis-backed success and fail registries, StdLoginPolicy and RedisKeyRepository from
 * the Spring XML context against a live Redis. The registry keys take the test: prefix, while the
 * terminal-key entries live under uid: and sid: keys. start clears leftovers of both kinds. Tests
 * clean up their own users at the end, so reruns begin from an empty state.
 */
package com.fenvetix.amber.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetix.amber.core.impl.DefaultContext;
import com.fenvetix.amber.core.impl.DefaultUser;
import com.fenvetix.amber.security.lc.LoginAction;
import com.fenvetix.amber.security.lc.StdLoginPolicy;
import com.fenvetix.amber.security.ur.BaseUserEntry;
import com.fenvetix.amber.security.ur.FailUserEntry;
import com.fenvetix.amber.security.ur.RedisKeyRepository;
import com.fenvetix.amber.security.ur.UserRegistry;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The Redis registries and key repository in a real Spring context on a real Redis (host and
 * port from redis.host and redis.port).
 */
class RedisRegistryTest {

    static ClassPathXmlApplicationContext spring;
    static StringRedisTemplate redis;

    @BeforeAll
    static void start() {
        // Set before the context is built, so the XML resolves the prefix and the registry keys
        // become test:suid:... and test:fuid:....
        System.setProperty("redis.model", "test:");
        spring = new ClassPathXmlApplicationContext("amber-security-redis.xml");
        redis = spring.getBean(StringRedisTemplate.class);
        redis.delete(redis.keys("test:*"));
        // The key-repository keys do not use the prefix, so they are cleared separately here.
        redis.delete(redis.keys("uid:u1:*"));
        redis.delete("sid:s1");
    }

    @AfterAll
    static void stop() {
        spring.close();
    }

    @Test
    void successAndFailureRegistries() {
        UserRegistry success = spring.getBean("successRegistry", UserRegistry.class);
        UserRegistry fail = spring.getBean("failRegistry", UserRegistry.class);
        BaseUserEntry entry = new BaseUserEntry();
        entry.setId("u1");
        entry.setUUID("req-1");
        entry.setSource("10.0.0.1");
        entry.setLastTime(42L);
        success.setEntry(entry);
        // MATCH needs both the id and the stored UUID. The same user with a different UUID gives
        // NOT_MATCH.
        assertEquals(UserRegistry.MATCH, success.containsEntry("u1", "req-1"));
        assertEquals(UserRegistry.NOT_MATCH, success.containsEntry("u1", "req-2"));
        // The success entry is stored as a Redis hash, one field per property such as Source, and
        // carries a TTL.
        assertEquals("10.0.0.1", redis.<String, String> opsForHash().get("test:suid:u1", "Source"));
        assertTrue(redis.getExpire("test:suid:u1") > 0);

        FailUserEntry failed = new FailUserEntry();
        failed.setId("u1");
        failed.setUUID("req-3");
        failed.setTries(3);
        fail.setEntry(failed);
        assertEquals(UserRegistry.MATCH, fail.containsEntry("u1", "req-3"));
        // The fail registry keeps the try count, so reading the entry back gives a FailUserEntry
        // with 3.
        assertEquals(3, ((FailUserEntry) fail.getEntry("u1")).getTries());
        assertTrue(redis.getExpire("test:fuid:u1") > 0);
        fail.removeEntry("u1");
        // After removal the result is NOT_EXIST whatever UUID is asked for.
        assertEquals(UserRegistry.NOT_EXIST, fail.containsEntry("u1", "req-1"));
        success.removeEntry("u1");
        assertNull(fail.getEntry("u1"));
        assertEquals(UserRegistry.NOT_EXIST, success.containsEntry("u1", "req-1"));
    }

    @Test
    void loginPolicyOnRedis() throws Exception {
        StdLoginPolicy policy = spring.getBean(StdLoginPolicy.class);
        UserRegistry success = spring.getBean("successRegistry", UserRegistry.class);
        DefaultUser user = new DefaultUser();
        user.setUserId("u2");
        user.setUUID("req-9");
        // Ten recorded failures put u2 over the block limit, so the next beforeLogin refuses with
        // user_fail_block.
        for (int i = 0; i < 10; i++) {
            policy.afterLogin(user, new AuthenticationException("user_authentication_fail"));
        }
        assertEquals("user_fail_block", assertThrows(AuthenticationException.class, () -> policy.beforeLogin(user)).getCode());
        // A null exception records a success. After it, beforeLogin passes and the success
        // registry holds u2 with req-9.
        policy.afterLogin(user, null);
        policy.beforeLogin(user);
        assertEquals(UserRegistry.MATCH, success.containsEntry("u2", "req-9"));

        // through the login action, 4 failures make the right password wait
        SecurityTest.MapAuthenticator authenticator = new SecurityTest.MapAuthenticator().add("u3", "pw", null);
        SecurityTest.Manager manager = new SecurityTest.Manager();
        manager.setAuthenticator(authenticator);
        manager.setLoginPolicy(policy);
        LoginAction action = new LoginAction();
        action.setUserManager(manager);
        // Four wrong passwords for u3 through the full login action are enough to trigger the wait
        // rule.
        for (int i = 0; i < 4; i++) {
            assertThrows(AuthenticationException.class, () -> action.execute(SecurityTest.login("u3", "bad")));
        }
        DefaultContext right = SecurityTest.login("u3", "pw");
        // Even the correct password is refused with user_fail_wait while the failures are
        // recorded.
        assertEquals("user_fail_wait", assertThrows(AuthenticationException.class, () -> action.execute(right)).getCode());
        // Removes both users' entries so later runs are not blocked.
        success.removeEntry("u2");
        spring.getBean("failRegistry", UserRegistry.class).removeEntry("u3");
    }

    @Test
    void terminalKeys() {
        RedisKeyRepository keys = spring.getBean(RedisKeyRepository.class);
        Map<String, String> keyMap = new HashMap<String, String>();
        for (String name : new String[] { "MacKey", "WorkKey", "TerminalId", "LineNo", "PinKey" }) {
            // The values are the first letter plus 1: M1, W1, T1, L1, P1.
            keyMap.put(name, name.charAt(0) + "1");
        }
        keys.save("u1", "pos1", keyMap);
        // The same key map is stored for two terminals of user u1.
        keys.save("u1", "pos2", keyMap);
        assertEquals("M1", keys.query("u1", "pos1").get("MacKey"));
        // Each terminal gets its own expiring key of the form uid:u1:key:terminal.
        assertTrue(redis.getExpire("uid:u1:key:pos1") > 0);
        keys.remove("u1", "pos1");
        assertTrue(keys.query("u1", "pos1").isEmpty());
        // removeAll clears every terminal of the user, so pos2 is gone as well.
        keys.removeAll("u1");
        assertTrue(keys.query("u1", "pos2").isEmpty());

        // This overload keys by a single id; start deletes sid:s1 so this runs from a clean state.
        keys.save("s1", keyMap);
        assertEquals("P1", keys.query("s1").get("PinKey"));
        keys.remove("s1");
        assertTrue(keys.query("s1").isEmpty());
    }
}

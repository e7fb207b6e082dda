/*
 * Throttles logins by counting failed attempts. beforeLogin looks up the user's fail entry and
 * rejects the attempt while the count is over a threshold and the last failure is recent.
 * afterLogin records another failure when login failed with an AuthenticationException. On success
 * it clears the fail entry and writes a fresh entry to the success registry. Both registries must
 * be set, which afterPropertiesSet enforces at bean initialization.
 */
package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.security.AuthenticationException;
import com.fenvetix.amber.security.ur.FailUserEntry;
import com.fenvetix.amber.security.ur.UserEntry;
import com.fenvetix.amber.security.ur.UserEntryFactory;
import com.fenvetix.amber.security.ur.UserRegistry;

import org.springframework.beans.factory.InitializingBean;

/**
 * 标准登录策略。
 * <br>在此策略前置判断中,失败存储命中且超过3次(默认),且上次错误尝试在5分钟内时抛出{@code user_fail_wait}不满足登录策略异常。
 * <br>在此策略前置判断中,失败存储命中且超过9次(默认),且上次错误尝试在1天内时抛出{@code user_fail_block}不满足登录策略异常。
 */
public class StdLoginPolicy implements LoginPolicy, InitializingBean {

    private UserRegistry successRegistry;
    private UserRegistry failRegistry;
    private UserEntryFactory userEntryFactory;
    private int failWaitCount = 3;
    /**
     * Times are in milliseconds: 5 minutes here and one day for failBlockTime, each compared with
     * the time since the last recorded failure.
     */
    private long failWaitTime = 5 * 60 * 1000;
    private int failBlockCount = 9;
    private long failBlockTime = 86400 * 1000;

    /**
     * 设置用户登录成功注册表
     * @param successRegistry 用户成功登录注册表
     */
    public void setSuccessRegistry(UserRegistry successRegistry) {
        this.successRegistry = successRegistry;
    }

    /**
     * 设置用户登录失败注册表
     * @param failRegistry 用户登录失败注册表
     */
    public void setFailRegistry(UserRegistry failRegistry) {
        this.failRegistry = failRegistry;
    }

    /**
     * 设置注册器化产生{@link UserEntry}工厂
     * @param userEntryFactory 注册器化产生{@link UserEntry}工厂
     */
    public void setUserEntryFactory(UserEntryFactory userEntryFactory) {
        this.userEntryFactory = userEntryFactory;
    }

    /**
     * 设置允许连续登陆失败的次数,默认3次
     * @param failWaitCount 连续登陆失败的次数
     */
    public void setFailWaitCount(int failWaitCount) {
        this.failWaitCount = failWaitCount;
    }

    /**
     * 连续登陆失败后的等待时间，在此段时间后可继续登陆。默认是5分钟
     * @param failWaitTime 连续登陆失败后的等待时间
     */
    public void setFailWaitTime(long failWaitTime) {
        this.failWaitTime = failWaitTime;
    }

    /**
     * 允许连续登陆失败的次数,默认9次
     * @param failBlockCount 连续登陆失败的次数
     */
    public void setFailBlockCount(int failBlockCount) {
        this.failBlockCount = failBlockCount;
    }

    /**
     * 连续登陆失败后的等待时间，在此段时间后可继续登陆。默认是1天
     * @param failBlockTime 连续登陆失败后的等待时间
     */
    public void setFailBlockTime(long failBlockTime) {
        this.failBlockTime = failBlockTime;
    }

    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet() throws Exception {
        if (successRegistry == null) throw new IllegalArgumentException("no successRegistry set");
        if (failRegistry == null) throw new IllegalArgumentException("no failRegistry set");
    }

    public void beforeLogin(UserEx user) throws AuthenticationException {
        checkFail(user);
    }

    /**
     * 检测用户登录失败策略判断
     * @param user 用户
     * @throws AuthenticationException 不满足登录策略
     */
    protected void checkFail(UserEx user) throws AuthenticationException {
        FailUserEntry ue = (FailUserEntry) failRegistry.getEntry(user.getUniqueId());
        if (ue == null) return;
        long now = System.currentTimeMillis();
        // Counts must exceed the threshold, so with failBlockCount 9 the block starts at the tenth
        // recorded failure. The block test runs first, so a user over both limits gets
        // user_fail_block.
        if (ue.getTries() > failBlockCount &&
            ((now - ue.getLastTime()) < failBlockTime))
            throw new AuthenticationException("user_fail_block");
        // Example with the defaults: 4 failures with the last one 2 minutes ago throws
        // user_fail_wait, and once 5 minutes have passed the same entry lets the login through.
        if (ue.getTries() > failWaitCount &&
            ((now - ue.getLastTime()) < failWaitTime))
            throw new AuthenticationException("user_fail_wait");
    }


    public void afterLogin(UserEx user, Throwable e) {
        // Failures that are not an AuthenticationException are neither counted nor cleared.
        if (e != null) {
            if (e instanceof AuthenticationException)
                storeFail(user);
        }
        else {
            failRegistry.removeEntry(user.getUniqueId());// success login, remove old fail record.
            // userEntryFactory must be set for a successful login to be recorded, because
            // afterPropertiesSet checks only the two registries.
            store(user);
        }
    }

    /**
     * 储存用户失败尝试登录
     * @param user 用户
     */
    protected void storeFail(UserEx user) {
        FailUserEntry ue = (FailUserEntry) failRegistry.getEntry(user.getUniqueId());
        // A first failure creates the entry with the user's unique ID and x-source. Later failures
        // reuse the stored entry, keeping its ID and source and refreshing the UUID and time.
        if (ue == null) {
            ue = new FailUserEntry();
            ue.setId(user.getUniqueId());
            ue.setSource((String) user.getAttribute("x-source"));
        }
        ue.setUUID(user.getUUID());
        ue.setLastTime(System.currentTimeMillis());
        synchronized (this) { ue.setTries(ue.getTries() + 1); }
        // The entry is written back after each change, so the registry holds the updated count and
        // time.
        failRegistry.setEntry(ue);
    }

    /**
     * 储存用户登录成功信息
     * @param user 用户
     */
    protected void store(UserEx user) {
        UserEntry ue = userEntryFactory.createEntry(user);
        ue.setSource((String) user.getAttribute("x-source"));
        ue.setUUID(user.getUUID());
        ue.setLastTime(System.currentTimeMillis());
        successRegistry.setEntry(ue);
    }

}

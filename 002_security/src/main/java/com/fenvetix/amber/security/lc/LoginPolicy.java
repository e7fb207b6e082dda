package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.security.AuthenticationException;

/**
 * 登录策略。
 * <br>可以利用登录策略实现对登录行为前置策略判断,以及后置状态调整等操作。
 * <br>典型的错误登录尝试及多错误登录尝试。
 */
public interface LoginPolicy {

    /**
     * 用户登录行为前置策略处理
     * @param user 用户
     * @throws AuthenticationException 不满足登陆策略
     */
    void beforeLogin(UserEx user) throws AuthenticationException;

    /**
     * 用户登录行为后置策略处理
     * @param user  用户
     * @param cause 登录时发生的异常，可以为null
     */
    void afterLogin(UserEx user, Throwable cause);
}

package com.fenvetix.amber.security.au;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.security.AuthenticationException;

/**
 * 身份认证执行器。
 * <br>身份认证执行器将完成用户身份认证逻辑类实现。
 */
public interface Authenticator {

    /**
     * 身份认证执行过程。
     * <br>当无法正确执行认证过程时,抛出AuthenticationException。
     * @param user 用户
     * @param context 上下文环境信息
     * @throws AuthenticationException 无法正确执行认证过程
     */
    void authenticate(User user, Context context) throws AuthenticationException;
}

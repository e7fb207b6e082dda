/*
 * Runs each configured authenticator in array order against the same user and context. The first
 * one that throws stops the loop, and its exception reaches the caller.
 */
package com.fenvetix.amber.security.au;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.security.AuthenticationException;

/**
 * 聚合授权执行器。
 * <br>它是一种执行链实现,所有聚合的{@link Authenticator}都应是成功的，才表明身份认证无异常。
 */
public class CompositeAuthenticator implements Authenticator {

    /**
     * This is empty by default, so authenticate passes without any check until authenticators are
     * set.
     */
    private Authenticator[] authenticators = new Authenticator[0];

    /**
     * 设置用户验证器组
     * @param authenticators 用户验证器组
     */
    public void setAuthenticators(Authenticator[] authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * {@inheritDoc}
     */
    public void authenticate(User user, Context context) throws AuthenticationException {
        for(Authenticator authenticator: authenticators) authenticator.authenticate(user, context);
    }
}

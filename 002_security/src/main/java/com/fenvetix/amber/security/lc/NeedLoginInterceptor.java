/*
 * Guards a chain step so it runs only for a logged-in user. A missing user can be created through
 * the SSO user manager. An existing user is checked against the success registry, if one is set,
 * and must still be flagged as logged in; otherwise a NeedLoginException stops the chain.
 */
package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.Interceptor;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.security.NeedLoginException;
import com.fenvetix.amber.security.um.UserManager;
import com.fenvetix.amber.security.ur.UserRegistry;
import com.fenvetix.amber.util.chain.Chain;

/**
 * 需要拥有登录用户拦截器
 * <br>检测用户信息否存在或已被登录
 */
public class NeedLoginInterceptor implements Interceptor {

    private UserRegistry successRegistry;
    private UserManager ssoUserManager;

    /**
     * 设置用户授权成功注册表
     * @param successRegistry 用户授权成功注册表
     */
    public void setSuccessRegistry(UserRegistry successRegistry) {
        this.successRegistry = successRegistry;
    }

    /**
     * 单点登录用户管理器
     * @param userManager 用户管理器
     */
    public void setSsoUserManager(UserManager userManager) {
        ssoUserManager = userManager;
    }

    /**
     * {@inheritDoc}
     */
    public void exec(Context context, Chain<Context, CoreException> chain) throws CoreException {
        User user = context.getUser();
        if (user == null) {
            // With no user in the context, an SSO user is created only when x-principal or x-token
            // is present; it goes into the context and the chain goes on. Otherwise the request is
            // rejected with user_not_login.
            if (ssoUserManager != null &&
                (context.getAttribute("x-principal") != null ||
                 context.getAttribute("x-token") != null)) {
                user = ssoUserManager.createUser(context);
                context.setUser(user);
                chain.exec(context);
                return;
            }
            else throw new NeedLoginException("user_not_login", "user_not_login:" + context.getProcessId());
        }
        // status stays -1 when no registry is set, which keeps the removal below from touching a
        // null registry.
        int status = -1;
        if (successRegistry != null) {
            // With a registry, a status of -1 or 0 marks the user logged out and rejects it with
            // user_unregistered or user_kickoff respectively. Only other values fall through.
            status = successRegistry.containsEntry(user.getUniqueId(), user.getUUID());
            if (status == -1) {
                ((UserEx)user).setLogined(false);
                throw new NeedLoginException("user_unregistered");
            }
            if (status == 0) {
                ((UserEx)user).setLogined(false);
                throw new NeedLoginException("user_kickoff");
            }
        }
        if (!user.isLogined()) {
            // A user whose registry status is 1 but who is flagged logged out has the entry
            // removed before the rejection.
            if (status == 1) successRegistry.removeEntry(user.getUniqueId());
            throw new NeedLoginException("user_logout", "user_logout");
        }
        chain.exec(context);
    }
}

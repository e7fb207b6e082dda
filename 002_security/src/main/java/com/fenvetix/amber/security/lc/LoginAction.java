/*
 * Logs a user in within a task flow. The user manager builds the user from the context, the user
 * is stored in the context, and then the afterLogin hook runs, which does nothing unless a
 * subclass overrides it.
 */
package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.Action;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.CoreRuntimeException;
import com.fenvetix.amber.core.Executable;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.security.um.UserManager;

/**
 * 登录行为。
 * <b>执行类</b>：它用于在任务流程中执行真实用户登录的过程。
 * <br>此行为适用于执行完整的用户登录流程,它将通过{@link UserManager}的{@code #createUser(Context)}方法执行。
 */
public class LoginAction implements Action, Executable {

    private UserManager userManager;


    /**
     * 设置用户管理器
     * @param userManager 用户管理器
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * {@inheritDoc}
     */
    public void execute(Context context) throws CoreException, CoreRuntimeException {
        // If createUser throws, the context keeps its previous user and afterLogin is not called.
        User user = userManager.createUser(context);
        context.setUser(user);
        afterLogin(context);
    }

    /**
     * 在成功登录后的回调方法。
     * <br>可以利用此方法对上下文环境,用户对象填充玩成策略化的自定义数据。
     * @param context 上下文环境
     */
    protected void afterLogin(Context context) { }

}

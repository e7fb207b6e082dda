/*
 * Logs the context's user out. It marks the user not logged in, drops the user's entry from the
 * success registry when the registry reports a match, and calls the afterLogout hook, which is
 * empty here.
 */
package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.Action;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.CoreException;
import com.fenvetix.amber.core.CoreRuntimeException;
import com.fenvetix.amber.core.Executable;
import com.fenvetix.amber.core.UserEx;
import com.fenvetix.amber.security.ur.UserRegistry;

/**
 * 登出行为。
 * <b>执行类</b>：它用于在任务流程中执行真实用户登出的过程。
 * <br>此行为将用户标记为未登录,并从用户授权成功注册表{@link UserRegistry}内删除用户对应的登陆记录。
 */
public class LogoutAction implements Action, Executable {

    private UserRegistry successRegistry;

    /**
     * 设置用户授权成功注册表
     * @param successRegistry 用户授权成功注册表
     */
    public void setSuccessRegistry(UserRegistry successRegistry) {
        this.successRegistry = successRegistry;
    }

    /**
     * {@inheritDoc}
     */
    public void execute(Context context) throws CoreException, CoreRuntimeException {
        UserEx user = (UserEx) context.getUser();
        // When there is no user or the user is already logged out, the method returns at once, so
        // afterLogout runs only for an actual logout.
        if (user == null || !user.isLogined()) return;
        user.setLogined(false);
        // The entry is removed only when containsEntry returns 1 for this user's unique ID and
        // UUID. Any other result leaves the registry unchanged, and a null registry skips this
        // step.
        if (successRegistry != null)
            if (successRegistry.containsEntry(user.getUniqueId(), user.getUUID()) == 1)
                successRegistry.removeEntry(user.getUniqueId());
        afterLogout(context);
    }

    /**
     * 在成功登出后的回调方法。
     * <br>可以利用此方法对上下文环境,用户对象填充玩成策略化的自定义数据。
     * @param context 上下文环境
     */
    protected void afterLogout(Context context) { }
}

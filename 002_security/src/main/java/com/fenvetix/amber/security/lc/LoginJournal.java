package com.fenvetix.amber.security.lc;

import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.User;

/**
 * 登录日志器。
 * <br>作为登陆检测,日志功能的执行接口逻辑实现定义。
 */
public interface LoginJournal {

    /**
     * 记录登录日志信息
     * @param context 上下文环境信息
     * @param user    用户
     */
    void write(Context context, User user);
}

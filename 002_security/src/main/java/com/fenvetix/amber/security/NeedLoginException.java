/*
 * Signals that a request needs a logged-in user. It carries an error code and optionally a message
 * to CoreException; the tests expect codes such as user_kickoff and user_logout.
 */
package com.fenvetix.amber.security;

import com.fenvetix.amber.core.CoreException;

/**
 * 请求需要已登录的用户，错误码说明原因，如 user_not_login。
 */
public class NeedLoginException extends CoreException {

	private static final long serialVersionUID = 6081553916325740127L;

	public NeedLoginException(String code) {
		super(code);
	}

	public NeedLoginException(String code, String message) {
		super(code, message);
	}
}

/*
 * Refuses a login by error code alone. The code is passed unchanged to CoreException and read back
 * with getCode.
 */
package com.fenvetix.amber.security;

import com.fenvetix.amber.core.CoreException;

/**
 * 认证失败，错误码说明原因，如 user_authentication_fail。
 */
public class AuthenticationException extends CoreException {

	private static final long serialVersionUID = -3419865316870541932L;

	public AuthenticationException(String code) {
		super(code);
	}
}

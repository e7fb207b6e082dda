/*
 * Registry entry that adds a failed-login try count to the base fields.
 */
package com.fenvetix.amber.security.ur;

/**
 * 登录失败的用户条目，记录失败次数。
 */
public class FailUserEntry extends BaseUserEntry {

	private int tries;

	public int getTries() {
		return tries;
	}

	public void setTries(int tries) {
		this.tries = tries;
	}
}

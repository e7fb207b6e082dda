/*
 * Unchecked exception for failed POJO conversions, whose equality compares message and cause.
 */
package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Objects;

public class PojoException extends RuntimeException {

	private static final long serialVersionUID = 5212678344114193512L;

	public PojoException(String msg) {
		super(msg);
	}

	public PojoException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Two {@code PojoException}s are equal if they have the same message and
	 * the same cause.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PojoException)) {
			return false;
		}
		PojoException otherBe = (PojoException) other;
		// Expects a non-null message on both sides; the causes are compared null-safely.
		return (getMessage().equals(otherBe.getMessage()) && Objects
				.nullSafeEquals(getCause(), otherBe.getCause()));
	}

	@Override
	public int hashCode() {
		// Hashing only the message stays consistent with equals, since equal exceptions share a
		// message.
		return getMessage().hashCode();
	}
}

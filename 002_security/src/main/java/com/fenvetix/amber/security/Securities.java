/*
 * Static, stateless helpers. One builds the stored SHA-256 hex digest of user, password and an
 * optional cif. The two checkCert overloads reject a certificate outside its validity window, or
 * one whose subject CN differs from an expected binding, each with a SecurityException code.
 */
package com.fenvetix.amber.security;

import com.fenvetix.amber.core.SecurityException;
import com.fenvetix.amber.util.Hex;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * 口令摘要与证书检查。
 */
public abstract class Securities {

	/**
	 * 用户、口令与客户号（可为null）的SHA-256摘要，十六进制文本，即存储中保存的形式。
	 */
	public static String createPassord(byte[] user, byte[] password, String cif) {
		try {
			// Every Java SE platform must provide SHA-256, so the catch below fires only on a
			// broken runtime.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(user);
			// The zero-byte separators keep field boundaries apart: user ab with password c hashes
			// differently from user a with password bc.
			md.update((byte) 0);
			md.update(password);
			md.update((byte) 0);
			// With a null cif nothing follows the second separator.
			if (cif != null) {
				md.update(cif.getBytes(Charset.forName("UTF-8")));
			}
			return Hex.encode(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 证书不在有效期内时拒绝：cert_expired 或 cert_not_yet_valid。
	 */
	public static void checkCert(X509Certificate x509) throws SecurityException {
		try {
			// Validity is checked against the current system time.
			x509.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new SecurityException("cert_expired");
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException("cert_not_yet_valid");
		}
	}

	/**
	 * 证书主题的CN与绑定值不同时拒绝：cert_binding_mismatch。
	 */
	public static void checkCert(X509Certificate x509, String binding) throws SecurityException {
		String cn = null;
		try {
			// Every RDN is scanned, so if the subject has several CN entries, the one seen last in
			// getRdns order is used. If there is no CN, cn stays null.
			for (Rdn rdn : new LdapName(x509.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					cn = String.valueOf(rdn.getValue());
				}
			}
		} catch (InvalidNameException e) {
			throw new SecurityException("cert_subject_invalid");
		}
		// The binding must not be null, since equals is called on it. A certificate without a CN
		// always ends in cert_binding_mismatch.
		if (!binding.equals(cn)) {
			throw new SecurityException("cert_binding_mismatch");
		}
	}
}

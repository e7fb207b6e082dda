/*
 * Verifies a user's password against a stored record looked up by user ID and CIF, and also checks
 * a certificate when one is supplied. authenticate reads the x-password and x-certificate
 * attributes and passes them to check. check loads the record, validates the certificate, then
 * recomputes a digest from the encoded user ID, password and CIF and compares it with the stored
 * value. queryAuthentication throws in this class, so a subclass must override it for check to
 * proceed.
 */
package com.fenvetix.amber.security.au;

import com.fenvetix.amber.AmberRuntimeException;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.User;
import com.fenvetix.amber.security.AuthenticationException;
import com.fenvetix.amber.security.Securities;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 标准认证。
 * <br>它将读取用户内的属性{@code x-password}|{@code x-certificate}进行认证
 */
public class StdAuthenticator implements Authenticator {

    /**
     * This is the charset check uses to turn the user ID and password into bytes before the digest
     * is computed.
     */
    private String encoding = "UTF-8";
    /**
     * These are map keys read from the record returned by queryAuthentication: this one for the
     * stored digest, the next for the certificate binding value.
     */
    private String digestName = "password";
    private String bindingName = "certCN";

    /**
     * 设置文本采用的编码类型
     * @param encoding 文本采用的编码类型
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 设置摘要的KEY的哈希名称
     * @param digestName 摘要的KEY的哈希名称
     */
    public void setDigestName(String digestName) {
        this.digestName = digestName;
    }

    /**
     * 设置绑定证书验证的KEY的哈希名称
     * @param bindingName 绑定证书验证的KEY的哈希名称
     */
    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    /**
     * {@inheritDoc}
     */
    public void authenticate(User user, Context context) throws AuthenticationException {
        String password = (String) user.getAttribute("x-password");
        // The user ID is checked before the password, so a user lacking both gets no_user_id.
        if (user.getUserId() == null) throw new AuthenticationException("no_user_id");
        if (password == null) throw new AuthenticationException("no_password");
        check(user.getUserId(), password, user.getCifId(),
              (X509Certificate) user.getAttribute("x-certificate"));
    }

    /**
     * 进行身份认证。
     * <br>储存类用户信息定义包含：
     * <code><pre>
     * digestName   ＝ 摘要值
     * bindingName  ＝ 绑定的X509证书的CN属性值
     * </pre></code>
     * @param user 用户标识
     * @param password 密码
     * @param cif CIF标识
     * @param x509 x509证书
     * @throws AuthenticationException 身份认证异常
     */
    protected void check(String user, String password, String cif, X509Certificate x509)
            throws AuthenticationException {
        try {
            Map<String, String> store = queryAuthentication(user, cif);
            String originDigest = store.get(digestName);
            if (originDigest == null) throw new AuthenticationException("no_password_digest");
            // With no certificate, both certificate checks are skipped. With one, it is first
            // checked on its own, and it is checked against the binding only when the record holds
            // a binding value.
            if (x509 != null) {
                try {
                    Securities.checkCert(x509);
                    String binding = store.get(bindingName);
                    if (binding != null) Securities.checkCert(x509, binding);
                }
                catch (com.fenvetix.amber.core.SecurityException se) { throw new AuthenticationException(se.getCode()); }
            }
            // An unsupported charset name surfaces as AmberRuntimeException from the outer catch,
            // not as AuthenticationException.
            byte[] iUser = user.getBytes(encoding);
            byte[] iPassword = password.getBytes(encoding);
            String digest = Securities.createPassord(iUser, iPassword, cif);
            if (!digest.equals(originDigest)) throw new AuthenticationException("user_authentication_fail");
        }
        catch (UnsupportedEncodingException uee) { throw new AmberRuntimeException("unsupported_encoding", uee); }
    }


    /**
     * 读取用户的密钥摘要信息。
     * @param user 用户标识
     * @param cif cif标识
     * @return {@code Map<String, String>}
     */
    protected Map<String, String> queryAuthentication(String user, String cif) {
        throw new UnsupportedOperationException("queryAuthentication(user, cif) not implemented");
    }
}

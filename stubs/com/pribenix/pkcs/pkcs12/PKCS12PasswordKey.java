// Stand-in for the ASN.1/PKCS library (not available): the password a PKCS#12 MAC is checked with.
package com.pribenix.pkcs.pkcs12;

public class PKCS12PasswordKey {
    final char[] password;

    public PKCS12PasswordKey(char[] password) {
        this.password = password;
    }
}

// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 IssuerAndSerialNumber, used to look up a signer's certificate.
package com.pribenix.pkcs.pkcs7;

import java.math.BigInteger;

import com.pribenix.pkix.pkix1explicit.Name;

public class IssuerAndSerialNumber {
    final Name issuer;
    final BigInteger serial;

    public IssuerAndSerialNumber(Name issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serial = serial;
    }
}

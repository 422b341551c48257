// Stand-in for the ASN.1/PKCS library (not available): X.509 RDNSequence, backed by BouncyCastle's X500Name.
package com.pribenix.pkix.pkix1explicit;

import java.util.Arrays;
import java.util.Collections;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

public class RDNSequence extends AsnObject {
    final X500Name name;

    /** dn as "CN=...,O=...". */
    public RDNSequence(String dn) {
        this(new X500Name(dn));
    }

    RDNSequence(X500Name name) {
        super(name);
        this.name = name;
    }

    public int size() {
        return name.getRDNs().length;
    }

    public AsnObject getValue(int i) {
        return new RelativeDistinguishedName(name.getRDNs()[i]);
    }

    /** Prints most specific first, as "CN=...,O=...". */
    @Override
    public String toString() {
        RDN[] rdns = name.getRDNs();
        Collections.reverse(Arrays.asList(rdns));
        return new X500Name(rdns).toString();
    }
}

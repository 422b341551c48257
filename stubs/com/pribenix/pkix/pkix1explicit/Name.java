// Stand-in for the ASN.1/PKCS library (not available): X.509 Name, backed by BouncyCastle's X500Name.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.x500.X500Name;

public class Name extends AsnObject {
    private final X500Name name;

    public Name(RDNSequence rdns) {
        this(rdns.name);
    }

    public Name(X500Name name) {
        super(name);
        this.name = name;
    }

    public RDNSequence getRDNSequence() {
        return new RDNSequence(name);
    }

    /** Equal by content (BouncyCastle compares the RDNs, ignoring case and extra spaces in values). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Name && name.equals(((Name) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

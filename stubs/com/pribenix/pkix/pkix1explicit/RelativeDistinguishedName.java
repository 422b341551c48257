// Stand-in for the ASN.1/PKCS library (not available): X.509 RelativeDistinguishedName, backed by BouncyCastle.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.x500.RDN;

public class RelativeDistinguishedName extends AsnObject {
    private final RDN rdn;

    RelativeDistinguishedName(RDN rdn) {
        super(rdn);
        this.rdn = rdn;
    }

    public int size() {
        return rdn.size();
    }

    public AsnObject getValue(int i) {
        return new AttributeTypeAndValue(rdn.getTypesAndValues()[i]);
    }
}

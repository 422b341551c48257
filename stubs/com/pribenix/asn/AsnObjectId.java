// Stand-in for the ASN.1/PKCS library (not available): OBJECT IDENTIFIER, backed by BouncyCastle.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AsnObjectId extends AsnObject {
    public AsnObjectId(ASN1ObjectIdentifier oid) {
        super(oid);
    }

    /** The dotted form, e.g. "1.2.840.113549.1.9.20". */
    public String getValue() {
        return ((ASN1ObjectIdentifier) toAsn1()).getId();
    }
}

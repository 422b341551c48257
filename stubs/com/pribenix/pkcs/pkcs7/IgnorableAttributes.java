// Stand-in for the ASN.1/PKCS library (not available): a SET OF Attribute (each a SEQUENCE of type and SET of values), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;
import org.bouncycastle.asn1.ASN1Set;

public class IgnorableAttributes extends AsnSetOfAny {
    public IgnorableAttributes(ASN1Set attributes) {
        super(attributes);
    }
}

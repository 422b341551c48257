// Stand-in for the ASN.1/PKCS library (not available): X.509 AttributeTypeAndValue, backed by BouncyCastle.
package com.pribenix.pkix.pkix1explicit;

import com.pribenix.asn.AsnObject;
import com.pribenix.asn.AsnObjectId;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class AttributeTypeAndValue extends AsnObject {
    private final org.bouncycastle.asn1.x500.AttributeTypeAndValue atav;

    AttributeTypeAndValue(org.bouncycastle.asn1.x500.AttributeTypeAndValue atav) {
        super(atav);
        this.atav = atav;
    }

    /** Two: the type and the value. */
    public int size() {
        return 2;
    }

    /** 0: the type (AsnObjectId); 1: the value, an X520CommonName for a common name. */
    public AsnObject getValue(int i) {
        if (i == 0) {
            return new AsnObjectId(atav.getType());
        }
        if (i == 1) {
            ASN1Encodable value = atav.getValue();
            if (atav.getType().equals(BCStyle.CN) && value instanceof ASN1String) {
                return new X520CommonName(value);
            }
            return new AsnObject(value);
        }
        throw new IndexOutOfBoundsException("AttributeTypeAndValue has 2 fields, not " + (i + 1));
    }
}

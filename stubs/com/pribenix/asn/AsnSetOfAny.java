// Stand-in for the ASN.1/PKCS library (not available): SET OF values, read from or written to BouncyCastle.
package com.pribenix.asn;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

public class AsnSetOfAny extends AsnObject {
    private final List<AsnObject> values = new ArrayList<>();

    protected AsnSetOfAny() {
        super(null);
    }

    protected AsnSetOfAny(ASN1Set set) {
        super(null);
        for (ASN1Encodable v : set) {
            values.add(of(v));
        }
    }

    public void addValue(AsnObject value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public AsnObject getValue(int i) {
        return values.get(i);
    }

    @Override
    protected ASN1Encodable toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (AsnObject value : values) {
            v.add(value.toAsn1());
        }
        return new DERSet(v);
    }
}

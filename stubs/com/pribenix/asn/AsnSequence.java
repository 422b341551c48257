// Stand-in for the ASN.1/PKCS library (not available): a decoded SEQUENCE, backed by BouncyCastle.
package com.pribenix.asn;

import org.bouncycastle.asn1.ASN1Sequence;

public class AsnSequence extends AsnObject {
    private final ASN1Sequence sequence;

    AsnSequence(ASN1Sequence sequence) {
        super(sequence);
        this.sequence = sequence;
    }

    public AsnObject getValue(int i) {
        return of(sequence.getObjectAt(i));
    }
}

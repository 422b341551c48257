// Stand-in for the ASN.1/PKCS library (not available): base of the ASN.1 values, each holding a BouncyCastle object.
package com.pribenix.asn;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;

public class AsnObject {
    /** The encoding rule number the callers pass to encode/decode: DER. */
    private static final int DER = 2;

    private final ASN1Encodable value;

    public AsnObject(ASN1Encodable value) {
        this.value = value;
    }

    /** The BouncyCastle form; classes that build their value later override this. */
    protected ASN1Encodable toAsn1() {
        return value;
    }

    public byte[] encode(int rule) throws IOException {
        checkRule(rule);
        return toAsn1().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    protected static void checkRule(int rule) {
        if (rule != DER) {
            throw new IllegalArgumentException("only the DER rule (" + DER + ") is supported, not " + rule);
        }
    }

    /** Wraps a decoded value in the matching class. */
    static AsnObject of(ASN1Encodable v) {
        if (v instanceof ASN1ObjectIdentifier) {
            return new AsnObjectId((ASN1ObjectIdentifier) v);
        }
        if (v instanceof ASN1String) {
            return new AsnString(v);
        }
        if (v instanceof ASN1Sequence) {
            return new AsnSequence((ASN1Sequence) v);
        }
        if (v instanceof ASN1Set) {
            return new AsnSetOfAny((ASN1Set) v);
        }
        return new AsnObject(v);
    }
}

// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 SignerInfos (SET OF SignerInfo), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import com.pribenix.asn.AsnSetOfAny;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;

public class SignerInfos extends AsnSetOfAny {
    public SignerInfos() {
    }

    SignerInfos(ASN1Set set) {
        for (ASN1Encodable e : set) {
            addValue(new SignerInfo(org.bouncycastle.asn1.pkcs.SignerInfo.getInstance(e)));
        }
    }
}

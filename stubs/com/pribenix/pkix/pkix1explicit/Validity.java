// Stand-in for the ASN.1/PKCS library (not available): X.509 Validity, backed by BouncyCastle.
package com.pribenix.pkix.pkix1explicit;

import java.util.Calendar;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Time;

public class Validity extends AsnObject {
    private final Time start;
    private final Time expiration;

    Validity(Time start, Time expiration) {
        super(new DERSequence(new ASN1Encodable[] { start, expiration }));
        this.start = start;
        this.expiration = expiration;
    }

    public Calendar getStart() {
        return calendar(start);
    }

    public Calendar getExpiration() {
        return calendar(expiration);
    }

    private static Calendar calendar(Time time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time.getDate());
        return c;
    }
}

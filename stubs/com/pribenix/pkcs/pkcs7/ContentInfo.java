// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 ContentInfo (data or signedData), backed by BouncyCastle.
package com.pribenix.pkcs.pkcs7;

import java.io.IOException;
import java.io.InputStream;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class ContentInfo extends AsnObject {
    org.bouncycastle.asn1.pkcs.ContentInfo info;

    /** An empty ContentInfo, to be filled by decode. */
    public ContentInfo() {
        super(null);
    }

    /** type "data"; content null leaves the content out. */
    public ContentInfo(String type, byte[] content) {
        super(null);
        if (!type.equals("data")) {
            throw new IllegalArgumentException("unsupported content type: " + type);
        }
        info = new org.bouncycastle.asn1.pkcs.ContentInfo(PKCSObjectIdentifiers.data,
                content == null ? null : new DEROctetString(content));
    }

    public ContentInfo(SignedData signedData) {
        super(null);
        info = new org.bouncycastle.asn1.pkcs.ContentInfo(PKCSObjectIdentifiers.signedData, signedData.toAsn1());
    }

    /** Reads one ContentInfo from in (which is left open). */
    public void decode(InputStream in, int rule) throws IOException {
        checkRule(rule);
        ASN1Primitive p = new ASN1InputStream(in).readObject();
        if (p == null) {
            throw new IOException("no PKCS#7 data");
        }
        try {
            info = org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(p);
        } catch (IllegalArgumentException e) {
            throw new IOException("not a PKCS#7 ContentInfo: " + e.getMessage(), e);
        }
    }

    /** A SignedData for signedData content, else the content as it is; null when there is none. */
    public AsnObject getContent() {
        ASN1Encodable content = info.getContent();
        if (content == null) {
            return null;
        }
        if (info.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
            return new SignedData(org.bouncycastle.asn1.pkcs.SignedData.getInstance(content));
        }
        return new AsnObject(content);
    }

    @Override
    protected ASN1Encodable toAsn1() {
        return info;
    }
}

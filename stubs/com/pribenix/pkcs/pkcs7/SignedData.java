// Stand-in for the ASN.1/PKCS library (not available): PKCS#7 SignedData, backed by BouncyCastle; signatures checked with the JDK.
package com.pribenix.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import com.pribenix.asn.AsnObject;
import com.pribenix.pkix.pkix1explicit.Certificate;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

public class SignedData extends AsnObject {
    private final org.bouncycastle.asn1.pkcs.SignedData sd;

    /** A version 1 SignedData; certificates may be null; CRLs are not supported and must be null. */
    public SignedData(DigestAlgorithmIdentifiers digestAlgorithms, ContentInfo contentInfo,
            Certificate[] certificates, Object[] crls, SignerInfos signerInfos) throws IOException {
        super(null);
        if (crls != null) {
            throw new IllegalArgumentException("CRLs are not supported");
        }
        ASN1EncodableVector digests = new ASN1EncodableVector();
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            digests.add(((DigestAlgorithmIdentifier) digestAlgorithms.getValue(i)).id);
        }
        ASN1Set certs = null;
        if (certificates != null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Certificate c : certificates) {
                v.add(org.bouncycastle.asn1.x509.Certificate.getInstance(c.encode(2)));
            }
            certs = new DERSet(v);
        }
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (int i = 0; i < signerInfos.size(); i++) {
            signers.add(((SignerInfo) signerInfos.getValue(i)).info);
        }
        sd = new org.bouncycastle.asn1.pkcs.SignedData(new ASN1Integer(1), new DERSet(digests),
                contentInfo.info, certs, null, new DERSet(signers));
    }

    SignedData(org.bouncycastle.asn1.pkcs.SignedData sd) {
        super(null);
        this.sd = sd;
    }

    /** The embedded content, or null when it was left out. */
    public byte[] getData() {
        ASN1Encodable content = sd.getContentInfo().getContent();
        return content instanceof ASN1OctetString ? ((ASN1OctetString) content).getOctets() : null;
    }

    /** 3: the certificates (ExtendedCertificatesAndCertificates, or null); 5: the SignerInfos. */
    public AsnObject getValue(int i) {
        if (i == 3) {
            return sd.getCertificates() == null ? null : new ExtendedCertificatesAndCertificates(sd.getCertificates());
        }
        if (i == 5) {
            return new SignerInfos(sd.getSignerInfos());
        }
        throw new IndexOutOfBoundsException("only fields 3 (certificates) and 5 (signerInfos) are available, not " + i);
    }

    /** The certificate with id's issuer and serial number, from this SignedData or else from more (may be null). */
    public Certificate findCert(IssuerAndSerialNumber id, Certificate[] more) {
        ExtendedCertificatesAndCertificates certs = (ExtendedCertificatesAndCertificates) getValue(3);
        for (int k = 0; certs != null && k < certs.size(); k++) {
            Certificate c = ((ExtendedCertificateOrCertificate) certs.getValue(k)).getCertificate();
            if (matches(c, id)) {
                return c;
            }
        }
        for (int k = 0; more != null && k < more.length; k++) {
            if (matches(more[k], id)) {
                return more[k];
            }
        }
        return null;
    }

    private static boolean matches(Certificate c, IssuerAndSerialNumber id) {
        return c.getIssuerName().equals(id.issuer) && new BigInteger(c.getSerialNumber()).equals(id.serial);
    }

    /**
     * True when every signer info verifies over data with its certificate (found as by findCert).
     * False when there is none, a certificate is missing or a signature does not verify.
     * Signer infos with signed attributes are not supported (IllegalArgumentException).
     */
    public boolean verifySignatures(Certificate[] more, byte[] data) {
        SignerInfos signers = (SignerInfos) getValue(5);
        if (signers.size() == 0) {
            return false;
        }
        for (int k = 0; k < signers.size(); k++) {
            SignerInfo si = (SignerInfo) signers.getValue(k);
            if (si.info.getAuthenticatedAttributes() != null) {
                throw new IllegalArgumentException("signed attributes are not supported");
            }
            Certificate c = findCert(new IssuerAndSerialNumber(si.getIssuer(), si.getSerialNum()), more);
            if (c == null) {
                return false;
            }
            try {
                java.security.cert.Certificate x509 = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(c.encode(2)));
                Signature sig = Signature.getInstance(si.getSignatureAlg());
                sig.initVerify(x509.getPublicKey());
                sig.update(data);
                if (!sig.verify(si.getSignature())) {
                    return false;
                }
            } catch (GeneralSecurityException | IOException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected ASN1Encodable toAsn1() {
        return sd;
    }
}

// Stand-in for the ASN.1/PKCS library (not available): a PKCS#12 PFX file, checked with BouncyCastle and kept as bytes for the JDK's KeyStore.
package com.pribenix.pkcs.pkcs12;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.pribenix.asn.AsnObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Pfx;

public class PFX extends AsnObject {
    byte[] der;
    private Pfx pfx;

    public PFX() {
        super(null);
    }

    /** Reads the PKCS#12 file at path. */
    public void decode(String path, int rule) throws IOException {
        checkRule(rule);
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        try {
            pfx = Pfx.getInstance(bytes);
        } catch (RuntimeException e) {
            throw new IOException(path + " is not a PKCS#12 file", e);
        }
        der = bytes;
    }

    @Override
    protected ASN1Encodable toAsn1() {
        return pfx;
    }
}

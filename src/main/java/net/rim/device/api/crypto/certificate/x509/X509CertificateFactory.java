package net.rim.device.api.crypto.certificate.x509;

import java.io.InputStream;

import net.rim.device.api.crypto.NoSuchAlgorithmException;
import net.rim.device.api.crypto.certificate.Certificate;
import net.rim.device.api.crypto.certificate.CertificateFactory;
import net.rim.device.api.crypto.certificate.CertificateParsingException;

/**
 * An implementation of <code>net.rim.device.api.crypto.certificate.CertificateFactory</code> for creating X509
 * certificates.
 * 
 * @see net.rim.device.api.crypto.certificate.CertificateFactory
 */
final class X509CertificateFactory extends CertificateFactory
{

    /**
     * @see net.rim.device.api.crypto.certificate.CertificateFactory#createCertificate(InputStream)
     */
    public native Certificate createCertificate( InputStream certificateStream ) throws CertificateParsingException,
            NoSuchAlgorithmException;

    /**
     * @see net.rim.device.api.crypto.certificate.CertificateFactory#createCertificate(byte[])
     */
    public native Certificate createCertificate( byte[] encodedCertificate ) throws CertificateParsingException,
            NoSuchAlgorithmException;

    /**
     * @see net.rim.device.api.crypto.certificate.CertificateFactory#getType()
     */
    public native String getType();
}

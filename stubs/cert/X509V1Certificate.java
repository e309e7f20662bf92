/*
 * Stand-in for the host JVM: Android's libcore implements javax.security.cert.X509Certificate, the
 * JDK 17 that runs Robolectric no longer does. This reads the certificate through
 * java.security.cert and answers for it. It goes on the test JVM's boot class path and is named by
 * cert.provider.x509v1 in stubs/java.security.
 */
package cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class X509V1Certificate extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1Certificate(byte[] encoded) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    // The rest is abstract in X509Certificate; nothing here calls it.

    public Principal getIssuerDN() {
        // Every override from here on throws UnsupportedOperationException, even toString, whereas
        // Android's libcore X509Certificate returns the certificate's issuer, key, dates and
        // algorithm and has verify and checkValidity throw only on a bad signature or date.
        throw new UnsupportedOperationException();
    }

    public byte[] getEncoded() {
        throw new UnsupportedOperationException();
    }

    public void verify(PublicKey key) {
        throw new UnsupportedOperationException();
    }

    public void verify(PublicKey key, String sigProvider) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        throw new UnsupportedOperationException();
    }

    public PublicKey getPublicKey() {
        throw new UnsupportedOperationException();
    }

    public void checkValidity() {
        throw new UnsupportedOperationException();
    }

    public void checkValidity(Date date) {
        throw new UnsupportedOperationException();
    }

    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    public BigInteger getSerialNumber() {
        throw new UnsupportedOperationException();
    }

    public Date getNotBefore() {
        throw new UnsupportedOperationException();
    }

    public Date getNotAfter() {
        throw new UnsupportedOperationException();
    }

    public String getSigAlgName() {
        throw new UnsupportedOperationException();
    }

    public String getSigAlgOID() {
        throw new UnsupportedOperationException();
    }

    public byte[] getSigAlgParams() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Builds three certificates with OkHttp's HeldCertificate: a root, an impostor with the same
 * common name, and a leaf signed by the root. CertificateIndex must pick an issuer only when both
 * the subject and the signature match. A CertificateChainCleaner made from a trust manager must
 * extend the lone leaf up to the trusted root, or throw SSLPeerUnverifiedException when only the
 * impostor is trusted.
 */
package pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;

public class PinningTest {
    private final HeldCertificate root = new HeldCertificate.Builder().commonName("root").certificateAuthority(0).build();
    /**
     * Because it is built separately, it gets its own key pair, so it shares the root's name but
     * cannot verify the leaf's signature.
     */
    private final HeldCertificate impostor = new HeldCertificate.Builder().commonName("root").certificateAuthority(0).build();
    private final HeldCertificate leaf = new HeldCertificate.Builder().commonName("leaf").signedBy(root).build();

    @Test
    public void findsIssuerBySubjectAndSignature() {
        assertEquals(root.certificate(), new CertificateIndex(impostor.certificate(), root.certificate()).findByIssuerAndSignature(leaf.certificate()));
        // same subject, other key
        assertNull(new CertificateIndex(impostor.certificate()).findByIssuerAndSignature(leaf.certificate()));
        // The leaf's subject is not the leaf's issuer name, so an index holding only the leaf
        // finds nothing.
        assertNull(new CertificateIndex(leaf.certificate()).findByIssuerAndSignature(leaf.certificate()));
    }

    @Test
    public void cleanerForTrustManagerBuildsChainToTrustedRoot() throws Exception {
        X509TrustManager trustManager = new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build().trustManager();
        CertificateChainCleaner cleaner = CertificateChainCleaner.Companion.forTrustManager(trustManager);
        assertEquals(Arrays.asList(leaf.certificate(), root.certificate()), cleaner.clean(Collections.singletonList(leaf.certificate()), "leaf"));
    }

    @Test(expected = SSLPeerUnverifiedException.class)
    public void cleanerRejectsChainWithoutTrustedRoot() throws Exception {
        X509TrustManager trustManager = new HandshakeCertificates.Builder().addTrustedCertificate(impostor.certificate()).build().trustManager();
        CertificateChainCleaner.Companion.forTrustManager(trustManager).clean(Collections.singletonList(leaf.certificate()), "leaf");
    }
}

/*
 * A TrustRootIndex over a fixed set of CA certificates, grouped by subject name in insertion
 * order. To find a certificate's issuer, its issuer name selects the candidates, and a signature
 * check picks the first one whose public key verifies it. Equality and hashing follow that
 * grouping map alone.
 */
package pinning;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;

public final class CertificateIndex implements TrustRootIndex {
   /**
    * Keys are the subject names of the CA certificates, which lookups match against a
    * certificate's issuer name. Duplicate certificates under one subject collapse in the set.
    */
   private final Map certsByIssuer;

   public CertificateIndex(X509Certificate... caCerts) {
      super();
      // CA certificates grouped by their subject
      Map map = new LinkedHashMap<>();
      for (X509Certificate certificate : caCerts) {
         X500Principal subject = certificate.getSubjectX500Principal();
         Set certs = (Set) map.get(subject);
         if (certs == null) {
            certs = new LinkedHashSet<>();
            map.put(subject, certs);
         }

         certs.add(certificate);
      }

      this.certsByIssuer = map;
   }

   @Override
   public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
      X500Principal issuer = cert.getIssuerX500Principal();
      Set certs = (Set) this.certsByIssuer.get(issuer);
      // No CA has that subject, so there is no issuer to check.
      if (certs == null) {
         return null;
      }

      for (Object element : certs) {
         X509Certificate candidate = (X509Certificate) element;
         // verify throws when the signature does not match this key. The first candidate, in
         // insertion order, that does not throw is returned, and null is returned if none verify.
         try {
            cert.verify(candidate.getPublicKey());
            return candidate;
         } catch (Exception e) {
            // not signed by this candidate, try the next one
         }
      }

      return null;
   }

   @Override
   public boolean equals(Object other) {
      // Two indexes are equal when they map the same subjects to equal sets of certificates.
      return other == this || other instanceof CertificateIndex && ((CertificateIndex) other).certsByIssuer.equals(this.certsByIssuer);
   }

   @Override
   public int hashCode() {
      return this.certsByIssuer.hashCode();
   }
}

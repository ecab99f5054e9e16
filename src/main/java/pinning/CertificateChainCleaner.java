/*
 * Defines an abstract step that turns a presented certificate chain into a cleaned list for a
 * hostname. Companion.forTrustManager asks OkHttp's current Platform for its cleaner built from
 * the given trust manager. It then wraps that cleaner so each clean call is passed straight
 * through to it.
 */
package pinning;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

public abstract class CertificateChainCleaner {
   public static final CertificateChainCleaner.Companion Companion = new CertificateChainCleaner.Companion();

   public abstract List clean(List chain, String hostname) throws SSLPeerUnverifiedException;

   public CertificateChainCleaner() {
   }

   public static final class Companion {
      public final CertificateChainCleaner forTrustManager(X509TrustManager trustManager) {
         // The platform cleaner is built once per forTrustManager call and shared by every clean
         // call on the returned instance.
         final okhttp3.internal.tls.CertificateChainCleaner cleaner = Platform.Companion.get().buildCertificateChainCleaner(trustManager);
         return new CertificateChainCleaner() {
            @Override
            public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
               return cleaner.clean(chain, hostname);
            }
         };
      }

      private Companion() {
      }
   }
}

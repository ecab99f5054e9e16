package pinning;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import platform.Platform;

public abstract class CertificateChainCleaner {
   public static final CertificateChainCleaner.Companion Companion = new CertificateChainCleaner.Companion();

   public abstract List clean(List chain, String hostname);

   public CertificateChainCleaner() {
   }

   public static final class Companion {
      /**
       * The current platform chooses which cleaner implementation suits the given trust manager.
       */
      public final CertificateChainCleaner forTrustManager(X509TrustManager trustManager) {
         return Platform.instance.platformCleaner().chainCleaner(trustManager);
      }

      private Companion() {
      }
   }
}

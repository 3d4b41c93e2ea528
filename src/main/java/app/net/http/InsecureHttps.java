/*
 * Opens a URL connection after replacing the process-wide default HTTPS socket factory with a new
 * TlsSocketFactory. Every HttpsURLConnection created afterwards that sets no factory of its own
 * uses it.
 */
package app.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class InsecureHttps {
  public static HttpURLConnection openConnection(String url) throws IOException, KeyManagementException,
          NoSuchAlgorithmException {
    URL location = new URL(url);
    // Builds a new factory, and so a new SSLContext, on every call. Its constructor can throw the
    // declared KeyManagementException or NoSuchAlgorithmException.
    javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
    return (HttpURLConnection) location.openConnection();
  }

  // The verifier is created but never installed.
  static {
    new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
    };
  }
}

/*
 * Sets up the HTTP side of a fetcher: a pooled connection manager sized from the thread count,
 * client builders that share that manager, and a credentials provider for basic, digest and NTLM
 * logins. Requests and body reads go through request and readEntity, which both hand the blocking
 * work to an executor via run, so a call that overruns timeoutMS is aborted and becomes an
 * IOException. parseResponseMetadata then reads a finished response and its context, including the
 * redirect chain that the same context collected during request.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.ComponentInitException;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Builds HTTP clients and runs their requests on an executor so that slow ones can be aborted.
 */
public class HttpClientUtil {

  /**
   * The lookup is exact, so only the lower-case types "basic", "digest" and "ntlm" match; any
   * other type adds nothing to the provider.
   */
  private static final Map<String, String> AUTH_SCHEMES =
      Map.of("basic", AuthSchemes.BASIC, "digest", AuthSchemes.DIGEST, "ntlm", AuthSchemes.NTLM);

  /**
   * A pooled connection manager for the given number of fetch threads. With allowAllCertificates,
   * HTTPS trusts every certificate and host name.
   */
  public static HttpClientConnectionManager makeConnectionManager(int threads, boolean allowAllCertificates)
      throws ComponentInitException {
    PoolingHttpClientConnectionManager manager;
    if (allowAllCertificates) {
      try {
        // Trust material that accepts every chain plus a verifier that accepts every host name;
        // plain http keeps the default socket factory.
        SSLConnectionSocketFactory ssl = new SSLConnectionSocketFactory(
            SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
            NoopHostnameVerifier.INSTANCE);
        manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", ssl)
            .build());
      } catch (Exception e) {
        // A failure building the SSL context fails init instead of falling back to default trust.
        throw new ComponentInitException("Cannot set up trust of all certificates", e);
      }
    } else {
      manager = new PoolingHttpClientConnectionManager();
    }
    // Two connections per thread, at least two: 0 or 1 threads give 2, 5 threads give 10. The
    // per-route limit equals the total, so one host may use the whole pool.
    int connections = Math.max(threads, 1) * 2;
    manager.setMaxTotal(connections);
    manager.setDefaultMaxPerRoute(connections);
    return manager;
  }

  /**
   * The manager is shared: closing a client built here leaves it open for the next client.
   */
  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager manager, int timeoutMS,
      int retries, String proxyUrl, String userAgent, String cookieSpec, CookieStore cookieStore)
      throws ComponentInitException {
    // One value serves as connect, socket and pool-wait timeout. The retry handler retries up to
    // the given count, but not requests that were already sent in full.
    HttpClientBuilder builder = HttpClientBuilder.create()
        .setConnectionManager(manager)
        .setConnectionManagerShared(true)
        .setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(timeoutMS)
            .setSocketTimeout(timeoutMS)
            .setConnectionRequestTimeout(timeoutMS)
            .setCookieSpec(cookieSpec)
            .build())
        .setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false))
        .setUserAgent(userAgent)
        .setDefaultCookieStore(cookieStore);
    if (StringUtils.isNotBlank(proxyUrl)) {
      try {
        // A malformed proxy value is reported as a config error naming it.
        builder.setProxy(HttpHost.create(proxyUrl));
      } catch (IllegalArgumentException e) {
        throw new ComponentInitException("Invalid proxy: " + proxyUrl, e);
      }
    }
    return builder;
  }

  /**
   * Credentials of the "basic", "digest" and "ntlm" logins, each for its host and port.
   */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials) {
    CredentialsProvider provider = new BasicCredentialsProvider();
    for (HttpCredential credential : credentials) {
      String scheme = AUTH_SCHEMES.get(credential.getType());
      if (null != scheme) {
        // The scope is the credential's host, port and scheme in any realm; NTLM takes
        // NTCredentials with no workstation or domain, the others a plain user name and password.
        // A later credential with the same scope replaces an earlier one.
        provider.setCredentials(new AuthScope(credential.getHost(), credential.getPort(), AuthScope.ANY_REALM, scheme),
            "ntlm".equals(credential.getType())
                ? new NTCredentials(credential.getUserName(), credential.getPassword(), null, null)
                : new UsernamePasswordCredentials(credential.getUserName(), credential.getPassword()));
      }
    }
    return provider;
  }

  public static HttpResponse request(CloseableHttpClient client, HttpRequestBase req, HttpContext context,
      ExecutorService exec, int timeoutMS) throws IOException, InterruptedException {
    // The context records per-request state such as the redirect locations that
    // parseResponseMetadata reads afterwards.
    return run(req, exec, timeoutMS, () -> client.execute(req, context));
  }

  public static byte[] readEntity(HttpRequestBase req, HttpResponse resp, ExecutorService exec, int timeoutMS)
      throws IOException, InterruptedException {
    HttpEntity entity = resp.getEntity();
    // A response without an entity yields an empty array without touching the executor.
    return null == entity ? new byte[0] : run(req, exec, timeoutMS, () -> EntityUtils.toByteArray(entity));
  }

  /**
   * Runs the call on exec and aborts the request when it takes longer than timeoutMS.
   */
  private static <T> T run(HttpRequestBase req, ExecutorService exec, int timeoutMS, Callable<T> call)
      throws IOException, InterruptedException {
    // The call runs on another thread so this one can stop waiting after timeoutMS even when the
    // socket read itself would block longer.
    Future<T> future = exec.submit(call);
    try {
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // Aborting the request closes its connection, which unblocks the worker; cancel then
      // interrupts it, and the caller gets an IOException naming the URI.
      req.abort();
      future.cancel(true);
      throw new IOException("Timed out after " + timeoutMS + " ms: " + req.getURI());
    } catch (ExecutionException e) {
      // An IOException from the call is rethrown as is and anything else is wrapped, so callers
      // see only IOException.
      throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
    }
  }

  /**
   * The final URL after redirects (fetchedID), and from the response: mimeType and charSet (as
   * declared), lastModified, etag, contentLength where given, and all headers.
   */
  public static Map<String, Object> parseResponseMetadata(HttpRequestBase req, HttpResponse resp, HttpContext context) {
    Map<String, Object> metadata = new HashMap<>();
    List<URI> redirects = HttpClientContext.adapt(context).getRedirectLocations();
    // With redirects the last location is the page actually fetched; without them the request URI
    // is used.
    URI finalURI = null == redirects || redirects.isEmpty() ? req.getURI() : redirects.get(redirects.size() - 1);
    metadata.put("fetchedID", finalURI.toString());
    Header contentType = resp.getFirstHeader("Content-Type");
    if (null != contentType && contentType.getElements().length > 0) {
      // Only the first media type counts: "text/HTML; charset=UTF-8" gives mimeType "text/html"
      // and charSet "UTF-8", the charset kept in its declared case; a blank charset is skipped.
      HeaderElement element = contentType.getElements()[0];
      metadata.put("mimeType", element.getName().toLowerCase());
      NameValuePair charSet = element.getParameterByName("charset");
      if (null != charSet && StringUtils.isNotBlank(charSet.getValue())) {
        metadata.put("charSet", charSet.getValue());
      }
    }
    Header lastModifiedHeader = resp.getFirstHeader("Last-Modified");
    // An unparsable date gives null and leaves lastModified out; the value is stored as epoch
    // milliseconds.
    Date lastModified = null == lastModifiedHeader ? null : DateUtils.parseDate(lastModifiedHeader.getValue());
    if (null != lastModified) {
      metadata.put("lastModified", lastModified.getTime());
    }
    Header etag = resp.getFirstHeader("ETag");
    if (null != etag) {
      metadata.put("etag", etag.getValue());
    }
    // A length of -1 marks an unknown length, such as a chunked body, and is left out.
    if (null != resp.getEntity() && resp.getEntity().getContentLength() >= 0) {
      metadata.put("contentLength", resp.getEntity().getContentLength());
    }
    // Every header in received order, repeats included.
    metadata.put("headers", Arrays.asList(resp.getAllHeaders()));
    return metadata;
  }
}

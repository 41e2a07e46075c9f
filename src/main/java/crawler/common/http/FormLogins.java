/*
 * Posts the login form of each credential whose type is "form", matching the type in any case,
 * through the given client, at most once per instance after a pass completes. No context is
 * passed, so the session lands in the client's own default cookie store. The static post helper
 * builds the UTF-8 form body and is shared with SmartFormLogins.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in by posting each "form" credential's params to its action, once per instance; the
 * session cookies stay in the client's cookie store.
 */
public class FormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);

  private final HttpCredential[] credentials;
  private final boolean diagnosticMode;
  /**
   * Set only after every form credential has been posted; if any post throws, it stays false and
   * the next call posts them all again.
   */
  private boolean loggedIn;

  public FormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    this.credentials = credentials;
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * Synchronized so that concurrent fetch threads wait for one login pass instead of each posting
   * the forms.
   */
  public synchronized void login(CloseableHttpClient client) throws IOException {
    if (loggedIn) {
      return;
    }
    for (HttpCredential credential : credentials) {
      if ("form".equalsIgnoreCase(credential.getType())) {
        HttpResponse resp = client.execute(post(credential.getAction(), credential.getFormParams()));
        // Reads the body to its end so the connection goes back to the pool.
        EntityUtils.consume(resp.getEntity());
        if (diagnosticMode) {
          LOG.info("Form login to {}: {}", credential.getAction(), resp.getStatusLine());
        }
      }
    }
    loggedIn = true;
  }

  static HttpPost post(String action, Map<String, String> params) {
    List<NameValuePair> pairs = new ArrayList<>();
    params.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, value)));
    HttpPost post = new HttpPost(action);
    post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
    return post;
  }
}

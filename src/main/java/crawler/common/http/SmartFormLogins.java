/*
 * Runs the "smartForm" logins, matching the type in any case: it fetches each login page, finds
 * the first form with an input for every param name, and posts that form's current values with the
 * params laid over them. Both requests share one context bound to the caller's cookie store, so
 * cookies set by the page reach the POST and the session stays for later fetches. The pass runs at
 * most once per instance after it completes.
 */
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Connection.KeyVal;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in through each "smartForm" credential's login page, once per instance: the form that holds
 * the params' fields is submitted to its action with its other inputs (such as hidden tokens) kept
 * and the params filled in.
 */
public class SmartFormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(SmartFormLogins.class);

  private final HttpCredential[] credentials;
  private final boolean diagnosticMode;
  /**
   * Set only when every smartForm credential succeeded; a missing form or a failed request leaves
   * it false, so the next call starts again from the first credential.
   */
  private boolean loggedIn;

  public SmartFormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    this.credentials = credentials;
    this.diagnosticMode = diagnosticMode;
  }

  public synchronized void login(CloseableHttpClient client, CookieStore cookieStore) throws IOException {
    if (loggedIn) {
      return;
    }
    HttpClientContext context = HttpClientContext.create();
    context.setCookieStore(cookieStore);
    for (HttpCredential credential : credentials) {
      if ("smartForm".equalsIgnoreCase(credential.getType())) {
        HttpResponse page = client.execute(new HttpGet(credential.getLoginLink()), context);
        // The login link is the base URI, so a relative action resolves against it.
        Document doc = Jsoup.parse(EntityUtils.toString(page.getEntity()), credential.getLoginLink());
        FormElement form = findForm(doc, credential.getFormParams());
        if (null == form) {
          throw new IOException("No login form with fields " + credential.getFormParams().keySet()
              + " at " + credential.getLoginLink());
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (KeyVal input : form.formData()) {
          fields.put(input.key(), input.value());
        }
        // Params replace form values of the same name; fields keep the form's order, with new
        // names added at the end.
        fields.putAll(credential.getFormParams());
        // A form with no action attribute posts back to the login page.
        String action = form.hasAttr("action") ? form.absUrl("action") : credential.getLoginLink();
        HttpResponse resp = client.execute(FormLogins.post(action, fields), context);
        EntityUtils.consume(resp.getEntity());
        if (diagnosticMode) {
          LOG.info("Smart form login to {}: {}", action, resp.getStatusLine());
        }
      }
    }
    loggedIn = true;
  }

  /**
   * The first form that has an input for each of the params.
   */
  private static FormElement findForm(Document doc, Map<String, String> params) {
    for (FormElement form : doc.forms()) {
      if (params.keySet().stream().allMatch(name -> null != form.selectFirst("[name=" + name + "]"))) {
        return form;
      }
    }
    return null;
  }
}

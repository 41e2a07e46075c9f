/*
 * Checks each credentials type WebFetcher reads from a credentialsFile, namely basic, form and
 * smartForm, plus the case of no credentials at all. The handlers answer 200 only when the login
 * has reached them. withCredentials writes the JSON to a temp file and points the config at it.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;

import crawler.common.config.CrawlConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class LoginsTest {

  private static CrawlConfig withCredentials(String json) throws IOException {
    File file = File.createTempFile("credentials", ".json");
    Files.writeString(file.toPath(), json);
    return TestSite.config("credentialsFile", file.getPath());
  }

  /**
   * A substring match over the whole Cookie header; a request with no Cookie header counts as not
   * having it.
   */
  private static boolean hasCookie(HttpExchange exchange, String cookie) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    return null != cookies && cookies.contains(cookie);
  }

  @Test
  public void basicLoginFetchesProtectedPage() throws Exception {
    try (TestSite site = new TestSite()) {
      String expected = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
      site.handle("/secret", exchange -> {
        boolean ok = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        // The challenge header goes on every answer, and only the exact Basic u:p header gets 200.
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"r\"");
        TestSite.send(exchange, ok ? 200 : 401, "text/plain", "secret");
      });
      WebFetcher fetcher = TestSite.fetcher(withCredentials("[{\"type\": \"basic\", \"host\": \"127.0.0.1\", \"port\": "
          + site.server.getAddress().getPort() + ", \"userName\": \"u\", \"password\": \"p\"}]"));
      assertEquals("secret", new String(fetcher.fetch(site.url("/secret"), 0, null).getRawContent()));
      fetcher.shutdown();
    }
  }

  @Test
  public void formLoginPostsOnceAndLogsInAgainAfterA302() throws Exception {
    try (TestSite site = new TestSite()) {
      // A one-element array, so the handlers see a session changed later in the test.
      String[] session = {"s1"};
      site.handle("/login", exchange -> {
        String body = new String(exchange.getRequestBody().readAllBytes());
        exchange.getResponseHeaders().set("Set-Cookie", "session=" + session[0] + "; Path=/");
        // The cookie is set on every answer, but the status is 200 only for a body of exactly
        // user=u.
        TestSite.send(exchange, body.equals("user=u") ? 200 : 403, "text/plain", "");
      });
      // Without the current session cookie /members answers 302 rather than 401.
      site.handle("/members", exchange -> TestSite.send(exchange, hasCookie(exchange, "session=" + session[0]) ? 200 : 302,
          "text/plain", "members"));
      WebFetcher fetcher = TestSite.fetcher(withCredentials(
          "[{\"type\": \"form\", \"action\": \"" + site.url("/login") + "\", \"params\": {\"user\": \"u\"}}]"));
      fetcher.fetch(site.url("/members"), 0, null);
      fetcher.fetch(site.url("/members"), 0, null);
      // Two fetches of /members, one POST to /login: the session cookie from the first login is
      // reused.
      assertEquals(Integer.valueOf(1), site.hits.get("/login"));

      // Changing the session makes the stored cookie stale, so the next fetch gets a 302 and
      // throws. The one after that logs in again, making two logins.
      session[0] = "s2";
      assertThrows(IOException.class, () -> fetcher.fetch(site.url("/members"), 0, null));
      assertEquals("members", new String(fetcher.fetch(site.url("/members"), 0, null).getRawContent()));
      assertEquals(Integer.valueOf(2), site.hits.get("/login"));
      fetcher.shutdown();
    }
  }

  @Test
  public void smartFormLoginFillsTheFormThatHoldsTheParams() throws Exception {
    try (TestSite site = new TestSite()) {
      // The first form has no user or pass field, so it must be passed over for the second.
      site.page("/login-page", "text/html", "<form action='/search'><input name='q'></form>"
          + "<form method='post' action='/do-login'><input type='hidden' name='token' value='t1'>"
          + "<input name='user'><input type='password' name='pass'></form>");
      site.handle("/do-login", exchange -> {
        String body = new String(exchange.getRequestBody().readAllBytes());
        exchange.getResponseHeaders().set("Set-Cookie", "session=ok; Path=/");
        // The body must be exactly the hidden token followed by user and pass, in form order.
        TestSite.send(exchange, body.equals("token=t1&user=u&pass=p") ? 200 : 403, "text/plain", "");
      });
      site.handle("/protected", exchange -> TestSite.send(exchange, hasCookie(exchange, "session=ok") ? 200 : 403,
          "text/plain", "protected"));
      WebFetcher fetcher = TestSite.fetcher(withCredentials("[{\"type\": \"smartForm\", \"loginUrl\": \""
          + site.url("/login-page") + "\", \"params\": {\"user\": \"u\", \"pass\": \"p\"}}]"));
      assertEquals("protected", new String(fetcher.fetch(site.url("/protected"), 0, null).getRawContent()));
      fetcher.shutdown();
    }
  }

  @Test
  public void withoutCredentialsCookiesDoNotCarryOver() throws Exception {
    try (TestSite site = new TestSite()) {
      // A one-element array, so the handler can hand back the header it saw.
      String[] cookieSeen = new String[1];
      site.handle("/set", exchange -> {
        exchange.getResponseHeaders().set("Set-Cookie", "visit=1; Path=/");
        TestSite.send(exchange, 200, "text/plain", "set");
      });
      site.handle("/check", exchange -> {
        cookieSeen[0] = exchange.getRequestHeaders().getFirst("Cookie");
        TestSite.send(exchange, 200, "text/plain", "check");
      });
      WebFetcher fetcher = TestSite.fetcher(TestSite.config());
      fetcher.fetch(site.url("/set"), 0, null);
      fetcher.fetch(site.url("/check"), 0, null);
      fetcher.shutdown();
      // Without credentials the visit cookie from /set is not sent with /check.
      assertNull(cookieSeen[0]);
    }
  }
}

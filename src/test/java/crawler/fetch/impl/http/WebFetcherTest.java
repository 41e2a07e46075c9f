/*
 * Checks what WebFetcher gives for an HTML page and for another document type. It also checks that
 * validateConfig collects one error per bad setting rather than stopping at the first.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.config.CrawlConfigException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class WebFetcherTest {

  @Test
  public void htmlPageGivesLinksMimeTypeCharSetAndHeaders() throws Exception {
    try (TestSite site = new TestSite()) {
      // Served from /dir with a declared ISO-8859-1 charset. The links mix absolute, relative,
      // root, parent-relative, javascript and mailto forms, plus a link element and an iframe.
      site.page("/dir/page.html", "text/html; charset=ISO-8859-1",
          "<html><head><link href='" + site.url("/style.css") + "'></head><body>"
              + "<a href='other.html'>o</a><a href='/top'>t</a><a href='../up.html'>u</a>"
              + "<a href='javascript:void(0)'>j</a><a href='mailto:a@b.c'>m</a>"
              + "<iframe src='" + site.url("/iframe") + "'></iframe></body></html>");
      site.page("/dir/frames.html", "text/html", "<html><frameset><frame src='frame.html'></frameset></html>");
      WebFetcher fetcher = TestSite.fetcher(TestSite.config());
      Content content = fetcher.fetch(site.url("/dir/page.html"), 0, null);
      Content frames = fetcher.fetch(site.url("/dir/frames.html"), 0, null);
      fetcher.shutdown();

      assertEquals(site.url("/dir/page.html"), content.getID());
      // Relative forms resolve against /dir/page.html, so ../up.html gives /up.html. javascript
      // and mailto links are left out, while link href and iframe src count.
      assertEquals(Set.of(site.url("/style.css"), site.url("/dir/other.html"), site.url("/top"),
          site.url("/up.html"), site.url("/iframe")), content.getLinks());
      // A frame src resolves the same way.
      assertEquals(Set.of(site.url("/dir/frame.html")), frames.getLinks());
      assertEquals(List.of("text/html"), content.getFields().get("mimeType"));
      assertEquals(List.of("ISO-8859-1"), content.getFields().get("charSet"));
      // Response headers are stored as name: value strings, with the name in the form the JDK
      // server gives it.
      assertTrue(content.getFields().get(WebFetcher.RESP_HEADERS_FIELD)
          .contains("Content-type: text/html; charset=ISO-8859-1"));
    }
  }

  @Test
  public void otherDocumentKeepsItsBytesAndMimeType() throws Exception {
    try (TestSite site = new TestSite()) {
      // A PDF body with anchor-like text keeps its bytes and yields no links.
      site.page("/doc.pdf", "application/pdf", "%PDF-1.4 <a href='x'>");
      WebFetcher fetcher = TestSite.fetcher(TestSite.config());
      Content content = fetcher.fetch(site.url("/doc.pdf"), 0, null);
      fetcher.shutdown();

      assertArrayEquals("%PDF-1.4 <a href='x'>".getBytes(), content.getRawContent());
      assertEquals(List.of("application/pdf"), content.getFields().get("mimeType"));
      assertNull(content.getStatus());
      assertTrue(content.getLinks().isEmpty());
    }
  }

  @Test
  public void validateConfigReportsEachBadSetting() throws Exception {
    File credentials = File.createTempFile("credentials", ".json");
    // This basic credential lacks port and password.
    Files.writeString(credentials.toPath(), "[{\"type\": \"basic\", \"host\": \"127.0.0.1\", \"userName\": \"u\"}]");
    // Four bad settings: a zero timeout, an unknown charset, that credential, and two start links
    // that normalize to the same URL.
    CrawlConfigException e = assertThrows(CrawlConfigException.class, () -> new WebFetcher().validateConfig(
        TestSite.config("timeoutMS", 0, "defaultCharSet", "no-such-charset", "credentialsFile", credentials.getPath(),
            "startLinks", List.of("http://127.0.0.1/a", "HTTP://127.0.0.1:80/a")).getView()));
    Map<String, String> errors = e.getErrors();
    assertEquals(Set.of("timeoutMS", "defaultCharSet", "credentialsFile", "startLinks"), errors.keySet());
    // Each missing key is listed after the credential's position and count, each ending with a
    // semicolon and a space.
    assertEquals("Credential #1 of 1 is mal-formatted or incomplete: missing 'port'; missing 'password'; ",
        errors.get("credentialsFile"));

    // A zero maxSizeBytes on its own is rejected too.
    CrawlConfigException size = assertThrows(CrawlConfigException.class,
        () -> new WebFetcher().validateConfig(TestSite.config("maxSizeBytes", 0).getView()));
    assertEquals(Set.of("maxSizeBytes"), size.getErrors().keySet());
  }
}

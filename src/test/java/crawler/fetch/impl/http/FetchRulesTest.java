/*
 * Checks the fetch rules of WebFetcher against a local TestSite: conditional requests and the size
 * limit, redirects and the link checker, meta refresh, include and exclude filters, selector
 * fields and link shaping. Two tests call JsoupFilter and HttpLinkNormalizer directly. Most tests
 * share PAGE, whose parts each fall in or out of what a rule keeps.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

public class FetchRulesTest {

  /**
   * Title and the /nav link lie outside div#main. Inside it are two p.note, a link with a query
   * and an anchor, and a div.ad holding /ad; the list comes after main.
   */
  private static final String PAGE = "<html><body><h1>Title</h1><nav><a href='/nav'>n</a></nav>"
      + "<div id='main'><p class='note'>one</p><a href='/in?q=1#top'>in</a><div class='ad'><a href='/ad'>ad</a></div>"
      + "<p class='note'>two</p></div><ul><li>a</li><li>b</li></ul></body></html>";

  @Test
  public void unchangedDocumentIsUnmodifiedAndLargeOneTooLarge() throws Exception {
    try (TestSite site = new TestSite()) {
      site.handle("/page", exchange -> {
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        exchange.getResponseHeaders().set("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
        // Answers 304 with an empty body only when the request carries the ETag from the first
        // answer.
        boolean unchanged = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        TestSite.send(exchange, unchanged ? 304 : 200, "text/html", unchanged ? "" : PAGE);
      });
      WebFetcher fetcher = TestSite.fetcher(TestSite.config());
      Content first = fetcher.fetch(site.url("/page"), 0, null);
      // The second call hands back the first result's lastModified and signature.
      Content second = fetcher.fetch(site.url("/page"), first.getLastModified(), first.getSignature());
      fetcher.shutdown();
      // This is the Last-Modified header read as epoch milliseconds; a full fetch leaves the
      // status null.
      assertEquals(784887151000L, first.getLastModified());
      assertNull(first.getStatus());
      assertEquals("Unmodified", second.getStatus());

      // PAGE is longer than 100 bytes, so this fetch gives the Too large status.
      WebFetcher small = TestSite.fetcher(TestSite.config("maxSizeBytes", 100));
      assertEquals("Too large", small.fetch(site.url("/page"), 0, null).getStatus());
      small.shutdown();
    }
  }

  @Test
  public void redirectGivesFinalURLAndRefusedTargetThrows() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/new", "text/html", PAGE).page("/private", "text/html", PAGE);
      site.handle("/old", exchange -> {
        exchange.getResponseHeaders().set("Location", site.url("/new"));
        TestSite.send(exchange, 301, "text/plain", "");
      });
      site.handle("/leak", exchange -> {
        exchange.getResponseHeaders().set("Location", site.url("/private"));
        TestSite.send(exchange, 302, "text/plain", "");
      });
      CrawlConfig config = TestSite.config();
      // Any redirect target containing private is refused, and following /leak throws rather than
      // returning content.
      config.setLinkChecker(link -> !link.contains("private"));
      WebFetcher fetcher = TestSite.fetcher(config);
      assertEquals(site.url("/new"), fetcher.fetch(site.url("/old"), 0, null).getID());
      assertThrows(IllegalArgumentException.class, () -> fetcher.fetch(site.url("/leak"), 0, null));
      fetcher.shutdown();
    }
  }

  @Test
  public void metaRefreshGivesTheTarget() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/target", "text/html", PAGE);
      // url=target is relative, so it resolves against /refresh to /target, and the links returned
      // are those of the target page.
      site.page("/refresh", "text/html",
          "<html><head><meta http-equiv='refresh' content='0; url=target'></head><body></body></html>");
      // A refresh with no url stays on /reload.
      site.page("/reload", "text/html",
          "<html><head><meta http-equiv='refresh' content='5'></head><body></body></html>");
      WebFetcher fetcher = TestSite.fetcher(TestSite.config("respectMetaEquivRedirects", true));
      Content content = fetcher.fetch(site.url("/refresh"), 0, null);
      Content reload = fetcher.fetch(site.url("/reload"), 0, null);
      fetcher.shutdown();
      assertEquals(site.url("/target"), content.getID());
      assertTrue(content.getLinks().contains(site.url("/nav")));
      assertEquals(site.url("/reload"), reload.getID());
    }
  }

  @Test
  public void filterShapesStoredBytesAndLinks() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/page", "text/html", PAGE);
      // Only div#main is kept, minus div.ad, so Title and the ad link leave the stored bytes, and
      // the one link left loses its #top anchor.
      WebFetcher fetcher = TestSite.fetcher(TestSite.config("includeTagIDs", List.of("main"),
          "excludeTagClasses", List.of("ad")));
      Content content = fetcher.fetch(site.url("/page"), 0, null);
      fetcher.shutdown();
      String stored = new String(content.getRawContent());
      assertTrue(stored.contains("one") && !stored.contains("Title") && !stored.contains("ad</a>"));
      assertEquals(Set.of(site.url("/in?q=1")), content.getLinks());

      // Links scraped before filtering still include /nav, though the nav element is gone from the
      // stored bytes.
      WebFetcher before = TestSite.fetcher(TestSite.config("excludeTags", List.of("nav"),
          "scrapeLinksBeforeFiltering", true));
      Content unfiltered = before.fetch(site.url("/page"), 0, null);
      before.shutdown();
      assertTrue(unfiltered.getLinks().contains(site.url("/nav")));
      assertFalse(new String(unfiltered.getRawContent()).contains("/nav"));
    }
  }

  @Test
  public void filterRules() {
    Document doc = Jsoup.parse("<body><div id='a'><p class='x'>1</p><span>2</span></div><p>3</p>"
        + "<section><p>4</p><b>5</b></section></body>");
    JsoupFilter filter = new JsoupFilter();
    // The 5 is dropped because b is not among the included selectors.
    filter.addIncludedFilters(new String[] {"body", "#a", "p"});
    filter.addExcludedTagClasses(new String[] {"x"});
    filter.filter(doc);
    // the root itself is no match, a match inside another is kept once, excludes apply inside what is kept
    assertEquals("2 3 4", doc.body().text());

    Document rooted = Jsoup.parse("<body><p>1</p><section><p>2</p><b>3</b></section></body>");
    JsoupFilter inSection = new JsoupFilter();
    inSection.addIncludedTags(new String[] {"b"});
    // With section as the filtering root, the p outside it is left alone and inside it only the b
    // is kept, giving 1 3.
    inSection.setFilteringRootTags(new String[] {"section"});
    inSection.filter(rooted);
    assertEquals("1 3", rooted.body().text());
  }

  @Test
  public void selectorsBecomeMultiValuedFields() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/page", "text/html", PAGE);
      // Each tagFields value is keyed by tag name, tagIDFields by #id and tagClassFields by
      // .class; selector fields are keyed by the selector itself.
      WebFetcher fetcher = TestSite.fetcher(TestSite.config("tagFields", List.of("h1"),
          "tagIDFields", List.of("main"), "tagClassFields", List.of("note"), "selectorFields", List.of("ul li", "table")));
      Content content = fetcher.fetch(site.url("/page"), 0, null);
      fetcher.shutdown();
      assertEquals(List.of("Title"), content.getFields().get("h1"));
      // An ID field is the whole element's text as one value, while each matching element of a
      // class or selector adds its own value.
      assertEquals(List.of("one in ad two"), content.getFields().get("#main"));
      assertEquals(List.of("one", "two"), content.getFields().get(".note"));
      assertEquals(List.of("a", "b"), content.getFields().get("ul li"));
      // A selector with no match adds no key at all.
      assertFalse(content.getFields().containsKey("table"));
    }
  }

  @Test
  public void linkOptionsShapeLinksAndStartLinksAndCheckerDropsLinks() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/page", "text/html", PAGE);
      // Paths gain a trailing slash, queries are dropped and anchors kept, so /in?q=1#top becomes
      // /in/#top.
      CrawlConfig config = TestSite.config("appendTrailingSlashToLinks", true, "discardLinkURLQueries", true,
          "discardLinkURLAnchors", false, "startLinks", List.of(site.url("/start?x=1")));
      // The checker drops /ad, and start links are shaped the same way: /start?x=1 becomes
      // /start/.
      config.setLinkChecker(link -> !link.contains("ad"));
      WebFetcher fetcher = TestSite.fetcher(config);
      Content content = fetcher.fetch(site.url("/page"), 0, null);
      fetcher.shutdown();
      assertEquals(Set.of(site.url("/nav/"), site.url("/in/#top")), content.getLinks());
      assertArrayEquals(new String[] {site.url("/start/")}, config.getView().getGlobalStringArray("startLinks"));
    }
  }

  @Test
  public void normalizerRules() throws Exception {
    HttpLinkNormalizer plain = new HttpLinkNormalizer(false, false, true);
    // Trims spaces, lowercases scheme and host, drops the default port 80 and adds the root slash.
    assertEquals("http://a.b/", plain.normalize(" HTTP://A.B:80 ", "UTF-8"));
    // A non-default port stays, space and é are percent-encoded as UTF-8 bytes, and the fragment
    // is dropped under these flags.
    assertEquals("https://a.b:8443/x%20y/%C3%A9?q=1", plain.normalize("https://a.b:8443/x y/é?q=1#frag", "UTF-8"));
    // The charset argument picks the bytes: é in ISO-8859-1 is the single byte E9.
    assertEquals("http://a.b/%E9", plain.normalize("http://a.b/é", "ISO-8859-1"));
    // Non-HTTP schemes and relative links give null, while an http URL with no host throws.
    assertNull(plain.normalize("mailto:a@b.c", "UTF-8"));
    assertNull(plain.normalize("/relative", "UTF-8"));
    assertThrows(MalformedURLException.class, () -> plain.normalize("http://", "UTF-8"));
    HttpLinkNormalizer shaping = new HttpLinkNormalizer(true, true, false);
    // With these flags the query goes, the fragment stays and a directory path gains a slash; a
    // path ending in file.html does not.
    assertEquals("http://a.b/dir/#f", shaping.normalize("http://a.b/dir?q#f", "UTF-8"));
    assertEquals("http://a.b/file.html", shaping.normalize("http://a.b/file.html", "UTF-8"));
  }
}

/*
 * Checks robots.txt and sitemap handling in WebFetcher against a local TestSite. It covers
 * disallowed links, crawl delay, a robots.txt fetched once, sitemap URLs added to the start links,
 * and sitemap pages given as links through the link checker.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RobotsSitemapsTest {

  @Test
  public void robotsTxtDropsDisallowedLinksAndSpacesFetches() throws Exception {
    try (TestSite site = new TestSite()) {
      List<Long> pageTimes = new ArrayList<>();
      // Rules for the agent ixsadex-anda: /private is disallowed and the crawl delay is 1 second.
      site.page("/robots.txt", "text/plain", "User-agent: ixsadex-anda\nDisallow: /private\nCrawl-delay: 1\n");
      site.handle("/page", exchange -> {
        // Times each hit on /page, so the gap the delay forces can be measured.
        pageTimes.add(System.currentTimeMillis());
        TestSite.send(exchange, 200, "text/html", "<a href='/private/x'>p</a><a href='/public'>p</a>");
      });
      WebFetcher fetcher = TestSite.fetcher(TestSite.config());
      long before = System.currentTimeMillis();
      Content content = fetcher.fetch(site.url("/page"), 0, null);
      fetcher.fetch(site.url("/page"), 0, null);
      fetcher.shutdown();
      assertEquals(Set.of(site.url("/public")), content.getLinks());
      // Two page fetches make one robots.txt request, and the second page request comes at least
      // 1000 ms after the start.
      assertEquals(Integer.valueOf(1), site.hits.get("/robots.txt"));
      assertTrue(pageTimes.get(1) - before >= 1000);

      // With obeyRobots false both links are kept.
      WebFetcher ignoring = TestSite.fetcher(TestSite.config("obeyRobots", false));
      assertEquals(2, ignoring.fetch(site.url("/page"), 0, null).getLinks().size());
      ignoring.shutdown();
    }
  }

  @Test
  public void sitemapsGiveTheirPagesAsLinks() throws Exception {
    try (TestSite site = new TestSite()) {
      // One listed page is refused by the link checker below.
      site.page("/sitemap.xml", "application/xml", "<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'>"
          + "<url><loc>" + site.url("/a") + "</loc></url><url><loc>" + site.url("/private") + "</loc></url></urlset>");
      site.page("/index.xml", "application/xml", "<sitemapindex xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'>"
          + "<sitemap><loc>" + site.url("/sitemap.xml") + "</loc></sitemap></sitemapindex>");
      CrawlConfig config = TestSite.config("startLinks", List.of(site.url("/")),
          "sitemapURLs", List.of(site.url("/sitemap.xml")));
      config.setLinkChecker(link -> !link.contains("private"));
      WebFetcher fetcher = TestSite.fetcher(config);
      Content sitemap = fetcher.fetch(site.url("/sitemap.xml"), 0, null);
      fetcher.shutdown();
      // sitemapURLs are appended after the configured start link.
      assertArrayEquals(new String[] {site.url("/"), site.url("/sitemap.xml")},
          config.getView().getGlobalStringArray("startLinks"));
      // A sitemap comes back with status Sitemap and its listed pages as links, the checker
      // dropping /private.
      assertEquals("Sitemap", sitemap.getStatus());
      assertEquals(Set.of(site.url("/a")), sitemap.getLinks());

      // An index listing a sitemap gives the pages of that sitemap; there is no checker here, so
      // /private stays.
      WebFetcher index = TestSite.fetcher(TestSite.config("sitemapURLs", List.of(site.url("/index.xml"))));
      assertEquals(Set.of(site.url("/a"), site.url("/private")), index.fetch(site.url("/index.xml"), 0, null).getLinks());
      index.shutdown();
    }
  }
}

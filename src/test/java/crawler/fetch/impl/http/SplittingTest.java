/*
 * Checks WebFetcher with a ZipHtmlSplitter set on the config. A zip archive comes back as a
 * Container whose embedded contents are its entries, and an HTML page comes back as parser fields
 * with no raw bytes.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.connectors.splitter.ZipHtmlSplitter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SplittingTest {

  @Test
  public void zipArchiveIsSplitIntoItsEntries() throws Exception {
    // A two-entry archive built in memory, the second inside a directory; closing the stream
    // before use finishes the zip.
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
      zip.putNextEntry(new ZipEntry("a.txt"));
      zip.write("first".getBytes());
      zip.putNextEntry(new ZipEntry("dir/b.html"));
      zip.write("<p>second</p>".getBytes());
    }
    try (TestSite site = new TestSite()) {
      site.handle("/archive.zip", exchange -> {
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        // The length is the exact archive size, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(200, zipped.size());
        exchange.getResponseBody().write(zipped.toByteArray());
        exchange.close();
      });
      // timeoutMS 2000 bounds each fetch.
      CrawlConfig config = TestSite.config("timeoutMS", 2000);
      config.setSplitter(new ZipHtmlSplitter());
      WebFetcher fetcher = TestSite.fetcher(config);
      Content content = null;
      // more fetches than pooled connections: each must give its connections back
      for (int i = 0; i < 3; i++) {
        content = fetcher.fetch(site.url("/archive.zip"), 0, null);
      }
      fetcher.shutdown();
      assertEquals("Container", content.getStatus());
      // Three fetches make six requests, so each fetch asks for the archive twice.
      assertEquals(Integer.valueOf(6), site.hits.get("/archive.zip"));
      List<Content> entries = content.getEmbeddedContent();
      // An entry's ID is the archive URL, then !/, then the entry's path in the archive.
      assertEquals(site.url("/archive.zip") + "!/a.txt", entries.get(0).getID());
      assertArrayEquals("first".getBytes(), entries.get(0).getRawContent());
      assertEquals(site.url("/archive.zip") + "!/dir/b.html", entries.get(1).getID());
      assertEquals(2, entries.size());
    }
  }

  @Test
  public void htmlPageGetsTheParsersFieldsInsteadOfItsBytes() throws Exception {
    try (TestSite site = new TestSite()) {
      site.page("/page", "text/html", "<html><head><title>T</title></head><body><p>Body text</p></body></html>");
      // collectionId c1 reappears as the parser_collectionId field.
      CrawlConfig config = TestSite.config("collectionId", "c1");
      config.setSplitter(new ZipHtmlSplitter());
      WebFetcher fetcher = TestSite.fetcher(config);
      Content content = fetcher.fetch(site.url("/page"), 0, null);
      fetcher.shutdown();
      assertEquals(List.of("T"), content.getFields().get("title"));
      assertEquals(List.of("Body text"), content.getFields().get("body"));
      assertEquals(List.of("c1"), content.getFields().get("parser_collectionId"));
      // The raw document ID joins web, the config id test set by TestSite.config, and the page
      // URL.
      assertEquals(List.of("web:test:" + site.url("/page")), content.getFields().get("parser_rawDocumentId"));
      // Only the fields are kept; the page's bytes are gone.
      assertNull(content.getRawContent());
    }
  }
}

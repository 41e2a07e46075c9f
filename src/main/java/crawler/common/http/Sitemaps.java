/*
 * Fetches a sitemap and collects its page URLs, following a sitemap index into each listed sitemap
 * by recursion. The linked set keeps order of first appearance and drops duplicates. A failed
 * fetch, non-200 status or parse error at any depth aborts the whole call.
 */
package crawler.common.http;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.SiteMapURL;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Reads the page URLs of a sitemap; for a sitemap index, those of the sitemaps it lists.
 */
public class Sitemaps {

  public static Set<String> getLinks(String url, CloseableHttpClient client, ExecutorService exec, int timeoutMS)
      throws Exception {
    Set<String> links = new LinkedHashSet<>();
    HttpGet req = new HttpGet(url);
    AbstractSiteMap sitemap;
    try {
      HttpResponse resp = HttpClientUtil.request(client, req, new BasicHttpContext(), exec, timeoutMS);
      if (resp.getStatusLine().getStatusCode() != 200) {
        throw new IOException("Non-OK HTTP status: " + resp.getStatusLine().getStatusCode() + " for sitemap " + url);
      }
      // The body is read through the timed readEntity; false turns off strict checking of listed
      // URLs against the sitemap's location.
      sitemap = new SiteMapParser(false).parseSiteMap(HttpClientUtil.readEntity(req, resp, exec, timeoutMS), new URL(url));
    } finally {
      // The connection is freed before recursing, so nested fetches don't each hold one from the
      // pool.
      req.releaseConnection();
    }
    if (sitemap.isIndex()) {
      for (AbstractSiteMap listed : ((SiteMapIndex) sitemap).getSitemaps()) {
        links.addAll(getLinks(listed.getUrl().toString(), client, exec, timeoutMS));
      }
    } else {
      for (SiteMapURL siteMapURL : ((SiteMap) sitemap).getSiteMapUrls()) {
        links.add(siteMapURL.getUrl().toString());
      }
    }
    return links;
  }
}

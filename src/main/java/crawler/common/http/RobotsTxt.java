/*
 * Answers whether a URL may be fetched and how long to wait before fetching it, from the
 * robots.txt of its scheme and authority. Each host's file is fetched on first use and cached in
 * rules for the life of the instance, while nextFetchTimes holds per host the earliest start of
 * the next fetch. isAllowed and delay both go through getRules, so whichever comes first for a
 * host triggers the fetch.
 */
package crawler.common.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The robots.txt rules of each host for one user agent, each host's file fetched once.
 */
public class RobotsTxt {

  private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);

  private final List<String> robotNames;
  private final Map<String, BaseRobotRules> rules = new ConcurrentHashMap<>();
  private final Map<String, AtomicLong> nextFetchTimes = new ConcurrentHashMap<>();

  public RobotsTxt(UserAgent userAgent) {
    // robots.txt groups are matched on the lower-case product token, without a version
    this.robotNames = List.of(userAgent.getAgentName().split("/")[0].trim().toLowerCase());
  }

  public boolean isAllowed(String url, CloseableHttpClient client, ExecutorService exec, int timeoutMS)
      throws MalformedURLException {
    return getRules(url, client, exec, timeoutMS).isAllowed(url);
  }

  /**
   * Waits until the host's Crawl-delay has passed since the previous fetch of that host.
   */
  public void delay(String url, CloseableHttpClient client, ExecutorService exec, int timeoutMS)
      throws InterruptedException, MalformedURLException {
    long crawlDelay = getRules(url, client, exec, timeoutMS).getCrawlDelay();
    if (crawlDelay <= 0) {
      return;
    }
    long now = System.currentTimeMillis();
    // Reserves a slot atomically: the stored time becomes max(stored, now) plus the delay, and the
    // old value is this caller's start. With a delay of 2000 and a new entry, a call at 1000
    // starts at once and stores 3000; a call at 1500 then gets 3000, stores 5000 and sleeps 1500.
    long slot = nextFetchTimes.computeIfAbsent(hostOf(url), h -> new AtomicLong())
        .getAndUpdate(next -> Math.max(next, now) + crawlDelay);
    if (slot > now) {
      Thread.sleep(slot - now);
    }
  }

  private BaseRobotRules getRules(String url, CloseableHttpClient client, ExecutorService exec, int timeoutMS)
      throws MalformedURLException {
    // The fetch runs at most once per host while other threads asking for that host wait. The key
    // keeps scheme and port, so http and https of one host are cached apart.
    return rules.computeIfAbsent(hostOf(url), host -> fetchRules(host + "/robots.txt", client, exec, timeoutMS));
  }

  private BaseRobotRules fetchRules(String robotsUrl, CloseableHttpClient client, ExecutorService exec, int timeoutMS) {
    SimpleRobotRulesParser parser = new SimpleRobotRulesParser();
    HttpGet req = new HttpGet(robotsUrl);
    try {
      HttpResponse resp = HttpClientUtil.request(client, req, new BasicHttpContext(), exec, timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      // Any other status, redirects included, goes to the parser's failure rules for that code.
      if (status != 200) {
        return parser.failedFetch(status);
      }
      byte[] body = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);
      return parser.parseContent(robotsUrl, body, "text/plain", robotNames);
    } catch (IOException e) {
      // A failed fetch is treated like a 404, whose rules allow everything, and is cached like any
      // other result.
      LOG.warn("Cannot fetch {}, all of its host is allowed", robotsUrl, e);
      return parser.failedFetch(404);
    } catch (InterruptedException e) {
      // Keeps the interrupt flag and caches the parser's rules for a 503.
      Thread.currentThread().interrupt();
      return parser.failedFetch(503);
    } finally {
      // Frees the pooled connection on every path, including after a timeout.
      req.releaseConnection();
    }
  }

  private static String hostOf(String url) throws MalformedURLException {
    URL u = new URL(url);
    return u.getProtocol() + "://" + u.getAuthority();
  }
}

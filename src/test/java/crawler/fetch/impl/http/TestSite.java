package crawler.fetch.impl.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import crawler.common.config.CrawlConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages served on 127.0.0.1 for the tests, by path; other paths answer 404.
 */
public class TestSite implements AutoCloseable {

  public final HttpServer server;
  private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
  /**
   * Counted per exact path before dispatch, so 404s count too and a handler sees its own request
   * as already counted.
   */
  public final Map<String, Integer> hits = new ConcurrentHashMap<>();

  public TestSite() throws IOException {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      hits.merge(path, 1, Integer::sum);
      HttpHandler handler = handlers.get(path);
      if (null == handler) {
        send(exchange, 404, "text/plain", "not found");
      } else {
        handler.handle(exchange);
      }
    });
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * A later call for the same path replaces the handler; it returns this so calls can chain.
   */
  public TestSite handle(String path, HttpHandler handler) {
    handlers.put(path, handler);
    return this;
  }

  public TestSite page(String path, String contentType, String body) {
    return handle(path, exchange -> send(exchange, 200, contentType, body));
  }

  public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    // -1 tells the server there is no body, so an empty string gives a bodiless answer. The body
    // is UTF-8 whatever contentType says.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /**
   * A fetcher set up by init, as the host does, from key-value pairs of settings.
   */
  public static WebFetcher fetcher(CrawlConfig config) throws Exception {
    WebFetcher fetcher = new WebFetcher();
    fetcher.init(config.getView());
    return fetcher;
  }

  public static CrawlConfig config(Object... keysAndValues) {
    Map<String, Object> settings = new HashMap<>();
    // id test goes in first, so a pair naming id replaces it; the pairs are read two at a time,
    // key then value.
    settings.put("id", "test");
    for (int i = 0; i < keysAndValues.length; i += 2) {
      settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return new CrawlConfig(settings);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}

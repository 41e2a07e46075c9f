/*
 * Fetches one URL at a time with HTTP GET for a crawler and turns the response into a Content
 * record: a sitemap, unmodified, too large, split container, parsed HTML/XML with extracted links,
 * or raw bytes. init reads the config once and builds, in order, the HTTP client and logins, the
 * link normalizer, robots handling, normalized start links, sitemap start links, the content
 * filter and the field selectors; fetch depends on all of them. Each request goes through
 * setupRequest for logins and conditional headers, then to HttpClientUtil with a per-thread
 * single-thread executor and a timeout. Every discovered or redirected link passes validateLink
 * (normalization, optional link checker, robots). Optional browser-based JavaScript evaluation can
 * replace the HTTP body for markup types, and shutdown stops the per-thread executors, the client
 * and the browser engine.
 */
package crawler.fetch.impl.http;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.connectors.ConnectorRegistry;
import com.ixsadex.connectors.ParsingHelper;
import com.ixsadex.connectors.anda.AndaParsingHelper;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverEngine;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs HTTP <code>GET</code>s of web-page-like documents.
 */
public class WebFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

  /**
   * Maps the cookieSpec config value to the cookie-policy name passed to the client builder; a
   * configured value outside these four keys hands the builder null.
   */
  @SuppressWarnings("serial")
  private static final Map<String, String> COOKIE_SPECS = Collections.unmodifiableMap(
      new ConcurrentHashMap<String, String>() {{
        put("browser-compatibility", "compatibility");
        put("rfc-2965", "standard");
        put("best-match", "best-match");
        put("ignore-all", "ignoreCookies");
      }});

  /**
   * Types that parseContent parses with jsoup's XML parser instead of the HTML one; they are also
   * included in PARSEABLE_MIME_TYPES.
   */
  @SuppressWarnings("serial")
  private static final Set<String> XML_MIMETYPES = new HashSet<String>() {{
    add("text/xml");
    add("application/xml");
  }};

  /**
   * Markup types that are parsed into a jsoup Document with links extracted; they never take the
   * split-only Container path, even when the splitter accepts them.
   */
  @SuppressWarnings("serial")
  private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {{
    add("text/html");
    add("application/xhtml+xml");
    add("application/atom+xml");
    add("application/rss+xml");
    add("application/rdf+xml");
    addAll(XML_MIMETYPES);
  }};

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own formatter for the
   * If-Modified-Since header.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER =
      new ThreadLocal<SimpleDateFormat>() {
        @SuppressWarnings("synthetic-access")
        @Override
        protected SimpleDateFormat initialValue() {
          return DateUtil.getRFC2822DateFormatter();
        }
      };
  /**
   * Only the first match in head is used by getMetaEquivRedirect.
   */
  private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";
  /**
   * Per-thread because a Matcher holds match state; it is reset before each use. Content "5;
   * url=/next" matches the first alternative with group 1 "/next", while a bare delay such as "5"
   * matches the second alternative, leaves group 1 null and produces no redirect.
   */
  private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX =
      new ThreadLocal<Matcher>() {
        @SuppressWarnings("synthetic-access")
        @Override
        protected Matcher initialValue() {
          return Pattern
              .compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE)
              .matcher("");
        }
      };
  /**
   * Output field holding each response header in its string form.
   */
  public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
  /**
   * Output field for the screenshot string returned by JavaScript evaluation.
   */
  public static final String SCREENSHOT_FIELD = "screenshot_bin";

  // fetch config fields
  private CrawlConfig.View config;
  /**
   * Timeout in milliseconds given to every request, body read, robots and sitemap call.
   */
  private int timeoutMS;
  private int requestRetryCount;
  /**
   * Responses whose declared length exceeds this become a "Too large" record; a value of zero or
   * below (validateConfig allows -1) turns the check off.
   */
  private int maxSizeBytes;
  /**
   * Used when the response names no charset or one the JVM does not support.
   */
  private String defaultCharSet;
  private String defaultMimeType;
  private UserAgent userAgent;
  /**
   * When true, parseContent follows a refresh meta tag by fetching its target recursively.
   */
  private boolean respectMetaEquivRedirects;
  /**
   * Exact URLs treated as sitemaps when fetched; setupSitemaps also appends them to the start
   * links.
   */
  private Set<String> sitemapURLs;
  private boolean crawlJS;
  /**
   * obeyRobotsDelay is only read when obeyRobots is true; otherwise it stays false.
   */
  private boolean obeyRobots, obeyRobotsDelay;
  private RobotsTxt robotsTXT;
  // fetch implementation objects
  private HttpClientConnectionManager manager;
  /**
   * Time of the last sweep of expired pooled connections, read without locking by
   * checkExpiredConnections.
   */
  private AtomicLong connExpirationTimer;
  /**
   * Built in setupLinkNormalization; it must exist before normalizeStartLinks and any validateLink
   * call.
   */
  HttpLinkNormalizer linkNormalizer;
  /**
   * Filtering is on only when at least one include or exclude array is configured;
   * scrapeLinksBeforeFiltering decides whether links come from the document before or after
   * filtering.
   */
  private boolean doContentFiltering, scrapeLinksBeforeFiltering;
  private JsoupFilter filter;
  private boolean doContentSelection;
  /**
   * jsoup selectors whose matched text is stored in fields named by the selector string itself.
   */
  private List<String> fieldSelectors;
  /**
   * When null, no response is split or given a secondary parse.
   */
  private Splitter splitter;
  private boolean diagnosticMode;
  private String proxyUrl;
  /**
   * Created only when crawlJS is true; each use is guarded by crawlJS or a null check.
   */
  private WebDriverEngine webDriverEngine;

  /**
   * An internal thread-safe list of each executors spawned by individual request threads. This allows
   * one to call shutdown on the modal threads
   */
  private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();

  /**
   * - this is how the user-agent runs requests and has them aborted if they are
   * too slow - each crawler thread will have its own thread-pool so that they
   * can easily abort their own requests
   */
  private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
    @Override
    protected ExecutorService initialValue() {
      // Runs the first time a thread calls exec.get(). The new executor is registered under that
      // thread's id so shutdown can stop it, and its helper thread is named after the thread that
      // triggers its creation.
      ExecutorService e = Executors
          .newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              return new Thread(r, "webfetcher-helper-"
                  + Thread.currentThread().getId());
            }
          });
      requestExecutors.put(Thread.currentThread().getId(), e);
      return e;
    }
  };

  /**
   * Parsed from config in initializeClient and also handed to the browser engine config.
   */
  private HttpCredential[] credentials;
  /**
   * The same store is given to the client builder, to smart form logins and to the browser engine
   * config, and is replaced whenever initializeClient runs.
   */
  private BasicCookieStore cookieStore;
  private CloseableHttpClient httpClient;
  /**
   * Records which kinds of login are configured; it drives setupRequest, getHttpClient and the 302
   * handling in fetch.
   */
  private CredentialsWrapper credentialWrapper;

  /**
   * Builds a new builder over the shared pooled connection manager; manager, proxyUrl, userAgent
   * and cookieStore must already be set, which init guarantees by its order.
   */
  private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException {
    return HttpClientUtil.makeClientBuilder(
        manager,
        timeoutMS,
        requestRetryCount,
        proxyUrl,
        userAgent.getUserAgentString(),
        COOKIE_SPECS.get(config.getString("cookieSpec", "browser-compatibility")),
        cookieStore);
  }

  /**
   * Must run before fetch, and the order matters: the client needs the user agent and proxy,
   * normalizeStartLinks needs the normalizer, and setupSitemaps appends to start links only after
   * they were normalized, so sitemap URLs are added exactly as configured.
   */
  public void init(CrawlConfig.View viewConfig) throws ComponentInitException {
    config = viewConfig;

    // setup the easy fetch config fields
    timeoutMS = config.getInteger("timeoutMS",
        10000);
    requestRetryCount = config.getInteger("requestRetryCount",
        0);
    // 4194304 bytes is 4 MiB.
    maxSizeBytes = config.getInteger("maxSizeBytes",
        4194304);
    defaultCharSet = config.getString("defaultCharSet",
        "UTF-8");
    defaultMimeType = config.getString("defaultMIMEType",
        "application/octet-stream");
    respectMetaEquivRedirects = config.getBoolean("respectMetaEquivRedirects",
        false);
    // Global flag; when on, rejected links, JS evaluation and meta redirects are logged at info
    // level.
    diagnosticMode = config.getGlobalBoolean("diagnosticMode", false);

    // setup user agent
    userAgent = new UserAgent(
        config.getString("userAgentName",
            "Ixsadex-Anda/2.0"),
        config.getString("userAgentEmail", ""),
        config.getString("userAgentWebAddr", ""));

    // setup the HTTP client and connection manager
    manager = HttpClientUtil.makeConnectionManager(
        config.getThreadCount(),
        config.getBoolean("allowAllCertificates",
            false));
    // Starts the expired-connection timer, so the first sweep happens about 10 seconds after init.
    connExpirationTimer = new AtomicLong(System.currentTimeMillis());

    // Passed both to the HTTP client builder and to the browser engine config.
    proxyUrl = config.getString("proxy");
    initializeClient();

    // setup link normalization
    setupLinkNormalization();

    // setup robots
    setupRobots();

    normalizeStartLinks();

    // setup Sitemaps
    setupSitemaps();

    setupContentFiltering();

    setupContentSelection();

    splitter = config.getSplitter();
  }

  /**
   * Also called from fetch after a 302 under form logins, so each call rebuilds the credentials,
   * cookie store, login helpers and client from scratch, and with crawlJS on it also builds a new
   * browser engine.
   */
  private void initializeClient() throws ComponentInitException {
    crawlJS = config.getBoolean("crawlJS", false);
    try {
      credentials = HttpCredentialsHelper.getCredentials(config);
    } catch (Exception e) {
      throw new ComponentInitException("problem getting credentials", e);
    }
    // A new store starts without any cookie from earlier sessions.
    cookieStore = new BasicCookieStore();
    credentialWrapper = setupCredentials();
    HttpClientBuilder builder = getHttpClientBuilder();
    // The credentials provider is attached only when some credential is neither form nor
    // smartForm.
    if (credentialWrapper.hasHttpLogins()) {
      builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
    }
    httpClient = builder.build();

    if (crawlJS) {
      // Browser assets are looked up under the connector registry's plugin directory.
      String assetsDirPath = Defaults.injector.getInstance(ConnectorRegistry.class).getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator;
      // The user agent is passed as null when the configured name is the default, leaving the
      // engine its own; viewport, scale factor and mobile sizes stay null unless their properties
      // are set.
      WebDriverWorkerConfig webDriverWorkerConfig = WebDriverWorkerConfig.create()
          .setDsId(config.getID())
          .setUserAgent(userAgent.getAgentName().equalsIgnoreCase("Ixsadex-Anda/2.0") ? null : userAgent.getUserAgentString())
          .setProxy(this.proxyUrl)
          .setAssetsDirPath(assetsDirPath)
          .setPageLoadTimeoutMs(config.getInteger("jsPageLoadTimeout"))
          .setImplicitlyWaitTimeoutMs(config.getInteger("jsScriptTimeout"))
          .setAjaxTimeoutMs(config.getInteger("jsAjaxTimeout"))
          .setRequestCounterMinWaitMs(config.getInteger("requestCounterMinWaitMs", 5000))
          .setRequestCounterMaxWaitMs(config.getInteger("requestCounterMaxWaitMs", 20000))
          .setUseRequestCounter(config.getBoolean("useRequestCounter"))
          .setExtraPageLoadTimeMs(config.getInteger("extraLoadTimeMs", 250))
          .setExtraPageLoadDeltaChars(config.getInteger("extraPageLoadDeltaChars", 0))
          .setQuitTimeoutMs(config.getLong("quitTimeoutMs", 5000L))
          .setDiagnosticMode(diagnosticMode)
          .setCredentials(Arrays.asList(credentials))
          .setBasicCookieStore(cookieStore)
          .setIsChrome(config.getBoolean("useHighPerfJsEval", false))
          .setCustomChromeBinary(config.getString("chromeBinaryPath"))
          .setHeadless(config.getBoolean("headlessBrowser", true))
          .setTakeScreenshot(config.getBoolean("takeScreenshot"))
          .setScreenshotFullscreen(config.getBoolean("screenshotFullscreen"))
          .setViewportWidth(config.hasProperty("viewportWidth") ? config.getInteger("viewportWidth") : null)
          .setViewportHeight(config.hasProperty("viewportHeight") ? config.getInteger("viewportHeight") : null)
          .setDeviceScaleFactor(config.hasProperty("deviceScreenFactor") ? config.getInteger("deviceScreenFactor") : null)
          .setSimulateMobile(config.getBoolean("simulateMobile"))
          .setMobileWidth(config.hasProperty("mobileScreenWidth") ? config.getInteger("mobileScreenWidth") : null)
          .setMobileHeight(config.hasProperty("mobileScreenHeight") ? config.getInteger("mobileScreenHeight") : null)
          .setNumThreads(config.getGlobalInteger("fetchThreads"));

      webDriverEngine = new WebDriverEngine(webDriverWorkerConfig);
    }
  }

  /**
   * Returns a Content describing the response. It throws for any non-2xx status other than 304,
   * for a redirect to a link rejected by validateLink, and after a 302 while form logins are
   * configured. Whatever happens, the connection is released and an expired-connection sweep may
   * run.
   */
  public Content fetch(String origID, long lastModified, String signature)
      throws Exception {
    CloseableHttpClient httpClient = getHttpClient();
    Content content = null;
    String screenshot = null;
    final HttpGet req = new HttpGet();
    try {
      // Logins and conditional headers are set up before the robots delay, so the delay covers
      // only the wait before sending.
      HttpContext context = setupRequest(origID, lastModified, signature, req);

      // robot delay
      if (obeyRobotsDelay) {
        robotsDelay(origID);
      }

      // Runs on this thread's helper executor so the call can be cut off after timeoutMS.
      HttpResponse resp
          = HttpClientUtil.request(
          httpClient,
          req,
          context,
          exec.get(),
          timeoutMS);

      // check for unmodified or non success response
      int status = resp.getStatusLine().getStatusCode();


      // if the httpclient is stale/outdated, attempt to re-create the client if this is a form login and retry the request
      if (!crawlJS && credentialWrapper.hasFormLogins() && status == 302) {
        if (null != httpClient) {
          try {
            httpClient.close();
          } catch (IOException e) {
            LOG.warn("Failed to close the http client", e);
          }
        }

        // The old client is closed first; initializeClient then also replaces the cookie store,
        // and the IOException ends this attempt, so the next fetch logs in again through
        // setupRequest on the new client.
        initializeClient();

        throw new IOException("Non-OK HTTP status: " + status + " trying to reconnect");
      }

      // 304 passes so it can be reported as Unmodified below; for example 404 or 500, or a 3xx
      // that was not followed, throws.
      if ((status < 200 || status >= 300) && (status != 304)) {
        throw new IOException("Non-OK HTTP status: " + status);
      }

      // parse the response metadata
      Map<String, Object> respMetadata
          = HttpClientUtil.parseResponseMetadata(req, resp, context);
      // When this differs from origID the response is handled as a redirect below.
      String fetchedID = (String) respMetadata.get("fetchedID");
      String mimeType = respMetadata.containsKey("mimeType") ? (String) respMetadata.get("mimeType") : defaultMimeType;
      String charSet = (String) respMetadata.get("charSet");
      String parseCharSet = getParseCharSet(charSet);
      // A missing Last-Modified or Content-Length becomes 0, which turns off the date comparison
      // and the size limit below.
      Long newLastModified =
          respMetadata.containsKey("lastModified") ? (Long) respMetadata.get("lastModified") : 0L;
      String newSignature = (String) respMetadata.get("etag");
      Long contentLength =
          respMetadata.containsKey("contentLength") ? (Long) respMetadata.get("contentLength")
              : 0L;
      List<Header> responseHeaders = (List<Header>) respMetadata.get("headers");

      // The redirect target is rechecked by normalization, link checker and robots, and its
      // normalized form replaces fetchedID.
      if (!fetchedID.equals(origID)) {
        // outgoing link validation outside normal workflow
        String nFetchedID = validateLink(fetchedID, parseCharSet);
        if (null == nFetchedID) {
          throw new IllegalArgumentException("Redirect to invalid URL: "
              + fetchedID);
        }
        fetchedID = nFetchedID;
      }

      // isParseable means the splitter wants this resource; splitOnly adds that the type is not
      // markup. An archive type the splitter accepts becomes a Container, while accepted text/html
      // is parsed here and then given a secondary parse.
      boolean isParseable = null != splitter && splitter.shouldSplit(fetchedID, mimeType);

      boolean splitOnly = isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);

      // construct the output object
      if (sitemapURLs.contains(fetchedID)) {
        // The sitemap test comes before the unmodified test, so a sitemap URL always has its links
        // expanded, whatever its status or dates.
        content = new WebContent(
            fetchedID,
            newLastModified,
            newSignature,
            "Sitemap");
        // Links come from a separate sitemap fetch and are validated one by one.
        content.setLinks(getSitemapLinks(fetchedID));
      } else if ((fetchedID.equals(origID) &&
          ((status == 304 ||
              ((0 != newLastModified)
                  && (newLastModified == lastModified)))))
          || ((null != newSignature)
          && (null != signature)
          && newSignature.equals(signature))) {
        // Unmodified when the same URL answered 304 or returned an equal non-zero Last-Modified,
        // e.g. stored 1000 and returned 1000; a matching ETag counts even after a redirect.
        content = new WebContent(
            fetchedID,
            newLastModified,
            newSignature,
            "Unmodified");
      } else if ((maxSizeBytes > 0) && (contentLength > maxSizeBytes)) {
        // if max size bytes is set, we skip over files that are too big
        content = new WebContent(fetchedID, 0, null, "Too large");
      } else if (splitOnly) {
        // The container carries no body; the splitter pulls bytes through a callable that issues a
        // new GET, so this response's body is never read.
        content = new WebContent(
            fetchedID,
            newLastModified,
            newSignature,
            "Container");
        content.setEmbeddedContent(splitter.split(
            fetchedID,
            mimeType,
            getSplitterInputStreamCallable(fetchedID),
            config.getFullConfig()));
      } else {
        byte[] rawContent = null;
        // HTML/XML-like mime types
        if (PARSEABLE_MIME_TYPES.contains(mimeType)) {
          // The browser loads origID itself, apart from the HTTP response already received; on
          // success its final URL and rendered source replace fetchedID and the body.
          if (crawlJS) {
            WebDriverResult result = webDriverEngine.getEvaluatedJS(origID);
            if (result != null && result.getSource() != null && result.getCurrentUrl() != null) {
              if (diagnosticMode) {
                LOG.info("Javascript evaluated for url {} successfully", result.getCurrentUrl());
              }
              fetchedID = result.getCurrentUrl();
              // Encoding the rendered source in parseCharSet lets parseContent decode it with the
              // same charset.
              rawContent = result.getSource().getBytes(parseCharSet);
              screenshot = result.getScreenshot();
            }
          }

          // Falls back to the HTTP body when JS is off or the browser gave no source or URL.
          if (!crawlJS || rawContent == null) {
            rawContent = HttpClientUtil.readEntity(
                req,
                resp,
                exec.get(),
                timeoutMS);
          }

          // consume resp
          EntityUtils.consume(resp.getEntity());
          // The connection is released before parsing, which may start another fetch for a meta
          // refresh; the finally block releases it again.
          req.releaseConnection();

          content = parseContent(fetchedID, newLastModified, newSignature, rawContent, parseCharSet, mimeType, charSet);

          // Markup the splitter accepts also goes through the pipeline parser, which adds its
          // fields and drops the raw bytes.
          if (isParseable) {
            applySecondaryParseTransform(fetchedID, mimeType, splitter.getParser(), content);
          }
        } else {
          rawContent = HttpClientUtil.readEntity(
              req,
              resp,
              exec.get(),
              timeoutMS);

          // consume resp
          EntityUtils.consume(resp.getEntity());

          // Other types keep their raw bytes with no links or parsed Document.
          content = new WebContent(
              fetchedID,
              newLastModified,
              newSignature,
              rawContent);
          content.setString("mimeType", mimeType);
          if (null != charSet) {
            content.setString("charSet", charSet);
          }
        }
      }

      // The header list may be absent from the metadata map.
      if (null != responseHeaders && !responseHeaders.isEmpty()) {
        content.setStrings(
            RESP_HEADERS_FIELD,
            responseHeaders
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList()));
      }
    } finally {
      // Runs on every path, including exceptions thrown before the body was read.
      req.releaseConnection();
      checkExpiredConnections();
    }
    // Set after the finally block, so only a fetch that returns normally carries it.
    if (StringUtils.isNotBlank(screenshot)) content.setString(SCREENSHOT_FIELD, screenshot);
    return content;
  }

  /**
   * With smart form logins and JS crawling together, the browser engine's authenticate is called
   * on each call before the shared client is returned; the client itself is not changed.
   */
  private CloseableHttpClient getHttpClient() {
    if (credentialWrapper.hasSmartFormLogins() && crawlJS) {
      webDriverEngine.authenticate();
    }
    return httpClient;
  }

  /**
   * Feeds the fetched bytes to the pipeline parser and copies its fields, hints and parser
   * metadata onto content. The raw bytes are removed from content before parsing starts, so
   * content keeps no raw body afterwards. Parse errors are logged, not thrown.
   */
  private void applySecondaryParseTransform(String resourceName, String mimeType, ParsingComponent parser, Content content) throws IOException {
    // The raw document id is built from connector type, datasource id and resource name.
    ParserContext parserContext = ParsingHelper.newContext(resourceName, mimeType,
        ArchivingHelper.buildRawDocumentId(config.getFullConfig().getConnectorType(), config.getFullConfig().getID(), resourceName),
        config.getFullConfig().getCollectionId(), config.getFullConfig().getPipelineId(),
        config.getFullConfig().getParserId());

    InputStream is = null;
    try {
      is = new ByteArrayInputStream(content.getRawContent());
      content.nullifyRawContent();

      parser.parse(
          is,
          parserContext,
          (doc, ctx) -> {
            LOG.debug("Applying Parser 'content' fields to document");
            for (String name : doc.getFieldNames()) {
              content.set(name, doc.getFieldValues(name));
              content.addFieldHints(name, doc.getHints(name));
            }
            LOG.debug("Applying Parser 'metadata' fields to document");
            AndaParsingHelper.assignParserMetadataFields(parserContext, content);
          },
          (e, ctx) -> {
            LOG.error("Error while parsing", e);
          });
    } finally {
      if (is != null) is.close();
    }
  }

  /**
   * Parses markup with jsoup using fetchedID as base URI, optionally follows a refresh meta tag,
   * then builds a WebContent with links, a body that may be filtered, selected fields and the
   * Document itself.
   */
  Content parseContent(String fetchedID, long newLastModified, String newSignature, byte[] rawContent, String parseCharSet, String mimeType, String charSet) throws Exception {
    Parser parser =
        XML_MIMETYPES.contains(mimeType) ? Parser
            .xmlParser()
            : Parser.htmlParser();
    Document document =
        Jsoup.parse(
            new String(rawContent, parseCharSet),
            fetchedID,
            parser);

    // support <meta http-equiv="refresh" />
    if (respectMetaEquivRedirects) {
      String redirect = getMetaEquivRedirect(document);
      if (null != redirect) {
        // outgoing link validation outside normal workflow
        String nRedirect = validateLink(redirect, parseCharSet);
        if (null == nRedirect) {
          throw new IllegalArgumentException("Redirect to invalid URL: "
              + redirect);
        }
        try {
          // The redirect is fetched without conditional headers and its result replaces this page;
          // an endless chain ends in stack overflow and is rethrown as a plain Exception.
          return fetch(nRedirect, 0, null);
        } catch (StackOverflowError e) {
          throw new Exception(
              "Infinite '<meta http-equiv=\"refresh\" />' redirect loop, disable 'respectMetaEquivRedirects'");
        }
      }
    }

    // filter the parsed HTML doc
    Set<String> links;
    WebContent content;

    if (doContentFiltering) {
      // Scraping first keeps links found in parts the filter removes.
      if (scrapeLinksBeforeFiltering) {
        links = getLinks(document, parseCharSet);
        filter.filter(document);
      } else {
        filter.filter(document);
        links = getLinks(document, parseCharSet);
      }
      // With filtering the stored body is the filtered document serialized and encoded in
      // parseCharSet, not the original bytes.
      content
          = new WebContent(
          fetchedID,
          newLastModified,
          newSignature,
          document.toString().getBytes(
              parseCharSet));
    } else {
      // Without filtering the original response bytes are kept unchanged.
      links = getLinks(document, parseCharSet);
      content
          = new WebContent(
          fetchedID,
          newLastModified,
          newSignature,
          rawContent); // plus links
    }

    // aggregate content field selection
    if (doContentSelection) {
      doContentSelection(document, content);
    }

    content.addLinks(links);
    content.setDocument(document); // pass on the (possibly filtered) document
    content.setString("mimeType", mimeType);
    if (null != charSet) {
      content.setString("charSet", charSet);
    }
    return content;
  }

  /**
   * Stops each per-thread helper executor and waits for it, polling every 100 ms with no upper
   * bound, then closes the client and quits the browser. shutdown rather than shutdownNow lets
   * queued tasks finish first.
   */
  public void shutdown() {
    for (ExecutorService requestExecutor : requestExecutors.values()) {
      requestExecutor.shutdown();
      // block until requestExecutor is shutdown
      while (!requestExecutor.isTerminated()) {
        Utils.sleep(100);
      }
    }

    if (null != httpClient) {
      try {
        httpClient.close();
      } catch (IOException e) {
        LOG.warn("Failed to close the http client", e);
      }
    }

    if (webDriverEngine != null) webDriverEngine.quit();
  }

  /**
   * Checks a config without keeping any state. Problems are collected per field and thrown
   * together, except maxSizeBytes, which throws alone at once. Because errors is a map, a later
   * problem under the same key replaces an earlier one: with two bad credentials only the second
   * message remains.
   */
  @CoverageIgnore
  public void validateConfig(CrawlConfig.View testConfig)
      throws CrawlConfigException {
    Map<String, String> errors = new HashMap<>();

    // High-performance JS evaluation needs a chromedriver binary in the directory named by the
    // var.dir system property, with .exe on Windows.
    if (testConfig.getBoolean("useHighPerfJsEval", false)) {
      boolean prereqsInstalled = false;
      if (OSUtils.isWindows()) {
        if (new File(System.getProperty("var.dir"), "chromedriver.exe").exists()) {
          prereqsInstalled = true;
        }
      } else {
        if (new File(System.getProperty("var.dir"), "chromedriver").exists()) {
          prereqsInstalled = true;
        }
      }
      if (!prereqsInstalled) {
        if (OSUtils.isWindows()) {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome\\bin\\install-high-perf-web-deps.ps1\" before using high performance javascript evaluation.");
        } else {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" before using high performance javascript evaluation.");
        }
      }
    }

    // check on credentials
    HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
    if (creds != null && creds.length > 0) {
      for (int i = 0; i < creds.length; i++) {
        HttpCredential credential = creds[i];
        StringBuilder problemMsg = new StringBuilder();
        // A null type is switched on as an empty string, so it reaches the default branch instead
        // of throwing.
        switch (null == credential.getType() ? "" : credential.getType()) {
          case "basic":
          case "digest":
          case "ntlm":
            if (null == credential.getHost()) {
              problemMsg.append("missing '").append("host")
                  .append("'; ");
            }
            // Only negative ports count as missing; 0 passes.
            if (0 > credential.getPort()) {
              problemMsg.append("missing '").append("port")
                  .append("'; ");
            }
            if (null == credential.getUserName()) {
              problemMsg.append("missing '").append("userName")
                  .append("'; ");
            }
            if (null == credential.getPassword()) {
              problemMsg.append("missing '").append("password")
                  .append("'; ");
            }
            break;
          case "form":
            if (null == credential.getAction()) {
              problemMsg.append("missing '").append("action")
                  .append("'; ");
            }
            if (null == credential.getFormParams()) {
              problemMsg.append("missing '").append("params")
                  .append("'; ");
            }
            break;
          case "smartForm":
            if (null == credential.getLoginLink()) {
              problemMsg.append("missing '").append("loginUrl")
                  .append("'; ");
            }
            if (null == credential.getFormParams()) {
              problemMsg.append("missing '").append("params")
                  .append("'; ");
            }
            break;
          default:
            problemMsg
                .append("missing or invalid 'type'; ");
        }
        if (problemMsg.length() > 0) {
          errors.put("credentialsFile",

              "Credential #"
                  + (i + 1)
                  + " of "
                  + creds.length
                  + " is mal-formatted or incomplete: "
                  + problemMsg.toString());
        }
      }
    }

    // check "maxSizeBytes"
    int maxSizeBytes = testConfig.getInteger("maxSizeBytes",
        4194304);
    // -1 turns the limit off; 0 or any other negative value is rejected.
    if ((maxSizeBytes <= 0) && (maxSizeBytes != -1)) {
      throw new CrawlConfigException("maxSizeBytes",
          "maxSizeBytes must be either -1 or > 0");
    }
    // check "timeoutMS"
    if (0 >= testConfig.getInteger("timeoutMS",
        10000)) {
      errors.put("timeoutMS", "timeoutMS must be > 0");
    }

    // check "requestRetryCount"
    if (testConfig.getInteger("requestRetryCount",
        0) < 0) {
      errors.put("requestRetryCount", "requestRetryCount must be > 0");
    }

    // check "defaultCharSet"
    String defaultCharSet = testConfig.getString("defaultCharSet",
        "UTF-8");
    if (!Charset.isSupported(defaultCharSet)) {
      errors.put("defaultCharSet", "Unsupported defaultCharSet: '"
          + defaultCharSet
          + "'");
    }

    // make sure the start URLs look ok as well
    try {
      // Uses the same three normalization settings as setupLinkNormalization, so duplicates are
      // judged by their normalized form.
      HttpLinkNormalizer linkNormalizer
          = new HttpLinkNormalizer(
          testConfig.getBoolean(
              "appendTrailingSlashToLinks",
              false),
          testConfig.getBoolean(
              "discardLinkURLQueries",
              false),
          testConfig.getBoolean(
              "discardLinkURLAnchors",
              true));
      Set<String> startLinks = new HashSet<>();
      for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
        if (startLinks.contains(startLink)) {
          errors.put("startLinks", "Duplicated startLink:" + startLink);
        }
        startLinks.add(startLink);
      }
    } catch (MalformedURLException | UnsupportedEncodingException e) {
      errors.put("startLinks", e.getMessage());
    }

    if (!errors.isEmpty()) {
      throw new CrawlConfigException(errors);
    }
  }

  /**
   * The three flags default to false, false and true when unset.
   */
  protected void setupLinkNormalization() {
    linkNormalizer
        = new HttpLinkNormalizer(
        config.getBoolean(
            "appendTrailingSlashToLinks",
            false),
        config.getBoolean(
            "discardLinkURLQueries",
            false),
        config.getBoolean(
            "discardLinkURLAnchors",
            true));
  }

  /**
   * Collects candidate links from a, link, frame and iframe elements. a, frame and iframe values
   * go through absUrl against the base URI, while link elements use href or else their text, as
   * written. Each is validated, and the Set drops duplicates.
   */
  protected Set<String> getLinks(Document doc, String charSet) throws URISyntaxException {
    Set<String> links = new HashSet<>();
    Elements aLinks = doc.select("a"); // html
    for (Element aLink : aLinks) {
      addLinkIfValid(absUrl(aLink, "href"), links, charSet);
    }
    Elements rssLinks = doc.select("link");// rss
    for (Element rssLink : rssLinks) {
      String link = rssLink.hasAttr("href") ? rssLink.attr("href") : rssLink.text();
      addLinkIfValid(link, links, charSet);
    }

    Elements frameLinks = doc.select("frame");
    for (Element frameLink : frameLinks) {
      addLinkIfValid(absUrl(frameLink, "src"), links, charSet);
    }

    Elements iframeLinks = doc.select("iframe");
    for (Element iframeLink : iframeLinks) {
      addLinkIfValid(absUrl(iframeLink, "src"), links, charSet);
    }

    return links;
  }

  /**
   * Null or blank links are skipped; others are added only in validated, normalized form.
   */
  public void addLinkIfValid(String link, Set<String> links, String charSet) throws URISyntaxException {
    if (null != link && link.trim().length() > 0) {
      String validLink = validateLink(link, charSet);
      if (validLink != null) {
        links.add(validLink);
      }
    }
  }

  private String absUrl(Element element, String attributeKey) throws URISyntaxException {
    Attributes attributes = element.attributes();
    if (attributes.hasKey(attributeKey)) {
      String attribute = attributes.get(attributeKey);
      String baseUri = element.baseUri();
      LOG.trace("Checking the attribute " + attribute + ", with base Url " + baseUri);
      if (attribute.startsWith("..")) {
        // A malformed base URI throws URISyntaxException up through getLinks and parseContent.
        final URI base = new URI(baseUri);
        final String encodedAttribute;
        try {
          // URLEncoder writes a space as "+", which in a path is a literal plus, so it is swapped
          // for %20, and "/" as %2F, which would hide the ".." segments, so it is swapped back.
          encodedAttribute = URLEncoder.encode(attribute, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
          String absoluteUrl = element.absUrl(attributeKey);
          LOG.warn("Problem with the attribute: " + attribute + "Using the Absolute Url" + absoluteUrl, e.getMessage());
          return absoluteUrl;
        }

        URI resolved = URIUtils.resolve(base, encodedAttribute);
        LOG.debug("Using the Resolved Url " + resolved);
        return resolved.toString();
      }
    }
    String absoluteUrl = element.absUrl(attributeKey);
    LOG.debug("Using the Absolute Url" + absoluteUrl);
    return absoluteUrl;
  }

  /**
   * Returns the normalized link, or null when normalization fails or throws, the link checker
   * rejects it, or robots.txt disallows it. The later checks see the normalized form, and the
   * robots check is given the shared client and this thread's executor.
   */
  private String validateLink(String link, String charSet)
      throws URISyntaxException {
    String linkText = link;
    try {
      if (null == (linkText = linkNormalizer.normalize(linkText, charSet))) {
        if (diagnosticMode) {
          LOG.info("Link is invalid: {}", link);
        }
        return null;
      }
      // if user supplied a 'legal link' checker, then we check it here
      if (config.hasLinkChecker()
          && !config.getLinkChecker()
          .isLegalLink(linkText)) {
        return null;
      }
      if (obeyRobots && !robotsIsAllowed(linkText)) {
        if (diagnosticMode) {
          LOG.info("Link is disallowed by robots.txt: {}", linkText);
        }
        return null;
      }
      return linkText;
    } catch (MalformedURLException | UnsupportedEncodingException e) {
      if (diagnosticMode) {
        LOG.info("Link is mal-formatted: {}", link, e);
      }
    }
    return null;
  }

  /**
   * Each configured include or exclude array creates the single filter lazily and adds its
   * entries; with none set the filter stays null and filtering stays off.
   */
  private void setupContentFiltering() {
    String[] a;
    if (null != (a = config.getStringArray("includeSelectors"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addIncludedFilters(a);
    }
    if (null != (a = config.getStringArray("includeTagIDs"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addIncludedTagIDs(a);
    }
    if (null != (a = config.getStringArray("includeTagClasses"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addIncludedTagClasses(a);
    }
    if (null != (a = config.getStringArray("includeTags"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addIncludedTags(a);
    }

    if (null != (a = config.getStringArray("excludeSelectors"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addExcludedFilters(a);
    }
    if (null != (a = config.getStringArray("excludeTagIDs"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addExcludedTagIDs(a);
    }
    if (null != (a = config.getStringArray("excludeTagClasses"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addExcludedTagClasses(a);
    }
    if (null != (a = config.getStringArray("excludeTags"))) {
      if (null == filter) {
        filter = new JsoupFilter();
      }
      filter.addExcludedTags(a);
    }

    if (null != filter) {
      doContentFiltering = true;
      scrapeLinksBeforeFiltering = config.getBoolean("scrapeLinksBeforeFiltering");
      filter.setFilteringRootTags(config.getStringArray("filteringRootTags"));
    }
  }

  /**
   * Builds one selector list from tag, id, class and raw selector arrays, in that order; each
   * selector string also becomes the output field name.
   */
  private void setupContentSelection() {
    fieldSelectors = new ArrayList<>();
    String[] a;
    if (null != (a = config.getStringArray("tagFields"))) {
      for (String tagField : a) {
        fieldSelectors.add(JsoupUtil.makeTag(tagField));
      }
    }
    if (null != (a = config.getStringArray("tagIDFields"))) {
      for (String tagIDField : a) {
        fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
      }
    }
    if (null != (a = config.getStringArray("tagClassFields"))) {
      for (String tagClassField : a) {
        fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
      }
    }
    if (null != (a = config.getStringArray("selectorFields"))) {
      fieldSelectors.addAll(Arrays.asList(a));
    }
    doContentSelection = !fieldSelectors.isEmpty();
  }

  /**
   * Only selectors with at least one match produce a field, holding the text of each matched
   * element in document order.
   */
  private void doContentSelection(Document doc, Content c) {
    for (String fieldSelector : fieldSelectors) {
      Elements fieldSelectionElements = doc.select(fieldSelector);
      if (!fieldSelectionElements.isEmpty()) {
        List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
        for (Element fieldSelectionElement : fieldSelectionElements) {
          fieldSelectionStrs.add(fieldSelectionElement.text());
        }
        c.setStrings(fieldSelector, fieldSelectionStrs);
      }
    }
  }

  /**
   * Lazy stream for the splitter: a new GET without conditional headers, with logins done by
   * setupRequest. Only 200 is accepted, not other 2xx or 304; on failure the connection is
   * released, and on success the request goes with the body stream into InputStreamWrapper.
   */
  private Callable<InputStream> getSplitterInputStreamCallable(String id) {
    return () -> {
      final HttpGet req = new HttpGet();
      HttpContext context = setupRequest(id, 0, null, req);
      CloseableHttpClient httpClient = getHttpClient();
      HttpResponse resp
          = HttpClientUtil.request(
          httpClient,
          req,
          context,
          exec.get(),
          timeoutMS);

      int status = resp.getStatusLine().getStatusCode();
      if (status != 200) {
        req.releaseConnection();
        throw new IOException("Non-OK HTTP status: " + status);
      }

      return new InputStreamWrapper(req, resp.getEntity().getContent());
    };
  }

  /**
   * A charset the JVM does not support, or none, falls back to defaultCharSet.
   */
  private String getParseCharSet(String charSet) {
    return ((null != charSet) && Charset.isSupported(charSet)) ? charSet
        : defaultCharSet;
  }

  String getMetaEquivRedirect(Document doc) {
    String redirect = null;
    Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
    if (!elements.isEmpty()) {
      Element e = elements.first();
      Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
      if (m.find() && null != m.group(1)) {
        redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
        if (diagnosticMode) {
          LOG.info("Meta http-equiv redirect: [ {} -> {} ]",
              doc.baseUri(),
              redirect);
        }
      }
    }
    return redirect;
  }

  /**
   * Robots rules are obeyed unless disabled; the delay flag and RobotsTxt are set only in that
   * case.
   */
  private void setupRobots() {
    obeyRobots = config.getBoolean("obeyRobots", true);
    if (obeyRobots) {
      obeyRobotsDelay = config.getBoolean("obeyRobotsDelay",
          true);
      robotsTXT = new RobotsTxt(userAgent);
    }
  }

  private boolean robotsIsAllowed(String url) throws MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    return robotsTXT.isAllowed(
        url,
        httpClient,
        exec.get(),
        timeoutMS);
  }

  /**
   * Waits as robots.txt asks before each fetch when obeyRobotsDelay is set, using the shared
   * client and this thread's executor.
   */
  private void robotsDelay(String url)
      throws InterruptedException, MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    robotsTXT.delay(url, httpClient, exec.get(), timeoutMS);
  }

  /**
   * Rewrites the global start links in normalized, deduplicated form, in HashSet order; any
   * malformed link fails init.
   */
  private void normalizeStartLinks() throws ComponentInitException {
    Set<String> startLinksNormalized = new HashSet<>();

    for (String startLink : config.getGlobalStringArray(
        "startLinks", new String[0])) {
      try {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
      } catch (MalformedURLException | UnsupportedEncodingException e) {
        throw new ComponentInitException(e.getMessage(), e);
      }
      startLinksNormalized.add(startLink);
    }
    this.config.setGlobalStringArray(
        "startLinks",
        startLinksNormalized
            .toArray(new String[startLinksNormalized.size()]));
  }

  /**
   * Sitemap URLs are appended to the start links without normalization, skipping exact duplicates,
   * and fetch recognizes them later by exact match on fetchedID.
   */
  private void setupSitemaps() {
    sitemapURLs = new HashSet<>();
    String[] s = config.getStringArray("sitemapURLs");
    if (null != s) {
      sitemapURLs.addAll(Arrays.asList(s));

      // set as start links
      List<String> startLinks
          = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
      for (String sitemapURL : sitemapURLs) {
        if (!startLinks.contains(sitemapURL)) {
          startLinks.add(sitemapURL);
        }
      }
      config.setGlobalStringArray(
          "startLinks",
          startLinks.toArray(new String[startLinks.size()]));
    }
  }

  /**
   * Sitemap links are validated with UTF-8, since no page charset applies to them.
   */
  private Set<String> getSitemapLinks(String url) throws Exception {
    CloseableHttpClient httpClient = getHttpClient();

    // validate sitemap links out side of normal workflow
    Set<String> sitemapLinks =
        Sitemaps.getLinks(
            url,
            httpClient,
            exec.get(),
            timeoutMS);
    Set<String> validLinks = new HashSet<>(sitemapLinks.size());
    for (String sitemapLink : sitemapLinks) {
      String validLink = validateLink(sitemapLink, "UTF-8");
      if (null != validLink) {
        validLinks.add(validLink);
      }
    }
    return validLinks;
  }

  /**
   * Any type other than form or smartForm, compared ignoring case, counts as an HTTP login; a
   * login helper is built only for each kind present.
   */
  private CredentialsWrapper setupCredentials() throws ComponentInitException {
    CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
    for (HttpCredential credential : credentials) {
      if (credential.getType().equalsIgnoreCase("form")) {
        credentialsWrapper.setHasFormLogins(true);
      } else if (credential.getType().equalsIgnoreCase("smartForm")) {
        credentialsWrapper.setHasSmartFormLogins(true);
      } else {
        credentialsWrapper.setHasHttpLogins(true);
      }
    }

    if (credentialsWrapper.hasFormLogins()) {
      credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
    }

    if (credentialsWrapper.hasSmartFormLogins()) {
      credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode));
    }

    return credentialsWrapper;
  }

  /**
   * Form logins are attempted before every request through the shared client. Smart form logins go
   * through the client only when the browser is off, since getHttpClient authenticates the browser
   * otherwise. With no logins configured, cookies never carry from one fetch to the next.
   */
  private HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req) throws URISyntaxException, IOException {
    CloseableHttpClient httpClient = getHttpClient();
    BasicHttpContext context = new BasicHttpContext();

    // setup any form logins
    if (credentialWrapper.hasFormLogins()) {
      credentialWrapper.getFormLogins().login(httpClient);
    }

    if (credentialWrapper.hasSmartFormLogins() && !crawlJS) {
      credentialWrapper.getSmartFormLogins().login(httpClient, cookieStore);
    }

    if (!credentialWrapper.hasFormLogins() && !credentialWrapper.hasHttpLogins() && !credentialWrapper.hasSmartFormLogins()) {
      // no logins configured: drop any cookies left in the store
      cookieStore.clear();
    }
    // lastModified 0 and a null signature, as used for meta redirects and splitter streams, send
    // an unconditional request.
    req.setURI(new URI(origID));
    if (lastModified > 0) {
      req.addHeader(
          "If-Modified-Since",
          HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
    }
    if (null != signature) {
      req.addHeader("If-None-Match", signature);
    }
    return context;
  }

  /**
   * Sweeps at most about once every 10 seconds across all threads; the second check stops threads
   * that waited for the lock from sweeping again right after another did.
   */
  private void checkExpiredConnections() {
    // check the timer before and after locking so that most calls don't need to synchronize
    if (System.currentTimeMillis() - connExpirationTimer.get() > 10000L) {
      synchronized (this) {
        if (System.currentTimeMillis() - connExpirationTimer.get() > 10000L) {
          manager.closeExpiredConnections();
          connExpirationTimer.set(System.currentTimeMillis());
        }
      }
    }
  }
}

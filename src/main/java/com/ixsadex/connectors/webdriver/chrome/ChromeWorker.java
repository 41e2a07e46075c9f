/*
 * ChromeWorker drives a Chrome browser started through ChromeDriver, but fetches each page with a
 * separate evaluator executable. The evaluator connects to Chrome's remote-debugging port and
 * writes logs, an optional screenshot and the page contents to its standard output. getWebDriver
 * creates the driver lazily, with retries, and finds the port by reading the command line of the
 * Chrome process tagged with this worker's dsId and workerId. getEvaluatedJavascript calls
 * getWebDriver before building the evaluator command line, so remoteDebuggingPort is set by then.
 * The constructor resolves all binary paths under the directory named by the var.dir system
 * property.
 */
package com.ixsadex.connectors.webdriver.chrome;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWorker extends WebDriverWorker {
    private static final Logger LOG = LoggerFactory.getLogger(ChromeWorker.class);
    /**
     * new File(null) throws NullPointerException, so class initialization fails when the var.dir
     * system property is unset.
     */
    private static final File VAR_DIR = new File(System.getProperty("var.dir"));
    /**
     * Set as webdriver.chrome.logfile each time a driver is created.
     */
    private static final File CHROMEDRIVER_LOG_FILE = new File(CONNECTORS_LOG_DIR, "chromedriver.log");
    /**
     * Prefix searched for among the whitespace-separated pieces of Chrome's command line; the text
     * after it is parsed as the port.
     */
    public static final String REMOTE_DEBUGGING_PORT = "--remote-debugging-port=";
    /**
     * Markers the evaluator puts in its stdout lines; each is stripped before logging or storing.
     * The screenshot marker includes a trailing space, so that space is removed from the stored
     * value too.
     */
    public static final String LW_FUSION_ERROR = "[LW FUSION ERROR]";
    public static final String LW_FUSION_LOG = "[LW FUSION LOG]";
    public static final String LW_FUSION_PAGE_CONTENTS = "[LW FUSION PAGE CONTENTS]";
    public static final String LW_FUSION_SCREENSHOT = "[LW FUSION SCREENSHOT] ";
    private final String chromeBinary;
    private final String chromeDriverBinary;
    private final File criJsEvalBinary;
    /**
     * Used as a process-wide once flag with the single key true: ConcurrentHashMap.computeIfAbsent
     * runs the lambda at most once per key. If makeExecutable throws, no mapping is stored and the
     * next constructed worker tries again.
     */
    private static final Map<Boolean, Boolean> EXECUTE_PERMISSIONS_ON_CHROME = new ConcurrentHashMap<>();
    /**
     * Null until getWebDriver creates it, and null again after quitWebDriver.
     */
    private ChromeDriver driver;
    /**
     * Set during driver creation; keeps its previous value, 0 for a new worker, if no matching
     * command-line piece is found.
     */
    private int remoteDebuggingPort;

    /**
     * The steps run in order: the log directory check, then binary resolution, then the evaluator
     * existence check, and only then the permission change. chromeBinary may be null, and the
     * chromedriver path is not checked for existence here.
     */
    public ChromeWorker(WebDriverWorkerConfig config) {
        super(config);
        if (!CONNECTORS_LOG_DIR.exists()) {
            throw new RuntimeException("The connectors log directory " + CONNECTORS_LOG_DIR.getAbsolutePath() + " is missing.");
        }
        this.chromeBinary = getChromeBinary(config.getCustomChromeBinary());
        this.chromeDriverBinary = getChromeDriverBinary();
        this.criJsEvalBinary = getCriJsEvalBinary();
        if (!this.criJsEvalBinary.exists()) {
            throw new RuntimeException("The cri js evaluator binary " + this.criJsEvalBinary.getAbsolutePath() + " is missing.");
        }
        EXECUTE_PERMISSIONS_ON_CHROME.computeIfAbsent(true, x -> {
            makeExecutable(this.chromeDriverBinary);
            makeExecutable(this.criJsEvalBinary.getAbsolutePath());
            return true;
        });
    }

    @Override
    protected void getEvaluatedJavascript(final WebDriverFuture webDriverFuture) {
        // Called first because it may create the driver, which sets remoteDebuggingPort for the
        // command line below, and it also logs in if needed.
        final WebDriver webDriver = getWebDriver();
        final String url = webDriverFuture.getUrl();
        // Times the whole fetch for the access log, on both the success and the timeout path.
        final Stopwatch fileDownloadStopwatch = Stopwatch.createStarted();
        // @formatter:off
        final List<String> criCommandLine = Lists.newArrayList(criJsEvalBinary.getAbsolutePath(),
                                                               "--port", String.valueOf(remoteDebuggingPort),
                                                               "--url", url,
                                                               "--requestCounterMinWaitMs", String.valueOf(config.getRequestCounterMinWaitMs()),
                                                               "--requestCounterMaxWaitMs", String.valueOf(config.getRequestCounterMaxWaitMs()));
        if (config.isDiagnosticMode()) {
            criCommandLine.add("--diagnosticMode");
        }
        if (config.isTakeScreenshot()) {
            criCommandLine.add("--takeScreenshot");
            // Fullscreen is only passed when takeScreenshot is also on.
            if (config.isScreenshotFullscreen()) {
                criCommandLine.add("--screenshotFullscreen");
            }
        }
        // Each optional setting is passed only when non-null, as a flag followed by its value
        // turned into a string.
        if (config.getViewportWidth() != null) {
            criCommandLine.add("--viewportWidth");
            criCommandLine.add(config.getViewportWidth() + "");
        }
        if (config.getViewportHeight() != null) {
            criCommandLine.add("--viewportHeight");
            criCommandLine.add(config.getViewportHeight() + "");
        }
        if (config.getDeviceScaleFactor() != null) {
            criCommandLine.add("--deviceScaleFactor");
            criCommandLine.add(config.getDeviceScaleFactor() + "");
        }
        if (config.isSimulateMobile()) {
            criCommandLine.add("--mobile");
        }
        if (config.getMobileWidth() != null) {
            criCommandLine.add("--mobileWidth");
            criCommandLine.add(config.getMobileWidth() + "");
        }
        if (config.getMobileHeight() != null) {
            criCommandLine.add("--mobileHeight");
            criCommandLine.add(config.getMobileHeight() + "");
        }
        if (config.getUserAgent() != null) {
            criCommandLine.add("--userAgent");
            criCommandLine.add(config.getUserAgent());
        }
        // @formatter:on
        try {
            if (this.config.isDiagnosticMode()) {
                LOG.info("Running {}", StringUtils.join(criCommandLine, " "));
            }
            // Written by the reader thread and read here after join; if several screenshot lines
            // arrive, the last one wins.
            final AtomicReference<String> screenshot = new AtomicReference<>();
            final Process p = new ProcessBuilder(criCommandLine).start();
            final StringBuilder builder = new StringBuilder();
            // Drains stdout on its own thread so this thread can wait on the process with a
            // timeout. Before the page-contents marker, each line is sorted into the log; after
            // it, every line is copied verbatim. For example, the lines "[LW FUSION LOG] loaded",
            // "[LW FUSION PAGE CONTENTS]", "<html>" and "</html>" log "loaded" and leave "<html>"
            // and "</html>" in the builder, each followed by the line separator.
            final Thread programInputStreamReaderThread = new Thread(() -> {
                Scanner sc = new Scanner(p.getInputStream());
                boolean pageContentsStarted = false;
                while(sc.hasNextLine()) {
                    String line = sc.nextLine();
                    if (pageContentsStarted) {
                        // write all of the contents to the string builder
                        builder.append(line);
                        builder.append(System.getProperty("line.separator"));
                    } else {
                        if (line.startsWith(LW_FUSION_PAGE_CONTENTS)) {
                            // Don't add the first line of the input into the page contents
                            // Now that this is seen, only write to the string builder
                            pageContentsStarted = true;
                        } else {
                            // Checks run in order: error first, then screenshot, otherwise info.
                            // Lines with no marker are logged unchanged, since replace then finds
                            // nothing.
                            if (line.contains(LW_FUSION_ERROR)) {
                                LOG.error("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_ERROR, ""));
                            } else if (line.contains(LW_FUSION_SCREENSHOT)) {
                                screenshot.set(line.replace(LW_FUSION_SCREENSHOT, ""));
                            } else {
                                LOG.info("[Chrome Remote Interface] ={}", line.replace(LW_FUSION_LOG, ""));
                            }
                        }
                    }
                }
            });
            programInputStreamReaderThread.start();
            // The wait budget is the sum of the two timeouts; for example, 5000 ms for ajax plus
            // 20000 ms for page load gives 25000 ms, and join uses the same budget.
            if (p.waitFor(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS)) {
                // A non-zero exit is only logged; the result is still set from whatever was
                // collected.
                if (p.exitValue() != 0) {
                    LOG.error("Got a non-OK exit code from {}", criJsEvalBinary);
                }
                // call join because before the CRI exits it writes the page contents as the last thing that it does
                programInputStreamReaderThread.join(config.getAjaxTimeoutMs() + config.getPageLoadTimeoutMs());
                // Reports the driver's current URL, which can differ from the requested one, while
                // the timeout path logs the requested url.
                accessLog(webDriver.getCurrentUrl(), fileDownloadStopwatch, webDriverFuture.getRequestId(), "success");
                webDriverFuture.set(new WebDriverResult(webDriver.getCurrentUrl(), builder.toString(), screenshot.get()));
            } else {
                // On timeout the evaluator is destroyed and the future completes with null.
                p.destroy();
                accessLog(url, fileDownloadStopwatch, webDriverFuture.getRequestId(), "timeout");
                webDriverFuture.set(null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; neither catch branch sets the future.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.info("Exception trying to fetch the page url={}, requestId={}", url, webDriverFuture.getRequestId(), e);
        }
    }

    @Override
    protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {
        // The arguments are not used, which is why getWebDriver can pass nulls. Clearing driver
        // makes the next getWebDriver build a fresh one.
        if (driver != null) {
            driver.quit();
        }
        driver = null;
    }

    @Override
    protected WebDriver getWebDriver() {
        if (driver == null) {
            try {
                // Counts failed attempts for the success log below; it is an AtomicInteger because
                // the listener and the callable both change or read it.
                final AtomicInteger exceptionCount = new AtomicInteger(0);
                // Each attempt runs the callable below; any exception triggers a retry after a
                // fixed wait. The wait and the attempt limit come from the
                // chrome.webDriverRetry.waitSecs and chrome.webDriverRetry.stopAfterAttempt system
                // properties, 30 s and 10 by default, so with the defaults up to nine waits of 30
                // s (270 s) are spent waiting between attempts. A non-numeric value makes
                // Integer.parseInt throw NumberFormatException, which the catch below does not
                // handle.
                driver = RetryerBuilder.<ChromeDriver>newBuilder().withRetryListener(new RetryListener() {
                    @Override public <V> void onRetry(Attempt<V> attempt) {
                        // The listener runs after every attempt; only failed ones log and kill any
                        // processes still carrying this worker's tag, so a Chrome left by a failed
                        // attempt does not linger.
                        if (attempt.hasException()) {
                            exceptionCount.incrementAndGet();
                            LOG.error("Could not init web driver with dsId={}, workerId={} on attempt={}.",  
                                config.getDsId(), workerId, attempt.getAttemptNumber(), attempt.getExceptionCause());
                            Set<Integer> processIdsThatMatch = OSUtils.getProcessIds("dsID_" + config.getDsId() + "_chrID_" + workerId);
                            if (processIdsThatMatch != null) {
                                LOG.info("Killing existing process(es) created for workerId={} with PIDs={}", workerId, processIdsThatMatch);
                                processIdsThatMatch.forEach(OSUtils::killPid);
                            }
                        }
                    }
                })
                .retryIfException()
                .withWaitStrategy(WaitStrategies.fixedWait(Integer.parseInt(System.getProperty("chrome.webDriverRetry.waitSecs", "30")), TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(Integer.parseInt(System.getProperty("chrome.webDriverRetry.stopAfterAttempt", "10"))))
                .build().call(() -> {
                    // This and the later setProperty calls change JVM-wide settings shared by
                    // every worker.
                    System.setProperty("webdriver.chrome.driver", chromeDriverBinary);
                    final ChromeOptions options = new ChromeOptions();
                    options.addArguments("--enable-logging");
                    options.addArguments("--v=1");
                    options.addArguments("--no-sandbox");
                    // The profiling-file value is the tag used to find this worker's Chrome
                    // process, both for port discovery and for killing; for example, dsId 7 and
                    // workerId 2 give "dsID_7_chrID_2".
                    options.addArguments("--profiling-file=dsID_" + config.getDsId() + "_chrID_" + workerId);
                    options.addArguments("--disable-bundled-ppapi-flash");
                    options.addArguments("--mute-audio");
                    options.addArguments("--hide-scrollbars");
                    // When no binary was resolved, ChromeDriver's own lookup is used.
                    if (chromeBinary != null) {
                        options.setBinary(chromeBinary);
                    }
                    options.setHeadless(config.isHeadless());
                    System.setProperty("webdriver.chrome.logfile", CHROMEDRIVER_LOG_FILE.getAbsolutePath());
                    System.setProperty("webdriver.chrome.verboseLogging", String.valueOf(config.isDiagnosticMode()));
                    final Map<String, Object> prefs = new HashMap<>();
                    prefs.put("profile.default_content_settings.popups", 0);
                    prefs.put("plugins.plugins_disabled", "Adobe Flash Player");
                    options.setExperimentalOption("prefs", prefs);
                    // Only an HTTP proxy is set, and only for a non-blank value.
                    if (StringUtils.isNotBlank(config.getProxy())) {
                        Proxy proxyObj = new Proxy();
                        proxyObj.setHttpProxy(config.getProxy());
                        options.setCapability("proxy", proxyObj);
                    }
                    // Stored in the field before the checks below, so quitWebDriver can close it
                    // if the command-line lookup comes back empty.
                    this.driver = new ChromeDriver(options);
                    final List<String> chromeCommandLine = OSUtils.getCommandLinesFor("dsID_" + config.getDsId() + "_chrID_" + workerId);
                    LOG.info("Web driver created for workerId={}. Command line of worker ID: {}", workerId, StringUtils.join(chromeCommandLine, ", "));
                    // The driver is quit and cleared, and throwing here fails the attempt, which
                    // triggers the retry listener's cleanup.
                    if (chromeCommandLine.isEmpty()) {
                        quitWebDriver(null, null);
                        throw new RuntimeException("Couldn't get remote debug port for the chrome process with id \"dsID_" + config.getDsId() + "_chrID_" + workerId + "\"");
                    }
                    // Only the first matching command line is used. For example, the piece
                    // "--remote-debugging-port=9222" gives port 9222.
                    String commandLine = chromeCommandLine.get(0);
                    for (String commandLinePiece : commandLine.split("\\s+")) {
                        if (commandLinePiece.startsWith(REMOTE_DEBUGGING_PORT)) {
                            this.remoteDebuggingPort = Integer.parseInt(commandLinePiece.replace(REMOTE_DEBUGGING_PORT, ""));
                            break;
                        }
                    }
                    // Timeouts are applied only after the port has been found, all taken from
                    // config in milliseconds.
                    this.driver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
                    this.driver.manage().timeouts().pageLoadTimeout(config.getPageLoadTimeoutMs(), TimeUnit.MILLISECONDS);
                    this.driver.manage().timeouts().setScriptTimeout(config.getAjaxTimeoutMs(), TimeUnit.MILLISECONDS);
                    if (exceptionCount.get() > 0) {
                        LOG.info("Was able to create new web driver dsId={} successfully after attemptNumber={}", config.getDsId(), exceptionCount.get());
                    }
                    return driver;
                });
            } catch (ExecutionException | RetryException e) {
                // Wraps both a failure that aborts an attempt and running out of attempts.
                throw new RuntimeException("Failed to get a web driver", e);
            }
        }
        // Runs on every call, for a reused driver as well as a new one.
        loginIfNeeded(driver);
        return driver;
    }

    /**
     * Only builds the path; chromedriver's existence is never checked in this class.
     */
    private String getChromeDriverBinary() {
        if (OSUtils.isWindows()) {
            return new File(VAR_DIR, "chromedriver.exe").getAbsolutePath();
        } else {
            return new File(VAR_DIR, "chromedriver").getAbsolutePath();
        }
    }

    /**
     * Tries the custom path if it is non-blank and exists, then the platform's bundled path under
     * VAR_DIR, otherwise returns null. A custom path that does not exist falls through silently.
     */
    private String getChromeBinary(String customChromeBinary) {
        if (StringUtils.isNotBlank(customChromeBinary)) {
            File customChromeBinaryFile = new File(customChromeBinary);
            if (customChromeBinaryFile.exists()) {
                return customChromeBinaryFile.getAbsolutePath();
            }
        }
        if (OSUtils.isMac()) {
            File chromeBinaryFile = new File(VAR_DIR.getAbsolutePath() + "/Chromium.app/Contents/MacOS/Chromium");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        } else if (OSUtils.isWindows()) {
            File win32Path = new File(VAR_DIR, "chrome-win32");
            File chromeBinaryFile = new File(win32Path, "chrome.exe");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        } else {
            File linux64Path = new File(VAR_DIR, "chrome-linux64");
            File chromeBinaryFile = new File(linux64Path, "chrome");
            if (chromeBinaryFile.exists()) {
                return chromeBinaryFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Picks the evaluator build for the current platform; the constructor throws if it is missing.
     */
    private File getCriJsEvalBinary() {
        if (OSUtils.isMac()) {
            return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-macos");
        } else if (OSUtils.isWindows()) {
            return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-win.exe");
        } else {
            return new File(VAR_DIR, "chrome-remote-interface-js-eval-tool-linux");
        }
    }

    @Override
    protected boolean isWebDriverInitialized() {
        // True from successful creation in getWebDriver until quitWebDriver.
        return driver != null;
    }
}

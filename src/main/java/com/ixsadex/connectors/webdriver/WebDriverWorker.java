package com.ixsadex.connectors.webdriver;

import com.google.common.base.Stopwatch;
import com.ixsadex.connectors.http.HttpCredential;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One browser that loads pages for the engine. Every call on the browser runs on the worker's own
 * thread, one page at a time.
 */
public abstract class WebDriverWorker {
    private static final Logger LOG = LoggerFactory.getLogger(WebDriverWorker.class);
    private static final Logger ACCESS_LOG = LoggerFactory.getLogger("webdriver.access");
    private static final AtomicInteger WORKER_IDS = new AtomicInteger();
    /**
     * Set by the connectors.log.dir system property; without it the folder does not exist.
     */
    public static final File CONNECTORS_LOG_DIR = new File(System.getProperty("connectors.log.dir", ""));
    protected final WebDriverWorkerConfig config;
    protected final int workerId = WORKER_IDS.incrementAndGet();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "webdriver-worker-" + workerId));
    private WebDriver loggedInDriver;

    protected WebDriverWorker(WebDriverWorkerConfig config) {
        this.config = config;
    }

    /**
     * Loads the future's URL and sets the future, or leaves it unset when the page cannot be had.
     */
    protected abstract void getEvaluatedJavascript(WebDriverFuture webDriverFuture);

    protected abstract void quitWebDriver(WebDriverFuture webDriverFuture, String url);

    /**
     * The worker's browser, started when there is none, and logged in.
     */
    protected abstract WebDriver getWebDriver();

    protected abstract boolean isWebDriverInitialized();

    /**
     * Evaluates the page on the worker's thread; a future left unset there is completed with null.
     */
    Future<?> submit(WebDriverFuture webDriverFuture) {
        return thread.submit(() -> {
            try {
                getEvaluatedJavascript(webDriverFuture);
            } catch (RuntimeException e) {
                LOG.error("Worker {} could not evaluate {}", workerId, webDriverFuture.getUrl(), e);
                quitWebDriver(webDriverFuture, webDriverFuture.getUrl());
            } finally {
                webDriverFuture.set(null);
            }
        });
    }

    Future<?> login() {
        return thread.submit(this::getWebDriver);
    }

    /**
     * Quits the browser once the page in hand is done, and ends the worker's thread.
     */
    ExecutorService quit() {
        thread.submit(() -> {
            if (isWebDriverInitialized()) {
                quitWebDriver(null, null);
            }
        });
        thread.shutdown();
        return thread;
    }

    protected void accessLog(String url, Stopwatch stopwatch, long requestId, String status) {
        ACCESS_LOG.info("worker={} requestId={} status={} timeMs={} url={}", workerId, requestId, status,
                stopwatch.elapsed(TimeUnit.MILLISECONDS), url);
    }

    /**
     * Logs the browser in with each "smartForm" credential, once per browser, and copies its
     * cookies into the fetcher's cookie store.
     */
    protected void loginIfNeeded(WebDriver driver) {
        if (driver == loggedInDriver || config.getCredentials() == null) {
            return;
        }
        loggedInDriver = driver;
        for (HttpCredential credential : config.getCredentials()) {
            if (!"smartForm".equalsIgnoreCase(credential.getType())) {
                continue;
            }
            driver.get(credential.getLoginLink());
            WebElement field = null;
            for (Map.Entry<String, String> param : credential.getFormParams().entrySet()) {
                field = driver.findElement(By.name(param.getKey()));
                field.clear();
                field.sendKeys(param.getValue());
            }
            if (field != null) {
                field.submit();
            }
            for (Cookie cookie : driver.manage().getCookies()) {
                BasicClientCookie copy = new BasicClientCookie(cookie.getName(), cookie.getValue());
                copy.setDomain(cookie.getDomain().replaceFirst("^\\.", ""));
                copy.setPath(cookie.getPath());
                copy.setExpiryDate(cookie.getExpiry());
                copy.setSecure(cookie.isSecure());
                config.getBasicCookieStore().addCookie(copy);
            }
            if (config.isDiagnosticMode()) {
                LOG.info("Browser of worker {} logged in at {}", workerId, credential.getLoginLink());
            }
        }
    }

    protected void makeExecutable(String path) {
        if (!new File(path).setExecutable(true)) {
            LOG.warn("Could not make {} executable", path);
        }
    }
}

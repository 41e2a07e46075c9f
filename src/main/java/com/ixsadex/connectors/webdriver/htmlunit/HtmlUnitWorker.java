/*
 * Renders pages in an HtmlUnit driver with JavaScript on. Each worker has one driver, created
 * lazily on the worker's thread and reused until it is quit. getEvaluatedJavascript loads the URL,
 * waits on background scripts if asked, and then polls the source until its length settles or the
 * ajax time is used up. It sets the future with the final URL and source and no screenshot. Any
 * runtime failure here makes the base class quit the driver, so the next page starts a fresh one.
 */
package com.ixsadex.connectors.webdriver.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.google.common.base.Stopwatch;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.time.Duration;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * The default worker: HtmlUnit with JavaScript on, in this JVM.
 */
public class HtmlUnitWorker extends WebDriverWorker {
    /**
     * Null until the first page or login, and null again after quitWebDriver.
     */
    private HtmlUnitDriver driver;

    public HtmlUnitWorker(WebDriverWorkerConfig config) {
        super(config);
    }

    @Override
    protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
        final HtmlUnitDriver webDriver = (HtmlUnitDriver) getWebDriver();
        final Stopwatch stopwatch = Stopwatch.createStarted();
        webDriver.get(webDriverFuture.getUrl());
        if (config.isUseRequestCounter()) {
            // scripts started within the shortest wait are awaited up to the longest one
            int minWait = config.getRequestCounterMinWaitMs();
            webDriver.getWebClient().waitForBackgroundJavaScriptStartingBefore(minWait);
            webDriver.getWebClient().waitForBackgroundJavaScript(Math.max(config.getRequestCounterMaxWaitMs() - minWait, 0));
        }
        // while the page keeps changing by more than the delta, give it the extra time again
        String source = webDriver.getPageSource();
        // The stopwatch started before the load, so a slow load leaves fewer rounds; for example,
        // 1000 ms extra time with 5000 ms ajax time allows at most about five rounds after an
        // instant load.
        while (config.getExtraPageLoadTimeMs() > 0 && stopwatch.elapsed().toMillis() < config.getAjaxTimeoutMs()) {
            webDriver.getWebClient().waitForBackgroundJavaScript(config.getExtraPageLoadTimeMs());
            String later = webDriver.getPageSource();
            // Only lengths are compared, so an edit that keeps the length the same counts as no
            // change.
            boolean changed = Math.abs(later.length() - source.length()) > config.getExtraPageLoadDeltaChars();
            source = later;
            if (!changed) {
                break;
            }
        }
        // Logs the URL after any redirects, not the one asked for.
        accessLog(webDriver.getCurrentUrl(), stopwatch, webDriverFuture.getRequestId(), "success");
        webDriverFuture.set(new WebDriverResult(webDriver.getCurrentUrl(), source, null));
    }

    @Override
    protected void quitWebDriver(WebDriverFuture webDriverFuture, String url) {
        // quit may come before any page was loaded, when no driver exists yet.
        if (driver != null) {
            driver.quit();
        }
        driver = null;
    }

    @Override
    protected WebDriver getWebDriver() {
        if (driver == null) {
            // A configured user agent replaces the one in the Chrome profile that HtmlUnit
            // imitates.
            BrowserVersion browser = config.getUserAgent() == null ? BrowserVersion.CHROME
                    : new BrowserVersion.BrowserVersionBuilder(BrowserVersion.CHROME).setUserAgent(config.getUserAgent()).build();
            // The true argument turns JavaScript on.
            driver = new HtmlUnitDriver(browser, true);
            if (StringUtils.isNotBlank(config.getProxy())) {
                driver.setProxySettings(new Proxy().setHttpProxy(config.getProxy()));
            }
            driver.manage().timeouts().pageLoadTimeout(Duration.ofMillis(config.getPageLoadTimeoutMs()));
            driver.manage().timeouts().implicitlyWait(Duration.ofMillis(config.getImplicitlyWaitTimeoutMs()));
            driver.manage().timeouts().scriptTimeout(Duration.ofMillis(config.getAjaxTimeoutMs()));
        }
        // Runs on every call, but returns at once once this driver is logged in.
        loginIfNeeded(driver);
        return driver;
    }

    @Override
    protected boolean isWebDriverInitialized() {
        return driver != null;
    }
}

/*
 * Holds every setting the browser workers and their engine read, as a plain mutable bag: each
 * setter stores its value and returns the same object, so calls chain from create(), and each
 * getter hands the value back unchanged. Nothing is checked or defaulted here, so ints start at 0,
 * booleans at false, and objects and the boxed sizes at null until set. The engine sizes its pool
 * from numThreads and picks Chrome or HtmlUnit by the chrome flag. It also adds the page-load,
 * ajax, extra-load and request-counter maximum times into the wait it allows each page. Every
 * worker gets this same object, so they share its credentials and cookie store.
 */
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The settings of the browser workers, set in a chain from {@link #create()}.
 */
public class WebDriverWorkerConfig {
    private String dsId;
    private String userAgent;
    private String proxy;
    private String assetsDirPath;
    /**
     * HtmlUnit's page-load timeout, and the first term of the engine's wait for each page.
     */
    private int pageLoadTimeoutMs;
    /**
     * The implicit wait HtmlUnit allows when looking up elements, such as the form fields filled
     * in at login.
     */
    private int implicitlyWaitTimeoutMs;
    /**
     * Both HtmlUnit's script timeout and the cap on the time spent in the extra-load loop, which
     * counts from before the page load; it is also part of the engine's wait for each page.
     */
    private int ajaxTimeoutMs;
    /**
     * With useRequestCounter on, HtmlUnit first waits for scripts that start within this many ms,
     * then up to max minus min more; for example, min 500 and max 3000 give waits of 500 and 2500,
     * and a max below the min gives a second wait of 0.
     */
    private int requestCounterMinWaitMs;
    private int requestCounterMaxWaitMs;
    private boolean useRequestCounter;
    /**
     * Zero or less turns off the loop that waits for the page source to settle; otherwise, each
     * round of that loop waits this long.
     */
    private int extraPageLoadTimeMs;
    /**
     * A change in source length of more than this many chars starts another round; with 100, a
     * page growing from 5000 to 5080 chars counts as settled.
     */
    private int extraPageLoadDeltaChars;
    /**
     * The total time quit() waits, shared across all workers rather than given to each one.
     */
    private long quitTimeoutMs;
    /**
     * When on, each smartForm login is logged at info level.
     */
    private boolean diagnosticMode;
    /**
     * When this is null, loginIfNeeded does nothing; of its entries, only the smartForm ones are
     * used by the workers.
     */
    private List<HttpCredential> credentials;
    /**
     * loginIfNeeded copies the browser's cookies into this store after a smartForm login, so it
     * must be set whenever such a credential is given.
     */
    private BasicCookieStore basicCookieStore;
    /**
     * True makes the engine build Chrome workers; false gives HtmlUnit workers.
     */
    private boolean chrome;
    private String customChromeBinary;
    private boolean headless;
    private boolean takeScreenshot;
    private boolean screenshotFullscreen;
    private Integer viewportWidth;
    private Integer viewportHeight;
    private Integer deviceScaleFactor;
    private boolean simulateMobile;
    private Integer mobileWidth;
    private Integer mobileHeight;
    /**
     * The engine builds one worker per thread, and at least one even when this is 0 or negative.
     */
    private int numThreads;

    /**
     * Starts a chain of setters on a new config with every field at its default value.
     */
    public static WebDriverWorkerConfig create() {
        return new WebDriverWorkerConfig();
    }

    public WebDriverWorkerConfig setDsId(String dsId) {
        this.dsId = dsId;
        return this;
    }

    public String getDsId() {
        return dsId;
    }

    public WebDriverWorkerConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public WebDriverWorkerConfig setProxy(String proxy) {
        this.proxy = proxy;
        return this;
    }

    public String getProxy() {
        return proxy;
    }

    public WebDriverWorkerConfig setAssetsDirPath(String assetsDirPath) {
        this.assetsDirPath = assetsDirPath;
        return this;
    }

    public WebDriverWorkerConfig setPageLoadTimeoutMs(int pageLoadTimeoutMs) {
        this.pageLoadTimeoutMs = pageLoadTimeoutMs;
        return this;
    }

    public int getPageLoadTimeoutMs() {
        return pageLoadTimeoutMs;
    }

    public WebDriverWorkerConfig setImplicitlyWaitTimeoutMs(int implicitlyWaitTimeoutMs) {
        this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
        return this;
    }

    public int getImplicitlyWaitTimeoutMs() {
        return implicitlyWaitTimeoutMs;
    }

    public WebDriverWorkerConfig setAjaxTimeoutMs(int ajaxTimeoutMs) {
        this.ajaxTimeoutMs = ajaxTimeoutMs;
        return this;
    }

    public int getAjaxTimeoutMs() {
        return ajaxTimeoutMs;
    }

    public WebDriverWorkerConfig setRequestCounterMinWaitMs(int requestCounterMinWaitMs) {
        this.requestCounterMinWaitMs = requestCounterMinWaitMs;
        return this;
    }

    public int getRequestCounterMinWaitMs() {
        return requestCounterMinWaitMs;
    }

    public WebDriverWorkerConfig setRequestCounterMaxWaitMs(int requestCounterMaxWaitMs) {
        this.requestCounterMaxWaitMs = requestCounterMaxWaitMs;
        return this;
    }

    public int getRequestCounterMaxWaitMs() {
        return requestCounterMaxWaitMs;
    }

    public WebDriverWorkerConfig setUseRequestCounter(boolean useRequestCounter) {
        this.useRequestCounter = useRequestCounter;
        return this;
    }

    public boolean isUseRequestCounter() {
        return useRequestCounter;
    }

    public WebDriverWorkerConfig setExtraPageLoadTimeMs(int extraPageLoadTimeMs) {
        this.extraPageLoadTimeMs = extraPageLoadTimeMs;
        return this;
    }

    public int getExtraPageLoadTimeMs() {
        return extraPageLoadTimeMs;
    }

    public WebDriverWorkerConfig setExtraPageLoadDeltaChars(int extraPageLoadDeltaChars) {
        this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
        return this;
    }

    public int getExtraPageLoadDeltaChars() {
        return extraPageLoadDeltaChars;
    }

    /**
     * A long, unlike the other timeouts, because the engine adds it to the current time in
     * milliseconds.
     */
    public WebDriverWorkerConfig setQuitTimeoutMs(long quitTimeoutMs) {
        this.quitTimeoutMs = quitTimeoutMs;
        return this;
    }

    public long getQuitTimeoutMs() {
        return quitTimeoutMs;
    }

    public WebDriverWorkerConfig setDiagnosticMode(boolean diagnosticMode) {
        this.diagnosticMode = diagnosticMode;
        return this;
    }

    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    public WebDriverWorkerConfig setCredentials(List<HttpCredential> credentials) {
        this.credentials = credentials;
        return this;
    }

    public List<HttpCredential> getCredentials() {
        return credentials;
    }

    public WebDriverWorkerConfig setBasicCookieStore(BasicCookieStore basicCookieStore) {
        this.basicCookieStore = basicCookieStore;
        return this;
    }

    public BasicCookieStore getBasicCookieStore() {
        return basicCookieStore;
    }

    /**
     * Sets the flag that isChrome() reads.
     */
    public WebDriverWorkerConfig setIsChrome(boolean chrome) {
        this.chrome = chrome;
        return this;
    }

    public boolean isChrome() {
        return chrome;
    }

    public WebDriverWorkerConfig setCustomChromeBinary(String customChromeBinary) {
        this.customChromeBinary = customChromeBinary;
        return this;
    }

    public String getCustomChromeBinary() {
        return customChromeBinary;
    }

    public WebDriverWorkerConfig setHeadless(boolean headless) {
        this.headless = headless;
        return this;
    }

    public boolean isHeadless() {
        return headless;
    }

    public WebDriverWorkerConfig setTakeScreenshot(boolean takeScreenshot) {
        this.takeScreenshot = takeScreenshot;
        return this;
    }

    public boolean isTakeScreenshot() {
        return takeScreenshot;
    }

    public WebDriverWorkerConfig setScreenshotFullscreen(boolean screenshotFullscreen) {
        this.screenshotFullscreen = screenshotFullscreen;
        return this;
    }

    public boolean isScreenshotFullscreen() {
        return screenshotFullscreen;
    }

    public WebDriverWorkerConfig setViewportWidth(Integer viewportWidth) {
        this.viewportWidth = viewportWidth;
        return this;
    }

    public Integer getViewportWidth() {
        return viewportWidth;
    }

    public WebDriverWorkerConfig setViewportHeight(Integer viewportHeight) {
        this.viewportHeight = viewportHeight;
        return this;
    }

    public Integer getViewportHeight() {
        return viewportHeight;
    }

    public WebDriverWorkerConfig setDeviceScaleFactor(Integer deviceScaleFactor) {
        this.deviceScaleFactor = deviceScaleFactor;
        return this;
    }

    public Integer getDeviceScaleFactor() {
        return deviceScaleFactor;
    }

    public WebDriverWorkerConfig setSimulateMobile(boolean simulateMobile) {
        this.simulateMobile = simulateMobile;
        return this;
    }

    public boolean isSimulateMobile() {
        return simulateMobile;
    }

    public WebDriverWorkerConfig setMobileWidth(Integer mobileWidth) {
        this.mobileWidth = mobileWidth;
        return this;
    }

    public Integer getMobileWidth() {
        return mobileWidth;
    }

    public WebDriverWorkerConfig setMobileHeight(Integer mobileHeight) {
        this.mobileHeight = mobileHeight;
        return this;
    }

    public Integer getMobileHeight() {
        return mobileHeight;
    }

    /**
     * Also caps how many pages can load at once, since each page borrows one idle worker.
     */
    public WebDriverWorkerConfig setNumThreads(int numThreads) {
        this.numThreads = numThreads;
        return this;
    }

    public int getNumThreads() {
        return numThreads;
    }
}

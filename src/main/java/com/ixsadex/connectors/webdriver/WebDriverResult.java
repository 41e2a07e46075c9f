package com.ixsadex.connectors.webdriver;

/**
 * What a browser gave for a page: the URL it ended on, the page source as its scripts left it,
 * and a base64 PNG screenshot when one was taken.
 */
public class WebDriverResult {
    private final String currentUrl;
    private final String source;
    private final String screenshot;

    public WebDriverResult(String currentUrl, String source, String screenshot) {
        this.currentUrl = currentUrl;
        this.source = source;
        this.screenshot = screenshot;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getSource() {
        return source;
    }

    public String getScreenshot() {
        return screenshot;
    }
}

package com.ixsadex.connectors.webdriver;

import com.google.common.util.concurrent.AbstractFuture;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The coming result of one page evaluation, set by the worker that loads the page.
 */
public class WebDriverFuture extends AbstractFuture<WebDriverResult> {
    private static final AtomicLong REQUEST_IDS = new AtomicLong();
    private final String url;
    private final long requestId = REQUEST_IDS.incrementAndGet();

    public WebDriverFuture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public long getRequestId() {
        return requestId;
    }

    @Override
    public boolean set(WebDriverResult result) {
        return super.set(result);
    }
}

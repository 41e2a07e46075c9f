package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.webdriver.chrome.ChromeWorker;
import com.ixsadex.connectors.webdriver.htmlunit.HtmlUnitWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of browser workers, one for each fetch thread: Chrome workers when the config asks for
 * Chrome, otherwise HtmlUnit workers.
 */
public class WebDriverEngine {
    private static final Logger LOG = LoggerFactory.getLogger(WebDriverEngine.class);
    private final WebDriverWorkerConfig config;
    private final List<WebDriverWorker> workers = new ArrayList<>();
    private final BlockingQueue<WebDriverWorker> idleWorkers = new LinkedBlockingQueue<>();
    private volatile boolean authenticated;

    public WebDriverEngine(WebDriverWorkerConfig config) {
        this.config = config;
        for (int i = 0; i < Math.max(config.getNumThreads(), 1); i++) {
            workers.add(config.isChrome() ? new ChromeWorker(config) : new HtmlUnitWorker(config));
        }
        idleWorkers.addAll(workers);
    }

    /**
     * The page as the browser left it, or null when the worker gives none within its budget: the
     * page-load, ajax and extra load times and the longest request-counter wait.
     */
    public WebDriverResult getEvaluatedJS(String url) {
        long budgetMs = (long) config.getPageLoadTimeoutMs() + config.getAjaxTimeoutMs()
                + config.getExtraPageLoadTimeMs() + config.getRequestCounterMaxWaitMs();
        WebDriverFuture future = new WebDriverFuture(url);
        WebDriverWorker worker = takeWorker();
        try {
            worker.submit(future);
            return future.get(budgetMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            LOG.warn("No evaluated page for {} within {} ms", url, budgetMs);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            idleWorkers.add(worker);
        }
    }

    /**
     * Logs a browser in, so that its cookies reach the fetcher's cookie store; nothing once done.
     */
    public void authenticate() {
        if (authenticated) {
            return;
        }
        synchronized (this) {
            if (!authenticated) {
                WebDriverWorker worker = takeWorker();
                try {
                    worker.login().get();
                    authenticated = true;
                } catch (InterruptedException | ExecutionException e) {
                    LOG.error("Browser login failed", e);
                } finally {
                    idleWorkers.add(worker);
                }
            }
        }
    }

    /**
     * Quits every browser, waiting for them at most quitTimeoutMs in all.
     */
    public void quit() {
        long deadline = System.currentTimeMillis() + config.getQuitTimeoutMs();
        ExecutorService[] threads = workers.stream().map(WebDriverWorker::quit).toArray(ExecutorService[]::new);
        try {
            for (ExecutorService thread : threads) {
                if (!thread.awaitTermination(Math.max(deadline - System.currentTimeMillis(), 0), TimeUnit.MILLISECONDS)) {
                    thread.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private WebDriverWorker takeWorker() {
        try {
            return idleWorkers.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a browser", e);
        }
    }
}

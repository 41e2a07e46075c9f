/*
 * Drives WebFetcher with script rendering turned on against a local TestSite and checks what
 * rendering changes. It covers the script-built text, the final URL after a script redirect, the
 * viewport, user agent and screenshot, and browser processes being gone after shutdown. It also
 * covers a smart-form login done once, and a fall back to the plain HTTP body when the page load
 * runs over its timeout. Each test builds its settings with js(), then TestSite.config and
 * TestSite.fetcher, and calls shutdown before its asserts. Tests that set JVM system properties
 * put them back in a finally block, since those properties reach every later test.
 */
package com.ixsadex.connectors.webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.impl.http.TestSite;
import crawler.fetch.impl.http.WebFetcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class BrowserTest {
    private static final String SCRIPTED = "<html><head><meta name='viewport' content='width=device-width'></head><body><div id='out'></div><script>setTimeout(function() {"
            + " document.getElementById('out').textContent = 'built ' + innerWidth + 'x' + innerHeight + ' ' + navigator.userAgent + ' caf\\u00e9'; }, 50);"
            + "</script></body></html>";

    /**
     * Base settings shared by the tests in this class, with robots.txt ignored. Pairs in more come
     * after them, and TestSite.config puts pairs into a map in order, so a repeated key such as
     * requestCounterMaxWaitMs 0 replaces the base 2000.
     */
    private static Object[] js(Object... more) {
        List<Object> settings = new java.util.ArrayList<>(List.of("crawlJS", true, "useRequestCounter", true,
                "requestCounterMinWaitMs", 300, "requestCounterMaxWaitMs", 2000, "obeyRobots", false));
        settings.addAll(List.of(more));
        return settings.toArray();
    }

    @Test
    public void htmlUnitGivesThePageAsItsScriptLeftIt() throws Exception {
        try (TestSite site = new TestSite()) {
            site.page("/page", "text/html", SCRIPTED);
            // This page moves on only by script, so the ID can become /page only if the script
            // ran.
            site.page("/moved", "text/html; charset=ISO-8859-1", "<script>location.replace('/page')</script>");
            WebFetcher fetcher = TestSite.fetcher(TestSite.config(js()));
            Content content = fetcher.fetch(site.url("/moved"), 0, null);
            fetcher.shutdown();
            assertEquals(site.url("/page"), content.getID());
            // The é written by the script must be found in the stored bytes when they are read as
            // ISO-8859-1.
            assertTrue(new String(content.getRawContent(), "ISO-8859-1").contains("caf\u00e9"));
        }
    }

    @Test
    public void chromeGivesThePageWithScreenshotViewportAndUserAgent() throws Exception {
        try (TestSite site = new TestSite()) {
            site.page("/page", "text/html", SCRIPTED);
            WebFetcher fetcher = TestSite.fetcher(TestSite.config(js("useHighPerfJsEval", true, "takeScreenshot", true,
                    "simulateMobile", true, "mobileScreenWidth", 500, "viewportHeight", 400, "userAgentName", "TestBot/1.0")));
            Content content = fetcher.fetch(site.url("/page"), 0, null);
            // While the fetcher is alive a process tagged dsID_test_chrID_ must exist, and after
            // shutdown none may remain.
            assertFalse(OSUtils.getProcessIds("dsID_test_chrID_").isEmpty());
            fetcher.shutdown();
            assertTrue(OSUtils.getProcessIds("dsID_test_chrID_").isEmpty());
            assertEquals(site.url("/page"), content.getID());
            // 500 and 400 come from mobileScreenWidth and viewportHeight, and TestBot/1.0 comes
            // from userAgentName.
            assertTrue(new String(content.getRawContent()).contains("built 500x400 TestBot/1.0"));
            assertTrue(((String) content.getFields().get(WebFetcher.SCREENSHOT_FIELD).get(0)).startsWith("iVBORw0KGgo"));
        }
    }

    @Test
    public void chromeWhosePortIsNotFoundIsQuitOnEachAttempt() throws Exception {
        File chrome = File.createTempFile("chrome", ".sh");
        // The wrapper strips every --profiling-file=... argument and execs the binary under
        // var.dir with the rest.
        Files.writeString(chrome.toPath(), "#!/usr/bin/env bash\nargs=(); for a in \"$@\"; do [[ $a == --profiling-file=* ]] || args+=(\"$a\"); done\n"
                + "exec " + System.getProperty("var.dir") + "/chrome-linux64/chrome \"${args[@]}\"\n");
        chrome.setExecutable(true);
        // Zero wait and two attempts keep the retries short.
        System.setProperty("chrome.webDriverRetry.waitSecs", "0");
        System.setProperty("chrome.webDriverRetry.stopAfterAttempt", "2");
        // Counts child processes before the fetcher exists; the same count after shutdown shows no
        // browser from any attempt is left running.
        long processes = ProcessHandle.current().descendants().count();
        try (TestSite site = new TestSite()) {
            site.page("/page", "text/html", SCRIPTED);
            WebFetcher fetcher = TestSite.fetcher(TestSite.config(js("useHighPerfJsEval", true, "chromeBinaryPath", chrome.getPath())));
            // The body equals SCRIPTED unchanged, so the result is the unrendered HTTP body.
            assertEquals(SCRIPTED, new String(fetcher.fetch(site.url("/page"), 0, null).getRawContent()));
            fetcher.shutdown();
            assertEquals(processes, ProcessHandle.current().descendants().count());
        } finally {
            System.clearProperty("chrome.webDriverRetry.waitSecs");
            System.clearProperty("chrome.webDriverRetry.stopAfterAttempt");
        }
    }

    @Test
    public void browserLogsInOnceAndItsCookiesReachTheFetcher() throws Exception {
        try (TestSite site = new TestSite()) {
            // Only user is given in params, so the hidden token must come from the form itself for
            // the login to pass.
            site.page("/login-page", "text/html", "<form method='post' action='/do-login'>"
                    + "<input type='hidden' name='token' value='t1'><input name='user'><input type='submit'></form>");
            site.handle("/do-login", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes());
                exchange.getResponseHeaders().set("Set-Cookie", "session=ok; Path=/");
                TestSite.send(exchange, body.startsWith("token=t1&user=u") ? 200 : 403, "text/html", "in");
            });
            site.handle("/protected", exchange -> {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                // Only a Cookie header of exactly session=ok gets a 200.
                TestSite.send(exchange, "session=ok".equals(cookie) ? 200 : 403, "text/html", SCRIPTED);
            });
            File credentials = File.createTempFile("credentials", ".json");
            Files.writeString(credentials.toPath(), "[{\"type\": \"smartForm\", \"loginUrl\": \""
                    + site.url("/login-page") + "\", \"params\": {\"user\": \"u\"}}]");
            WebFetcher fetcher = TestSite.fetcher(TestSite.config(js("credentialsFile", credentials.getPath())));
            // Two fetches of the protected page, yet one POST to /do-login, and the second result
            // is the rendered page.
            fetcher.fetch(site.url("/protected"), 0, null);
            Content content = fetcher.fetch(site.url("/protected"), 0, null);
            fetcher.shutdown();
            assertTrue(new String(content.getRawContent()).contains("built "));
            assertEquals(Integer.valueOf(1), site.hits.get("/do-login"));
        }
    }

    @Test
    public void pageOverItsBudgetFallsBackToTheHttpBody() throws Exception {
        try (TestSite site = new TestSite()) {
            site.handle("/slow", exchange -> {
                // hits is updated before a handler runs, so the first request sees 1 and answers
                // at once. Each later one waits 3 s, well past jsPageLoadTimeout 500.
                if (site.hits.get("/slow") > 1) {
                    crawler.common.util.Utils.sleep(3000);
                }
                TestSite.send(exchange, 200, "text/html", SCRIPTED);
            });
            WebFetcher fetcher = TestSite.fetcher(TestSite.config(js("jsPageLoadTimeout", 500, "jsAjaxTimeout", 100,
                    "requestCounterMaxWaitMs", 0)));
            Content content = fetcher.fetch(site.url("/slow"), 0, null);
            fetcher.shutdown();
            assertEquals(SCRIPTED, new String(content.getRawContent()));
        }
    }

    @Test
    public void validateConfigAsksForChromedriverUnderVarDir() throws Exception {
        String varDir = System.getProperty("var.dir");
        // An empty var.dir leaves nothing for the high-performance evaluator to find, so
        // validation must report an error under that key.
        System.setProperty("var.dir", Files.createTempDirectory("empty").toString());
        try {
            CrawlConfig config = TestSite.config("useHighPerfJsEval", true);
            CrawlConfigException e = assertThrows(CrawlConfigException.class,
                    () -> new WebFetcher().validateConfig(config.getView()));
            assertTrue(e.getErrors().containsKey("useHighPerfJsEval"));
        } finally {
            System.setProperty("var.dir", varDir);
        }
    }
}

// Stand-in for the crawler host that loads this fetcher: reads a data source JSON file, hands in
// the splitter (and a link checker when "excludeRegexes" is set), fetches each start link once
// and prints one line per result.
package com.ixsadex.connectors;

import com.ixsadex.connectors.splitter.ZipHtmlSplitter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.impl.http.WebFetcher;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class CrawlHost {

    public static void main(String[] args) throws Exception {
        CrawlConfig config = CrawlConfig.read(new File(args[0]));
        config.setSplitter(new ZipHtmlSplitter());
        String[] excludes = config.getView().getStringArray("excludeRegexes");
        if (excludes != null) {
            config.setLinkChecker(link -> Arrays.stream(excludes).noneMatch(link::matches));
        }
        CrawlConfig.View view = config.getView();
        WebFetcher fetcher = new WebFetcher();
        try {
            fetcher.validateConfig(view);
        } catch (CrawlConfigException e) {
            e.getErrors().forEach((key, message) -> System.err.println(key + ": " + message));
            System.exit(1);
        }
        fetcher.init(view);
        for (String link : view.getGlobalStringArray("startLinks")) {
            try {
                print(fetcher.fetch(link, 0, null), "");
            } catch (Exception e) {
                System.out.println(link + " FAILED " + e);
            }
        }
        fetcher.shutdown();
        System.exit(0);
    }

    private static void print(Content content, String indent) {
        Map<String, Object> fields = content.getFields().entrySet().stream()
                .filter(field -> !field.getKey().equals(WebFetcher.RESP_HEADERS_FIELD))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        System.out.println(indent + content.getID() + " " + (content.getStatus() == null ? "Fetched" : content.getStatus())
                + " mimeType=" + fields.remove("mimeType") + " links=" + content.getLinks() + " fields=" + fields);
        content.getEmbeddedContent().forEach(embedded -> print(embedded, indent + "  "));
    }
}

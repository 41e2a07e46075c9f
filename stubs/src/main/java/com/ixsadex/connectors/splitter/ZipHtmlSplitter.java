// Stand-in for the platform's splitter service: splits zip archives into their entries and parses
// HTML pages (title and body text) with jsoup.
package com.ixsadex.connectors.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsedDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ZipHtmlSplitter implements Splitter {
    private static final Set<String> ZIP_TYPES = Set.of("application/zip", "application/x-zip-compressed");
    private static final Set<String> HTML_TYPES = Set.of("text/html", "application/xhtml+xml");

    @Override
    public boolean shouldSplit(String id, String mimeType) {
        return ZIP_TYPES.contains(mimeType) || HTML_TYPES.contains(mimeType);
    }

    /**
     * One content for each file in the archive, named by the archive's id, "!/" and the entry's name.
     */
    @Override
    public List<Content> split(String id, String mimeType, Callable<InputStream> stream, CrawlConfig config)
            throws Exception {
        if (!ZIP_TYPES.contains(mimeType)) {
            throw new IOException("Cannot split " + mimeType + ": " + id);
        }
        List<Content> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(stream.call())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    entries.add(new Content(id + "!/" + entry.getName(), entry.getTime(), null, zip.readAllBytes()));
                }
            }
        }
        return entries;
    }

    @Override
    public ParsingComponent getParser() {
        return this::parseHtml;
    }

    private void parseHtml(InputStream in, ParserContext context, BiConsumer<ParsedDocument, ParserContext> onDocument,
            BiConsumer<Exception, ParserContext> onError) {
        try {
            Document page = Jsoup.parse(in, null, context.getMetadata().getOrDefault("resourceName", ""));
            ParsedDocument doc = new ParsedDocument();
            doc.addField("title", page.title(), "text");
            doc.addField("body", page.body().text(), "text");
            onDocument.accept(doc, context);
        } catch (IOException e) {
            onError.accept(e, context);
        }
    }
}

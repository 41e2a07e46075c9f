package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's splitter of container documents into the documents they embed, with the parser
 * that pages it accepts go through.
 */
public interface Splitter {

  boolean shouldSplit(String id, String mimeType);

  /**
   * Splits the document that the stream opens; the splitter closes the stream.
   */
  List<Content> split(String id, String mimeType, Callable<InputStream> stream, CrawlConfig config) throws Exception;

  ParsingComponent getParser();
}

package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * The calls a crawler makes on a fetcher: set up from a data source's config, fetch documents by
 * id, check a config before use, and release everything at the end.
 */
public interface Fetcher {

  void init(CrawlConfig.View config) throws ComponentInitException;

  Content fetch(String id, long lastModified, String signature) throws Exception;

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;

  void shutdown();
}

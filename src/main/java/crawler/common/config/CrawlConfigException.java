package crawler.common.config;

import java.util.Collections;
import java.util.Map;

/**
 * A config that fails validation, with one message per offending key.
 */
public class CrawlConfigException extends Exception {

  private final Map<String, String> errors;

  public CrawlConfigException(String key, String message) {
    this(Collections.singletonMap(key, message));
  }

  public CrawlConfigException(Map<String, String> errors) {
    super(errors.toString());
    this.errors = errors;
  }

  public Map<String, String> getErrors() {
    return errors;
  }
}

/*
 * Wraps a data source's settings in a map copied at construction. The map is read through View,
 * which looks each key up in it first and falls back to the string in defaults.properties. The
 * defaults load once, when the class is initialised. The splitter and link checker are set after
 * construction and handed out through View. Each getView call returns a new View over the same
 * map, so a value written through one view is seen by all of them.
 */
package crawler.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import crawler.common.splitter.Splitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A data source's settings, read from JSON over the defaults in defaults.properties, and what the
 * host hands in: a splitter and a link checker, both optional.
 */
public class CrawlConfig {

  private static final Properties DEFAULTS = new Properties();

  static {
    // The resource is found next to this class in its package; an IOException while reading it
    // makes class initialisation fail.
    try (InputStream in = CrawlConfig.class.getResourceAsStream("defaults.properties")) {
      DEFAULTS.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Tells whether the crawler may follow a link.
   */
  public interface LinkChecker {
    boolean isLegalLink(String link);
  }

  private final Map<String, Object> properties;
  private Splitter splitter;
  private LinkChecker linkChecker;

  public CrawlConfig(Map<String, Object> properties) {
    // Copies the map, so changes to the caller's map after construction are not seen.
    this.properties = new HashMap<>(properties);
  }

  @SuppressWarnings("unchecked")
  public static CrawlConfig read(File json) throws IOException {
    // Jackson reads the JSON object into a map of strings, numbers, booleans, lists and nested
    // maps.
    return new CrawlConfig(new ObjectMapper().readValue(json, Map.class));
  }

  public View getView() {
    return new View();
  }

  public void setSplitter(Splitter splitter) {
    this.splitter = splitter;
  }

  public void setLinkChecker(LinkChecker linkChecker) {
    this.linkChecker = linkChecker;
  }

  public String getID() {
    return getView().getString("id");
  }

  public String getConnectorType() {
    // Gives "web" when neither the map nor the defaults have the key.
    return getView().getString("connectorType", "web");
  }

  public String getCollectionId() {
    return getView().getString("collectionId");
  }

  public String getPipelineId() {
    return getView().getString("pipelineId");
  }

  public String getParserId() {
    return getView().getString("parserId");
  }

  /**
   * Typed reads of the settings. Global keys are the data source's own, such as startLinks.
   */
  public class View {

    private Object get(String key) {
      Object value = properties.get(key);
      // A key mapped to null in the map also falls through to the defaults, whose values are
      // always strings.
      return null != value ? value : DEFAULTS.getProperty(key);
    }

    public boolean hasProperty(String key) {
      return null != get(key);
    }

    public String getString(String key) {
      return getString(key, null);
    }

    public String getString(String key, String def) {
      Object value = get(key);
      // Uses toString, so numbers and booleans from JSON also read as strings.
      return null == value ? def : value.toString();
    }

    public Integer getInteger(String key) {
      return getInteger(key, null);
    }

    public Integer getInteger(String key, Integer def) {
      Object value = get(key);
      if (null == value) {
        return def;
      }
      // JSON numbers arrive as Number and are truncated, so 2.7 gives 2; strings, such as the
      // defaults, are parsed, and a non-numeric one throws NumberFormatException.
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public long getLong(String key, long def) {
      Object value = get(key);
      if (null == value) {
        return def;
      }
      return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
      return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
      Object value = get(key);
      // Only "true", in any case, gives true; "yes" or "1" give false.
      return null == value ? def : Boolean.parseBoolean(value.toString());
    }

    public String[] getStringArray(String key) {
      Object value = get(key);
      if (null == value) {
        return null;
      }
      if (value instanceof List) {
        // Each element of a JSON array becomes its String.valueOf form, so a null element becomes
        // "null".
        return ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new);
      }
      // A single value becomes a one-element array; a default such as "a,b" stays one element and
      // is not split.
      return value instanceof String[] ? (String[]) value : new String[] {value.toString()};
    }

    /**
     * The global reads use the same lookup as the plain ones.
     */
    public boolean getGlobalBoolean(String key, boolean def) {
      return getBoolean(key, def);
    }

    public Integer getGlobalInteger(String key) {
      return getInteger(key);
    }

    public String[] getGlobalStringArray(String key) {
      // Gives an empty array, not null, when the key is absent.
      return getGlobalStringArray(key, new String[0]);
    }

    public String[] getGlobalStringArray(String key, String[] def) {
      String[] value = getStringArray(key);
      return null == value ? def : value;
    }

    public void setGlobalStringArray(String key, String[] value) {
      // Writes into this config's copied map, so later reads of the key from any view return this
      // exact array.
      properties.put(key, value);
    }

    public int getThreadCount() {
      // The result is unboxed, so fetchThreads must be in the map or in defaults.properties.
      return getGlobalInteger("fetchThreads");
    }

    public String getID() {
      return CrawlConfig.this.getID();
    }

    public Splitter getSplitter() {
      return splitter;
    }

    public boolean hasLinkChecker() {
      return null != linkChecker;
    }

    public LinkChecker getLinkChecker() {
      return linkChecker;
    }

    public CrawlConfig getFullConfig() {
      return CrawlConfig.this;
    }
  }
}

/*
 * Carries one fetched document between crawl stages. The status constructor leaves the bytes null
 * and the bytes constructor leaves the status null, so a null status marks real content. Links
 * keep their insertion order and drop duplicates. Fields keep their insertion order too, and each
 * set replaces a name's values with a copy. Hints merge per name. The getters hand out the live
 * collections, so callers can change them in place.
 */
package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fetched document: either a status word (such as "Unmodified") or the raw bytes, with the
 * links found in it, its fields (name to values), hints on those fields and the documents it
 * embeds.
 */
public class Content {

  private final String id;
  private final long lastModified;
  private final String signature;
  private final String status;
  private byte[] rawContent;
  private final Set<String> links = new LinkedHashSet<>();
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();
  private final Map<String, Set<String>> fieldHints = new HashMap<>();
  /**
   * Starts as an immutable empty list, so replace it through setEmbeddedContent instead of adding
   * to it.
   */
  private List<Content> embeddedContent = Collections.emptyList();

  public Content(String id, long lastModified, String signature, String status) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.status = status;
  }

  public Content(String id, long lastModified, String signature, byte[] rawContent) {
    // The cast picks the status constructor, which leaves the status null.
    this(id, lastModified, signature, (String) null);
    this.rawContent = rawContent;
  }

  public String getID() {
    return id;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getSignature() {
    return signature;
  }

  /**
   * The status word, or null when the content carries its document.
   */
  public String getStatus() {
    return status;
  }

  public byte[] getRawContent() {
    return rawContent;
  }

  /**
   * Drops the bytes, so getRawContent returns null afterwards; the status stays null.
   */
  public void nullifyRawContent() {
    rawContent = null;
  }

  public Set<String> getLinks() {
    return links;
  }

  /**
   * Clears first, so the given links replace the old ones instead of adding to them.
   */
  public void setLinks(Collection<String> links) {
    this.links.clear();
    addLinks(links);
  }

  public void addLinks(Collection<String> links) {
    this.links.addAll(links);
  }

  public List<Content> getEmbeddedContent() {
    return embeddedContent;
  }

  public void setEmbeddedContent(List<Content> embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  public Map<String, List<Object>> getFields() {
    return fields;
  }

  public void set(String name, Collection<?> values) {
    // Copies the values, so later changes to the caller's collection do not reach the fields.
    fields.put(name, new ArrayList<>(values));
  }

  public void setString(String name, String value) {
    set(name, Collections.singletonList(value));
  }

  public void setStrings(String name, List<String> values) {
    set(name, values);
  }

  public Map<String, Set<String>> getFieldHints() {
    return fieldHints;
  }

  public void addFieldHints(String name, Collection<String> hints) {
    // The first hint for a name creates an order-keeping set, and repeated hints are kept only
    // once.
    fieldHints.computeIfAbsent(name, n -> new LinkedHashSet<>()).addAll(hints);
  }
}

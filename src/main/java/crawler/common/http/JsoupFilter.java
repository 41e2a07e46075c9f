package crawler.common.http;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Filters a parsed page in place: inside each root tag (body when none is set), only what the
 * include selectors match is kept, then what the exclude selectors match is removed.
 */
public class JsoupFilter {

  private final List<String> included = new ArrayList<>();
  private final List<String> excluded = new ArrayList<>();
  private String rootSelector = "body";

  public void addIncludedFilters(String[] selectors) {
    add(included, selectors, Function.identity());
  }

  public void addIncludedTagIDs(String[] ids) {
    add(included, ids, JsoupUtil::makeIDAttr);
  }

  public void addIncludedTagClasses(String[] classNames) {
    add(included, classNames, JsoupUtil::makeClassAttr);
  }

  public void addIncludedTags(String[] tags) {
    add(included, tags, JsoupUtil::makeTag);
  }

  public void addExcludedFilters(String[] selectors) {
    add(excluded, selectors, Function.identity());
  }

  public void addExcludedTagIDs(String[] ids) {
    add(excluded, ids, JsoupUtil::makeIDAttr);
  }

  public void addExcludedTagClasses(String[] classNames) {
    add(excluded, classNames, JsoupUtil::makeClassAttr);
  }

  public void addExcludedTags(String[] tags) {
    add(excluded, tags, JsoupUtil::makeTag);
  }

  private static void add(List<String> selectors, String[] names, Function<String, String> toSelector) {
    for (String name : names) {
      selectors.add(toSelector.apply(name));
    }
  }

  public void setFilteringRootTags(String[] tags) {
    rootSelector = null == tags || tags.length == 0 ? "body" : String.join(", ", tags);
  }

  public void filter(Document doc) {
    for (Element root : doc.select(rootSelector)) {
      if (!included.isEmpty()) {
        // a copy: removing from jsoup's Elements would also take the root out of the page
        List<Element> matched = new ArrayList<>(root.select(String.join(", ", included)));
        matched.remove(root);
        Set<Element> matchedSet = new HashSet<>(matched);
        List<Element> kept = new ArrayList<>();
        for (Element element : matched) {
          // an element inside another kept one comes along with it
          if (element.parents().stream().noneMatch(matchedSet::contains)) {
            kept.add(element);
          }
        }
        root.empty();
        kept.forEach(root::appendChild);
      }
      if (!excluded.isEmpty()) {
        root.select(String.join(", ", excluded)).remove();
      }
    }
  }
}
